package com.rainy.token.domain.service

/**
 * 受支持的服务。[storageKey] 参与持久化键（凭证、缓存、签到记录），一经发布不可更改。
 */
enum class ServiceType(val displayName: String, val storageKey: String) {
    DEEPSEEK("DeepSeek", "deepseek"),
    OPENCODE_GO("OpenCode Go", "opencode_go"),
    COMMANDCODE_GO("CommandCode Go", "commandcode_go"),
    CODEX("Codex", "codex"),
    OLLAMA("Ollama", "ollama"),
    TRAE("Trae", "trae"),
    WORKBUDDY("WorkBuddy", "workbuddy"),
    SUB2API("Sub2API", "sub2api");

    companion object {
        fun fromStorageKey(key: String): ServiceType? = entries.firstOrNull { it.storageKey == key }

        /** 一个服务可保存多个账户（按账户 id 区分凭证与余额）。 */
        fun isMultiAccount(type: ServiceType): Boolean =
            type == TRAE || type == WORKBUDDY || type == SUB2API
    }
}
