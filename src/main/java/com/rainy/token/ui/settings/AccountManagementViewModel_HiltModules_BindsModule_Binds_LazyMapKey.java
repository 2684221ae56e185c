/*
 * Records, as a plain string, the fully qualified class name that keys the binds-module map entry.
 */
package com.rainy.token.ui.settings;

public final class AccountManagementViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.rainy.token.ui.settings.AccountManagementViewModel";

  static AccountManagementViewModel keepFieldType;
}
