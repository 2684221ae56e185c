package com.rainy.token.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rainy.token.R
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.servicedetail.ServiceDetailScreen
import com.rainy.token.ui.settings.CredentialEditScreen
import com.rainy.token.ui.webview.WebViewLoginScreen

@Composable
private fun AnimatedContentScope.credentialEditDestination(
    guardedPop: () -> Unit,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
            val serviceType = parseServiceType(backStackEntry.arguments?.getString("type"))
            val accountId = backStackEntry.arguments?.getString("account")
            // Keyed on navController so recompositions keep the same callback instance.
            val onNavigateToWebViewLogin = remember(navController) {
                { type: ServiceType, aid: String? ->
                    navController.navigate(Routes.webviewLogin(type, aid))
                }
            }
            // This destination does nothing on an OAuth login request.
            val onNoOpNavigate = remember { { type: ServiceType -> } }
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
                        // Written before popping, because previousBackStackEntry points at a
                        // different entry once the stack changes. A blank or null id writes
                        // nothing, so any value already under "login_account_id" is kept.
                        navController.previousBackStackEntry
                            ?.savedStateHandle
                            ?.set("login_account_id", effectiveAccountId)
                    }
                    // Return to the service detail screen; fall back to a single pop if it is not
                    // on the back stack.
                    val popped = navController.popBackStack("service/{type}?account={account}", inclusive = false)
                    // popBackStack returns false when no entry with that route is on the stack and
                    // nothing was popped. Only then does this fall back to guardedPop.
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

@Composable
private fun AnimatedContentScope.serviceDetailDestination(
    guardedPop: () -> Unit,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
            val serviceType = parseServiceType(backStackEntry.arguments?.getString("type"))
            val accountId = backStackEntry.arguments?.getString("account")
            // stringResource is composable and cannot run inside the callback, so the label is
            // read here. Keying remember on it rebuilds the callback when the label changes.
            val rechargeLabel = stringResource(R.string.action_recharge)
            val onNavigateToServiceDetail = remember(navController) {
                { type: ServiceType, aid: String? ->
                    navController.navigate(Routes.serviceDetail(type, aid)) {
                        // Replace the current service detail screen instead of stacking another one.
                        popUpTo("service/{type}?account={account}") { inclusive = true }
                    }
                }
            }
            // No account id is forwarded; only the type reaches credentialEntry.
            val onNavigateToCredentialEdit = remember(navController) {
                { type: ServiceType -> navController.navigate(credentialEntry(type)) }
            }
            val onNavigateToWebViewLogin = remember(navController) {
                { type: ServiceType, aid: String? ->
                    navController.navigate(Routes.webviewLogin(type, aid))
                }
            }
            val onNavigateToServiceWebView = remember(navController, rechargeLabel) {
                { type: ServiceType ->
                    ServiceConfigProvider.get(type).externalUrl
                        ?.let { navController.navigate(Routes.webviewPage(it, rechargeLabel)) }
                    // Keeps the lambda's result Unit instead of the nullable value of let. When
                    // externalUrl is null, tapping does nothing.
                    Unit
                }
            }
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
