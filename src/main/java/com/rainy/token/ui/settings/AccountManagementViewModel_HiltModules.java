package com.rainy.token.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AccountManagementViewModel_HiltModules {
  private AccountManagementViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts AccountManagementViewModel into the ViewModel map under its class key, so it can be
     * created by key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AccountManagementViewModel.class)
    public abstract ViewModel binds(AccountManagementViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; it only marks that the class has an entry in the map.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AccountManagementViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
