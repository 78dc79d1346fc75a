/*
 * Provides a PEService for injection by handing the Retrofit instance from retrofitProvider to
 * NetModule.providePEService. get() resolves Retrofit on every call, so the Retrofit provider must
 * be usable whenever a PEService is requested.
 */
package com.taldeno.venues.dagger.module;

import com.taldeno.venues.rest.PEService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetModule_ProvidePEServiceFactory implements Factory<PEService> {
  private final NetModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetModule_ProvidePEServiceFactory(NetModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PEService get() {
    return providePEService(module, retrofitProvider.get());
  }

  public static NetModule_ProvidePEServiceFactory create(NetModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetModule_ProvidePEServiceFactory(module, retrofitProvider);
  }

  public static PEService providePEService(NetModule instance, Retrofit retrofit) {
    // Throws NullPointerException if the module method returns null, so a null from the module
    // fails here at injection rather than later at use.
    return Preconditions.checkNotNullFromProvides(instance.providePEService(retrofit));
  }
}
