/*
 * Builds HeatmapViewModel instances from three stored providers. create saves the providers. Each
 * get call resolves the credential repository and chart settings store, then passes them to
 * newInstance. The cache provider goes through unresolved.
 */
package com.rainy.token.ui.heatmap;

import com.rainy.token.data.local.ChartSettingsStore;
import com.rainy.token.data.local.UsageCache;
import com.rainy.token.data.repository.CredentialRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HeatmapViewModel_Factory implements Factory<HeatmapViewModel> {
  /**
   * Kept as a provider all the way into the view model rather than resolved in get.
   */
  private final Provider<UsageCache> cacheProvider;

  private final Provider<CredentialRepository> credentialRepositoryProvider;

  private final Provider<ChartSettingsStore> chartSettingsStoreProvider;

  private HeatmapViewModel_Factory(Provider<UsageCache> cacheProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<ChartSettingsStore> chartSettingsStoreProvider) {
    this.cacheProvider = cacheProvider;
    this.credentialRepositoryProvider = credentialRepositoryProvider;
    this.chartSettingsStoreProvider = chartSettingsStoreProvider;
  }

  @Override
  public HeatmapViewModel get() {
    // The cache provider is passed through without calling get, so the view model decides when to
    // obtain the UsageCache. The other two dependencies are resolved here, once per call.
    return newInstance(cacheProvider, credentialRepositoryProvider.get(), chartSettingsStoreProvider.get());
  }

  public static HeatmapViewModel_Factory create(Provider<UsageCache> cacheProvider,
      Provider<CredentialRepository> credentialRepositoryProvider,
      Provider<ChartSettingsStore> chartSettingsStoreProvider) {
    return new HeatmapViewModel_Factory(cacheProvider, credentialRepositoryProvider, chartSettingsStoreProvider);
  }

  /**
   * Static construction path that needs no factory instance. It takes a javax.inject.Provider,
   * which the stored dagger.internal.Provider field satisfies.
   */
  public static HeatmapViewModel newInstance(javax.inject.Provider<UsageCache> cache,
      CredentialRepository credentialRepository, ChartSettingsStore chartSettingsStore) {
    return new HeatmapViewModel(cache, credentialRepository, chartSettingsStore);
  }
}
