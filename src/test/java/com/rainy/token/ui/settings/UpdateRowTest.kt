/*
 * Renders UpdateRow on its own against the update stub and follows its states. The first test
 * finds a release, downloads it into the cache and installs it once the install permission is
 * granted. The second reports that the app is up to date, then shows an HTTP failure. Each test
 * sets Stubs.update.release before showRow, because the row checks for updates by itself as soon
 * as it is shown.
 */
package com.rainy.token.ui.settings

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.rainy.token.Stubs
import com.rainy.token.data.repository.UpdateRepository
import com.rainy.token.stubs.UpdateStub
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import javax.inject.Inject
import org.junit.Assert.assertArrayEquals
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
class UpdateRowTest {
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val rule = createComposeRule()

    @Inject
    lateinit var repository: UpdateRepository

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = hilt.inject()

    private fun showRow() = rule.setContent { UpdateRow(UpdateViewModel(repository, app)) }

    /**
     * Exact text match with a 5 s limit, which is enough for the stubbed feed and download.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun updateFoundDownloadedAndInstalledAfterPermission() {
        // 200,000 bytes of a repeating 0 to 255 pattern (toByte wraps), so the stored file can be
        // compared byte for byte.
        val apk = ByteArray(200_000) { it.toByte() }
        Stubs.update.release = UpdateStub.Release("1.7.7", 27, "修复若干问题", apk)
        showRow()
        waitFor("发现新版本 1.7.7")
        rule.onNodeWithText("修复若干问题").assertExists()

        rule.onNodeWithText("下载并安装").performClick()
        // Without the install permission the row asks for it; the file is already in the FileProvider path.
        waitFor("去授权")
        // The download lands under cacheDir/updates, named RainyToken-<version>.apk.
        val file = File(app.cacheDir, "updates/RainyToken-1.7.7.apk")
        assertArrayEquals(apk, file.readBytes())

        // Grants the permission through the package manager shadow, then retries with the row's 安装
        // button.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("安装").performClick()
        waitFor("下载完成")
        // The install starts as an ACTION_VIEW intent on the FileProvider content URI of that same
        // cached file.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.rainy.token.fileprovider/updates/RainyToken-1.7.7.apk", intent.data.toString())
    }

    @Test
    fun latestVersionThenMissingFeed() {
        // A 1.7.6 release yields 已是最新版本, unlike the 1.7.7 release in the first test.
        Stubs.update.release = UpdateStub.Release("1.7.6", 26, "", ByteArray(0))
        showRow()
        waitFor("已是最新版本")
        // With no release the stub answers 404, and the row shows that status in its failure text.
        Stubs.update.release = null
        rule.onNodeWithText("检查更新").performClick()
        waitFor("检查更新失败：HTTP 404")
    }
}
