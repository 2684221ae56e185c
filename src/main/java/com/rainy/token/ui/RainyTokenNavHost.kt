/*
 * Picks one of two navigation layouts from the window width class: a single back stack of
 * full-screen routes, or a two-pane layout where the dashboard stays on the left and a DetailPane
 * state value picks the right-hand content. In the single-stack layout every screen's back
 * callback is guardedPop, routes are built as literals or through Routes, and type arguments are
 * read back with parseServiceType. In the two-pane layout most panes host their own nested
 * NavHost, whose back actions pop only that nested controller. Closing a pane sets the state to
 * Empty, and that change triggers a dashboard reload. Both layouts reuse the same screens and
 * share credentialEntry and the ServiceConfigProvider lookup that turns a recharge tap into an
 * in-app web page.
 */
package com.rainy.token.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.account.ApiManagementScreen
import com.rainy.token.ui.components.DebugLogScreen
import com.rainy.token.ui.components.TipsScreen
import com.rainy.token.ui.components.rememberWindowSizeClass
import com.rainy.token.ui.dashboard.DashboardScreen
import com.rainy.token.ui.dashboard.DashboardViewModel
import com.rainy.token.ui.dashboard.UsageChartViewModel
import com.rainy.token.ui.dashboard.UsageDataScreen
import com.rainy.token.ui.dashboard.UsageDataViewModel
import com.rainy.token.ui.dashboard.UsageDetailScreen
import com.rainy.token.ui.dashboard.UsageOverviewScreen
import com.rainy.token.ui.dashboard.UsageViewModel
import com.rainy.token.ui.heatmap.HeatmapScreen
import com.rainy.token.ui.servicedetail.ServiceDetailScreen
import com.rainy.token.ui.settings.AccountManagementScreen
import com.rainy.token.ui.settings.CredentialEditScreen
import com.rainy.token.ui.settings.SettingsScreen
import com.rainy.token.ui.theme.inkMuted
import com.rainy.token.ui.webview.CodexOAuthScreen
import com.rainy.token.ui.webview.WebViewLoginScreen
import com.rainy.token.ui.webview.WebViewPageScreen

/** 将存储值解析为 [ServiceType]：优先 [ServiceType.fromStorageKey]，失败后尝试 [ServiceType.valueOf]（枚举名），均失败或为空时回退为 [ServiceType.DEEPSEEK]。 */
private fun parseServiceType(typeName: String?): ServiceType {
    // A missing argument, whether the arguments bundle is null or the key is absent, goes straight
    // to the fallback and no lookup is tried.
    if (typeName == null) return ServiceType.DEEPSEEK
    // The storage key is tried first. Only when that returns null is the exact, case-sensitive
    // enum constant name tried, and runCatching turns the IllegalArgumentException that valueOf
    // throws for an unknown name into null.
    val type = ServiceType.fromStorageKey(typeName) ?: runCatching { ServiceType.valueOf(typeName) }.getOrNull()
    // Any value that matches neither a storage key nor a constant name falls back here. A
    // malformed route argument therefore opens the DEEPSEEK screens instead of throwing.
    return type ?: ServiceType.DEEPSEEK
}

/**
 * 分类凭据的入口路由：多账号类型进入账号列表，其余进入凭据编辑页。
 */
private fun credentialEntry(type: ServiceType): String =
    if (ServiceType.isMultiAccount(type)) {
        // Multi-account types open the account list first, and a specific account is picked there
        // before editing.
        Routes.accounts(type)
    } else {
        // Every other type goes straight to the credential edit screen. This is the only place in
        // the file that chooses between the two routes, and the edit actions of both layouts call
        // it.
        Routes.credentialEdit(type)
    }

/**
 * 顶层路由入口 —— 根据窗口宽度分路：
 *
 * - 宽屏 Expanded：[ExpandedLayout]。
 * - 其余宽度：单面板导航栈 [CompactNavHost]。
 */
@Composable
fun RainyTokenNavHost() {
    // The size class is read during composition, so a width change that crosses the Expanded
    // boundary recomposes this function and swaps layouts. Each branch remembers its own
    // navigation state (a controller and back stack, or the selected pane), so that state is
    // dropped when its branch leaves composition.
    val windowSizeClass = rememberWindowSizeClass()
    // Only Expanded gets two panes. Compact and Medium both fall through to the single stack.
    val useExpanded = with(windowSizeClass) {
        widthSizeClass == WindowWidthSizeClass.Expanded
    }

    if (useExpanded) {
        ExpandedLayout()
    } else {
        CompactNavHost()
    }
}

