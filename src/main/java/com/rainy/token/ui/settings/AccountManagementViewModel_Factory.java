/*
 * Creates AccountManagementViewModel instances. create wraps a CredentialRepository provider. Each
 * get call resolves that provider and passes the repository to newInstance, which calls the
 * constructor directly.
 */
package com.rainy.token.ui.settings;

import com.rainy.token.data.repository.CredentialRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountManagementViewModel_Factory implements Factory<AccountManagementViewModel> {
  private final Provider<CredentialRepository> credentialRepositoryProvider;

  private AccountManagementViewModel_Factory(
      Provider<CredentialRepository> credentialRepositoryProvider) {
    this.credentialRepositoryProvider = credentialRepositoryProvider;
  }

  @Override
  public AccountManagementViewModel get() {
    // The repository is resolved on every call. Whether each view model shares one instance
    // depends on how the repository is bound, not on this factory.
    return newInstance(credentialRepositoryProvider.get());
  }

  public static AccountManagementViewModel_Factory create(
      Provider<CredentialRepository> credentialRepositoryProvider) {
    return new AccountManagementViewModel_Factory(credentialRepositoryProvider);
  }

  /**
   * Static path for building the view model from an already-resolved repository, with no provider
   * involved.
   */
  public static AccountManagementViewModel newInstance(CredentialRepository credentialRepository) {
    return new AccountManagementViewModel(credentialRepository);
  }
}
