/*
 * Renders the account list for one service from AccountManagementViewModel's uiState and sends
 * every action to that view model. Two local states, renaming and deleting, hold the account whose
 * dialog is open; null means no dialog. Messages from the view model are shown in a snackbar and
 * then cleared through consumeMessage.
 */
package com.rainy.token.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.rainy.token.R
import com.rainy.token.domain.model.ServiceAccountInfo
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.theme.inkMuted
import com.rainy.token.ui.theme.strawberryPink

/**
 * 多账户服务的账户列表：默认标记、设为默认、重命名、删除，以及添加（以 null id 进入编辑页）。
 * 进入时 bind；从编辑页返回（ON_RESUME）时 refresh，因为同一服务的 bind 不会重新加载。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountManagementScreen(
    serviceType: ServiceType,
    onNavigateBack: () -> Unit,
    onNavigateToEdit: (ServiceType, String?) -> Unit,
    viewModel: AccountManagementViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // Setting one of these opens its dialog below; cancel, dismiss and confirm all set it back to
    // null.
    var renaming by remember { mutableStateOf<ServiceAccountInfo?>(null) }
    var deleting by remember { mutableStateOf<ServiceAccountInfo?>(null) }

    // Keyed on serviceType, so bind runs again only when the screen is recomposed with a different
    // service.
    LaunchedEffect(serviceType) { viewModel.bind(serviceType) }
    // ON_RESUME is also delivered when the screen first reaches the resumed state, so refresh runs
    // on entry as well as on returning from the edit screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }
    // Keyed on the message, so the effect restarts whenever the view model publishes a new one; a
    // null message does nothing.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        // Cleared only after the snackbar: clearing first would restart this effect and cancel it.
        snackbar.showSnackbar(message.asString(context))
        viewModel.consumeMessage()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "${serviceType.displayName} · ${stringResource(R.string.account_manager_title)}",
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                },
                actions = {
                    TextButton(onClick = { onNavigateToEdit(serviceType, null) }) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                        Text(stringResource(R.string.account_add))
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { innerPadding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The empty hint waits until loading is finished, so an empty list during the first
            // load does not flash the hint.
            if (!state.loading && state.accounts.isEmpty()) {
                item { Text(stringResource(R.string.account_empty_hint), color = inkMuted) }
            }
            // Rows are keyed by account id, so they keep their identity across reorders.
            // LazyColumn requires unique keys, so duplicate ids would throw. The fallback name is
            // numbered from 1, so index 0 shows as account 1.
            itemsIndexed(state.accounts, key = { _, a -> a.id }) { index, account ->
                AccountRow(
                    name = account.label ?: stringResource(R.string.account_fallback_name, index + 1),
                    account = account,
                    onOpen = { onNavigateToEdit(serviceType, account.id) },
                    onSetDefault = { viewModel.setDefault(account.id) },
                    onRename = { renaming = account },
                    onDelete = { deleting = account },
                )
            }
        }
    }

    // remember is keyed on account.id, so opening the dialog for another account starts from that
    // account's label instead of the last typed text. Save sends the text as typed, even when
    // blank.
    renaming?.let { account ->
        var label by remember(account.id) { mutableStateOf(account.label.orEmpty()) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.account_rename_dialog_title)) },
            text = {
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = { Text(stringResource(R.string.account_name_label)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.rename(account.id, label)
                    renaming = null
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }

    // The fallback number comes from indexOf on the current list. If the account is no longer
    // equal to any entry, indexOf returns -1 and the name shows number 0.
    deleting?.let { account ->
        val name = account.label ?: stringResource(R.string.account_fallback_name, state.accounts.indexOf(account) + 1)
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.account_delete_title)) },
            text = { Text(stringResource(R.string.account_delete_confirm, name)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.delete(account.id)
                    deleting = null
                }) { Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/** 单个账户卡片：点击名称行进入编辑，下方为操作按钮（默认账户不显示「设为默认」）。 */
@Composable
private fun AccountRow(
    name: String,
    account: ServiceAccountInfo,
    onOpen: () -> Unit,
    onSetDefault: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // Only the name row opens the edit screen; the action buttons below have their own
            // handlers.
            Row(Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                if (account.isDefault) {
                    // The chip's click does nothing; it only marks the default account.
                    AssistChip(onClick = {}, label = { Text(stringResource(R.string.account_default_badge), color = strawberryPink) })
                }
            }
            Row {
                // Hidden for the default account, so at most one card hides this button when
                // exactly one account is default.
                if (!account.isDefault) {
                    TextButton(onClick = onSetDefault) { Text(stringResource(R.string.account_set_default)) }
                }
                TextButton(onClick = onRename) { Text(stringResource(R.string.account_rename)) }
                // Delete only opens the confirmation dialog; the view model deletes the account
                // after the user confirms there.
                TextButton(onClick = onDelete) { Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
