/*
 * Supplies the Retrofit instance that NetModule builds around an OkHttpClient, with the client
 * drawn from whatever provider Dagger passes in. A null Retrofit from the module fails at once
 * instead of being handed on.
 */
package com.taldeno.venues.dagger.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final NetModule module;

  private final Provider<OkHttpClient> clientProvider;

  public NetModule_ProvideRetrofitFactory(NetModule module,
      Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // The client is fetched on every get(). Whether it is shared depends on that provider's scope,
    // not on this class.
    return provideRetrofit(module, clientProvider.get());
  }

  public static NetModule_ProvideRetrofitFactory create(NetModule module,
      Provider<OkHttpClient> clientProvider) {
    return new NetModule_ProvideRetrofitFactory(module, clientProvider);
  }

  public static Retrofit provideRetrofit(NetModule instance, OkHttpClient client) {
    return Preconditions.checkNotNullFromProvides(instance.provideRetrofit(client));
  }
}
