/*
 * Exposes KeyModule's provide value as a Dagger factory whose get delegates to the module's static
 * provide, which returns true.
 */
package com.rainy.token.ui.account;

import dagger.internal.Factory;

public final class ApiManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ApiManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ApiManagementViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initialises this holder on first access, so the single shared instance is created
   * lazily and thread-safely.
   */
  private static final class InstanceHolder {
    static final ApiManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ApiManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