@Composable
private fun CompactNavHost() {
    // All navigation callbacks in the graph below capture this controller, so it must outlive
    // them. remember keeps one instance for as long as CompactNavHost stays in composition.
    val navController: NavHostController = rememberNavController()

    // One guard instance is shared by every destination, because all of them receive the same
    // guardedPop lambda.
    val popGuard = remember { PopGuard() }
    // Pops only when there is something to go back to and the guard allows it;
    // the guard is released again if the pop did not happen.
    val guardedPop = remember(navController, popGuard) {
        {
            // The && short-circuits. On the start destination there is no previous entry, so
            // tryAcquire is never called and the only entry is never popped, which would leave the
            // NavHost empty.
            if (navController.previousBackStackEntry != null && popGuard.tryAcquire()) {
                if (!navController.popBackStack()) popGuard.reset()
            }
        }
    }

    // Forward navigation slides the new screen in from the right over 220 ms while it fades in
    // over 90 ms. The + runs both at once. With no keys, remember creates the lambda once, so
    // NavHost sees the same reference on every recomposition.
    val enterForward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
        { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(220)) + fadeIn(tween(90)) }
    }
    // The screen being covered slides out to the left with the same timing, so both screens move
    // together.
    val exitForward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
        { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(220)) + fadeOut(tween(90)) }
    }
    // On pop the direction is reversed: the revealed screen slides in from the left.
    val enterBackward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition> {
        { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(220)) + fadeIn(tween(90)) }
    }
    // The popped screen leaves toward the right, which mirrors the forward exit.
    val exitBackward = remember<AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition> {
        { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(220)) + fadeOut(tween(90)) }
    }

    // Keyed on the controller and guardedPop, both of which are remembered, so the builder lambda
    // is created once per CompactNavHost. A new lambda would hand NavHost a different builder.
    val graph = remember<NavGraphBuilder.() -> Unit>(navController, guardedPop) {
        {
            // The start destination. It is the only route without a back callback, because
            // guardedPop could never pop it anyway.
            composable("dashboard") {
                // The label is read here in composable scope because the recharge lambda runs
                // later, outside composition. Keying the remember on it builds a new lambda if the
                // string changes, for example after a locale change.
                val rechargeLabel = stringResource(R.string.action_recharge)
                // Each time the dashboard is shown again, rebuild its cards from local state, as the
                // wide layout does when its pane closes.
                val dashboardVm = hiltViewModel<DashboardViewModel>()
                // The view model is scoped to this back stack entry and survives while other
                // screens cover it. Only its local state is reloaded when the content re-enters
                // composition; no new instance is created.
                LaunchedEffect(Unit) { dashboardVm.reloadLocalState() }
                // Each callback is remembered per controller so DashboardScreen receives stable
                // lambdas. Each one pushes a route on top of the dashboard.
                val onSettings = remember(navController) { { navController.navigate("settings") } }
                val onApiManagement = remember(navController) { { navController.navigate("api_management") } }
                // The type and optional account are passed to Routes.serviceDetail. The service
                // detail destination reads them back through its type and account arguments.
                val onServiceDetail = remember(navController) { { type: ServiceType, account: String? -> navController.navigate(Routes.serviceDetail(type, account)) } }
                val onUsageDetail = remember(navController) { { navController.navigate("usage_detail") } }
                // This is the CommandCode-workspace variant of usage detail, which uses keyed view
                // models (see ccgoUsageDetailRoute).
                val onCcgoUsageDetail = remember(navController) { { navController.navigate("ccgo_usage_detail") } }
                val onHeatmap = remember(navController) { { navController.navigate("heatmap") } }
                // Recharge only navigates when the service's config has an externalUrl. For other
                // services the tap does nothing.
                val onRecharge = remember(navController, rechargeLabel) {
                    { type: ServiceType ->
                        val config = ServiceConfigProvider.get(type)
                        config.externalUrl?.let { url ->
                            navController.navigate(Routes.webviewPage(url, rechargeLabel))
                        }
                        // The explicit Unit makes the lambda return Unit instead of the nullable
                        // result of let, so it matches the (ServiceType) -> Unit callback type.
                        Unit
                    }
                }
                // The same dashboardVm instance is passed in, so the reload effect above and the
                // screen work on one view model.
                DashboardScreen(
                    onNavigateToSettings = onSettings,
                    onNavigateToApiManagement = onApiManagement,
                    onNavigateToService = onServiceDetail,
                    onNavigateToOcgoUsage = onUsageDetail,
                    onNavigateToCcgoUsage = onCcgoUsageDetail,
                    onNavigateToServiceHeatmap = onHeatmap,
                    onOpenExternalUrl = onRecharge,
                    viewModel = dashboardVm,
                )
            }
            // Larger destinations are handed to the helper functions below. `this` is the
            // destination's AnimatedContentScope and `it` is its back stack entry.
            composable("api_management") { apiManagementRoute(guardedPop, navController, this, it) }
            composable("usage_detail") { usageDetailRoute(guardedPop, navController, this, it) }
            // No view model is passed, so the screen supplies its own default. The ccgo routes
            // below pass keyed instances and turn off autoLoad instead.
            composable("usage_overview") { UsageOverviewScreen(onBack = guardedPop) }
            composable("usage_data") { UsageDataScreen(onBack = guardedPop) }
            composable("ccgo_usage_detail") { ccgoUsageDetailRoute(guardedPop, navController, this, it) }
            composable("ccgo_usage_overview") {
                // The same key string appears in ccgoUsageDetailRoute. View models are stored per
                // back stack entry, though, so this is a separate instance from the one on that
                // screen.
                val ccgoVmKey = "ccgo_commandcode"
                val ovVm = hiltViewModel<UsageViewModel>(key = ccgoVmKey)
                // Runs each time this route enters composition. autoLoad = false stops the screen
                // from loading on its own, so the workspace chosen here decides what is shown.
                LaunchedEffect(Unit) { prepareCcgoUsageOverview(ovVm) }
                UsageOverviewScreen(onBack = guardedPop, viewModel = ovVm, autoLoad = false)
            }
            composable("ccgo_usage_data") {
                val ccgoVmKey = "ccgo_commandcode"
                // The key matches the overview route's, but the view model type differs and it
                // lives in this entry's store, so the instances never collide.
                val dataVm = hiltViewModel<UsageDataViewModel>(key = ccgoVmKey)
                // Loads the commandcode records on every entry. The screen's own autoLoad is off,
                // so this is the only load.
                LaunchedEffect(Unit) { loadCcgoUsageData(dataVm) }
                UsageDataScreen(onBack = guardedPop, viewModel = dataVm, autoLoad = false)
            }
            // Settings edits go through credentialEntry. Its scoped-settings action always opens
            // the account list.
            composable("settings") { settingsRoute(guardedPop, navController, this, it) }
            // No argument list is declared, so {type} is read as a plain string path argument and
            // then parsed.
            composable("accounts/{type}") { accountManagementRoute(guardedPop, navController, this, it) }
            composable("tips") { TipsScreen(onBack = guardedPop) }
            composable("debug_log") { DebugLogScreen(onBack = guardedPop) }
            // Cancelling and finishing both pop one entry, returning to whichever screen opened
            // the OAuth flow, which is credential edit in this graph.
            composable("codex_oauth") {
                CodexOAuthScreen(
                    onNavigateBack = guardedPop,
                    onLoginComplete = guardedPop
                )
            }
            // The account is an optional query argument with a null default, so a route without
            // ?account= still matches this destination.
            composable(
                "credential_edit/{type}?account={account}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) { credentialEditDestination(guardedPop, navController, it) }
            // Declared the same way as credential edit. The login callback below writes its result
            // into the previous entry's saved state.
            composable(
                "webview_login/{type}?account={account}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) { webViewLoginDestination(guardedPop, navController, it) }
            // This pattern string is also passed literally to popUpTo and popBackStack in the
            // destinations below, so changing it here means changing those calls too.
            composable(
                "service/{type}?account={account}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null }
                )
            ) { serviceDetailDestination(guardedPop, navController, it) }
            // Both query arguments are non-nullable strings. These routes come from
            // Routes.webviewPage, which callers use for recharge links.
            composable(
                "webview_page?url={url}&title={title}",
                arguments = listOf(
                    navArgument("url") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val url = backStackEntry.arguments?.getString("url") ?: ""
                // A missing argument becomes an empty string, so WebViewPageScreen always receives
                // non-null values.
                val title = backStackEntry.arguments?.getString("title") ?: ""
                WebViewPageScreen(
                    url = url,
                    title = title,
                    onBack = guardedPop,
                )
            }
            // Heatmap has no arguments. Its only action is going back.
            composable("heatmap") {
                HeatmapScreen(
                    onBack = guardedPop,
                )
            }
        }
    }

    // The pop transitions are the mirrored pair, so going back visibly reverses forward
    // navigation.
    NavHost(navController = navController, startDestination = "dashboard",
        enterTransition = enterForward,
        exitTransition = exitForward,
        popEnterTransition = enterBackward,
        popExitTransition = exitBackward,
        builder = graph,
    )
}

/** ccgo 概览进入时：先清空状态，再切到 commandcode 工作区。 */
private fun prepareCcgoUsageOverview(vm: UsageViewModel) {
    // Called from a LaunchedEffect each time the ccgo overview route is entered. The workspace is
    // set after the reset, so the reset cannot clear the workspace choice.
    vm.reset()
    vm.setWorkspace("commandcode")
}

/** ccgo 原始数据进入时：读取 commandcode 工作区的记录。 */
private fun loadCcgoUsageData(vm: UsageDataViewModel) = vm.load("commandcode")

/**
 * Destination for api_management. Its scope and entry parameters match the other route helpers.
 */
@Composable
private fun apiManagementRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // Read in composable scope because the recharge callback below runs outside composition.
    val rechargeTitle = stringResource(R.string.action_recharge)
    // Edit goes through credentialEntry, so multi-account types land on the account list. Recharge
    // does nothing when the service has no externalUrl.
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

/**
 * Default usage detail. Its overview and data actions push the routes that use the screens'
 * default view models.
 */
@Composable
private fun usageDetailRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // No view models are passed, so the screen supplies its own defaults, unlike the ccgo variant.
    UsageDetailScreen(
        onNavigateBack = guardedPop,
        onNavigateToOverview = { navController.navigate("usage_overview") },
        onNavigateToData = { navController.navigate("usage_data") },
    )
}

