/*
 * Registers ApiManagementViewModel with Hilt's view-model lookup through two Dagger modules that
 * share the same lazy class key.
 */
package com.rainy.token.ui.account;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ApiManagementViewModel_HiltModules {
  private ApiManagementViewModel_HiltModules() {
  }

  /**
   * Installed in the activity-retained component, this module adds the class key to Hilt's key set
   * with the value true, marking that a binding exists for it.
   */
  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ApiManagementViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  /**
   * Installed in the view-model component, this module binds the concrete view model into Hilt's
   * map under that key, typed as ViewModel.
   */
  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ApiManagementViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ApiManagementViewModel vm);
  }
}
