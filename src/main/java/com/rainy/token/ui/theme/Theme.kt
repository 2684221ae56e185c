package com.rainy.token.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 品牌主色：草莓粉。 */
val StrawberryPink = Color(0xFFE8587A)

/** 次要文字的灰色。 */
val InkMuted = Color(0xFF6B6570)

val strawberryPink: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val inkMuted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
fun inkMuted(): Color = inkMuted

private val LightColors = lightColorScheme(
    primary = StrawberryPink,
    onPrimary = Color.White,
    onSurfaceVariant = InkMuted,
)

@Composable
fun RainyTokenTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