@Composable
private fun ccgoUsageDetailRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // The workspace id is built into both view model keys and passed to the sync call below.
    val wid = "commandcode"
    // Keyed view models keep this screen's state apart from the default usage screen.
    val chartVm: UsageChartViewModel =
        hiltViewModel(key = "ccgo_chart_$wid")
    // The key resolves to "ccgo_commandcode". Its scope is this back stack entry, so it does not
    // share state with the ccgo_usage_overview route's instance that has the same key.
    val usageVm: UsageViewModel =
        hiltViewModel(key = "ccgo_$wid")
    // Runs once each time the destination enters composition and links the chart view model to the
    // commandcode workspace through the usage view model.
    LaunchedEffect(Unit) {
        usageVm.syncChartViewModel(wid, chartVm)
    }
    // The keyed instances are passed in, so the screen does not create default ones. Overview and
    // data go to the ccgo-specific routes.
    UsageDetailScreen(
        onNavigateBack = guardedPop,
        onNavigateToOverview = { navController.navigate("ccgo_usage_overview") },
        onNavigateToData = { navController.navigate("ccgo_usage_data") },
        chartViewModel = chartVm,
        usageViewModel = usageVm,
    )
}

/**
 * Settings destination. Every outgoing action pushes onto the shared controller, and back uses
 * guardedPop.
 */
