package com.rainy.token.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.account.ApiManagementScreen
import com.rainy.token.ui.dashboard.UsageChartViewModel
import com.rainy.token.ui.dashboard.UsageDetailScreen
import com.rainy.token.ui.dashboard.UsageViewModel
import com.rainy.token.ui.settings.AccountManagementScreen
import com.rainy.token.ui.settings.SettingsScreen

@Composable
private fun apiManagementRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Resolved here because stringResource can only be called during composition, not inside the
    // click lambda below.
    val rechargeTitle = stringResource(R.string.action_recharge)
    // Recharge navigates only when the service config has an external URL; otherwise the tap does
    // nothing.
    ApiManagementScreen(
        onNavigateBack = guardedPop,
        onNavigateEdit = { type ->
            navController.navigate(credentialEntry(type))
        },
        onNavigateRecharge = { type ->
            val config = ServiceConfigProvider.get(type)
            config.externalUrl?.let { url ->
                navController.navigate(Routes.webviewPage(url, rechargeTitle))
            }
        },
    )
}

@Composable
private fun usageOverviewRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    UsageDetailScreen(
        onNavigateBack = guardedPop,
        onNavigateToOverview = { navController.navigate("usage_overview") },
        onNavigateToData = { navController.navigate("usage_data") },
    )
}

@Composable
private fun usageDetailRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // This value is part of both view model keys and the sync call, so changing it gives the
    // screen fresh state.
    val wid = "commandcode"
    // Keyed view models keep this screen's state apart from the default usage screen.
    val chartVm: UsageChartViewModel =
        hiltViewModel(key = "ccgo_chart_$wid")
    val usageVm: UsageViewModel =
        hiltViewModel(key = "ccgo_$wid")
    // Keyed on Unit, so the chart view model is linked once when this entry enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        usageVm.syncChartViewModel(wid, chartVm)
    }
    // The ccgo_ routes keep follow-up screens on this variant rather than the default usage
    // screens.
    UsageDetailScreen(
        onNavigateBack = guardedPop,
        onNavigateToOverview = { navController.navigate("ccgo_usage_overview") },
        onNavigateToData = { navController.navigate("ccgo_usage_data") },
        chartViewModel = chartVm,
        usageViewModel = usageVm,
    )
}

@Composable
private fun settingsRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    SettingsScreen(
        onNavigateBack = guardedPop,
        onNavigateToEdit = { type ->
            navController.navigate(credentialEntry(type))
        },
        onNavigateToScopedSettings = { type ->
            navController.navigate(Routes.accounts(type))
        },
        onNavigateToTips = { navController.navigate("tips") },
        onNavigateToDebugLog = { navController.navigate("debug_log") },
    )
}

@Composable
private fun accountManagementRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // The type argument can be null when the entry has no arguments; parseServiceType receives it
    // unchanged.
    val type = parseServiceType(backStackEntry.arguments?.getString("type"))
    AccountManagementScreen(
        serviceType = type,
        onNavigateBack = guardedPop,
        onNavigateToEdit = { t, id -> navController.navigate(Routes.credentialEdit(t, id)) },
    )
}
