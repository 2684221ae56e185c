/*
 * Holds the account list for one bound service and applies default, rename and delete actions to
 * it through the credential repository. bind must be called first; until a service is set, every
 * action returns without doing anything. Each action waits for the repository, posts a
 * confirmation message, then reloads the list through refresh, and all of it is published through
 * one state flow.
 */
package com.rainy.token.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rainy.token.R
import com.rainy.token.data.repository.CredentialRepository
import com.rainy.token.domain.service.ServiceType
import com.rainy.token.ui.components.UiText
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AccountManagementViewModel @Inject constructor(
    private val credentialRepository: CredentialRepository,
) : ViewModel() {

    private val _service = MutableStateFlow<ServiceType?>(null)
    val service: StateFlow<ServiceType?> = _service.asStateFlow()

    private val _uiState = MutableStateFlow(AccountManagementUiState())
    val uiState = _uiState.asStateFlow()

    // Highest refresh generation issued. Refreshes can finish out of order, so only the
    // latest generation may publish.
    private var loadGeneration = 0

    /**
     * Binding the service that is already bound does nothing, so repeated calls do not start new
     * loads.
     */
    fun bind(service: ServiceType) {
        if (_service.value == service) return
        _service.value = service
        refresh()
    }

    fun refresh() {
        val type = _service.value ?: return
        // The generation is taken before launching, so call order, not finish order, decides which
        // load publishes: if refresh A gets 1 and B gets 2, A's result is dropped even if it
        // arrives last, and loading stays true until B publishes.
        val generation = ++loadGeneration
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            val accounts = credentialRepository.accountsFor(type)
            if (generation != loadGeneration) return@launch
            _uiState.update {
                // An empty result clears any pending message; otherwise the current message is
                // kept.
                it.copy(loading = false, accounts = accounts, message = if (accounts.isEmpty()) null else it.message)
            }
        }
    }

    fun setDefault(accountId: String) {
        val type = _service.value ?: return
        viewModelScope.launch {
            // refresh starts only after this call returns, so the reloaded list includes the
            // change.
            credentialRepository.setDefaultAccount(type, accountId)
            _uiState.update { it.copy(message = UiText.Resource(R.string.msg_account_default_set)) }
            refresh()
        }
    }

    fun rename(accountId: String, label: String) {
        val type = _service.value ?: return
        viewModelScope.launch {
            credentialRepository.renameAccount(type, accountId, label.trim())
            _uiState.update { it.copy(message = UiText.Resource(R.string.msg_account_renamed)) }
            refresh()
        }
    }

    fun delete(accountId: String) {
        val type = _service.value ?: return
        viewModelScope.launch {
            credentialRepository.removeAccount(type, accountId)
            _uiState.update { it.copy(message = UiText.Resource(R.string.msg_account_deleted)) }
            refresh()
        }
    }

    /**
     * Clears the message, so the screen can remove it once it has been shown.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }
}
