/*
 * Entry activity that draws the app's Compose UI: onCreate wraps RainyTokenNavHost in
 * RainyTokenTheme, so every screen the host shows uses that theme. Hilt injects into the activity
 * during super.onCreate.
 */
package com.rainy.token

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.rainy.token.ui.RainyTokenNavHost
import com.rainy.token.ui.theme.RainyTokenTheme
import dagger.hilt.android.AndroidEntryPoint

// 没有 Hilt Gradle 插件时，基类须写在注解里。
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RainyTokenTheme {
                RainyTokenNavHost()
            }
        }
    }
}
