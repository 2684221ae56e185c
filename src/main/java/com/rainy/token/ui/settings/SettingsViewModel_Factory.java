/*
 * Creates SettingsViewModel instances from six dependencies: a credential repository, a local
 * proxy server, two chat proxies and two model providers. create stores one provider per
 * dependency. get resolves all six on each call, and newInstance hands them to the constructor in
 * a fixed order.
 */
package com.rainy.token.ui.settings;

import com.rainy.token.data.proxy.LocalProxyServer;
import com.rainy.token.data.proxy.TraeChatProxy;
import com.rainy.token.data.proxy.TraeModelProvider;
import com.rainy.token.data.proxy.WorkBuddyChatProxy;
import com.rainy.token.data.proxy.WorkBuddyModelProvider;
import com.rainy.token.data.repository.CredentialRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<CredentialRepository> credentialRepositoryProvider;

  private final Provider<LocalProxyServer> localProxyServerProvider;

  private final Provider<TraeChatProxy> traeChatProxyProvider;

  private final Provider<WorkBuddyChatProxy> workBuddyChatProxyProvider;

  /**
   * These two field names lack the Provider suffix because the wrapped types already end in
   * Provider. They still hold Provider wrappers, not the model providers themselves.
   */
  private final Provider<TraeModelProvider> traeModelProvider;

  private final Provider<WorkBuddyModelProvider> workBuddyModelProvider;

  private SettingsViewModel_Factory(Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<LocalProxyServer> localProxyServerProvider,
      Provider<TraeChatProxy> traeChatProxyProvider,
      Provider<WorkBuddyChatProxy> workBuddyChatProxyProvider,
      Provider<TraeModelProvider> traeModelProvider,
      Provider<WorkBuddyModelProvider> workBuddyModelProvider) {
    this.credentialRepositoryProvider = credentialRepositoryProvider;
    this.localProxyServerProvider = localProxyServerProvider;
    this.traeChatProxyProvider = traeChatProxyProvider;
    this.workBuddyChatProxyProvider = workBuddyChatProxyProvider;
    this.traeModelProvider = traeModelProvider;
    this.workBuddyModelProvider = workBuddyModelProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The six get calls run left to right before the constructor. An exception from any of them
    // stops construction, so no partly built view model is returned.
    return newInstance(credentialRepositoryProvider.get(), localProxyServerProvider.get(), traeChatProxyProvider.get(), workBuddyChatProxyProvider.get(), traeModelProvider.get(), workBuddyModelProvider.get());
  }

  /**
   * Each argument is stored in the field of the same name, with no null checks. A null provider
   * therefore fails only later, when get is called on the factory.
   */
  public static SettingsViewModel_Factory create(
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<LocalProxyServer> localProxyServerProvider,
      Provider<TraeChatProxy> traeChatProxyProvider,
      Provider<WorkBuddyChatProxy> workBuddyChatProxyProvider,
      Provider<TraeModelProvider> traeModelProvider,
      Provider<WorkBuddyModelProvider> workBuddyModelProvider) {
    return new SettingsViewModel_Factory(credentialRepositoryProvider, localProxyServerProvider, traeChatProxyProvider, workBuddyChatProxyProvider, traeModelProvider, workBuddyModelProvider);
  }

  /**
   * Static path for building the view model from already-resolved dependencies, bypassing the
   * providers. Argument order matches the constructor's.
   */
  public static SettingsViewModel newInstance(CredentialRepository credentialRepository,
      LocalProxyServer localProxyServer, TraeChatProxy traeChatProxy,
      WorkBuddyChatProxy workBuddyChatProxy, TraeModelProvider traeModelProvider,
      WorkBuddyModelProvider workBuddyModelProvider) {
    return new SettingsViewModel(credentialRepository, localProxyServer, traeChatProxy, workBuddyChatProxy, traeModelProvider, workBuddyModelProvider);
  }
}
