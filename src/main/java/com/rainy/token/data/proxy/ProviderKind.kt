/*
 * Catalog of supported providers, each with a display label, the regions it serves, and flags for
 * chat and check-in. Regions default to all, chat to true and check-in to false.
 */
package com.rainy.token.data.proxy

enum class ProviderKind(
    val displayName: String,
    val regions: Set<ProviderRegion> = ProviderRegion.entries.toSet(),
    val supportsChat: Boolean = true,
    val supportsCheckin: Boolean = false,
) {
    /**
     * No entry overrides supportsChat, so every kind reports chat support, and only entries that
     * pass supportsCheckin = true enable check-in.
     */
    WORKBUDDY_CN("WorkBuddy 国内版", setOf(ProviderRegion.CN), supportsCheckin = true),
    WORKBUDDY_INTL("WorkBuddy 国际版", setOf(ProviderRegion.INTL)),
    TRAE_CN("Trae CN", setOf(ProviderRegion.CN), supportsCheckin = true),
    TRAE_INTL("Trae INTL", setOf(ProviderRegion.INTL)),
    TRAE_WORK("TraeWork 桌面版", setOf(ProviderRegion.CN)),
    QODER_CN("Qoder CN", setOf(ProviderRegion.CN), supportsCheckin = true),
    RACCOON_CN("小浣熊（商汤）", setOf(ProviderRegion.CN), supportsCheckin = true),
    CATPAW_CN("CatPaw（美团）", setOf(ProviderRegion.CN)),
    AUTOCLAW_CN("AutoClaw 国内版", setOf(ProviderRegion.CN), supportsCheckin = true),
    AUTOCLAW_INTL("AutoClaw 国际版", setOf(ProviderRegion.INTL)),
    CLINE("Cline", setOf(ProviderRegion.INTL)),
    ACCIO_CN("Accio 国内版", setOf(ProviderRegion.CN)),
    ACCIO_INTL("Accio 国际版", setOf(ProviderRegion.INTL)),
    ZCODE_CN("ZCode 国内版", setOf(ProviderRegion.CN)),
    ZCODE_INTL("ZCode 国际版", setOf(ProviderRegion.INTL)),
    CODEARTS_CN("CodeArts（华为云）", setOf(ProviderRegion.CN)),
    LOOMY_CN("Loomy（讯飞）", setOf(ProviderRegion.CN), supportsCheckin = true),
    /**
     * The only kind that serves both regions; it spells out the same set the default would give.
     */
    OPENAI_COMPATIBLE("OpenAI 兼容自定义", ProviderRegion.entries.toSet()),
}
