/*
 * Records, as a plain string, the class name that keys the key-set map entry.
 */
package com.rainy.token.ui.heatmap;

public final class HeatmapViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.rainy.token.ui.heatmap.HeatmapViewModel";

  static HeatmapViewModel keepFieldType;
}
