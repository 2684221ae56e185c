/*
 * Supplies the Boolean value of the KeyModule map entry by delegating to KeyModule.provide, which
 * returns true. create always returns the one instance held in a nested holder class.
 */
package com.rainy.token.ui.settings;

import dagger.internal.Factory;

public final class AccountManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AccountManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AccountManagementViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built when this holder is first touched, so the JVM's class-initialization rules
   * give one lazily created factory.
   */
  private static final class InstanceHolder {
    static final AccountManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AccountManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
