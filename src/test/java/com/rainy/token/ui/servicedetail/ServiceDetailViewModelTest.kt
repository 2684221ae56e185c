/*
 * Drives ServiceDetailViewModel and ServiceDetailScreen against the shared service stubs: loading
 * a Trae balance, falling back to the cached balance on failure, Trae and WorkBuddy check-in,
 * manual balances, the Sub2API usage card, and switching accounts. setUp removes the Trae,
 * WorkBuddy and Sub2API credentials and resets those stubs, so accounts from one test don't leak
 * into the next. Each test builds its own view model from the injected repositories and caches,
 * while the stubs and stores stay shared. `await` pumps the main looper until a state flow
 * satisfies a predicate or 5 s pass, and `shown` narrows that to a finished balance load.
 */
package com.rainy.token.ui.servicedetail

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.rainy.token.R
import com.rainy.token.Stubs
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.repository.CheckinStatusStore
import com.rainy.token.data.repository.CodexRepository
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.OllamaRepository
import com.rainy.token.data.repository.OpenCodeGoRepository
import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.data.repository.WorkBuddyRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import com.rainy.token.stubs.Sub2ApiStub
import com.rainy.token.stubs.TraeStub
import com.rainy.token.stubs.WorkBuddyStub
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class ServiceDetailViewModelTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Inject lateinit var useCase: RefreshBalanceUseCase
    @Inject lateinit var cache: BalanceCache
    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var store: CheckinStatusStore
    @Inject lateinit var sub2: Sub2ApiRepository
    @Inject lateinit var workBuddy: WorkBuddyRepository
    @Inject lateinit var codex: CodexRepository
    @Inject lateinit var openCodeGo: OpenCodeGoRepository
    @Inject lateinit var ollama: OllamaRepository

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        listOf(ServiceType.TRAE, ServiceType.WORKBUDDY, ServiceType.SUB2API).forEach { credentials.remove(it) }
        Stubs.trae.reset()
        Stubs.workBuddy.reset()
        Stubs.sub2Api.reset()
    }

    /**
     * A fresh view model on every call, so each test begins with no loaded service or check-in
     * state.
     */
    private fun vm() = ServiceDetailViewModel(useCase, cache, credentials, store, sub2, workBuddy, codex, openCodeGo, ollama)

    /** Runs the main looper until [flow]'s value passes [done]. */
    private fun <T> await(flow: StateFlow<T>, done: (T) -> Boolean): T {
        // A wall-clock deadline rather than a round count; the value is checked before the
        // deadline, so a state that arrives on the last idle still passes.
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            flow.value.let { if (done(it)) return it }
            check(System.currentTimeMillis() < end) { "timed out at ${flow.value}" }
            Thread.sleep(10)
        }
    }

    /**
     * Loading, the manual-mode hint and similar states keep it waiting; it returns only once
     * `fresh` is a fetched balance or an error.
     */
    private fun ServiceDetailViewModel.shown(): State = await(uiState) { it.fresh is State.Fresh || it.fresh is State.Error }.fresh

    /**
     * Registers a stub account whose single "Pro" pack has the given limit and nothing used, then
     * saves a matching credential; the account id returned by `save` becomes the result.
     */
    private fun trae(jwt: String, limit: Long): String = runBlocking {
        Stubs.trae.accounts += TraeStub.Account(jwt).apply { packs += TraeStub.Pack("Pro", limit, 0.0) }
        credentials.save(Credential.TraeCredential(ServiceType.TRAE, jwt, checkinDeviceId = "dev"))
    }

    /**
     * Counts matching nodes instead of asserting, so it can be polled inside waitUntil without
     * throwing while the screen is still loading.
     */
    private fun hasText(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun opensConfiguredServiceWithStubBalance() {
        val id = trae("jwt-1", 500)
        // Loading with a null account id resolves to the saved account, as the next assertions on
        // `accountId` and `configured` show.
        val vm = vm().apply { load(ServiceType.TRAE, null) }
        assertEquals(500.0, (vm.shown() as State.Fresh).data.amount, 0.0)
        assertEquals(id to true, vm.uiState.value.accountId to vm.uiState.value.configured)
        // A successful load also writes the fresh balance into the cache under that account id.
        assertEquals(500.0, runBlocking { cache.get(ServiceType.TRAE, id) }!!.balance.amount, 0.0)
    }

    @Test
    fun showsCachedBalanceWhenStubFails() {
        // The stub has no account for "jwt-unknown", so the refresh fails; the cache is seeded
        // first with 12 credits for the same id, so the error can carry a cached amount.
        val id = runBlocking {
            credentials.save(Credential.TraeCredential(ServiceType.TRAE, "jwt-unknown")).also {
                cache.put(ServiceType.TRAE, ServiceBalance(ServiceType.TRAE, 12.0, "Credits", true), it)
            }
        }
        val error = vm().apply { load(ServiceType.TRAE, id) }.shown() as State.Error
        assertEquals(12.0, error.cached!!.amount, 0.0)
        assertEquals(UiText.Resource(R.string.error_credential_invalid_reconfigure), error.message)
    }

    @Test
    fun checksInTraeAndWorkBuddyThenAlready() {
        val traeId = trae("jwt-1", 500)
        val traeVm = vm().apply { load(ServiceType.TRAE, traeId) }
        traeVm.shown()
        // The first check-in should succeed; waiting for `checkedInToday` before the second call
        // makes that call report "already" instead of racing the first.
        traeVm.checkin()
        await(traeVm.checkinState) { it == CheckinState.Done(UiText.Resource(R.string.checkin_success)) }
        await(traeVm.uiState) { it.checkedInToday }
        traeVm.checkin()
        await(traeVm.checkinState) { it == CheckinState.Done(UiText.Resource(R.string.checkin_already)) }
        // The check-in date is persisted on the credential as today's ISO date string.
        val saved = runBlocking { credentials.get(ServiceType.TRAE, traeId) } as Credential.TraeCredential
        assertEquals(LocalDate.now().toString(), saved.lastCheckinDate)

        // A WorkBuddy account with one package; its first check-in reports 10 credits earned, and
        // the repeat reports "already" with a streak of 1.
        Stubs.workBuddy.accounts += WorkBuddyStub.Account("at-1", "rt-1").apply { packages += WorkBuddyStub.Pkg("P1", "专业版", 1000.0, 0.0) }
        val wbId = runBlocking { credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, "at-1", "rt-1")) }
        val wbVm = vm().apply { load(ServiceType.WORKBUDDY, wbId) }
        wbVm.shown()
        wbVm.checkin()
        await(wbVm.checkinState) { it == CheckinState.Done(UiText.Resource(R.string.checkin_wb_success_credits, listOf(10L))) }
        wbVm.checkin()
        await(wbVm.checkinState) { it == CheckinState.Done(UiText.Resource(R.string.checkin_already_streak, listOf(1L))) }
        // The check-in status store records WorkBuddy's check-in under the account id.
        assertEquals(true, store.isCheckedToday(ServiceType.WORKBUDDY, wbId))
    }

    @Test
    fun savesAndShowsManualBalance() {
        // With no Trae credential, load settles on the manual-mode hint instead of fetching.
        val vm = vm().apply { load(ServiceType.TRAE, null) }
        await(vm.uiState) { it.fresh == State.ManualModeHint }
        // The manual value becomes both the fresh and the cached balance, stored in the cache with
        // the unit "Credits".
        vm.saveManualBalance(42.0)
        val state = await(vm.uiState) { it.fresh is State.Fresh }
        assertEquals(42.0 to 42.0, (state.fresh as State.Fresh).data.amount to state.cached!!.balance.amount)
        assertEquals("Credits", runBlocking { cache.get(ServiceType.TRAE) }!!.balance.unit)
    }

    @Test
    fun sub2UsageCardShowsWindowsHourlyTrendAndKeyStats() {
        // One user with a 12.5 balance, a key `main` in group 1 "default" and a key `spare` with
        // no group. Records: `main` at 09:15 with 100 + 50 tokens costing 0.5, and `spare` at
        // 14:30 with 1_000 tokens costing 2.0, for a total of $2.50 in the 09:00 and 14:00 hour
        // buckets.
        val stub = Stubs.sub2Api
        val today = LocalDate.now()
        stub.users += Sub2ApiStub.User("a@x", "pw", balance = 12.5)
        stub.groups += Sub2ApiStub.Group(1, "default")
        val main = stub.addKey("a@x", "main", groupId = 1)
        val spare = stub.addKey("a@x", "spare")
        stub.records += listOf(
            Sub2ApiStub.Record(main.id, "gpt-a", today.atTime(9, 15), 100, 50, 0.5),
            Sub2ApiStub.Record(spare.id, "gpt-b", today.atTime(14, 30), 1000, 0, 2.0),
        )
        val base = Stubs.server.baseUrl
        val id = runBlocking {
            // Logs into the panel first, so the saved credential carries a panel token that the
            // usage card can use.
            val token = sub2.loginPanel(base, "a@x", "pw").getOrThrow()
            credentials.save(Credential.Sub2ApiCredential(ServiceType.SUB2API, base, "a@x", "pw", authToken = token))
        }
        compose.setContent { ServiceDetailScreen(ServiceType.SUB2API, id, {}, { _, _ -> }, {}, { _, _ -> }, {}, vm()) }
        // 12.50 USD is the user's balance; 14:00 and gpt-b come from the `spare` record.
        compose.waitUntil(5_000) { hasText("12.50 USD") && hasText("14:00") && hasText("gpt-b") }
        // These labels can appear more than once, so only the first match is checked.
        listOf("今日", "7 天", "90 天", "09:00", "$2.50").forEach { compose.onAllNodesWithText(it)[0].assertExists() }
        // The per-key tab may sit below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText("按密钥").performScrollTo().performClick()
        // `main` is in group "default" and has one request of 100 + 50 = 150 tokens.
        compose.waitUntil(5_000) { hasText("spare") && hasText("default · 1 次 · 150 tokens") }
        // A window request that fails leaves no error on ALL, which shows its built-in model rows.
        synchronized(stub) { stub.users.clear(); stub.tokens.clear() }
        compose.onNodeWithText("按模型").performClick()
        compose.onNodeWithText("用量明细").performScrollTo()
        // Switching to the 7-day window sends a new request, which now fails and shows the ✗ mark.
        compose.onNodeWithText("7 天").performClick()
        compose.waitUntil(5_000) { hasText("✗") }
        // Going back to ALL clears the mark and shows gpt-a again, which was fetched before the
        // stub was cleared.
        compose.onAllNodesWithText("全部")[0].performClick()
        compose.waitUntil(5_000) { !hasText("✗") && hasText("gpt-a") }
    }

    @Test
    fun switchesAccount() {
        // Two accounts with different pack limits: 500 and 80 credits.
        val id1 = trae("jwt-1", 500)
        val id2 = trae("jwt-2", 80)
        val vm = vm()
        compose.setContent {
            // The hosting composable keeps the account id in remembered state, and the switch
            // callback writes to it, so the screen recomposes with the new id while reusing the
            // same view model.
            var account by remember { mutableStateOf(id1) }
            ServiceDetailScreen(ServiceType.TRAE, account, {}, { _, id -> account = id }, {}, { _, _ -> }, {}, vm)
        }
        compose.waitUntil(5_000) { hasText("500.00 Credits") && hasText("Trae · 账户 1") }
        compose.onNodeWithText("账户 2").performClick()
        compose.waitUntil(5_000) { hasText("80.00 Credits") && hasText("Trae · 账户 2") }
        // The view model follows the switch to the second account.
        assertEquals(id2, vm.uiState.value.accountId)
    }
}
