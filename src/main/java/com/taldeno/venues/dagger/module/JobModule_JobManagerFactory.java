/*
 * Provides a JobManager for injection by passing the Application from appProvider to
 * JobModule.jobManager. get() resolves the Application on every call and goes through the static
 * jobManager method, which rejects a null result.
 */
package com.taldeno.venues.dagger.module;

import android.app.Application;

import com.birbit.android.jobqueue.JobManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JobModule_JobManagerFactory implements Factory<JobManager> {
  private final JobModule module;

  private final Provider<Application> appProvider;

  public JobModule_JobManagerFactory(JobModule module, Provider<Application> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public JobManager get() {
    // Nothing is cached here, so each call asks the module again; whether callers share one
    // instance depends on how the module and provider are scoped.
    return jobManager(module, appProvider.get());
  }

  public static JobModule_JobManagerFactory create(JobModule module,
      Provider<Application> appProvider) {
    return new JobModule_JobManagerFactory(module, appProvider);
  }

  public static JobManager jobManager(JobModule instance, Application app) {
    return Preconditions.checkNotNullFromProvides(instance.jobManager(app));
  }
}
