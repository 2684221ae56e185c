package com.rainy.token.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rainy.token.R
import com.rainy.token.ui.theme.StrawberryPink

/**
 * Each content lambda is stored once here, so every use shares one instance.
 */
object `ComposableSingletons$AppTipsKt` {
    internal val `lambda$_333919232`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.title_tips),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }
    internal val `lambda$_1767907135`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = stringResource(R.string.action_back),
            tint = StrawberryPink
        )
    }
    internal val `lambda$1281279675`: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(24.dp))
    }
    /**
     * innerPadding is applied first, so the 16 dp horizontal inset lies inside the area the
     * scaffold leaves free.
     */
    internal val `lambda$205876943`: @Composable (PaddingValues) -> Unit = @Composable { innerPadding ->
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val tips = AppTips.tips

            // index comes zero-based from itemsIndexed.
            itemsIndexed(tips) { index, tip ->
                TipItem(index, tip)
            }

            // With spacedBy(10.dp), the last tip ends 10 + 24 = 34 dp above the list end; with no
            // tips, only this spacer is shown.
            item(content = `lambda$1281279675`)
        }
    }
}
