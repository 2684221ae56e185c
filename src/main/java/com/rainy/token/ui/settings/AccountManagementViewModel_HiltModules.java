/*
 * Registers AccountManagementViewModel with Hilt's view model lookup through two modules.
 * BindsModule puts the instance into a class-keyed ViewModel map in the ViewModelComponent.
 * KeyModule adds the same class key to a key set in the ActivityRetainedComponent. The outer class
 * cannot be instantiated and only holds the modules.
 */
package com.rainy.token.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountManagementViewModel_HiltModules {
  private AccountManagementViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds no construction logic; the injected AccountManagementViewModel is exposed as a
     * ViewModel under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AccountManagementViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AccountManagementViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is a fixed true; what this entry contributes is its AccountManagementViewModel
     * class key.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AccountManagementViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
