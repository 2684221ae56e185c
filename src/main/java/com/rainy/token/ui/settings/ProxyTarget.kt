/*
 * Enumerates the proxy targets by key and label and maps each one to a provider region.
 */
package com.rainy.token.ui.settings

import com.rainy.token.data.proxy.ProviderRegion

/** 代理的四个目标：键、显示名及所属区域。 */
enum class ProxyTarget(val key: String, val label: String) {
    TRAE_CN("trae_cn", "Trae CN"),
    TRAE_INTL("trae_intl", "Trae INTL"),
    WORKBUDDY_CN("wb_cn", "WorkBuddy CN"),
    WORKBUDDY_INTL("wb_intl", "WorkBuddy INTL");

    /**
     * Only TRAE_CN and WORKBUDDY_CN give CN; any other entry gives INTL.
     */
    fun region(): ProviderRegion =
        if (this == TRAE_CN || this == WORKBUDDY_CN) ProviderRegion.CN else ProviderRegion.INTL
}
