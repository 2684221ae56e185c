/*
 * Renders the detail page for one service account. A LaunchedEffect asks the view model to load
 * the given service and account, and the page then redraws from the view model's flows. uiState
 * drives the title, account chips, balance card and action buttons, while the check-in, trigger
 * and Sub2API panel flows feed their own cards. Service-specific cards read the balance's extras
 * map, either by parsing a JSON array or by matching prefixed keys, and GenericExtrasCard shows
 * whatever extras remain. User actions go back as view model calls or navigation callbacks; the
 * page itself holds only the manual-balance dialog flag and the dialog's text.
 */
package com.rainy.token.ui.servicedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.rainy.token.R
import com.rainy.token.data.repository.TraeRepository
import com.rainy.token.data.repository.WorkBuddyRepository
import com.rainy.token.domain.model.ServiceBalance
import com.rainy.token.domain.service.ServiceConfigProvider
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.asString
import com.rainy.token.ui.components.formatAmount
import com.rainy.token.ui.theme.inkMuted
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/** 套餐用量行。 */
private data class PackLine(
    val name: String,
    val limit: Long?,
    val used: Double?,
    val remaining: Double?,
    val unlimited: Boolean,
    val isWork: Boolean,
)

/** Codex 单个限额窗口。 */
private data class CodexWindow(
    val rawLabel: String,
    val usedPct: Float,
    val resetAt: Long?,
    val group: CodexWindowGroup = CodexWindowGroup.CODEX,
)

