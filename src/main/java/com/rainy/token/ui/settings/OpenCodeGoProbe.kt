package com.rainy.token.ui.settings

import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType

/**
 * OpenCode Go 测试并保存时使用：返回原凭证及刷新该服务余额的挂起函数。
 */
internal fun CredentialEditViewModel.openCodeGoProbe(
    previous: Credential,
    type: ServiceType,
): suspend () -> Pair<Credential, suspend () -> Result<ServiceBalance>> = {
    previous to { refreshBalanceUseCaseProvider.get()(type) }
}
