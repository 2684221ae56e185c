package com.rainy.token.ui.components

import androidx.test.core.app.ApplicationProvider
import com.rainy.token.data.repository.RepositoryError
import com.rainy.token.ui.dashboard.errorToUiText
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTextTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun nestedResourceArgumentsResolve() {
        assertEquals("请求过于频繁，请 30 秒后重试", errorToUiText(RepositoryError.RateLimited(30)).asString(context))
        assertEquals("请求过于频繁", errorToUiText(RepositoryError.RateLimited()).asString(context))
        assertEquals("服务器错误（HTTP 503）", errorToUiText(RepositoryError.ServerError(503)).asString(context))
        assertEquals("boom", errorToUiText(IllegalStateException("boom")).asString(context))
    }
}
