/*
 * Registers CodexOAuthViewModel with Hilt's view model lookup in two parts. BindsModule binds the
 * view model into a map keyed by its class, inside ViewModelComponent. KeyModule adds the same
 * class key to Hilt's key set, inside ActivityRetainedComponent. Both modules must use the same
 * key.
 */
package com.rainy.token.ui.webview;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CodexOAuthViewModel_HiltModules {
  private CodexOAuthViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CodexOAuthViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CodexOAuthViewModel vm);
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CodexOAuthViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The true value carries no meaning of its own. Only the presence of this class key in the
      // key set matters.
      return true;
    }
  }
}