@Composable
private fun settingsRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // onNavigateToEdit picks the route with credentialEntry, while onNavigateToScopedSettings
    // always opens the account list, even for single-account types.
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

/**
 * The account list for one service type, taken from the {type} path argument.
 */
@Composable
private fun accountManagementRoute(
    guardedPop: () -> Unit,
    navController: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
) {
    // An unparseable type falls back to DEEPSEEK through parseServiceType instead of failing.
    val type = parseServiceType(backStackEntry.arguments?.getString("type"))
    // Edit passes both the type and the chosen account id into the credential edit route.
    AccountManagementScreen(
        serviceType = type,
        onNavigateBack = guardedPop,
        onNavigateToEdit = { t, id -> navController.navigate(Routes.credentialEdit(t, id)) },
    )
}

/**
 * Credential edit for one type and an optional account id, both taken from the route arguments.
 */
@Composable
private fun AnimatedContentScope.credentialEditDestination(
    guardedPop: () -> Unit,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The account stays null when the route had no ?account= part, which is the declared default.
    val serviceType = parseServiceType(backStackEntry.arguments?.getString("type"))
    val accountId = backStackEntry.arguments?.getString("account")
    // Opens the web login for the same type and account. That screen later hands its result back
    // to this entry through savedStateHandle.
    val onNavigateToWebViewLogin = remember(navController) {
        { type: ServiceType, aid: String? ->
            navController.navigate(Routes.webviewLogin(type, aid))
        }
    }
    // This destination does nothing on an OAuth login request.
    val onNoOpNavigate = remember { { type: ServiceType -> } }
    // The Codex OAuth screen takes no arguments. Its result comes back through a pop (see the
    // codex_oauth destination).
    val onNavigateToCodexOAuth = remember(navController) {
        { navController.navigate("codex_oauth") }
    }
    CredentialEditScreen(
        serviceType = serviceType,
        accountId = accountId,
        onNavigateBack = guardedPop,
        onNavigateToWebViewLogin = onNavigateToWebViewLogin,
        onNavigateToOAuthLogin = onNoOpNavigate,
        onNavigateToCodexOAuth = onNavigateToCodexOAuth,
    )
}

/**
 * Web login destination. On success it writes the account id into the previous entry, then returns
 * toward service detail.
 */
@Composable
private fun AnimatedContentScope.webViewLoginDestination(
    guardedPop: () -> Unit,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val serviceType = parseServiceType(backStackEntry.arguments?.getString("type"))
    val accountId = backStackEntry.arguments?.getString("account")
    // After a successful login the screen passes the effective account id. Hand it back to
    // the previous entry via its savedStateHandle.
    val onLoginSuccess = remember(navController, guardedPop) {
        { _: ServiceType, effectiveAccountId: String? ->
            if (!effectiveAccountId.isNullOrBlank()) {
                // The id is written before any pop, because previousBackStackEntry refers to the
                // opener only while this login entry is still on top.
                navController.previousBackStackEntry
                    ?.savedStateHandle
                    ?.set("login_account_id", effectiveAccountId)
            }
            // Return to the service detail screen; fall back to a single pop if it is not
            // on the back stack.
            val popped = navController.popBackStack("service/{type}?account={account}", inclusive = false)
            // popBackStack with a route returns false when no service detail entry is on the
            // stack. Then only this screen is popped. Example: settings → credential_edit →
            // webview_login has no service entry, so the user returns to credential edit.
            if (!popped) guardedPop()
        }
    }
    WebViewLoginScreen(
        serviceType = serviceType,
        accountId = accountId,
        onNavigateBack = guardedPop,
        onLoginSuccess = onLoginSuccess,
    )
}

/**
 * Service detail destination. Switching accounts replaces this entry, while edit, login and
 * recharge push on top of it.
 */
@Composable
private fun AnimatedContentScope.serviceDetailDestination(
    guardedPop: () -> Unit,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The type and optional account both come from the route. The account is null when ?account=
    // was not given.
    val serviceType = parseServiceType(backStackEntry.arguments?.getString("type"))
    val accountId = backStackEntry.arguments?.getString("account")
    val rechargeLabel = stringResource(R.string.action_recharge)
    // Because of inclusive = true the old service detail entry is removed before the new one is
    // pushed. Example: dashboard → service(A), then switching to B leaves dashboard → service(B),
    // so back goes straight to the dashboard.
    val onNavigateToServiceDetail = remember(navController) {
        { type: ServiceType, aid: String? ->
            navController.navigate(Routes.serviceDetail(type, aid)) {
                // Replace the current service detail screen instead of stacking another one.
                popUpTo("service/{type}?account={account}") { inclusive = true }
            }
        }
    }
    // Uses credentialEntry, so multi-account services open the account list instead of editing
    // directly.
    val onNavigateToCredentialEdit = remember(navController) {
        { type: ServiceType -> navController.navigate(credentialEntry(type)) }
    }
    // A successful login returns here, because webViewLoginDestination pops back to this route
    // pattern.
    val onNavigateToWebViewLogin = remember(navController) {
        { type: ServiceType, aid: String? ->
            navController.navigate(Routes.webviewLogin(type, aid))
        }
    }
    // Does nothing when the config has no externalUrl. The trailing Unit keeps the lambda's return
    // type as Unit, matching the recharge lambda on the dashboard.
    val onNavigateToServiceWebView = remember(navController, rechargeLabel) {
        { type: ServiceType ->
            ServiceConfigProvider.get(type).externalUrl
                ?.let { navController.navigate(Routes.webviewPage(it, rechargeLabel)) }
            Unit
        }
    }
    // All four navigation callbacks are remembered, so recomposing the screen does not create new
    // lambda instances.
    ServiceDetailScreen(
        serviceType = serviceType,
        accountId = accountId,
        onNavigateBack = guardedPop,
        onNavigateToServiceDetail = onNavigateToServiceDetail,
        onNavigateToCredentialEdit = onNavigateToCredentialEdit,
        onNavigateToWebViewLogin = onNavigateToWebViewLogin,
        onNavigateToServiceWebView = onNavigateToServiceWebView,
    )
}

