/*
 * Builds ApiManagementViewModel instances for Dagger. The factory keeps one provider per
 * constructor dependency. Each get() call asks both providers for a value and hands them to
 * newInstance, which calls the constructor.
 */
package com.rainy.token.ui.account;

import com.rainy.token.data.repository.CredentialRepository;
import com.rainy.token.domain.usecase.RefreshBalanceUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ApiManagementViewModel_Factory implements Factory<ApiManagementViewModel> {
  private final Provider<CredentialRepository> credentialRepositoryProvider;

  private final Provider<RefreshBalanceUseCase> refreshBalanceUseCaseProvider;

  private ApiManagementViewModel_Factory(
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<RefreshBalanceUseCase> refreshBalanceUseCaseProvider) {
    this.credentialRepositoryProvider = credentialRepositoryProvider;
    this.refreshBalanceUseCaseProvider = refreshBalanceUseCaseProvider;
  }

  @Override
  public ApiManagementViewModel get() {
    // The providers are queried on every call. Whether the repository or use case is shared
    // between view models therefore depends on how those providers are scoped, not on this
    // factory.
    return newInstance(credentialRepositoryProvider.get(), refreshBalanceUseCaseProvider.get());
  }

  public static ApiManagementViewModel_Factory create(
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<RefreshBalanceUseCase> refreshBalanceUseCaseProvider) {
    return new ApiManagementViewModel_Factory(credentialRepositoryProvider, refreshBalanceUseCaseProvider);
  }

  /**
   * This static path skips the providers, so callers pass both dependencies directly in
   * constructor order.
   */
  public static ApiManagementViewModel newInstance(CredentialRepository credentialRepository,
      RefreshBalanceUseCase refreshBalanceUseCase) {
    return new ApiManagementViewModel(credentialRepository, refreshBalanceUseCase);
  }
}
