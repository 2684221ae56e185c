/*
 * Debounces a base URL edit by 600 ms, then fetches the site info and stores its name and icon in
 * the UI state.
 */
package com.rainy.token.ui.settings

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** 防抖后拉取站点信息；generation 变化时丢弃过期结果。 */
internal suspend fun CredentialEditViewModel.applySub2BaseUrl(value: String, generation: Int) {
    delay(600)
    val base = value.trim()
    if (base.isBlank() || generation != sub2SiteGeneration) return
    _uiState.update { it.copy(sub2SiteLoading = true) }
    val info = sub2ApiRepository.fetchSiteInfo(base)
    // Checked again after the fetch, because a newer edit can change sub2SiteGeneration while the
    // fetch runs.
    if (generation != sub2SiteGeneration) return
    _uiState.update {
        it.copy(
            sub2SiteName = info?.name?.takeIf { n -> n.isNotBlank() },
            sub2SiteIcon = info?.iconUrl,
            sub2SiteLoading = false,
        )
    }
}
