/*
 * Supplies the fully qualified class-name string used as the lazy map key for BindsModule's map
 * entry.
 */
package com.rainy.token.ui.account;

public final class ApiManagementViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ApiManagementViewModel keepFieldType;

  public static String lazyClassKeyName = "com.rainy.token.ui.account.ApiManagementViewModel";
}
