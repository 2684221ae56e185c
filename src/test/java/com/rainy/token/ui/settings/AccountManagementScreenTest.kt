/*
 * Drives AccountManagementScreen and its view model against the real credential repository for
 * Sub2API accounts: opening the editor for a new or an existing account, changing the default,
 * renaming, and deleting with confirmation. Each navigation callback is recorded in `opened`, so
 * the test can check which account id the screen passes along. The results are checked both
 * through the UI texts and by reading the stored accounts back.
 */
package com.rainy.token.ui.settings

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class AccountManagementScreenTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Inject
    lateinit var repository: CredentialRepository

    @Before
    fun setUp() = runBlocking {
        hilt.inject()
        // Clearing every Sub2API account keeps the default labels numbered from "账户 1" for the two
        // accounts saved in the test.
        repository.remove(ServiceType.SUB2API)
    }

    /**
     * Reads the stored accounts synchronously, so assertions see the repository's state and not
     * just the UI's.
     */
    private fun accounts() = runBlocking { repository.accountsFor(ServiceType.SUB2API) }

    @Test
    fun addTwoSetDefaultRenameDelete() {
        val first = runBlocking { repository.save(Credential.Sub2ApiCredential(ServiceType.SUB2API, "http://a", "a@x", "pw")) }
        val second = runBlocking { repository.save(Credential.Sub2ApiCredential(ServiceType.SUB2API, "http://b", "b@x", "pw")) }
        val opened = mutableListOf<Pair<ServiceType, String?>>()
        val vm = AccountManagementViewModel(repository)
        rule.setContent {
            AccountManagementScreen(ServiceType.SUB2API, {}, { t, id -> opened += t to id }, vm)
        }
        // Waits until the list has loaded both accounts before any clicks.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("账户 2").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("添加账户").performClick()
        rule.onNodeWithText("账户 2").performClick()
        // "Add" opens the editor with a null id and tapping a row passes that row's account id,
        // recorded in click order.
        assertEquals(listOf(ServiceType.SUB2API to null, ServiceType.SUB2API to second), opened)

        // The default account has no "set default" button, so the only one belongs to the second.
        rule.onNodeWithText("设为默认").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("已设为默认账户").fetchSemanticsNodes().isNotEmpty() }
        // Exactly one account is default after the change, and it is the second one.
        assertEquals(second, accounts().single { it.isDefault }.id)

        // The first rename button belongs to the first account; the padded input is expected to be
        // stored trimmed as "work".
        rule.onAllNodesWithText("重命名")[0].performClick()
        rule.onNodeWithText("账户名称").performTextReplacement("  work  ")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("work").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("work", accounts().first { it.id == first }.label)

        // Index 1 is the second account's delete button; once the confirmation dialog opens, its
        // own "删除" button is the third match.
        rule.onAllNodesWithText("删除")[1].performClick()
        rule.onNodeWithText("确定删除“账户 2”吗？", substring = true).assertExists()
        rule.onAllNodesWithText("删除")[2].performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("账户 2").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(first), accounts().map { it.id })
        // The default passed to the account left.
        assertEquals(true, accounts().single().isDefault)
    }
}
