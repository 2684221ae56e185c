/*
 * Supplies CodexOAuthViewModel objects to Dagger. The static create method wraps an OkHttpClient
 * provider and a CredentialRepository provider. Each get call pulls one value from each provider
 * and passes both to newInstance, which calls the view model constructor.
 */
package com.rainy.token.ui.webview;

import com.rainy.token.data.repository.CredentialRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class CodexOAuthViewModel_Factory implements Factory<CodexOAuthViewModel> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<CredentialRepository> credentialRepositoryProvider;

  /**
   * The constructor is private, so create is the only way to build this factory.
   */
  private CodexOAuthViewModel_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<CredentialRepository> credentialRepositoryProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.credentialRepositoryProvider = credentialRepositoryProvider;
  }

  @Override
  public CodexOAuthViewModel get() {
    // The arguments go in the constructor's order: client first, then repository.
    return newInstance(okHttpClientProvider.get(), credentialRepositoryProvider.get());
  }

  public static CodexOAuthViewModel_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<CredentialRepository> credentialRepositoryProvider) {
    return new CodexOAuthViewModel_Factory(okHttpClientProvider, credentialRepositoryProvider);
  }

  /**
   * This lets callers build the view model directly from ready values, without providers.
   */
  public static CodexOAuthViewModel newInstance(OkHttpClient okHttpClient,
      CredentialRepository credentialRepository) {
    return new CodexOAuthViewModel(okHttpClient, credentialRepository);
  }
}
