/*
 * Supplies the Boolean value of the KeyModule map entry by delegating to KeyModule.provide, which
 * returns true. create hands out one shared instance held in a nested holder class.
 */
package com.rainy.token.ui.heatmap;

import dagger.internal.Factory;

public final class HeatmapViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static HeatmapViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return HeatmapViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built when this holder is first touched, which gives one lazily created factory
   * under the JVM's class-initialization rules.
   */
  private static final class InstanceHolder {
    static final HeatmapViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new HeatmapViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
