/*
 * Tests WebViewLoginViewModel for five services by acting as the WebView would: it calls the view
 * client's URL intercept and page-finished hooks, sets cookies in CookieManager, and feeds the JS
 * bridge directly. Each test binds a fresh view model to a service and, where needed, builds the
 * login WebView with loginWebView. It then pumps the paused main looper until the state reports
 * success and reads the saved credential back from the repository. setUp clears all credentials
 * and cookies and sets the application's static appContext by reflection.
 */
package com.rainy.token.ui.webview

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.rainy.token.R
import com.rainy.token.RainyTokenApplication
import com.rainy.token.Stubs
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.WebViewSessionSaver
import com.rainy.token.domain.model.CookieEntry
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.net.URLEncoder
import java.time.Duration
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Web logins, driven as the WebView would: its client's URL intercepts and page-finished calls and
 * the JS bridge. The view model is instrumented so its wall clock follows the paused main looper.
 */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class, instrumentedPackages = ["com.rainy.token.ui.webview.WebViewLoginViewModel"])
class WebViewLoginTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    /**
     * An Android compose rule gives access to the activity's decor view, where
     * genericCookieLoginThroughScreen finds the WebView.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Inject lateinit var saver: WebViewSessionSaver
    @Inject lateinit var repository: CredentialRepository
    @Inject lateinit var client: OkHttpClient

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        hilt.inject()
        // Empties every service's accounts and every cookie, so logins and cookie lookups see only
        // what each test sets.
        runBlocking { ServiceType.entries.forEach { repository.remove(it) } }
        CookieManager.getInstance().removeAllCookies(null)
        // HiltTestApplication does not run RainyTokenApplication.onCreate, which sets appContext.
        RainyTokenApplication::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, context)
    }

    /**
     * Each call gives an unbound view model; bind picks the service.
     */
    private fun newViewModel() = WebViewLoginViewModel(saver, repository, client)

    /** Runs the main looper 2 s at a time (one WorkBuddy poll) until [done]. */
    private fun pumpUntil(steps: Int = 50, done: () -> Boolean) {
        // Checks done before each step, so 50 steps cover up to 100 s of looper time and 80 steps
        // up to 160 s; the final assertion turns a timeout into a failure.
        repeat(steps) {
            if (done()) return
            // The short real sleep lets work running off the main thread post its result before
            // the looper runs.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        assertTrue(done())
    }

    /**
     * Depth-first search that returns the first WebView under v, or null.
     */
    private fun findWebView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    @Test
    fun traeLoginThroughCallbackUrl() {
        val vm = newViewModel()
        vm.bind(ServiceType.TRAE)
        val web = loginWebView(context, vm)
        val webClient = shadowOf(web).webViewClient
        // An ordinary Trae page is not intercepted and loads in the WebView.
        assertFalse(webClient.shouldOverrideUrlLoading(web, "https://www.trae.cn/authorization/next"))
        // The callback passes the JWT and the user info as URL-encoded JSON.
        val jwt = URLEncoder.encode("""{"Token":"trae-jwt"}""", "UTF-8")
        val info = URLEncoder.encode("""{"user_id":"u-7"}""", "UTF-8")
        assertTrue(webClient.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/authorize?userJwt=$jwt&userInfo=$info"))
        pumpUntil { vm.uiState.value.loginSucceeded }

        val saved = runBlocking { repository.get(ServiceType.TRAE, vm.uiState.value.loginAccountId) } as Credential.TraeCredential
        assertEquals(listOf("trae-jwt", "u-7", "CN"), listOf(saved.jwt, saved.userId, saved.region))
        // The login URL carries the same device id that was saved, bounded by & on both sides.
        assertTrue(vm.uiState.value.loginUrl.contains("&device_id=${saved.deviceId}&"))
    }

    @Test
    fun workBuddyLoginByPollingAndTimeout() {
        // The stub reports a login only after two polls; no WebView is needed, since bind alone
        // starts polling.
        Stubs.webLogin.workBuddyPollsBeforeLogin = 2
        val vm = newViewModel()
        vm.bind(ServiceType.WORKBUDDY)
        pumpUntil { vm.uiState.value.loginSucceeded }
        // The stub derives the access token from the login's state, so the saved token proves this
        // login was the one polled.
        val state = vm.uiState.value.loginUrl.substringAfter("state=")
        val saved = runBlocking { repository.get(ServiceType.WORKBUDDY, vm.uiState.value.loginAccountId) }
        assertEquals("wb-at-$state", (saved as Credential.WorkBuddyCredential).accessToken)

        // The user never finishes: polling stops after 120 s with the timeout error.
        Stubs.webLogin.workBuddyPollsBeforeLogin = null
        val idle = newViewModel()
        idle.bind(ServiceType.WORKBUDDY)
        // 80 steps of 2 s allow 160 s of looper time, more than the 120 s limit.
        pumpUntil(steps = 80) { idle.uiState.value.error != null }
        assertEquals(UiText.Resource(R.string.error_login_timeout), idle.uiState.value.error)
        assertFalse(idle.uiState.value.loginSucceeded)
    }

    @Test
    fun openCodeGoLoginFromPageFinished() {
        val vm = newViewModel()
        vm.bind(ServiceType.OPENCODE_GO)
        val web = loginWebView(context, vm)
        val webClient = shadowOf(web).webViewClient
        // The cookie value keeps its trailing '=' padding, which must survive parsing.
        CookieManager.getInstance().setCookie("https://opencode.ai", "auth=oc-token==")
        webClient.onPageFinished(web, "https://opencode.ai/auth")
        // The /auth page neither completes the login nor asks for manual confirmation.
        assertFalse(vm.uiState.value.loginSucceeded || vm.uiState.value.pendingManualConfirm)
        // A /workspace/<id>/go page completes the login, and wrk_42 is taken from its path.
        webClient.onPageFinished(web, "https://opencode.ai/workspace/wrk_42/go")
        pumpUntil { vm.uiState.value.loginSucceeded }

        val saved = vm.uiState.value.savedSession!!
        assertEquals(listOf("oc-token==", "wrk_42"), listOf(saved.authCookie, saved.workspaceId))
        // The session in the UI state is the same credential the repository stored.
        assertEquals(saved, runBlocking { repository.get(ServiceType.OPENCODE_GO) })
    }

    @Test
    fun genericCookieLoginThroughScreen() {
        val vm = newViewModel()
        var loggedIn: ServiceType? = null
        // Arguments in order: service, no account id, back action, and a success callback that
        // records the service.
        compose.setContent { WebViewLoginScreen(ServiceType.COMMANDCODE_GO, null, {}, { s, _ -> loggedIn = s }, vm) }
        compose.waitForIdle()
        val web = findWebView(compose.activity.window.decorView)!!
        assertEquals("https://commandcode.ai/login", shadowOf(web).lastLoadedUrl)

        // Still on the login page: the manual prompt; confirming without a cookie shows the error.
        shadowOf(web).webViewClient.onPageFinished(web, "https://commandcode.ai/login")
        compose.onNodeWithText(context.getString(R.string.action_confirm)).performClick()
        compose.waitUntil { vm.uiState.value.error != null }
        compose.onNodeWithText(context.getString(R.string.error_cookie_not_found)).assertExists()

        // With a session cookie set, a page away from /login completes the login without
        // confirmation.
        CookieManager.getInstance().setCookie("https://commandcode.ai", "session=cc-1")
        shadowOf(web).webViewClient.onPageFinished(web, "https://commandcode.ai/dashboard")
        pumpUntil { vm.uiState.value.loginSucceeded }
        compose.waitForIdle()
        assertEquals(ServiceType.COMMANDCODE_GO, loggedIn)
        val saved = runBlocking { repository.get(ServiceType.COMMANDCODE_GO) } as Credential.SessionCredential
        // The cookie header is split into name and value entries.
        assertEquals(listOf(CookieEntry("session", "cc-1")), saved.cookies)
    }

    @Test
    fun sub2ApiPanelLoginFromProbedLocalStorage() {
        val base = "https://panel.example.com"
        // The account logged into again is not the default one.
        runBlocking { repository.save(Credential.Sub2ApiCredential(ServiceType.SUB2API, "https://other.example.com", "b@x", "pw-b")) }
        // save returns the new account's id, which bind uses to log into this account rather than
        // the other one.
        val accountId = runBlocking {
            repository.save(Credential.Sub2ApiCredential(ServiceType.SUB2API, base, "a@x", "pw", apiKey = "sk-1"))
        }
        val vm = newViewModel()
        vm.bind(ServiceType.SUB2API, accountId = accountId)
        // Waits until bind has loaded the account; its base URL then becomes both a trusted host
        // and the login URL.
        pumpUntil { vm.uiState.value.trustedHosts.isNotEmpty() }
        assertEquals(base, vm.uiState.value.loginUrl)

        val web = loginWebView(context, vm)
        shadowOf(web).webViewClient.onPageFinished(web, "$base/dashboard")
        // Finishing a page on the trusted host runs the view model's probe script in the WebView.
        assertEquals(vm.probeScript, shadowOf(web).lastEvaluatedJavascript)
        // Reads the nonce out of the script text so the test can answer as the script would.
        val nonce = Regex("out.nonce = '(\\w+)'").find(vm.probeScript)!!.groupValues[1]
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as ProbeBridge
        fun probe(n: String, origin: String) =
            bridge.onProbe("""{"auth_token":"jwt-1","email":"c@x","origin":"$origin","nonce":"$n"}""")

        // A wrong nonce and a wrong origin are each ignored, so the login has not succeeded yet.
        probe("forged", base)
        probe(nonce, "https://evil.example.org")
        assertFalse(vm.uiState.value.loginSucceeded)

        probe(nonce, base)
        pumpUntil { vm.uiState.value.loginSucceeded }
        assertEquals(accountId, vm.uiState.value.loginAccountId)
        val saved = runBlocking { repository.get(ServiceType.SUB2API, accountId) } as Credential.Sub2ApiCredential
        // The probe updates only the email and the auth token; the base URL, password and API key
        // saved earlier are kept.
        assertEquals(listOf(base, "c@x", "pw", "sk-1", "jwt-1"), listOf(saved.baseUrl, saved.email, saved.password, saved.apiKey, saved.authToken))
        // The login updates the existing account in place, so there are still two Sub2API
        // accounts.
        assertEquals(2, runBlocking { repository.accountsFor(ServiceType.SUB2API) }.size)
    }
}
