/*
 * Builds AutoCheckinManager for Dagger from four providers, one per constructor argument: an
 * Android Context, the balance refresh use case, the credential repository and the check-in status
 * store. create only stores the providers, and no value is resolved until get is called. get
 * resolves all four in that order and passes them to newInstance, which calls the constructor.
 */
package com.rainy.token.ui.dashboard.autocheckin;

import android.content.Context;

import com.rainy.token.data.repository.CheckinStatusStore;
import com.rainy.token.data.repository.CredentialRepository;
import com.rainy.token.domain.usecase.RefreshBalanceUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AutoCheckinManager_Factory implements Factory<AutoCheckinManager> {
  private final Provider<Context> contextProvider;

  private final Provider<RefreshBalanceUseCase> refreshBalanceUseCaseProvider;

  private final Provider<CredentialRepository> credentialRepositoryProvider;

  private final Provider<CheckinStatusStore> checkinStatusStoreProvider;

  private AutoCheckinManager_Factory(Provider<Context> contextProvider,
      Provider<RefreshBalanceUseCase> refreshBalanceUseCaseProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<CheckinStatusStore> checkinStatusStoreProvider) {
    this.contextProvider = contextProvider;
    this.refreshBalanceUseCaseProvider = refreshBalanceUseCaseProvider;
    this.credentialRepositoryProvider = credentialRepositoryProvider;
    this.checkinStatusStoreProvider = checkinStatusStoreProvider;
  }

  @Override
  public AutoCheckinManager get() {
    // Every call asks each provider again, so each call yields a new AutoCheckinManager. Sharing
    // of the dependencies follows only the providers' own scoping, and a provider that throws
    // aborts the call before the constructor runs.
    return newInstance(contextProvider.get(), refreshBalanceUseCaseProvider.get(), credentialRepositoryProvider.get(), checkinStatusStoreProvider.get());
  }

  public static AutoCheckinManager_Factory create(Provider<Context> contextProvider,
      Provider<RefreshBalanceUseCase> refreshBalanceUseCaseProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<CheckinStatusStore> checkinStatusStoreProvider) {
    return new AutoCheckinManager_Factory(contextProvider, refreshBalanceUseCaseProvider, credentialRepositoryProvider, checkinStatusStoreProvider);
  }

  /**
   * Arguments must follow the constructor's order: context, use case, repository, then store.
   */
  public static AutoCheckinManager newInstance(Context context,
      RefreshBalanceUseCase refreshBalanceUseCase, CredentialRepository credentialRepository,
      CheckinStatusStore checkinStatusStore) {
    return new AutoCheckinManager(context, refreshBalanceUseCase, credentialRepository, checkinStatusStore);
  }
}
