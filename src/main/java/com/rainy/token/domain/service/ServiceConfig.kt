package com.rainy.token.domain.service

/**
 * 每个服务的静态展示配置。[externalUrl] 为充值/控制台页面（无则 null）；[loginUrl] 为网页登录入口，
 * 空串表示由用户配置的地址决定（Sub2API）。
 */
data class ServiceConfig(
    val name: String,
    val displayUnit: String,
    val externalUrl: String?,
    val loginUrl: String,
)

object ServiceConfigProvider {
    fun get(type: ServiceType): ServiceConfig = when (type) {
        ServiceType.DEEPSEEK -> ServiceConfig(type.displayName, "CNY", "https://platform.deepseek.com/top_up", "https://platform.deepseek.com/sign_in")
        ServiceType.OPENCODE_GO -> ServiceConfig(type.displayName, "USD", "https://opencode.ai/auth", "https://opencode.ai/auth")
        ServiceType.COMMANDCODE_GO -> ServiceConfig(type.displayName, "USD", "https://commandcode.ai", "https://commandcode.ai/login")
        ServiceType.CODEX -> ServiceConfig(type.displayName, "%", "https://chatgpt.com/codex", "https://auth.openai.com/log-in")
        ServiceType.OLLAMA -> ServiceConfig(type.displayName, "%", "https://ollama.com/settings", "https://ollama.com/signin")
        ServiceType.TRAE -> ServiceConfig(type.displayName, "Credits", null, "https://www.trae.cn/authorization")
        ServiceType.WORKBUDDY -> ServiceConfig(type.displayName, "Credits", "https://www.codebuddy.cn", "https://copilot.tencent.com/v2/plugin/auth/state")
        ServiceType.SUB2API -> ServiceConfig(type.displayName, "USD", null, "")
    }
}
