/*
 * Supplies WebViewLoginViewModel objects to Dagger. The static create method wraps providers for a
 * WebViewSessionSaver, a CredentialRepository and an OkHttpClient. Each get call pulls one value
 * from each provider and passes them to newInstance, which calls the constructor. The argument
 * order here differs from the Codex factory: saver, then repository, then client.
 */
package com.rainy.token.ui.webview;

import com.rainy.token.data.repository.CredentialRepository;
import com.rainy.token.data.repository.WebViewSessionSaver;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class WebViewLoginViewModel_Factory implements Factory<WebViewLoginViewModel> {
  private final Provider<WebViewSessionSaver> sessionSaverProvider;

  private final Provider<CredentialRepository> credentialRepositoryProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  /**
   * The constructor is private, so create is the only way to get a factory. It only stores the
   * providers and pulls nothing from them yet.
   */
  private WebViewLoginViewModel_Factory(Provider<WebViewSessionSaver> sessionSaverProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.sessionSaverProvider = sessionSaverProvider;
    this.credentialRepositoryProvider = credentialRepositoryProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public WebViewLoginViewModel get() {
    // Each provider is queried once per get call, in constructor order. If the constructor's
    // parameters change, this line, create and newInstance must all change with it.
    return newInstance(sessionSaverProvider.get(), credentialRepositoryProvider.get(), okHttpClientProvider.get());
  }

  public static WebViewLoginViewModel_Factory create(
      Provider<WebViewSessionSaver> sessionSaverProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    return new WebViewLoginViewModel_Factory(sessionSaverProvider, credentialRepositoryProvider, okHttpClientProvider);
  }

  /**
   * This builds the view model from values the caller already has, with no providers involved.
   */
  public static WebViewLoginViewModel newInstance(WebViewSessionSaver sessionSaver,
      CredentialRepository credentialRepository, OkHttpClient okHttpClient) {
    return new WebViewLoginViewModel(sessionSaver, credentialRepository, okHttpClient);
  }
}
