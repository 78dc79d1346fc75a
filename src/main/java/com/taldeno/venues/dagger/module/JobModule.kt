/*
 * Builds the app's one JobManager from the Application. The injector casts every job to BaseJob,
 * so a queued job of any other class fails with ClassCastException.
 */
package com.taldeno.venues.dagger.module

import android.app.Application
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.taldeno.venues.App
import com.taldeno.venues.jobs.BaseJob
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class JobModule {

    /**
     * Every job added is injected through the component before it runs.
     */
    @Provides
    @Singleton
    fun jobManager(app: Application): JobManager = JobManager(
        Configuration.Builder(app)
            .injector { job -> App.getActivityComponent().inject(job as BaseJob) }
            .build()
    )
}
