package com.rainy.token.ui.dashboard.autocheckin

import com.rainy.token.domain.service.ServiceType

/**
 * 支持自动签到的服务白名单。
 */
internal val CHECKIN_SERVICES = listOf(ServiceType.TRAE, ServiceType.WORKBUDDY)
