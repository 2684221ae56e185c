/*
 * Holds the debug log screen's top-bar pieces as stored composable lambdas: a semibold title, a
 * pink back-arrow icon and a clear action. The clear action wraps the pink label lambda in a
 * TextButton whose click calls DebugLog.clear().
 */
package com.rainy.token.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.rainy.token.R
import com.rainy.token.data.debug.DebugLog
import com.rainy.token.ui.theme.StrawberryPink

object DebugLogScreenSlots {
    internal val title: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.title_debug_log),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
    internal val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
            tint = StrawberryPink
        )
    }
    internal val clearLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.action_clear), color = StrawberryPink)
    }
    /**
     * The RowScope receiver lets this lambda go where a row-scoped action slot is expected.
     * clearLabel has the same RowScope.() -> Unit type, so it can be handed straight to
     * TextButton's content parameter without an extra wrapper.
     */
    internal val clearButton: @Composable RowScope.() -> Unit = @Composable {
        TextButton(
            onClick = { DebugLog.clear() },
            content = clearLabel
        )
    }
}