// ─── 展開佈局 ───

@Composable
private fun ExpandedLayout() {
    // The right pane's content is chosen by this value alone; there is no top-level controller in
    // this layout. It starts as Empty, so the placeholder shows first.
    var detailPane: DetailPane by remember { mutableStateOf(DetailPane.Empty) }
    // Obtained outside any NavHost, so its scope is the owner around the whole layout, not a back
    // stack entry. The left pane and both reload triggers use this same instance.
    val dashboardVm = hiltViewModel<DashboardViewModel>()

    // 當 pane 從非 Empty 變為 Empty（用戶操作完成返回），觸發 Dashboard 輕刷新
    var prevPane by remember { mutableStateOf<DetailPane>(DetailPane.Empty) }
    // Keyed on detailPane, so the effect restarts on every pane change and compares the new pane
    // with the last one it saw.
    LaunchedEffect(detailPane) {
        // Only a change from an open pane to Empty reloads. Settings → Empty reloads, while Empty
        // → Settings or Settings → ServiceDetail does not.
        if (prevPane != DetailPane.Empty && detailPane == DetailPane.Empty) {
            dashboardVm.reloadLocalState()
        }
        // Updated after the check, so the next run compares against the pane that was just shown.
        prevPane = detailPane
    }

    // Captured once per composition for the recharge callback, which runs outside composition.
    val rechargeLabel = stringResource(R.string.action_recharge)

    // The 1 dp divider is measured first as an unweighted child. The remaining width is then split
    // 35:65 between the dashboard and the detail pane.
    Row(modifier = Modifier.fillMaxSize()) {
        // ── 左欄：DashboardScreen ──
        Box(
            modifier = Modifier
                .weight(0.35f)
                .fillMaxHeight()
        ) {
            // Every callback here only replaces detailPane. Choosing another pane removes the
            // current pane's nested NavHost and back stack from composition.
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
            // onClose sets Empty, which triggers the reload above. onCredentialEditClosed reloads
            // while the pane stays open.
            ExpandedDetailPane(
                pane = detailPane,
                onClose = { detailPane = DetailPane.Empty },
                onSwitchAccount = { type, accountId ->
                    detailPane = DetailPane.ServiceDetail(type, accountId)
                },
                onCredentialEditClosed = { dashboardVm.reloadLocalState() },
            )
        }
    }
}

/**
 * Renders the content for one [DetailPane] in the expanded layout's detail pane.
 *
 *  - [DetailPane.Empty] shows a placeholder.
 *  - [DetailPane.ServiceDetail] mounts a nested NavHost with the detail and webview page
 *    routes, keyed on the pane's service type and account.
 *  - [DetailPane.OCGOUsage] mounts a nested NavHost routing chart → overview → data.
 *  - [DetailPane.CCGOUsage] does the same for the CommandCode workspace, sharing its chart
 *    and usage view models with the chart route.
 *  - [DetailPane.Heatmap] and [DetailPane.WebPage] are rendered inline.
 *  - [DetailPane.ApiManagement] and [DetailPane.Settings] mount nested NavHosts for the
 *    account management, credential edit, login and OAuth screens.
 *
 * The nested NavHosts disable the pop exit transition.
 */
