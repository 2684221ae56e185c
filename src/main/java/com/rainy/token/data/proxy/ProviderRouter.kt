/*
 * Picks a provider kind and region for a model name by matching its prefix after trimming and
 * lowercasing. Any name that matches no prefix falls back to OPENAI_COMPATIBLE with a null region.
 */
package com.rainy.token.data.proxy

import javax.inject.Inject

class ProviderRouter @Inject constructor() {
    data class Route(val kind: ProviderKind, val region: ProviderRegion?)

    fun route(model: String): Route {
        val normalized = model.trim().lowercase()
        /**
         * Branch order matters because the broad "workbuddy-" and "trae-" prefixes come after the
         * specific ones. For example, "trae-intl-x" matches TRAE_INTL before the "trae-" catch-all
         * can send it to TRAE_CN, and "workbuddy-cn-x" reaches the CN branch first.
         */
        return when {
            normalized.startsWith("wbcn-") || normalized.startsWith("workbuddy-cn") || normalized.startsWith("codebuddy-") ->
                Route(ProviderKind.WORKBUDDY_CN, ProviderRegion.CN)
            normalized.startsWith("wbintl-") || normalized.startsWith("workbuddy-intl") || normalized.startsWith("workbuddy-") ->
                Route(ProviderKind.WORKBUDDY_INTL, ProviderRegion.INTL)
            normalized.startsWith("traeintl-") || normalized.startsWith("trae-intl") ->
                Route(ProviderKind.TRAE_INTL, ProviderRegion.INTL)
            normalized.startsWith("traecn-") || normalized.startsWith("trae-cn") || normalized.startsWith("trae-") ->
                Route(ProviderKind.TRAE_CN, ProviderRegion.CN)
            else -> Route(ProviderKind.OPENAI_COMPATIBLE, null)
        }
    }
}
