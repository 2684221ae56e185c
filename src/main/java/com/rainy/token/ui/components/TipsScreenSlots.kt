/*
 * Provides the tips screen's pieces as stored composable lambdas: a bold title, a pink back-arrow
 * icon and the scrolling list body. The list takes the inner padding passed to it and shows every
 * entry of AppTips.tips through TipItem with its index. It ends with a fixed 24 dp spacer item.
 */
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

object TipsScreenSlots {
    internal val title: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.title_tips),
            fontWeight = FontWeight.Bold,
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
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(modifier = Modifier.height(24.dp))
    }
    /**
     * The two paddings add together. innerPadding comes first, then 16 dp more on the left and
     * right, and items sit 10 dp apart.
     */
    internal val tipList: @Composable (PaddingValues) -> Unit = @Composable { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Read inside the LazyColumn builder, so the rows come from whatever AppTips.tips
            // holds when the builder runs. An empty list still shows the trailing spacer.
            val tips = AppTips.tips

            itemsIndexed(tips) { index, tip ->
                TipItem(index, tip)
            }

            // bottomSpacer is typed LazyItemScope.() -> Unit, which matches item's content
            // parameter, so it can be passed directly. It leaves a 24 dp gap below the last tip.
            item(content = bottomSpacer)
        }
    }
}
