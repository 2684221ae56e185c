package com.rainy.token.ui.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ApiManagementViewModel_HiltModules {
  private ApiManagementViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The boolean carries no data. Only the presence of the class key matters, marking
     * ApiManagementViewModel as an injectable view model.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ApiManagementViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Lets the view model be found by its class in the ViewModel map.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ApiManagementViewModel.class)
    public abstract ViewModel binds(ApiManagementViewModel vm);
  }
}
