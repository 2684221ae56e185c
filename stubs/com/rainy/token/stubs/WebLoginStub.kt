// Stand-in for the endpoints the in-app logins call: WorkBuddy's CLI login (copilot.tencent.com
// POST /v2/plugin/auth/state, then GET /v2/plugin/auth/token?state= polled until the user has
// logged in) and the OpenAI auth token endpoint that turns a Codex OAuth code into tokens
// (auth.openai.com POST /oauth/token, grant_type=authorization_code, PKCE-checked).
package com.rainy.token.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class WebLoginStub : StubService {
    /** Polls a new WorkBuddy login state answers "pending" before the user is logged in; null: never. */
    @Volatile var workBuddyPollsBeforeLogin: Int? = 2

    private class PendingLogin(var pollsLeft: Int?)
    private class CodexGrant(val challenge: String, val redirectUri: String, val accountId: String)

    private val workBuddyLogins = ConcurrentHashMap<String, PendingLogin>()
    private val codexGrants = ConcurrentHashMap<String, CodexGrant>()
    private val seq = AtomicInteger()

    /**
     * What the browser does after the user consents on the Codex [authUrl]: records a one-time code
     * bound to its PKCE challenge and redirect URI, and returns the callback URL the user pastes.
     */
    fun authorizeCodex(authUrl: String, accountId: String): String {
        val url = authUrl.toHttpUrl()
        val code = "code-${seq.incrementAndGet()}"
        val redirect = url.queryParameter("redirect_uri")!!
        codexGrants[code] = CodexGrant(url.queryParameter("code_challenge")!!, redirect, accountId)
        return "$redirect?code=$code&state=${url.queryParameter("state")}"
    }

    override fun handle(host: String, request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        return when {
            host == "copilot.tencent.com" && url.encodedPath == "/v2/plugin/auth/state" && request.method == "POST" -> {
                val state = "wb-state-${seq.incrementAndGet()}"
                workBuddyLogins[state] = PendingLogin(workBuddyPollsBeforeLogin)
                json("""{"code":0,"data":{"state":"$state","authUrl":"https://copilot.tencent.com/login?state=$state"}}""")
            }
            host == "copilot.tencent.com" && url.encodedPath == "/v2/plugin/auth/token" -> workBuddyToken(url.queryParameter("state"))
            host == "auth.openai.com" && url.encodedPath == "/oauth/token" && request.method == "POST" ->
                codexToken(("http://form/?" + request.body.readUtf8()).toHttpUrl())
            else -> null
        }
    }

    private fun workBuddyToken(state: String?): MockResponse {
        val login = state?.let { workBuddyLogins[it] } ?: return json("""{"code":11214,"msg":"invalid state"}""")
        val left = login.pollsLeft
        if (left == null || left > 0) {
            login.pollsLeft = left?.minus(1)
            return json("""{"code":11217,"msg":"login pending"}""")
        }
        workBuddyLogins.remove(state)
        return json("""{"code":0,"data":{"accessToken":"wb-at-$state","refreshToken":"wb-rt-$state","expiresIn":3600}}""")
    }

    private fun codexToken(form: okhttp3.HttpUrl): MockResponse {
        if (form.queryParameter("grant_type") != "authorization_code") return json("""{"error":"unsupported_grant_type"}""", 400)
        val grant = form.queryParameter("code")?.let { codexGrants.remove(it) }
        val verifier = form.queryParameter("code_verifier").orEmpty()
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        if (grant == null || grant.challenge != challenge || grant.redirectUri != form.queryParameter("redirect_uri")) {
            return json("""{"error":"invalid_grant"}""", 400)
        }
        val claims = """{"https://api.openai.com/auth":{"chatgpt_account_id":"${grant.accountId}"}}"""
        val idToken = listOf("""{"alg":"none"}""", claims).joinToString(".") {
            Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray())
        } + ".sig"
        return json(
            """{"access_token":"codex-at-${grant.accountId}","refresh_token":"codex-rt-${grant.accountId}",""" +
                """"id_token":"$idToken","expires_in":3600}"""
        )
    }
}