@Composable
private fun ExpandedDetailPane(
    pane: DetailPane,
    onClose: () -> Unit,
    /** Forwarded to the detail screen of [DetailPane.ServiceDetail]. */
    onSwitchAccount: (ServiceType, accountId: String?) -> Unit = { _, _ -> },
    /** Called each time the API management or settings sub-graph returns to its main
     *  route from another route. */
    onCredentialEditClosed: () -> Unit = {},
) {
    // Each branch remembers its own nested controller, so moving between pane kinds starts the new
    // pane at its start route with a fresh back stack.
    when (pane) {
        is DetailPane.Empty -> {
            // Placeholder shown while no service is selected.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Title above subtitle, both centred horizontally in the pane.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.nav_empty_title),
                        color = inkMuted(),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = stringResource(R.string.nav_empty_subtitle),
                        color = inkMuted(),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        is DetailPane.ServiceDetail -> {
            // Keyed on "type:accountId" so each service account gets its own nested
            // NavHost and back stack.
            // rememberNavController sits inside this key, so switching to another service type or
            // account throws away the old controller and its back stack instead of reusing them. A
            // null accountId leaves nothing after the colon.
            key(pane.type.name + ":" + (pane.accountId ?: "")) {
                val nestedNav = rememberNavController()
                // Any change to these keys produces a new builder lambda for the nested NavHost.
                // The key block above already recreates nestedNav whenever the type or account
                // changes.
                val nestedGraph: NavGraphBuilder.() -> Unit = remember(pane, onClose, onSwitchAccount, nestedNav) {
                    {
                        // The detail content gets nestedNav, so its recharge action pushes the
                        // webview_page route inside this pane instead of replacing the pane.
                        composable("detail", content = expandedServiceDetailContent(pane, onClose, onSwitchAccount, nestedNav))
                        composable(
                            "webview_page?url={url}&title={title}",
                            arguments = listOf(
                                navArgument("url") { type = NavType.StringType },
                                navArgument("title") { type = NavType.StringType },
                            ),
                        ) { entry ->
                            val url = entry.arguments?.getString("url") ?: ""
                            val title = entry.arguments?.getString("title") ?: ""
                            // Popping the nested controller returns to the detail route. The pane
                            // itself stays open.
                            val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                            WebViewPageScreen(url, title, back)
                        }
                    }
                }
                // Only the exit on pop is disabled; the other transitions are the NavHost
                // defaults. Back is handled by the pane's own callbacks and nested pops, not by
                // detailPane.
                NavHost(
                    navController = nestedNav,
                    startDestination = "detail",
                    popExitTransition = { ExitTransition.None },
                    builder = nestedGraph,
                )
            }
        }
        is DetailPane.OCGOUsage -> {
            // The usage chart is the start route; overview and data are pushed on top of it.
            val nestedNav = rememberNavController()
            // Not keyed on any view model. The overview and data routes use the screens' default
            // view models and load them with autoLoad = true.
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav) {
                {
                    // Closing from the chart calls onClose, which sets the pane to Empty and so
                    // triggers the dashboard reload.
                    composable("chart", content = expandedUsageContent(onClose, nestedNav))
                    composable("overview") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // Loads on its own (autoLoad = true), unlike the CommandCode pane, which
                        // loads through an effect.
                        UsageOverviewScreen(
                            onBack = back,
                            autoLoad = true,
                        )
                    }
                    composable("data") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // Loads on its own as well. Back only pops to the chart.
                        UsageDataScreen(
                            onBack = back,
                            autoLoad = true,
                        )
                    }
                }
            }
            NavHost(
                navController = nestedNav,
                startDestination = "chart",
                popExitTransition = { ExitTransition.None },
                builder = nestedGraph,
            )
        }
        is DetailPane.CCGOUsage -> {
            // CommandCode usage: chart start route with overview and data routes. The view
            // models are keyed on the workspace so they don't collide with other panes.
            val nestedNav = rememberNavController()
            // The same workspace id as the compact ccgo route, so both layouts read the
            // commandcode data.
            val wid = "commandcode"
            // Created at pane level, outside the nested NavHost, so these instances live as long
            // as the CCGOUsage branch and not a nested back stack entry.
            val vmChart = hiltViewModel<UsageChartViewModel>(key = "ccgo_chart_$wid")
            val vmOverview = hiltViewModel<UsageViewModel>(key = "ccgo_$wid")
            // Point both view models at the workspace when the pane is mounted.
            LaunchedEffect(Unit) {
                // Runs once each time this branch enters composition. Unlike the compact route,
                // both view models are pointed at the workspace directly instead of being linked
                // through syncChartViewModel.
                vmOverview.setWorkspace(wid)
                vmChart.setWorkspace(wid)
            }
            // Keyed on both view models too, so the chart route always receives the instances
            // created above.
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav, vmChart, vmOverview) {
                {
                    // The chart route is given the pane-level view models instead of resolving its
                    // own inside the nested entry.
                    composable("chart", content = expandedUsageChartContent(onClose, nestedNav, vmChart, vmOverview))
                    composable("overview") {
                        // This entry's own view model, loaded for the workspace on entry.
                        val vm: UsageViewModel = hiltViewModel(key = "ccgo_$wid")
                        LaunchedEffect(Unit) {
                            // The entry's view model is reset before its workspace is set, on
                            // every entry into the route.
                            vm.reset()
                            vm.setWorkspace(wid)
                        }
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // autoLoad = false leaves loading to the effect above.
                        UsageOverviewScreen(onBack = back, viewModel = vm, autoLoad = false)
                    }
                    composable("data") {
                        val vm: UsageDataViewModel = hiltViewModel(key = "ccgo_$wid")
                        // The data view model lives in the nested entry's store and reloads the
                        // workspace each time the route is entered.
                        LaunchedEffect(Unit) { vm.load(wid) }
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        UsageDataScreen(onBack = back, viewModel = vm, autoLoad = false)
                    }
                }
            }
            NavHost(
                navController = nestedNav,
                startDestination = "chart",
                popExitTransition = { ExitTransition.None },
                builder = nestedGraph,
            )
        }
        is DetailPane.Heatmap -> {
            // Rendered inline with no nested NavHost, so back closes the whole pane and, through
            // the Empty transition, reloads the dashboard.
            HeatmapScreen(
                onBack = onClose,
            )
        }
        is DetailPane.WebPage -> {
            // Also inline. The URL and title come from the pane value, which the dashboard's
            // recharge callback sets.
            WebViewPageScreen(
                url = pane.url,
                title = pane.title,
                onBack = onClose,
            )
        }
        is DetailPane.ApiManagement -> {
            // A fresh controller for each time the API management pane opens. Its start route is
            // the main list.
            val nestedNav = rememberNavController()
            // Collected as state, so every nested navigation recomposes this branch and restarts
            // the effect below with the new route.
            val nestedBackStack by nestedNav.currentBackStackEntryAsState()
            // destination.route is the pattern, for example
            // "credential_edit/{type}?account={account}", not the filled-in path, so only the main
            // route string is ever compared.
            val currentRoute = nestedBackStack?.destination?.route
            // Notify the caller whenever navigation returns to the main route.
            val prevRoute = remember { mutableStateOf("api_mgmt_main") }
            LaunchedEffect(currentRoute) {
                if (prevRoute.value != currentRoute && currentRoute == "api_mgmt_main") {
                    onCredentialEditClosed()
                }
                // A null route is stored as main, so a moment with no current entry neither counts
                // as leaving main nor triggers a call later.
                prevRoute.value = currentRoute ?: "api_mgmt_main"
            }
            // onCredentialEditClosed is not a key, because only the effect above uses it and the
            // graph never does.
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav) {
                {
                    // The main screen's edit and recharge actions push onto nestedNav, so they
                    // stay inside this pane.
                    composable("api_mgmt_main", content = expandedApiContent(onClose, nestedNav))
                    // Reached from the main screen through credentialEntry for multi-account
                    // types.
                    composable("accounts/{type}") { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // Pushes credential edit for the chosen account inside the pane.
                        val onNavigateToEdit = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.credentialEdit(svc, accountId))
                            }
                        }
                        AccountManagementScreen(
                            serviceType = type,
                            onNavigateBack = back,
                            onNavigateToEdit = onNavigateToEdit,
                        )
                    }
                    // The same argument rules as in the compact graph: the account is optional and
                    // null by default.
                    composable(
                        "credential_edit/{type}?account={account}",
                        arguments = listOf(
                            navArgument("type") { type = NavType.StringType },
                            navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null },
                        ),
                    ) { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val accountId = entry.arguments?.getString("account")
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        val onNavigateToWebViewLogin = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.webviewLogin(svc, accountId))
                            }
                        }
                        // As in the compact graph, a generic OAuth request does nothing on this
                        // screen.
                        val onNoOpNavigate = remember { { _: ServiceType -> } }
                        // Codex OAuth is handled by the codex_oauth route in this nested graph.
                        val onStartOAuth = remember(nestedNav) {
                            { nestedNav.navigate("codex_oauth") }
                        }
                        CredentialEditScreen(
                            serviceType = type,
                            accountId = accountId,
                            onNavigateBack = back,
                            onNavigateToWebViewLogin = onNavigateToWebViewLogin,
                            onNavigateToOAuthLogin = onNoOpNavigate,
                            onNavigateToCodexOAuth = onStartOAuth,
                        )
                    }
                    // Opened from credential edit. On success the account id is handed back to
                    // that entry.
                    composable(
                        "webview_login/{type}?account={account}",
                        arguments = listOf(
                            navArgument("type") { type = NavType.StringType },
                            navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null },
                        ),
                    ) { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val accountId = entry.arguments?.getString("account")
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // Remembered per controller. The service type the screen reports is
                        // ignored.
                        val onDone: (ServiceType, String?) -> Unit = remember(nestedNav) {
                            { _: ServiceType, resolvedAccountId: String? ->
                                // Hand a non-blank account id back to the previous entry
                                // before returning to it.
                                if (!resolvedAccountId.isNullOrBlank()) {
                                    // Written before the pop, while the previous entry is still
                                    // the credential edit screen that opened this login.
                                    nestedNav.previousBackStackEntry?.savedStateHandle
                                        ?.set("login_account_id", resolvedAccountId)
                                }
                                // Always a single pop, because this nested graph has no service
                                // detail route to return to.
                                nestedNav.popBackStack()
                            }
                        }
                        WebViewLoginScreen(
                            serviceType = type,
                            accountId = accountId,
                            onNavigateBack = back,
                            onLoginSuccess = onDone,
                        )
                    }
                    // Cancelling and completing both pop one entry, back to credential edit.
                    composable("codex_oauth") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        val onDone: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        CodexOAuthScreen(
                            onNavigateBack = back,
                            onLoginComplete = onDone,
                        )
                    }
                    // Target of the main screen's recharge action. Back pops to the API list.
                    composable(
                        "webview_page?url={url}&title={title}",
                        arguments = listOf(
                            navArgument("url") { type = NavType.StringType },
                            navArgument("title") { type = NavType.StringType },
                        ),
                    ) { entry ->
                        val url = entry.arguments?.getString("url") ?: ""
                        val title = entry.arguments?.getString("title") ?: ""
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        WebViewPageScreen(url = url, title = title, onBack = back)
                    }
                }
            }
            // The main route is the start destination, which matches the initial prevRoute value
            // above.
            NavHost(
                navController = nestedNav,
                startDestination = "api_mgmt_main",
                popExitTransition = { ExitTransition.None },
                builder = nestedGraph,
            )
        }
        is DetailPane.Settings -> {
            // Settings with its own nested NavHost for tips, debug log, account management,
            // credential edit, login and OAuth screens.
            val nestedNav = rememberNavController()
            // Notify the caller whenever navigation returns to the main route.
            val nestedBackStack by nestedNav.currentBackStackEntryAsState()
            // Works as in the API pane, but compares against "settings_main".
            val currentRoute = nestedBackStack?.destination?.route
            // Seeded with the start route, so opening the pane does not call
            // onCredentialEditClosed.
            val prevRoute = remember { mutableStateOf("settings_main") }
            // Returning to main from tips or debug log also calls onCredentialEditClosed, because
            // the check looks only at the route, not at the screen being left.
            LaunchedEffect(currentRoute) {
                if (prevRoute.value != currentRoute && currentRoute == "settings_main") {
                    onCredentialEditClosed()
                }
                // As in the API pane, a null route counts as still being on main.
                prevRoute.value = currentRoute ?: "settings_main"
            }
            // The graph is rebuilt only when onClose or the controller changes.
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav) {
                {
                    // Settings' edit, scoped settings, tips and debug log actions all push onto
                    // this nested controller.
                    composable("settings_main", content = expandedSettingsContent(onClose, nestedNav))
                    // Reached through the scoped-settings action or through credentialEntry for
                    // multi-account types.
                    composable(
                        "accounts/{type}",
                    ) { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        val onNavigateToEdit = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.credentialEdit(svc, accountId))
                            }
                        }
                        AccountManagementScreen(
                            serviceType = type,
                            onNavigateBack = back,
                            onNavigateToEdit = onNavigateToEdit,
                        )
                    }
                    // Back pops to settings_main, which counts as a return for the callback above.
                    composable("tips") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        TipsScreen(onBack = back)
                    }
                    // Same as tips: one pop back to the main route.
                    composable("debug_log") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        DebugLogScreen(onBack = back)
                    }
                    // Both outcomes pop back to credential edit.
                    composable("codex_oauth") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        val onDone: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        CodexOAuthScreen(
                            onNavigateBack = back,
                            onLoginComplete = onDone,
                        )
                    }
                    // Declared the same way as the API pane's route. This graph has no
                    // webview_page route, and none of its screens' shown callbacks navigate to
                    // one.
                    composable(
                        "credential_edit/{type}?account={account}",
                        arguments = listOf(
                            navArgument("type") { type = NavType.StringType },
                            navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null },
                        ),
                    ) { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val accountId = entry.arguments?.getString("account")
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        val onNavigateToWebViewLogin = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.webviewLogin(svc, accountId))
                            }
                        }
                        // A generic OAuth request does nothing here either.
                        val onNoOpNavigate = remember { { _: ServiceType -> } }
                        val onStartOAuth = remember(nestedNav) {
                            { nestedNav.navigate("codex_oauth") }
                        }
                        CredentialEditScreen(
                            serviceType = type,
                            accountId = accountId,
                            onNavigateBack = back,
                            onNavigateToWebViewLogin = onNavigateToWebViewLogin,
                            onNavigateToOAuthLogin = onNoOpNavigate,
                            onNavigateToCodexOAuth = onStartOAuth,
                        )
                    }
                    // Web login inside settings. Its result goes to the credential edit entry
                    // below it.
                    composable(
                        "webview_login/{type}?account={account}",
                        arguments = listOf(
                            navArgument("type") { type = NavType.StringType },
                            navArgument("account") { type = NavType.StringType; nullable = true; defaultValue = null },
                        ),
                    ) { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val accountId = entry.arguments?.getString("account")
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        val onDone: (ServiceType, String?) -> Unit = remember(nestedNav) {
                            { _: ServiceType, resolvedAccountId: String? ->
                                // Hand a non-blank account id back to the previous entry
                                // before returning to it.
                                if (!resolvedAccountId.isNullOrBlank()) {
                                    // The id is written to the opener's saved state before
                                    // popping, under the same "login_account_id" key the compact
                                    // layout uses.
                                    nestedNav.previousBackStackEntry?.savedStateHandle
                                        ?.set("login_account_id", resolvedAccountId)
                                }
                                // Returns to credential edit with a single pop.
                                nestedNav.popBackStack()
                            }
                        }
                        WebViewLoginScreen(
                            serviceType = type,
                            accountId = accountId,
                            onNavigateBack = back,
                            onLoginSuccess = onDone,
                        )
                    }
                }
            }
            // Start route settings_main. The pop exit transition is off, as in the other nested
            // panes.
            NavHost(
                navController = nestedNav,
                startDestination = "settings_main",
                popExitTransition = { ExitTransition.None },
                builder = nestedGraph,
            )
        }
    }
}

