package com.rainy.token.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.account.ApiManagementScreen
import com.rainy.token.ui.dashboard.UsageChartViewModel
import com.rainy.token.ui.dashboard.UsageDetailScreen
import com.rainy.token.ui.dashboard.UsageViewModel
import com.rainy.token.ui.servicedetail.ServiceDetailScreen
import com.rainy.token.ui.settings.SettingsScreen

// ── 展开态详情内容构建器 ──
// Destination content for the routes shown in the expanded detail pane.
private fun expandedServiceDetailContent(
    pane: DetailPane.ServiceDetail,
    onClose: () -> Unit,
    onSwitchAccount: (ServiceType, String) -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    val rechargeLabel = LocalContext.current.getString(R.string.action_recharge)
    ServiceDetailScreen(
        pane.type,
        pane.accountId,
        onClose,
        onSwitchAccount,
        { _ -> onClose() },
        { _, _ -> },
        { svc ->
            val config = ServiceConfigProvider.get(svc)
            // A service with no external URL makes recharge do nothing. The label is read during
            // composition because this click callback runs outside it and cannot read
            // LocalContext.
            config.externalUrl?.let { url ->
                navController.navigate(Routes.webviewPage(url, rechargeLabel))
            }
        },
    )
}

private fun expandedUsageContent(
    onClose: () -> Unit,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    UsageDetailScreen(
        onClose,
        { navController.navigate("overview") },
        { navController.navigate("data") },
    )
}

/**
 * Same screen as the usage pane, but the chart and usage view models are passed in rather than
 * left to UsageDetailScreen.
 */
private fun expandedUsageChartContent(
    onClose: () -> Unit,
    navController: NavHostController,
    chartVm: UsageChartViewModel,
    usageVm: UsageViewModel,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    UsageDetailScreen(
        onClose,
        { navController.navigate("overview") },
        { navController.navigate("data") },
        chartVm,
        usageVm,
    )
}

private fun expandedApiContent(
    onClose: () -> Unit,
    apiNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    val rechargeLabel = LocalContext.current.getString(R.string.action_recharge)
    ApiManagementScreen(
        onClose,
        { st ->
            apiNavController.navigate(credentialEntry(st))
        },
        { st ->
            val config = ServiceConfigProvider.get(st)
            // Pushed onto the API pane's own controller, so back returns to API management, not
            // the main host.
            config.externalUrl?.let { url ->
                apiNavController.navigate(Routes.webviewPage(url, rechargeLabel))
            }
        },
    )
}

/**
 * Every settings action navigates within settingsNavController, keeping sub-pages inside this
 * pane.
 */
private fun expandedSettingsContent(
    onClose: () -> Unit,
    settingsNavController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    SettingsScreen(
        onClose,
        { st ->
            settingsNavController.navigate(credentialEntry(st))
        },
        { st ->
            settingsNavController.navigate(Routes.accounts(st))
        },
        {
            // Plain route strings must match destinations registered on settingsNavController, or
            // navigate throws.
            settingsNavController.navigate("tips")
        },
        {
            settingsNavController.navigate("debug_log")
        },
    )
}
