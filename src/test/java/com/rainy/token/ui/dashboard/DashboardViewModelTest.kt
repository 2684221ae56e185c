/*
 * Builds DashboardViewModel by hand from injected collaborators and drives refresh, Sub2Api panel
 * actions and daily auto check-in against the stubs. Results are read from the view model's
 * StateFlows. setUp removes all credentials and clears the two preference files for check-in
 * status and auto check-in. It then seeds the Sub2Api stub with one user and two groups, and gives
 * DeepSeek a balance. The view model resumes work on the main looper, so await idles that looper
 * in a loop until a condition on the flow holds. The auto check-in test also goes through the
 * shadowed AlarmManager and a real broadcast to the receiver.
 */
package com.rainy.token.ui.dashboard

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.rainy.token.Stubs
import com.rainy.token.data.cache.BalanceCache
import com.rainy.token.data.repository.CheckinStatusStore
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.data.repository.Sub2ApiRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.domain.usecase.RefreshBalanceUseCase
import com.rainy.token.stubs.Sub2ApiStub
import com.rainy.token.stubs.TraeStub
import com.rainy.token.stubs.WorkBuddyStub
import com.rainy.token.ui.components.UiText
import com.rainy.token.ui.dashboard.autocheckin.AutoCheckinManager
import com.rainy.token.ui.dashboard.autocheckin.AutoCheckinReceiver
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.time.Instant
import java.time.ZoneId
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class DashboardViewModelTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Inject @ApplicationContext lateinit var context: Context
    @Inject lateinit var credentials: CredentialRepository
    @Inject lateinit var refreshBalance: RefreshBalanceUseCase
    @Inject lateinit var balanceCache: BalanceCache
    @Inject lateinit var checkinStatus: CheckinStatusStore
    @Inject lateinit var sub2Api: Sub2ApiRepository
    @Inject lateinit var autoCheckin: AutoCheckinManager

    /**
     * Sub2Api credentials point at the local stub server's base URL.
     */
    private val base get() = Stubs.server.baseUrl

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        ServiceType.entries.forEach { credentials.remove(it) }
        // commit writes synchronously, so the preferences are empty before the test body runs.
        context.getSharedPreferences("checkin_status", Context.MODE_PRIVATE).edit().clear().commit()
        context.getSharedPreferences("auto_checkin", Context.MODE_PRIVATE).edit().clear().commit()
        Stubs.sub2Api.reset()
        Stubs.sub2Api.users += Sub2ApiStub.User("a@x", "pw", balance = 12.5)
        Stubs.sub2Api.groups += listOf(Sub2ApiStub.Group(1, "default"), Sub2ApiStub.Group(2, "vip", 2.0))
        Stubs.deepSeek.balances["sk-ds"] = 100.0 to 10.5
    }

    private fun viewModel() =
        DashboardViewModel(credentials, refreshBalance, balanceCache, checkinStatus, sub2Api, autoCheckin)

    /**
     * A credential for the seeded user; apiKey and authToken stay null unless a test passes one.
     */
    private fun sub2(apiKey: String? = null, token: String? = null) =
        Credential.Sub2ApiCredential(ServiceType.SUB2API, base, "a@x", "pw", apiKey = apiKey, authToken = token)

    /** Runs the main looper until [done] holds; the view model resumes on it after DataStore and network work. */
    private fun <T> StateFlow<T>.await(done: (T) -> Boolean): T {
        // Up to 2_000 rounds of 10 ms, about 20 seconds, before failing with the last value.
        repeat(2_000) {
            // Runs the tasks queued on the main looper, so coroutines posted there can resume.
            shadowOf(Looper.getMainLooper()).idle()
            value.takeIf(done)?.let { return it }
            Thread.sleep(10)
        }
        error("timed out waiting; last value $value")
    }

    @Test
    fun refreshShowsBalancesOfTwoServices() {
        // Creates an API key on the stub for the user; the credential carries its key value.
        val key = Stubs.sub2Api.addKey("a@x", "main")
        runBlocking {
            credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-ds"))
            credentials.save(sub2(apiKey = key.key))
        }
        val vm = viewModel()
        vm.refresh()
        // Waits for the refreshed values: the balance cache may still hold another test's amounts.
        val expected = listOf(ServiceType.DEEPSEEK to 110.5, ServiceType.SUB2API to 12.5)
        // Cards come in DeepSeek then Sub2Api order. 110.5 is 100.0 + 10.5, and 12.5 is the
        // Sub2Api user's balance.
        val cards = vm.cards.await { cards -> cards.map { it.service to it.displayBalance?.amount } == expected }
        assertEquals(
            expected,
            cards.map { it.service to it.displayBalance!!.amount },
        )
        assertTrue(cards.all { it.lastFetchError == null })
    }

    @Test
    fun failedRefreshShowsItsErrorText() {
        runBlocking { credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-wrong")) }
        val vm = viewModel()
        // Only the view model argument matters; every callback is a no-op.
        rule.setContent { DashboardScreen({}, {}, { _, _ -> }, {}, {}, {}, {}, viewModel = vm) }
        rule.onNodeWithContentDescription("刷新余额").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("刷新失败：凭证无效，请重新配置").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun panelCreateSwitchDeleteKeyAndRedeem() {
        // Only an expired auth token is saved, yet the panel calls below must still succeed.
        runBlocking { credentials.save(sub2(token = "jwt-expired")) }
        val vm = viewModel()
        vm.createPanelKey("new", 2)
        // recentlyCreatedKey holds the new key's value until consumeRecentlyCreatedKey clears it.
        val created = vm.recentlyCreatedKey.await { it != null }!!
        // Waits until the key list contains the new key, then takes that entry for its id and
        // group.
        val key = vm.panelKeys.await { keys -> keys?.any { it.key == created } == true }!!.first { it.key == created }
        // The group passed to createPanelKey, 2, is the vip group.
        assertEquals(2L, key.groupId)
        assertEquals(listOf("default", "vip"), vm.panelGroups.await { it.isNotEmpty() }.map { it.name })
        vm.consumeRecentlyCreatedKey()
        assertNull(vm.recentlyCreatedKey.value)

        // Moves the key to group 1 and waits until the list shows it there.
        vm.switchPanelGroup(key.id, 1)
        vm.panelKeys.await { keys -> keys!!.first { it.id == key.id }.groupId == 1L }
        vm.deletePanelKey(key.id)
        vm.panelKeys.await { keys -> keys!!.none { it.id == key.id } }
        // The deletion reached the stub, not only the view model's list.
        assertTrue(Stubs.sub2Api.keys.none { it.id == key.id })
        // Deleting it again is refused and reported.
        vm.deletePanelKey(key.id)
        vm.panelActionMessage.await { it != null }
        vm.consumePanelActionMessage()

        Stubs.sub2Api.redeemCodes["GIFT-5"] = 5.0
        vm.redeemPanelCode("GIFT-5")
        // The code is worth 5.0, so the card below must show 12.5 + 5 = 17.5.
        assertEquals(UiText.Dynamic("兑换成功（+5 余额）"), vm.panelActionMessage.await { it != null })
        // The card shows the balance refreshed after the redeem.
        vm.cards.await { it.singleOrNull()?.displayBalance?.amount == 17.5 }
        vm.consumePanelActionMessage()
        // Redeeming the same code again is refused by the stub, and the message below reports it.
        vm.redeemPanelCode("GIFT-5")
        assertEquals(UiText.Dynamic("兑换码不存在，请检查是否输入正确"), vm.panelActionMessage.await { it != null })
    }

    @Test
    fun autoCheckinArmsAlarmChecksInOncePerDayAndReports() {
        Stubs.trae.reset()
        Stubs.trae.accounts += TraeStub.Account("jwt-1")
        Stubs.workBuddy.reset()
        Stubs.workBuddy.accounts += WorkBuddyStub.Account("at-1", "rt-1")
        runBlocking {
            credentials.save(Credential.TraeCredential(ServiceType.TRAE, "jwt-1", checkinDeviceId = "dev-1"))
            credentials.save(Credential.WorkBuddyCredential(ServiceType.WORKBUDDY, "at-1", "rt-1"))
        }
        val vm = viewModel()
        // Enabling auto check-in schedules the daily alarm through AlarmManager.
        vm.setAutoCheckinEnabled(true)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AutoCheckinManager.ACTION_DAILY_CHECKIN, shadowOf(alarm.operation).savedIntent.action)
        val at = Instant.ofEpochMilli(alarm.triggerAtTime).atZone(ZoneId.systemDefault())
        // The alarm is set for 00:05 local time.
        assertEquals(0 to 5, at.hour to at.minute)

        // The alarm's broadcast: the receiver checks in every configured Trae/WorkBuddy account.
        context.sendBroadcast(Intent(AutoCheckinManager.ACTION_DAILY_CHECKIN).setClass(context, AutoCheckinReceiver::class.java))
        // Each entry pairs a service with credits gained; both stub accounts grant 10.
        val report = vm.autoCheckinReport.await { it != null }!!
        assertEquals(
            listOf(ServiceType.TRAE to 10L, ServiceType.WORKBUDDY to 10L),
            report.map { it.service to it.creditsGained },
        )
        vm.consumeAutoCheckinReport()
        // Reloading reads the stored check-in status again, so both cards show checked in today.
        vm.reloadLocalState()
        vm.cards.await { cards -> cards.size == 2 && cards.all { it.checkedInToday } }

        // Same day again: both accounts are skipped before any call, so there is nothing to report.
        assertTrue(runBlocking { autoCheckin.runDailyIfDue() })
        assertNull(vm.autoCheckinReport.value)

        vm.setAutoCheckinEnabled(false)
        // Disabling cancels the alarm, so none is left scheduled.
        assertNull(shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }
}
