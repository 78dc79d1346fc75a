package com.taldeno.venues.dagger.module

import android.os.Handler
import android.os.Looper
import com.taldeno.venues.Config
import com.taldeno.venues.events.ForceNewPinAuthorisationEvent
import com.taldeno.venues.rest.PEService
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

@Module
class NetModule {

    /**
     * A 401 answer means the server no longer accepts this user, so the PIN must be entered again.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request()).also {
                if (it.code() == 401) EventBus.getDefault().post(ForceNewPinAuthorisationEvent())
            }
        }
        .build()

    /**
     * The system property "venues.server" overrides the production URL. Callbacks run on the main
     * thread, as Retrofit does on Android, on every host.
     */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("venues.server", Config.PROD_URL))
        .client(client)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Provides
    @Singleton
    fun providePEService(retrofit: Retrofit): PEService = retrofit.create(PEService::class.java)
}
