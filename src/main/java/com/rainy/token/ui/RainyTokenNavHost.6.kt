package com.rainy.token.ui

import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.TipsScreen
import com.rainy.token.ui.dashboard.UsageChartViewModel
import com.rainy.token.ui.dashboard.UsageDataScreen
import com.rainy.token.ui.dashboard.UsageOverviewScreen
import com.rainy.token.ui.dashboard.UsageViewModel
import com.rainy.token.ui.heatmap.HeatmapScreen
import com.rainy.token.ui.settings.AccountManagementScreen
import com.rainy.token.ui.settings.CredentialEditScreen
import com.rainy.token.ui.theme.inkMuted
import com.rainy.token.ui.webview.CodexOAuthScreen
import com.rainy.token.ui.webview.WebViewLoginScreen
import com.rainy.token.ui.webview.WebViewPageScreen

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
    when (pane) {
        is DetailPane.Empty -> {
            // Placeholder shown while no service is selected.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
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
            val pane_ = pane
            // rememberNavController sits inside this key, so switching to another service type or
            // account throws away the old controller and its back stack instead of reusing them. A
            // null accountId leaves nothing after the colon.
            androidx.compose.runtime.key(pane.type.name + ":" + (pane.accountId ?: "")) {
                val nestedNav = rememberNavController()
                // The builder is remembered so NavHost receives the same graph lambda across
                // recompositions. It is rebuilt when the pane, either callback or the controller
                // changes.
                val nestedGraph: NavGraphBuilder.() -> Unit = remember(pane_, onClose, onSwitchAccount, nestedNav) {
                    {
                        composable("detail") {
                            DetailScreen(
                                onClose = onClose,
                                navController = nestedNav,
                                pane = pane_,
                                onSwitchDone = { svc, accountId -> onSwitchAccount(svc, accountId) },
                            )
                        }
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
                            WebViewPageScreen(url, title, back)
                        }
                    }
                }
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
            // rememberNavController is not keyed here, so the nested back stack persists across
            // recompositions of this branch and is dropped only when the branch leaves
            // composition.
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav) {
                {
                    // Back on the start route closes the whole pane instead of popping the nested
                    // stack.
                    composable("chart") {
                        UsageChartScreen(
                            onOpenOverview = { nestedNav.navigate("overview") },
                            onOpenData = { nestedNav.navigate("data") },
                            onBack = onClose,
                        )
                    }
                    composable("overview") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        UsageOverviewScreen(
                            onBack = back,
                            autoLoad = true,
                        )
                    }
                    composable("data") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        UsageDataScreen(
                            onBack = back,
                            autoLoad = true,
                        )
                    }
                }
            }
            // With popExitTransition set to None, a popped route disappears without an exit
            // animation.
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
            // This one workspace id feeds both the view model keys and the setWorkspace and load
            // calls.
            val wid = "commandcode"
            // These are resolved outside the nested NavHost, so they belong to the enclosing
            // ViewModelStoreOwner and outlive the chart route. The distinct keys keep them apart
            // from unkeyed instances of the same classes in that owner.
            val vmChart = androidx.hilt.navigation.compose.hiltViewModel<UsageChartViewModel>(key = "ccgo_chart_$wid")
            val vmOverview = androidx.hilt.navigation.compose.hiltViewModel<UsageViewModel>(key = "ccgo_$wid")
            // Point both view models at the workspace when the pane is mounted.
            LaunchedEffect(Unit) {
                // This runs each time this branch enters composition. Because the view models
                // outlive the pane, remounting the pane sets the workspace again on the existing
                // instances.
                vmOverview.setWorkspace(wid)
                vmChart.setWorkspace(wid)
            }
            // The view models are remember keys because the chart route captures them. A different
            // instance yields a new graph rather than a stale capture.
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav, vmChart, vmOverview) {
                {
                    composable("chart") {
                        com.rainy.token.ui.dashboard.CommandCodeUsageChartScreen(
                            onOpenOverview = { nestedNav.navigate("overview") },
                            onOpenData = { nestedNav.navigate("data") },
                            onBack = onClose,
                            viewModel = vmChart,
                            usageViewModel = vmOverview,
                        )
                    }
                    composable("overview") {
                        // This entry's own view model, loaded for the workspace on entry.
                        val vm: com.rainy.token.ui.dashboard.UsageViewModel = androidx.hilt.navigation.compose.hiltViewModel(key = "ccgo_$wid")
                        // hiltViewModel above resolves against this route's back stack entry, so
                        // it is a separate instance from vmOverview even though both use the
                        // "ccgo_commandcode" key. reset() runs before setWorkspace so the entry
                        // starts from cleared state. The effect runs again whenever the route
                        // re-enters composition, including after a configuration change, while the
                        // view model survives in the entry.
                        androidx.compose.runtime.LaunchedEffect(Unit) {
                            vm.reset()
                            vm.setWorkspace(wid)
                        }
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // autoLoad is off because the effect above prepares the view model that is
                        // passed in.
                        com.rainy.token.ui.dashboard.UsageOverviewScreen(onBack = back, viewModelOverride = vm, autoLoad = false)
                    }
                    composable("data") {
                        // This resolves against the "data" entry's own store, so sharing the key
                        // string with the UsageViewModel used by the other routes causes no clash.
                        val vm: com.rainy.token.ui.dashboard.UsageDataViewModel = androidx.hilt.navigation.compose.hiltViewModel(key = "ccgo_$wid")
                        // load runs each time this route enters composition, including after a
                        // configuration change.
                        androidx.compose.runtime.LaunchedEffect(Unit) { vm.load(wid) }
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        com.rainy.token.ui.dashboard.UsageDataScreen(onBack = back, viewModelOverride = vm, autoLoad = false)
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
            // Heatmap has no nested stack, so its back action closes the pane directly.
            HeatmapScreen(
                onBack = onClose,
            )
        }
        is DetailPane.WebPage -> {
            // The URL and title come straight from the pane, and back closes the pane instead of
            // popping.
            WebViewPageScreen(
                url = pane.url,
                title = pane.title,
                onBack = onClose,
            )
        }
        is DetailPane.ApiManagement -> {
            val nestedNav = androidx.navigation.compose.rememberNavController()
            val nestedBackStack by nestedNav.currentBackStackEntryAsState()
            val currentRoute = nestedBackStack?.destination?.route
            // Notify the caller whenever navigation returns to the main route.
            val prevRoute = remember { mutableStateOf("api_mgmt_main") }
            // The callback fires only on a change into the main route from a different route. For
            // example, main → "accounts/{type}" → back gives prev "accounts/{type}" and current
            // "api_mgmt_main", so it fires once. Routes are compared as patterns such as
            // "credential_edit/{type}?account={account}", not as filled-in paths.
            androidx.compose.runtime.LaunchedEffect(currentRoute) {
                if (prevRoute.value != currentRoute && currentRoute == "api_mgmt_main") {
                    onCredentialEditClosed()
                }
                // A null route is recorded as the main route. With the initial value also set to
                // the main route, the first arrival on "api_mgmt_main" does not count as a return.
                prevRoute.value = currentRoute ?: "api_mgmt_main"
            }
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav) {
                {
                    composable("api_mgmt_main") {
                        ApiManagementScreen(
                            onBack = onClose,
                            navController = nestedNav,
                        )
                    }
                    // No argument list is declared, so type arrives as a plain string, or null if
                    // absent, and parseServiceType turns it into a ServiceType.
                    composable("accounts/{type}") { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // This pushes credential edit above the account list, so backing out of
                        // credential edit returns to the list.
                        val onSaved = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.credentialEdit(svc, accountId))
                            }
                        }
                        AccountManagementScreen(
                            serviceType = type,
                            onBack = back,
                            onCredCreated = onSaved,
                        )
                    }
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
                        // This pushes the login page above credential edit. The login route's
                        // completion handler writes its account id into this entry's
                        // savedStateHandle.
                        val onSaved = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.webviewLogin(svc, accountId))
                            }
                        }
                        val onDeleted = remember { { _: ServiceType -> } }
                        val onStartOAuth = remember(nestedNav) {
                            { nestedNav.navigate("codex_oauth") }
                        }
                        CredentialEditScreen(
                            serviceType = type,
                            accountId = accountId,
                            onBack = back,
                            onCredSaved = onSaved,
                            onCredDeleted = onDeleted,
                            onStartOAuth = onStartOAuth,
                        )
                    }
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
                                    // This is set before popping, because after the pop
                                    // previousBackStackEntry would point at the entry below the
                                    // one being returned to. A null or blank id writes nothing, so
                                    // any value already stored under that key stays as it is.
                                    nestedNav.previousBackStackEntry?.savedStateHandle
                                        ?.set("login_account_id", resolvedAccountId)
                                }
                                nestedNav.popBackStack()
                            }
                        }
                        WebViewLoginScreen(
                            serviceType = type,
                            accountId = accountId,
                            onBack = back,
                            onLoginDone = onDone,
                        )
                    }
                    composable("codex_oauth") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // Completion and back both pop, which returns to the entry that opened the
                        // OAuth screen.
                        val onDone: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        CodexOAuthScreen(
                            onBack = back,
                            onLoginComplete = onDone,
                        )
                    }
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
            val currentRoute = nestedBackStack?.destination?.route
            val prevRoute = remember { mutableStateOf("settings_main") }
            // This uses the same return detection as API management, keyed on "settings_main".
            androidx.compose.runtime.LaunchedEffect(currentRoute) {
                if (prevRoute.value != currentRoute && currentRoute == "settings_main") {
                    onCredentialEditClosed()
                }
                prevRoute.value = currentRoute ?: "settings_main"
            }
            val nestedGraph: NavGraphBuilder.() -> Unit = remember(onClose, nestedNav) {
                {
                    composable("settings_main") {
                        SettingsScreen(
                            onBack = onClose,
                            navController = nestedNav,
                        )
                    }
                    // This is the same account list route as in API management; a created
                    // credential pushes credential edit on top.
                    composable(
                        "accounts/{type}",
                    ) { entry ->
                        val type = parseServiceType(entry.arguments?.getString("type"))
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        val onSaved = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.credentialEdit(svc, accountId))
                            }
                        }
                        AccountManagementScreen(
                            serviceType = type,
                            onBack = back,
                            onCredCreated = onSaved,
                        )
                    }
                    composable("tips") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        TipsScreen(onBack = back)
                    }
                    composable("debug_log") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        com.rainy.token.ui.components.DebugLogScreen(onBack = back)
                    }
                    composable("codex_oauth") {
                        val back: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        // Completion and back both pop, which returns to the entry that opened the
                        // OAuth screen.
                        val onDone: () -> Unit = remember(nestedNav) { { nestedNav.popBackStack() } }
                        CodexOAuthScreen(
                            onBack = back,
                            onLoginComplete = onDone,
                        )
                    }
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
                        val onSaved = remember(nestedNav) {
                            { svc: ServiceType, accountId: String? ->
                                nestedNav.navigate(Routes.webviewLogin(svc, accountId))
                            }
                        }
                        val onDeleted = remember { { _: ServiceType -> } }
                        val onStartOAuth = remember(nestedNav) {
                            { nestedNav.navigate("codex_oauth") }
                        }
                        CredentialEditScreen(
                            serviceType = type,
                            accountId = accountId,
                            onBack = back,
                            onCredSaved = onSaved,
                            onCredDeleted = onDeleted,
                            onStartOAuth = onStartOAuth,
                        )
                    }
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
                                    // This is set before popping, because after the pop
                                    // previousBackStackEntry would point at the entry below the
                                    // one being returned to. A null or blank id leaves the stored
                                    // key untouched.
                                    nestedNav.previousBackStackEntry?.savedStateHandle
                                        ?.set("login_account_id", resolvedAccountId)
                                }
                                nestedNav.popBackStack()
                            }
                        }
                        WebViewLoginScreen(
                            serviceType = type,
                            accountId = accountId,
                            onBack = back,
                            onLoginDone = onDone,
                        )
                    }
                }
            }
            NavHost(
                navController = nestedNav,
                startDestination = "settings_main",
                popExitTransition = { ExitTransition.None },
                builder = nestedGraph,
            )
        }
    }
}
