package com.rainy.token.ui

import com.rainy.token.domain.service.ServiceType

/** 宽屏布局右栏当前显示的内容；相等性用于判断是否回到 [Empty] 以及作为 remember 的键。 */
internal sealed class DetailPane {
    data object Empty : DetailPane()
    data object Settings : DetailPane()
    data object ApiManagement : DetailPane()
    data object OCGOUsage : DetailPane()
    data object CCGOUsage : DetailPane()
    data object Heatmap : DetailPane()
    data class ServiceDetail(val type: ServiceType, val accountId: String?) : DetailPane()
    data class WebPage(val url: String, val title: String) : DetailPane()
}