/**
 * 服务详情页：余额（新鲜 / 缓存 / 过期 / 出错）、多账户切换、Trae / WorkBuddy 签到、手动余额、
 * 各服务的额度明细（WorkBuddy 套餐、Trae 额度包、Codex 窗口、Sub2API 用量卡、通用附加信息）、
 * 触发测试，以及编辑凭证 / 重新登录 / 充值入口。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ServiceDetailScreen(
    serviceType: ServiceType,
    accountId: String?,
    onNavigateBack: () -> Unit,
    onNavigateToServiceDetail: (ServiceType, String) -> Unit,
    onNavigateToCredentialEdit: (ServiceType) -> Unit,
    onNavigateToWebViewLogin: (ServiceType, String?) -> Unit,
    onNavigateToServiceWebView: (ServiceType) -> Unit,
    viewModel: ServiceDetailViewModel = hiltViewModel(),
) {
    /**
     * Keyed on both arguments, so navigating to another account or service restarts the effect and
     * loads again; a recomposition with the same keys does not reload.
     */
    LaunchedEffect(serviceType, accountId) { viewModel.load(serviceType, accountId) }
    val uiState by viewModel.uiState.collectAsState()
    val checkinState by viewModel.checkinState.collectAsState()
    val triggerState by viewModel.triggerState.collectAsState()
    var showManualDialog by remember { mutableStateOf(false) }
    val config = ServiceConfigProvider.get(serviceType)
    /**
     * This is -1 when the selected id is not in the list, and the title then falls back to the
     * bare service name. Unnamed accounts are numbered from 1, so index 0 reads as account 1.
     */
    val accountIndex = uiState.accounts.indexOfFirst { it.id == uiState.accountId }
    val title = if (accountIndex >= 0) {
        val account = uiState.accounts[accountIndex]
        stringResource(
            R.string.service_detail_title_with_account,
            serviceType.displayName,
            account.label ?: stringResource(R.string.account_fallback_name, accountIndex + 1),
        )
    } else serviceType.displayName

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Filled.ArrowBack, stringResource(R.string.action_back)) }
                },
                actions = {
                    if (uiState.configured) {
                        // Refresh is only offered once the service is configured.
                        IconButton(onClick = viewModel::refresh) {
                            Icon(Icons.Filled.Refresh, stringResource(R.string.action_refresh_balance))
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 多账户：切换到另一个账户的详情页
            if (uiState.accounts.size > 1) {
                // Chips appear only with two or more accounts. Tapping the selected chip does
                // nothing; any other chip opens a new detail destination for that account instead
                // of changing this one.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    itemsIndexed(uiState.accounts) { i, account ->
                        FilterChip(
                            selected = account.id == uiState.accountId,
                            onClick = { if (account.id != uiState.accountId) onNavigateToServiceDetail(serviceType, account.id) },
                            label = { Text(account.label ?: stringResource(R.string.account_fallback_name, i + 1)) },
                        )
                    }
                }
            }
            // Drawn above the balance card while a refresh runs, so the current state stays
            // visible underneath.
            if (uiState.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            BalanceCard(
                state = uiState.fresh,
                onConfigure = { onNavigateToCredentialEdit(serviceType) },
                onManual = { showManualDialog = true },
            )
            // Check-in exists only for Trae and WorkBuddy.
            if (serviceType == ServiceType.TRAE || serviceType == ServiceType.WORKBUDDY) {
                CheckinCard(serviceType, uiState, checkinState, viewModel::checkin)
            }
            // Null while loading or in the manual-mode hint, so the pack cards below are skipped
            // until some balance exists, even a cached one kept after an error.
            val balance = uiState.fresh.balanceOrNull()
            when (serviceType) {
                ServiceType.SUB2API -> {
                    // These four flows are collected only when this branch composes, so other
                    // services never subscribe to them.
                    val windowStats by viewModel.panelWindowStatsState.collectAsState()
                    val hourly by viewModel.hourlyTrend.collectAsState()
                    val keyStats by viewModel.panelKeyStatsState.collectAsState()
                    val panelKeys by viewModel.panelKeysState.collectAsState()
                    Sub2ApiUsageCard(
                        uiState.fresh,
                        windowStats,
                        viewModel::loadWindowModelStats,
                        hourly,
                        viewModel::loadHourlyTrend,
                        keyStats,
                        viewModel::loadKeyStats,
                    )
                    // Hidden until the service is configured; the usage card above is shown either
                    // way.
                    if (uiState.configured) PanelKeysCard(panelKeys, viewModel::loadPanelKeys)
                }
                ServiceType.WORKBUDDY -> balance?.let { WbPacksCard(it) }
                ServiceType.TRAE -> balance?.let { TraePacksCard(it) }
                // Codex and Ollama share the window card, which reads the window: and reset:
                // extras.
                ServiceType.CODEX, ServiceType.OLLAMA -> balance?.let { CodexWindowsCard(it) }
                else -> Unit
            }
            // Sub2API 的用量卡在无明细时自行退回通用卡片
            if (serviceType != ServiceType.SUB2API) GenericExtrasCard(uiState.fresh)
            // Trigger testing appears only for configured services listed in TRIGGER_SERVICES.
            if (uiState.configured && serviceType in TRIGGER_SERVICES) TriggerCard(triggerState, viewModel::trigger)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Editing credentials is offered whether or not the service is configured.
                OutlinedButton(onClick = { onNavigateToCredentialEdit(serviceType) }) {
                    Text(stringResource(R.string.action_configure_credential))
                }
                // Re-login needs a login URL in the service config; recharge below needs an
                // external URL.
                if (config.loginUrl.isNotBlank()) {
                    // A blank account id is passed as null.
                    OutlinedButton(onClick = { onNavigateToWebViewLogin(serviceType, uiState.accountId.ifBlank { null }) }) {
                        Text(stringResource(R.string.action_relogin))
                    }
                }
                if (config.externalUrl != null) {
                    OutlinedButton(onClick = { onNavigateToServiceWebView(serviceType) }) {
                        Text(stringResource(R.string.action_recharge))
                    }
                }
            }
        }
    }

    if (showManualDialog) {
        // The text state is remembered inside this branch, so it leaves composition when the
        // dialog closes and each opening starts with an empty field.
        var input by remember { mutableStateOf("") }
        // Save is enabled only when the text parses as a Double, e.g. 12.5. The click handler
        // parses again and closes the dialog either way, while Cancel or dismissal saves nothing.
        AlertDialog(
            onDismissRequest = { showManualDialog = false },
            title = { Text(stringResource(R.string.status_manual_mode)) },
            text = {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    label = { Text(stringResource(R.string.service_remaining)) },
                    suffix = { Text(config.displayUnit) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        input.toDoubleOrNull()?.let(viewModel::saveManualBalance)
                        showManualDialog = false
                    },
                    enabled = input.toDoubleOrNull() != null,
                ) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showManualDialog = false }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}

/** 有触发测试的服务。 */
private val TRIGGER_SERVICES = setOf(ServiceType.CODEX, ServiceType.OPENCODE_GO, ServiceType.OLLAMA)

