package com.rainy.token.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rainy.token.R
import com.rainy.token.ui.theme.inkMuted

/** 一条使用提示：标题、一句话要点与详细说明。 */
data class Tip(@StringRes val title: Int, @StringRes val hint: Int, @StringRes val detail: Int)

object AppTips {
    val tips: List<Tip> = listOf(
        Tip(R.string.tip_1_title, R.string.tip_1_hint, R.string.tip_1_detail),
        Tip(R.string.tip_2_title, R.string.tip_2_hint, R.string.tip_2_detail),
        Tip(R.string.tip_3_title, R.string.tip_3_hint, R.string.tip_3_detail),
        Tip(R.string.tip_4_title, R.string.tip_4_hint, R.string.tip_4_detail),
        Tip(R.string.tip_5_title, R.string.tip_5_hint, R.string.tip_5_detail),
        Tip(R.string.tip_6_title, R.string.tip_6_hint, R.string.tip_6_detail),
        Tip(R.string.tip_7_title, R.string.tip_7_hint, R.string.tip_7_detail),
        Tip(R.string.tip_8_title, R.string.tip_8_hint, R.string.tip_8_detail),
        Tip(R.string.tip_9_title, R.string.tip_9_hint, R.string.tip_9_detail),
        Tip(R.string.tip_10_title, R.string.tip_10_hint, R.string.tip_10_detail),
        Tip(R.string.tip_11_title, R.string.tip_11_hint, R.string.tip_11_detail),
        Tip(R.string.tip_12_title, R.string.tip_12_hint, R.string.tip_12_detail),
        Tip(R.string.tip_13_title, R.string.tip_13_hint, R.string.tip_13_detail),
    )
}

/** [index] 从 0 开始，显示时加 1。 */
@Composable
fun TipItem(index: Int, tip: Tip) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("${index + 1}. ${stringResource(tip.title)}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(stringResource(tip.hint), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(tip.detail), color = inkMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TipsScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = TipsScreenSlots.title,
                navigationIcon = { IconButton(onClick = onBack, content = TipsScreenSlots.backIcon) },
            )
        },
        content = TipsScreenSlots.tipList,
    )
}
