package com.rainy.token.ui.webview;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CodexOAuthViewModel_HiltModules {
  private CodexOAuthViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds CodexOAuthViewModel to the ViewModel map, keyed by class name so the class loads only
     * when looked up.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CodexOAuthViewModel.class)
    public abstract ViewModel binds(CodexOAuthViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks the class as a known key. The value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CodexOAuthViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
