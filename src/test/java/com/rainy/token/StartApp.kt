/*
 * Runs MainActivity on Hilt's test graph, where network calls reach the stub server. It seeds a
 * single DeepSeek key, taps refresh and waits for the balance, then renders the window into a PNG
 * file. The Hilt rule runs before the compose rule, so the component exists when the activity
 * launches.
 */
package com.rainy.token

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.model.Credential
import com.rainy.token.domain.service.ServiceType
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity with the app's Hilt graph (OkHttpClient → the stubs), a DeepSeek key seeded,
 * refresh tapped on the dashboard; writes target/screenshots/StartApp.png.
 */
@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = HiltTestApplication::class, qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * Order 0 makes the Hilt rule wrap the compose rule, so the activity is created only after the
     * test component is ready.
     */
    @get:Rule(order = 0)
    val hilt = HiltAndroidRule(this)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Inject
    lateinit var credentials: CredentialRepository

    @Test
    fun start() {
        // Must come before the credentials field is used; until then the lateinit field is unset.
        hilt.inject()
        runBlocking {
            // Removing every service first leaves DeepSeek as the only configured service on the
            // dashboard.
            ServiceType.entries.forEach { credentials.remove(it) }
            credentials.save(Credential.ApiKeyCredential(ServiceType.DEEPSEEK, "sk-start"))
        }
        // The awaited text "50.00 CNY" is 42.0 + 8.0, so this test expects the two parts of the
        // stubbed pair to be shown as their sum.
        Stubs.deepSeek.balances["sk-start"] = 42.0 to 8.0
        rule.onNodeWithContentDescription("刷新余额").performClick()
        // Polls for up to 10 seconds. fetchSemanticsNodes returns an empty list rather than
        // throwing, so the wait tolerates the balance not being shown yet.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("50.00 CNY").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("DeepSeek").assertIsDisplayed()

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing happens on the UI thread; native graphics mode makes the canvas hold real
        // pixels.
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/screenshots/StartApp.png")
        // The path is relative to the working directory; mkdirs creates target/screenshots if
        // needed.
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // PNG is lossless, so the quality argument of 100 has no effect; only a non-empty file is
        // checked.
        assertTrue(out.length() > 0)
    }
}
