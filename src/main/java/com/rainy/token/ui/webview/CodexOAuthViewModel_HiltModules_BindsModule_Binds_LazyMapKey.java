/*
 * Holds the class name string used as the lazy key for the BindsModule map entry, plus a static
 * field of the view model type.
 */
package com.rainy.token.ui.webview;

public final class CodexOAuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CodexOAuthViewModel keepFieldType;

  public static String lazyClassKeyName = "com.rainy.token.ui.webview.CodexOAuthViewModel";
}
