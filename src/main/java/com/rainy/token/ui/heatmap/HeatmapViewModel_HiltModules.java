package com.rainy.token.ui.heatmap;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HeatmapViewModel_HiltModules {
  private HeatmapViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts HeatmapViewModel into the ViewModel map under its class key, so it can be created by
     * key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(HeatmapViewModel.class)
    public abstract ViewModel binds(HeatmapViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; it only marks that the class has an entry.
     */
    @Provides
    @IntoMap
    @LazyClassKey(HeatmapViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
