/*
 * Starts the real MainActivity under Robolectric with the manifest's own application at a fixed
 * phone-sized screen. It checks that the application's static appContext is the same object as its
 * application context, and that the dashboard heading is on screen.
 */
package com.rainy.token

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The manifest's own application (RainyTokenApplication, its own Hilt graph) and launcher activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun applicationAndDashboardStart() {
        // Lets composition and startup work settle before the application and UI are read.
        rule.waitForIdle()
        val app = rule.activity.application as RainyTokenApplication
        assertSame(app.applicationContext, RainyTokenApplication.appContext)
        rule.onNodeWithText("LLM 服务余额一览").assertIsDisplayed()
    }
}
