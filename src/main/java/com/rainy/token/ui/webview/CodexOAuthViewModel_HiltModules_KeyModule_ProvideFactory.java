/*
 * Factory for KeyModule's key-set entry. Both get and provide delegate to KeyModule.provide. The
 * create method returns one shared instance.
 */
package com.rainy.token.ui.webview;

import dagger.internal.Factory;

public final class CodexOAuthViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CodexOAuthViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CodexOAuthViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built when this holder class is first initialized, which happens on the first call
   * to create.
   */
  private static final class InstanceHolder {
    static final CodexOAuthViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CodexOAuthViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
