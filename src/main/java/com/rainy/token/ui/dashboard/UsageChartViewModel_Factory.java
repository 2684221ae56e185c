/*
 * Builds UsageChartViewModel for Dagger from three providers. The repository and settings store
 * are resolved on each get() call. The UsageCache provider itself is handed to the view model
 * rather than a value from it, so the view model decides when, and how often, to obtain a cache.
 */
package com.rainy.token.ui.dashboard;

import com.rainy.token.data.local.ChartSettingsStore;
import com.rainy.token.data.local.UsageCache;
import com.rainy.token.data.repository.CredentialRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UsageChartViewModel_Factory implements Factory<UsageChartViewModel> {
  private final Provider<UsageCache> cacheProvider;

  private final Provider<CredentialRepository> credentialRepositoryProvider;

  private final Provider<ChartSettingsStore> chartSettingsStoreProvider;

  private UsageChartViewModel_Factory(Provider<UsageCache> cacheProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<ChartSettingsStore> chartSettingsStoreProvider) {
    this.cacheProvider = cacheProvider;
    this.credentialRepositoryProvider = credentialRepositoryProvider;
    this.chartSettingsStoreProvider = chartSettingsStoreProvider;
  }

  @Override
  public UsageChartViewModel get() {
    // cacheProvider is passed without calling get(). This compiles because a
    // dagger.internal.Provider is accepted where newInstance expects a javax.inject.Provider.
    return newInstance(cacheProvider, credentialRepositoryProvider.get(), chartSettingsStoreProvider.get());
  }

  public static UsageChartViewModel_Factory create(Provider<UsageCache> cacheProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<ChartSettingsStore> chartSettingsStoreProvider) {
    return new UsageChartViewModel_Factory(cacheProvider, credentialRepositoryProvider, chartSettingsStoreProvider);
  }

  /**
   * Because cache is typed as javax.inject.Provider, callers that bypass create can pass any
   * standard provider here.
   */
  public static UsageChartViewModel newInstance(javax.inject.Provider<UsageCache> cache,
      CredentialRepository credentialRepository, ChartSettingsStore chartSettingsStore) {
    return new UsageChartViewModel(cache, credentialRepository, chartSettingsStore);
  }
}
