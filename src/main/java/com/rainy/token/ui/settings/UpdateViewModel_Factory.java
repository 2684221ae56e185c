/*
 * Creates UpdateViewModel instances from an update repository provider and a Context provider. get
 * resolves both on each call and passes them to newInstance, repository first.
 */
package com.rainy.token.ui.settings;

import android.content.Context;

import com.rainy.token.data.repository.UpdateRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<UpdateRepository> updateRepositoryProvider;

  private final Provider<Context> contextProvider;

  private UpdateViewModel_Factory(Provider<UpdateRepository> updateRepositoryProvider,
      Provider<Context> contextProvider) {
    this.updateRepositoryProvider = updateRepositoryProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public UpdateViewModel get() {
    // The Context is taken from its provider at construction time, so the view model keeps
    // whichever Context that binding returns.
    return newInstance(updateRepositoryProvider.get(), contextProvider.get());
  }

  public static UpdateViewModel_Factory create(
      Provider<UpdateRepository> updateRepositoryProvider, Provider<Context> contextProvider) {
    return new UpdateViewModel_Factory(updateRepositoryProvider, contextProvider);
  }

  /**
   * Static path for building the view model from an already-resolved repository and Context.
   */
  public static UpdateViewModel newInstance(UpdateRepository updateRepository, Context context) {
    return new UpdateViewModel(updateRepository, context);
  }
}
