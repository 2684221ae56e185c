/*
 * Shows DebugLogScreen over the shared DebugLog and checks two things. A logged warning appears as
 * a "W/tag: message" line, and the clear button empties both the screen and DebugLog.lines.
 */
package com.rainy.token.ui.components

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.rainy.token.data.debug.DebugLog
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TipsAndDebugLogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun debugLogShowsLinesAndClears() {
        // DebugLog is shared, so it is cleared first to drop lines from earlier tests.
        DebugLog.clear()
        DebugLog.w("Test", "hello log")
        rule.setContent { DebugLogScreen(onBack = {}) }
        rule.onNodeWithText("W/Test: hello log", substring = true).assertIsDisplayed()
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("暂无日志").assertIsDisplayed()
        assertTrue(DebugLog.lines.value.isEmpty())
    }
}