/** 状态中可展示的余额：新鲜、过期，或出错时的缓存。 */
private fun State.balanceOrNull(): ServiceBalance? = when (this) {
    is State.Fresh -> data
    is State.Stale -> data
    is State.Error -> cached
    else -> null
}

/**
 * Formats month-day and 24-hour time in the device's default zone, with no year; Locale.US keeps
 * the digits and layout fixed regardless of the device language.
 */
private fun formatTime(epochMs: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(epochMs))

/**
 * Shared card shell: a full-width card with a semibold title and 6 dp spacing between content
 * rows.
 */
@Composable
private fun DetailCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

@Composable
private fun BalanceCard(state: State, onConfigure: () -> Unit, onManual: () -> Unit) {
    // The when has no else, so it must cover every State subtype; a new subtype needs a status
    // label here before this compiles.
    val status = when (state) {
        State.Loading -> R.string.status_loading
        State.ManualModeHint -> R.string.status_not_configured
        is State.Fresh -> R.string.status_fresh
        is State.Stale -> R.string.status_stale
        is State.Error -> R.string.status_refresh_failed
    }
    DetailCard(stringResource(R.string.service_remaining)) {
        Text(stringResource(status), color = inkMuted(), style = MaterialTheme.typography.labelMedium)
        // The amount is drawn alike from fresh data, stale data or an error's cache; the status
        // line above tells them apart.
        state.balanceOrNull()?.let { data ->
            Text(
                "${formatAmount(data.amount)} ${data.unit}",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            // Spent-of-total appears only when both figures exist.
            if (data.totalSpent != null && data.totalQuota != null) {
                Text(
                    stringResource(R.string.service_used_total, formatAmount(data.totalSpent), formatAmount(data.totalQuota)),
                    color = inkMuted(),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Extra hints per state: a stale balance shows when it was last fetched, an error shows
        // its message plus a note when cached data is on screen, and the manual hint offers the
        // credential editor.
        when (state) {
            is State.Stale -> Text(
                stringResource(R.string.msg_stale_cache, formatTime(state.lastFetchedAt)),
                color = inkMuted(),
                style = MaterialTheme.typography.bodySmall,
            )
            is State.Error -> {
                Text(state.message.asString(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                if (state.cached != null) {
                    Text(stringResource(R.string.msg_showing_last_balance), color = inkMuted(), style = MaterialTheme.typography.bodySmall)
                }
            }
            State.ManualModeHint -> {
                Text(stringResource(R.string.status_not_configured_cred), color = inkMuted(), style = MaterialTheme.typography.bodySmall)
                Button(onClick = onConfigure) { Text(stringResource(R.string.action_configure_credential)) }
            }
            else -> Unit
        }
        // Manual entry is offered in every state, even when a live balance exists.
        TextButton(onClick = onManual) { Text(stringResource(R.string.status_manual_mode)) }
    }
}

/**
 * The result of the last attempt comes from the separate checkin state, while uiState supplies
 * only configuration and the checked-in-today flag.
 */
@Composable
private fun CheckinCard(
    serviceType: ServiceType,
    uiState: ServiceDetailUiState,
    checkinState: CheckinState,
    onCheckin: () -> Unit,
) {
    DetailCard(stringResource(R.string.checkin_title)) {
        Text(stringResource(R.string.checkin_subtitle), color = inkMuted(), style = MaterialTheme.typography.bodySmall)
        // Without credentials the card shows only the hint; returning from the DetailCard lambda
        // skips the button and the result messages.
        if (!uiState.configured) {
            Text(stringResource(R.string.checkin_need_credential), color = inkMuted(), style = MaterialTheme.typography.bodySmall)
            return@DetailCard
        }
        // The button is disabled only while a check-in runs and stays clickable after checking in
        // today. Its label prefers loading, then checked-in-today, then the plain action.
        val loading = checkinState is CheckinState.Loading
        Button(onClick = onCheckin, enabled = !loading) {
            Text(
                stringResource(
                    when {
                        loading -> R.string.checkin_loading
                        uiState.checkedInToday -> R.string.checkin_action_done
                        else -> R.string.checkin_action
                    },
                ),
            )
        }
        // Loading and any other state show no result line.
        when (checkinState) {
            is CheckinState.Done -> Text(checkinState.message.asString(), color = MaterialTheme.colorScheme.primary)
            is CheckinState.Notice -> Text(checkinState.message.asString(), color = inkMuted())
            is CheckinState.Error -> {
                Text(checkinState.message.asString(), color = MaterialTheme.colorScheme.error)
                // 设备提示只针对 Trae 的签到设备号。
                if (checkinState.showDeviceHint && serviceType == ServiceType.TRAE) {
                    Text(stringResource(R.string.checkin_trae_device_hint), color = inkMuted(), style = MaterialTheme.typography.bodySmall)
                }
            }
            else -> Unit
        }
    }
}

/** 服务附加信息（extras）中未被专用卡片展示的项。 */
@Composable
internal fun GenericExtrasCard(state: State) {
    // Drops keys that dedicated cards already show: the HIDDEN_EXTRAS raw data and every window:,
    // reset: or limit: key, so Codex windows never appear twice. If nothing is left, the card is
    // not drawn at all.
    val extras = state.balanceOrNull()?.extras.orEmpty().filterKeys { key ->
        key !in HIDDEN_EXTRAS && !key.startsWith("window:") && !key.startsWith("reset:") && !key.startsWith("limit:")
    }
    if (extras.isEmpty()) return
    DetailCard(stringResource(R.string.detail_extras_title)) {
        extras.forEach { (key, value) ->
            val label = EXTRA_LABELS[key]?.let { stringResource(it) } ?: key.removePrefix("model:")
            // Order matters here. is_paid_user maps any value other than "true" to the free-user
            // text. subscription "true" gets its own active text, while "false" falls through to
            // the generic no. Other true or false values become yes or no, and everything else is
            // shown verbatim.
            val shown = when {
                key == "is_paid_user" -> stringResource(if (value == "true") R.string.extra_value_paid_user else R.string.extra_value_free_user)
                key == "subscription" && value == "true" -> stringResource(R.string.extra_value_subscription_active)
                value == "true" -> stringResource(R.string.extra_value_yes)
                value == "false" -> stringResource(R.string.extra_value_no)
                else -> value
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = inkMuted(), style = MaterialTheme.typography.bodyMedium)
                Text(shown, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** 由专用卡片展示的原始数据，不在通用卡片中重复。 */
private val HIDDEN_EXTRAS = setOf(WorkBuddyRepository.KEY_DETAIL_RAW, WorkBuddyRepository.KEY_PLAN_CODE, TraeRepository.KEY_PACKS)

/**
 * Label resources for known extras keys; unlisted keys fall back to the raw key text.
 */
private val EXTRA_LABELS = mapOf(
    "packages" to R.string.extra_label_packages,
    "frozen" to R.string.extra_label_frozen,
    "is_paid_user" to R.string.extra_label_is_paid_user,
    "subscription" to R.string.extra_label_subscription,
    "granted_balance" to R.string.msg_granted_balance,
    "topped_up_balance" to R.string.msg_topped_up_balance,
    "plan" to R.string.wb_plan_title,
)

/** WorkBuddy：当前套餐（[WorkBuddyRepository.KEY_PLAN_CODE]）与其余奖励包。 */
@Composable
private fun WbPacksCard(balance: ServiceBalance) {
    // Parsed once per balance value; any parsing failure yields an empty list, and then nothing is
    // drawn.
    val packs = remember(balance) {
        runCatching {
            val arr = JSONArray(balance.extras[WorkBuddyRepository.KEY_DETAIL_RAW])
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Amounts are read as text and fall back to 0.0 when they do not parse; status is
                // -1 when absent, and blank dates become null.
                WbPack(
                    code = o.optString("code"),
                    name = o.optString("name"),
                    remain = o.optString("remain").toDoubleOrNull() ?: 0.0,
                    used = o.optString("used").toDoubleOrNull() ?: 0.0,
                    total = o.optString("total").toDoubleOrNull() ?: 0.0,
                    // 资源列表回退数据只有 cycleReset
                    cycleEnd = o.optString("cycleEnd").ifBlank { o.optString("cycleReset") }.ifBlank { null },
                    expireAt = o.optString("expireAt").ifBlank { null },
                    status = o.optInt("status", -1),
                )
            }
        }.getOrDefault(emptyList())
    }
    if (packs.isEmpty()) return
    val planCode = balance.extras[WorkBuddyRepository.KEY_PLAN_CODE]
    // The plan is the first pack whose code matches the stored plan code. With no plan code or no
    // match, only the reward card is drawn.
    val plan = packs.firstOrNull { it.code == planCode }
    if (plan != null) {
        DetailCard(stringResource(R.string.wb_plan_title)) {
            Text("${plan.name} · ${stringResource(R.string.wb_plan_in_use)}", fontWeight = FontWeight.Medium)
            Text(stringResource(R.string.wb_plan_used_total, formatAmount(plan.used), formatAmount(plan.total)), color = inkMuted())
            plan.cycleReset?.let { Text(stringResource(R.string.wb_plan_next_reset, it), color = inkMuted()) }
        }
    }
    // Identity comparison removes only the plan object itself, so a second pack with the same code
    // is still listed as a reward. With no plan, every pack is a reward.
    val rewards = packs.filter { it !== plan }
    if (rewards.isNotEmpty()) {
        DetailCard(stringResource(R.string.wb_reward_title)) {
            rewards.forEach { pack ->
                Text(stringResource(R.string.wb_reward_item, pack.name, formatAmount(pack.remain)))
                pack.expireAt?.let { Text(stringResource(R.string.wb_reward_expire, it), color = inkMuted(), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/** Trae：按工作 / 通用分组的额度包。 */
@Composable
private fun TraePacksCard(balance: ServiceBalance) {
    val lines = remember(balance) {
        runCatching {
            // isNull is also true for absent keys, so missing and JSON-null fields both stay
            // Kotlin null below; any parse failure shows no card.
            val arr = JSONArray(balance.extras[TraeRepository.KEY_PACKS])
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                PackLine(
                    name = o.optString("name"),
                    limit = if (o.isNull("limit")) null else o.optLong("limit"),
                    used = if (o.isNull("used")) null else o.optDouble("used"),
                    remaining = if (o.isNull("remaining")) null else o.optDouble("remaining"),
                    unlimited = o.optBoolean("unlimited"),
                    isWork = o.optBoolean("work"),
                )
            }
        }.getOrDefault(emptyList())
    }
    if (lines.isEmpty()) return
    DetailCard(stringResource(R.string.trae_packs_title)) {
        // Lines are grouped by the work flag and sorted with true first, so work credits are
        // listed above general credits.
        lines.groupBy { it.isWork }.toSortedMap(compareByDescending { it }).forEach { (work, group) ->
            Text(
                stringResource(if (work) R.string.trae_work_credits_title else R.string.trae_general_credits_title),
                color = inkMuted(),
                style = MaterialTheme.typography.labelMedium,
            )
            group.forEach { line ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(line.name)
                    // An unlimited flag or a missing limit shows the unlimited text. Otherwise
                    // remaining, with null read as 0, is shown against the limit.
                    Text(
                        if (line.unlimited || line.limit == null) stringResource(R.string.trae_pack_unlimited)
                        else stringResource(R.string.trae_pack_remaining_fmt, formatAmount(line.remaining ?: 0.0), line.limit),
                    )
                }
            }
        }
    }
}

/** Codex / Ollama 的限额窗口（extras 中的 `window:<名>` 已用百分比与 `reset:<名>` 毫秒时间戳）。 */
@Composable
private fun CodexWindowsCard(balance: ServiceBalance) {
    // Only window:<name> keys with a numeric value become windows, e.g. window:5h with value 40,
    // paired with reset:5h holding an epoch-ms value. A non-numeric value drops the window, while
    // a missing or non-numeric reset only hides the reset line. Names containing spark in any case
    // go to the SPARK group.
    val windows = balance.extras.mapNotNull { (key, value) ->
        val name = key.removePrefix("window:").takeIf { key.startsWith("window:") } ?: return@mapNotNull null
        CodexWindow(
            rawLabel = name,
            usedPct = value.toFloatOrNull() ?: return@mapNotNull null,
            resetAt = balance.extras["reset:$name"]?.toLongOrNull(),
            group = if (name.contains("spark", ignoreCase = true)) CodexWindowGroup.SPARK else CodexWindowGroup.CODEX,
        )
    }
    // With no parsable window the card is omitted.
    if (windows.isEmpty()) return
    DetailCard(stringResource(R.string.window_usage)) {
        // Groups keep the order in which they first appear in the extras map; only the SPARK group
        // gets a heading.
        windows.groupBy { it.group }.forEach { (group, list) ->
            if (group == CodexWindowGroup.SPARK) {
                Text(stringResource(R.string.window_spark), color = inkMuted(), style = MaterialTheme.typography.labelMedium)
            }
            // Known window names map to label resources; other names are shown as they are.
            list.forEach { w ->
                val label = when (w.rawLabel) {
                    "5h" -> stringResource(R.string.window_5h)
                    "weekly" -> stringResource(R.string.window_weekly)
                    "session" -> stringResource(R.string.main_card_session_usage)
                    else -> w.rawLabel
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label)
                    Text("${formatAmount(w.usedPct.toDouble())}%")
                }
                // The bar is clamped to 0..1 but the text is not, so 120 shows a full bar next to
                // 120%.
                LinearProgressIndicator(progress = { (w.usedPct / 100f).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                w.resetAt?.let {
                    Text(stringResource(R.string.service_reset_in, formatTime(it)), color = inkMuted(), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** Sub2API 面板 Key 列表（按需加载）。 */
@Composable
private fun PanelKeysCard(state: PanelKeysState, onLoad: () -> Unit) {
    // Keys load only on demand: Idle shows a button that calls onLoad, and Success with an empty
    // list shows the no-keys text.
    DetailCard(stringResource(R.string.sub2_panel_keys_header)) {
        when (state) {
            PanelKeysState.Idle -> TextButton(onClick = onLoad) { Text(stringResource(R.string.sub2_panel_load_keys)) }
            // Errors show the raw message text rather than a string resource.
            PanelKeysState.Loading -> Text(stringResource(R.string.common_loading), color = inkMuted())
            is PanelKeysState.Error -> Text("✗ ${state.message}", color = MaterialTheme.colorScheme.error)
            is PanelKeysState.Success -> {
                if (state.keys.isEmpty()) Text(stringResource(R.string.sub2_panel_no_keys), color = inkMuted())
                state.keys.forEach { key ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Unnamed keys are shown by id, e.g. #7.
                        Text(key.name.ifBlank { "#${key.id}" })
                        Text(
                            key.lastUsedAt?.let { stringResource(R.string.sub2_panel_last_used, it) }
                                ?: stringResource(R.string.sub2_panel_never_used),
                            color = inkMuted(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/** 触发测试：结果含模型、回复、token 用量与响应 id；失败时显示错误与响应体。 */
@Composable
private fun TriggerCard(state: TriggerState, onTrigger: () -> Unit) {
    // Shows the last trigger result. The trigger button is hidden while Loading, so a second
    // trigger cannot start from this card until the state changes.
    DetailCard(stringResource(R.string.trigger_result_title)) {
        when (state) {
            TriggerState.Loading -> Text(stringResource(R.string.msg_triggering), color = inkMuted())
            is TriggerState.Success -> {
                val s = state.summary
                Text(stringResource(R.string.trigger_success_title), color = MaterialTheme.colorScheme.primary)
                s.model?.let { Text(stringResource(R.string.trigger_success_model, it)) }
                Text(stringResource(R.string.trigger_reply_header), fontWeight = FontWeight.Medium)
                // A null or blank reply shows the empty-reply text.
                Text(s.replyContent?.takeIf { it.isNotBlank() } ?: stringResource(R.string.trigger_reply_empty))
                // The usage line appears if any count is present, with absent counts shown as -.
                if (s.promptTokens != null || s.completionTokens != null || s.totalTokens != null) {
                    Text(
                        stringResource(
                            R.string.trigger_usage_prompt_completion_total,
                            s.promptTokens ?: "-",
                            s.completionTokens ?: "-",
                            s.totalTokens ?: "-",
                        ),
                        color = inkMuted(),
                    )
                }
                s.responseId?.let { Text(stringResource(R.string.trigger_success_response_id, it), color = inkMuted()) }
            }
            is TriggerState.Error -> {
                Text(stringResource(R.string.trigger_error_prefix, state.message.asString()), color = MaterialTheme.colorScheme.error)
                state.responseBody?.let { Text(stringResource(R.string.trigger_response_body, it), style = MaterialTheme.typography.bodySmall) }
            }
            TriggerState.Idle -> Unit
        }
        if (state !is TriggerState.Loading) {
            Button(onClick = onTrigger) {
                // After an error, the same button reads as retry.
                Text(stringResource(if (state is TriggerState.Error) R.string.action_retry_trigger else R.string.action_trigger_usage))
            }
        }
    }
}