// ── 展开态详情内容构建器 ──
// Destination content for the routes shown in the expanded detail pane.
private fun expandedServiceDetailContent(
    pane: DetailPane.ServiceDetail,
    onClose: () -> Unit,
    onSwitchAccount: (ServiceType, String?) -> Unit,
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
            // Recharge pushes webview_page onto the pane's nested controller. A service without an
            // externalUrl does nothing.
            config.externalUrl?.let { url ->
                navController.navigate(Routes.webviewPage(url, rechargeLabel))
            }
        },
    )
}

/**
 * Builds the chart route's content for the OCGO pane. The "overview" and "data" routes it pushes
 * are the names in the nested graph, not the compact graph's usage_* routes.
 */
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
 * Like expandedUsageContent, but it passes the pane-level keyed view models so the chart shows the
 * CommandCode workspace set in the pane's effect.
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

/**
 * Main content of the API management pane. Edit and recharge push onto the pane's nested
 * controller, and close calls onClose.
 */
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
            // Opens the service's externalUrl in the nested webview_page route. Services without
            // one do nothing.
            config.externalUrl?.let { url ->
                apiNavController.navigate(Routes.webviewPage(url, rechargeLabel))
            }
        },
    )
}

/**
 * Main content of the settings pane. Every action other than close pushes a route onto the
 * settings controller.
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
            // Returning from tips to settings_main also calls onCredentialEditClosed (see the
            // route watcher above).
            settingsNavController.navigate("tips")
        },
        {
            // As with tips, the return from the debug log is caught by the route watcher.
            settingsNavController.navigate("debug_log")
        },
    )
}
