package com.rainy.token.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.DebugLogScreen
import com.rainy.token.ui.components.TipsScreen
import com.rainy.token.ui.dashboard.DashboardScreen
import com.rainy.token.ui.dashboard.UsageDataScreen
import com.rainy.token.ui.dashboard.UsageDataViewModel
import com.rainy.token.ui.dashboard.UsageOverviewScreen
import com.rainy.token.ui.dashboard.UsageViewModel
import com.rainy.token.ui.heatmap.HeatmapScreen
import com.rainy.token.ui.webview.CodexOAuthScreen
import com.rainy.token.ui.webview.WebViewPageScreen

@Composable
private fun CompactNavHost() {
    val navController: NavHostController = rememberNavController()

    // One guard is shared by every back callback in this graph, so all of them pass through the
    // same tryAcquire before a pop.
    val popGuard = remember { PopGuard() }
    // Pops only when there is something to go back to and the guard allows it;
    // the guard is released again if the pop did not happen.
    val guardedPop = remember(navController, popGuard) {
        {
            // Without the previous-entry check, back on "dashboard" would pop the start
            // destination and leave the host with nothing to show.
            if (navController.previousBackStackEntry != null && popGuard.tryAcquire()) {
                // popBackStack returns false when nothing was popped. Without the reset, the guard
                // would stay taken and block later back actions.
                if (!navController.popBackStack()) popGuard.reset()
            }
        }
    }

    // Forward moves slide left and back moves slide right. Each transition is a 220 ms slide
    // combined with a 90 ms fade, so the fade ends well before the slide does.
    val enterForward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
        { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(220)) + fadeIn(tween(90)) }
    }
    val exitForward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
        { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(220)) + fadeOut(tween(90)) }
    }
    val enterBackward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
        { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(220)) + fadeIn(tween(90)) }
    }
    val exitBackward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
        { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(220)) + fadeOut(tween(90)) }
    }

    // The graph is rebuilt only when the controller or guardedPop changes. Each destination's
    // callbacks are remembered per entry inside it.
    val graph = remember<androidx.navigation.NavGraphBuilder.() -> Unit>(navController, guardedPop) {
        {
            composable("dashboard") {
                val rechargeLabel = stringResource(R.string.action_recharge)
                val onSettings = remember(navController) { { navController.navigate("settings") } }
                val onApiManagement = remember(navController) { { navController.navigate("api_management") } }
                val onServiceDetail = remember(navController) { { type: ServiceType, account: String? -> navController.navigate(Routes.serviceDetail(type, account)) } }
                val onUsageDetail = remember(navController) { { navController.navigate("usage_detail") } }
                val onCcgoUsageDetail = remember(navController) { { navController.navigate("ccgo_usage_detail") } }
                val onHeatmap = remember(navController) { { navController.navigate("heatmap") } }
                // rechargeLabel is a key, so the lambda is rebuilt when the string resource
                // resolves differently. When externalUrl is null, tapping recharge does nothing.
                val onRecharge = remember(navController, rechargeLabel) {
                    { type: ServiceType ->
                        val config = ServiceConfigProvider.get(type)
                        config.externalUrl?.let { url ->
                            navController.navigate(Routes.webviewPage(url, rechargeLabel))
                        }
                    }
                }
                DashboardScreen(
                    onSettings = onSettings,
                    onApiManagement = onApiManagement,
                    onServiceDetail = onServiceDetail,
                    onUsageDetail = onUsageDetail,
                    onCcgoUsageDetail = onCcgoUsageDetail,
                    onHeatmap = onHeatmap,
                        onRecharge = onRecharge,
                )
            }
            composable("api_management") {
                val onBack = guardedPop
                // The route built here must match the "credential_edit/{type}?account={account}"
                // pattern declared below, or navigate finds no destination.
                val onCredentialEdit = remember(navController) { { type: String, account: String -> navController.navigate("credential_edit/$type?account=$account") } }
                // The String argument is ignored, so every OAuth request opens the same
                // "codex_oauth" screen.
                val onOAuth = remember(navController) { { _: String -> navController.navigate("codex_oauth") } }
                val onWebViewLogin = remember(navController) { { type: String, account: String -> navController.navigate("webview_login/$type?account=$account") } }
                val onCcgoUsageDetail = remember(navController) { { navController.navigate("ccgo_usage_detail") } }
                val onRecharge = remember(navController) {
                    { type: ServiceType ->
                        val config = ServiceConfigProvider.get(type)
                        // This screen titles the page with config.name, while the dashboard uses
                        // the localized recharge label.
                        config.externalUrl?.let { url ->
                            navController.navigate(Routes.webviewPage(url, config.name))
                        }
                    }
                }
                ApiManagementScreen(
                    onBack = onBack,
                    onCredentialEdit = onCredentialEdit,
                    onOAuth = onOAuth,
                    onWebViewLogin = onWebViewLogin,
                    onCcgoUsageDetail = onCcgoUsageDetail,
                        onRecharge = onRecharge,
                )
            }
            composable("usage_detail") { ServiceUsageScreen(onBack = guardedPop) }
            composable("usage_overview") { UsageOverviewScreen(onBack = guardedPop) }
            composable("usage_data") { UsageDataScreen(onBack = guardedPop) }
            composable("ccgo_usage_detail") {
                val onUsageOverview = remember(navController) { { navController.navigate("ccgo_usage_overview") } }
                val onUsageData = remember(navController) { { navController.navigate("ccgo_usage_data") } }
                ServiceUsageScreen(
                    onBack = guardedPop,
                    onUsageOverview = onUsageOverview,
                    onUsageData = onUsageData,
                    providerType = ServiceType.CODE_COMMAND,
                )
            }
            composable("ccgo_usage_overview") {
                // The store owner here is this destination's back stack entry, so this keyed
                // instance is separate from the one in "ccgo_usage_data", even though both use the
                // same key.
                val ccgoVmKey = "ccgo_commandcode"
                val ovVm = hiltViewModel<UsageViewModel>(key = ccgoVmKey)
                // This runs once each time the destination enters composition, not on every
                // recomposition.
                LaunchedEffect(Unit) { usageOverviewLaunchedBlock(ovVm) }
                // The back button is hidden on this screen. Any back action still goes through
                // guardedPop.
                UsageOverviewScreen(onBack = guardedPop, viewModel = ovVm, showBackButton = false)
            }
            composable("ccgo_usage_data") {
                val ccgoVmKey = "ccgo_commandcode"
                val dataVm = hiltViewModel<UsageDataViewModel>(key = ccgoVmKey)
                LaunchedEffect(Unit) { usageDataLaunchedBlock(dataVm) }
                UsageDataScreen(onBack = guardedPop, viewModel = dataVm, showBackButton = false)
            }
            composable("settings") {
                val onBack = guardedPop
                val onNavigateToTips = remember(navController) { { navController.navigate("tips") } }
            val onNavigateToDebugLog = remember(navController) { { navController.navigate("debug_log") } }
                SettingsScreen(
                    onBack = onBack,
                onNavigateToTips = onNavigateToTips,
            onNavigateToDebugLog = onNavigateToDebugLog,
                )
            }
            composable("accounts/{type}") {
                AccountsScreen(
                    onBack = guardedPop,
                )
            }
            composable("tips") { TipsScreen(onBack = guardedPop) }
            composable("debug_log") { DebugLogScreen(onBack = guardedPop) }
            // A successful sign-in leaves the screen the same way as back does, through the shared
            // guard.
            composable("codex_oauth") {
                CodexOAuthScreen(
                    onBack = guardedPop,
                    onSuccess = guardedPop
                )
            }
            // account is nullable with a null default, so a route without "?account=" still
            // matches this destination.
            composable(
                "credential_edit/{type}?account={account}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) {
                KeyValueCredentialScreen(
                    onBack = guardedPop,
                )
            }
            composable(
                "webview_login/{type}?account={account}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) {
                WebViewLoginScreen(
                    onBack = guardedPop,
                )
            }
            composable(
                "service/{type}?account={account}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) {
                ServiceUsageScreen(
                    onBack = guardedPop,
                )
            }
            // Both url and title are query arguments filled in by Routes.webviewPage.
            composable(
                "webview_page?url={url}&title={title}",
                arguments = listOf(
                    navArgument("url") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val url = backStackEntry.arguments?.getString("url") ?: ""
                val title = backStackEntry.arguments?.getString("title") ?: ""
                WebViewPageScreen(
                    url = url,
                    title = title,
                    onBack = guardedPop,
                )
            }
            composable("heatmap") {
                HeatmapScreen(
                    onBack = guardedPop,
                )
            }
        }
    }

    // "dashboard" is the root of the back stack. guardedPop never removes it because it has no
    // previous entry.
    NavHost(navController = navController, startDestination = "dashboard",
        enterTransition = enterForward,
        exitTransition = exitForward,
        popEnterTransition = enterBackward,
        popExitTransition = exitBackward,
        builder = graph,
    )
}
