package com.rainy.token.ui.settings

import com.rainy.token.domain.model.CredentialStatus

/** 设置页「服务凭证状态」分区中的单个状态项。 */
data class CredentialStatusLine(
    val status: CredentialStatus,
    val accountCount: Int = 0,
)
