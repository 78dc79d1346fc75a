/*
 * Supplies the Application passed at construction, which JobModule uses to build the JobManager.
 */
package com.taldeno.venues.dagger.module

import android.app.Application
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val app: Application) {

    @Provides
    @Singleton
    fun provideApplication(): Application = app
}
