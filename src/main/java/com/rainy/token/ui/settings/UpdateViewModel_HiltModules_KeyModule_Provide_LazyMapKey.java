/*
 * Records, as a plain string, the class name that keys the key-set map entry.
 */
package com.rainy.token.ui.settings;

public final class UpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.rainy.token.ui.settings.UpdateViewModel";

  static UpdateViewModel keepFieldType;
}
