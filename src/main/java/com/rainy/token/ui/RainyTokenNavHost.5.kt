package com.rainy.token.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.ui.dashboard.DashboardScreen
import com.rainy.token.ui.dashboard.DashboardViewModel

// ─── 展開佈局 ───

@Composable
private fun ExpandedLayout() {
    var detailPane: DetailPane by remember { mutableStateOf(DetailPane.Empty) }
    // The same instance goes to DashboardScreen and to both reload paths, so refreshes reach the
    // visible dashboard.
    val dashboardVm = hiltViewModel<DashboardViewModel>()

    // 當 pane 從非 Empty 變為 Empty（用戶操作完成返回），觸發 Dashboard 輕刷新
    var prevPane by remember { mutableStateOf<DetailPane>(DetailPane.Empty) }
    // Runs on every pane change. The reload fires only on a non-Empty to Empty transition, so the
    // first composition (Empty to Empty) does nothing. prevPane is updated after the check so the
    // comparison sees the old value.
    LaunchedEffect(detailPane) {
        if (prevPane != DetailPane.Empty && detailPane == DetailPane.Empty) {
            dashboardVm.reloadLocalState()
        }
        prevPane = detailPane
    }

    // Read here because stringResource can only be called in composable scope, and the
    // onOpenExternalUrl lambda is not composable.
    val rechargeLabel = stringResource(R.string.action_recharge)

    Row(modifier = Modifier.fillMaxSize()) {
        // ── 左欄：DashboardScreen ──
        Box(
            modifier = Modifier
                .weight(0.35f)
                .fillMaxHeight()
        ) {
            // If the service has no externalUrl, the pane stays unchanged.
            DashboardScreen(
                onNavigateToSettings = { detailPane = DetailPane.Settings },
                onNavigateToApiManagement = { detailPane = DetailPane.ApiManagement },
                onNavigateToService = { type, accountId ->
                    detailPane = DetailPane.ServiceDetail(type, accountId)
                },
                onNavigateToOcgoUsage = { detailPane = DetailPane.OCGOUsage },
                onNavigateToCcgoUsage = { detailPane = DetailPane.CCGOUsage },
                onNavigateToServiceHeatmap = { detailPane = DetailPane.Heatmap },
                onOpenExternalUrl = { serviceType ->
                    val config = ServiceConfigProvider.get(serviceType)
                    config.externalUrl?.let { url ->
                        detailPane = DetailPane.WebPage(url, rechargeLabel)
                    }
                },
                viewModel = dashboardVm
            )
        }

        // 垂直分隔線
        VerticalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )

        // ── 右欄：詳情面板 ──
        Box(
            modifier = Modifier
                .weight(0.65f)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // onBack sets Empty, which triggers the reload above. onRefreshDashboard reloads while
            // the pane stays open.
            ExpandedDetailPane(
                detailPane = detailPane,
                onBack = { detailPane = DetailPane.Empty },
                onOpenServiceDetail = { type, accountId ->
                    detailPane = DetailPane.ServiceDetail(type, accountId)
                },
                onRefreshDashboard = { dashboardVm.reloadLocalState() },
            )
        }
    }
}
