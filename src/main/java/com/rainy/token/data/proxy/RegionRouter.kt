/*
 * Routes a model name to an OpenAI-compatible provider in the CN or INTL region by
 * case-insensitive substring match against two family lists, or returns null when neither list
 * matches.
 */
package com.rainy.token.data.proxy

class RegionRouter {
    data class Route(val kind: ProviderKind, val region: ProviderRegion)

    fun route(model: String): Route? {
        val normalized = model.lowercase()
        return when {
            // CN families are checked first, so a name containing both, such as "qwen-gpt", routes
            // to CN.
            CN_MODEL_FAMILIES.any(normalized::contains) ->
                Route(ProviderKind.OPENAI_COMPATIBLE, ProviderRegion.CN)
            INTL_MODEL_FAMILIES.any(normalized::contains) ->
                Route(ProviderKind.OPENAI_COMPATIBLE, ProviderRegion.INTL)
            else -> null
        }
    }

    companion object {
        private val CN_MODEL_FAMILIES = listOf("glm", "deepseek", "kimi", "qwen", "doubao", "hunyuan", "minimax")
        private val INTL_MODEL_FAMILIES = listOf("gpt", "o1", "o3", "o4", "claude", "gemini", "grok")
    }
}
