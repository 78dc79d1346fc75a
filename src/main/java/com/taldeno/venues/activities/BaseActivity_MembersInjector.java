/*
 * Sets the JobManager and PEService fields of a BaseActivity from two providers, fetching one
 * instance from each per injection. The static inject methods write the fields directly, so a
 * caller that already holds the dependencies, such as the activity component, can skip the
 * provider path.
 */
package com.taldeno.venues.activities;

import com.birbit.android.jobqueue.JobManager;
import com.taldeno.venues.rest.PEService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<JobManager> jobManagerProvider;

  private final Provider<PEService> peServiceProvider;

  public BaseActivity_MembersInjector(
      Provider<JobManager> jobManagerProvider, Provider<PEService> peServiceProvider) {
    this.jobManagerProvider = jobManagerProvider;
    this.peServiceProvider = peServiceProvider;
  }

  public static MembersInjector<BaseActivity> create(
      Provider<JobManager> jobManagerProvider, Provider<PEService> peServiceProvider) {
    return new BaseActivity_MembersInjector(jobManagerProvider, peServiceProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // Each call asks the provider again, so a provider that does not cache would hand out a new
    // instance per activity.
    injectJobManager(instance, jobManagerProvider.get());
    injectPeService(instance, peServiceProvider.get());
  }

  public static void injectJobManager(BaseActivity instance, JobManager jobManager) {
    instance.jobManager = jobManager;
  }

  public static void injectPeService(BaseActivity instance, PEService peService) {
    instance.peService = peService;
  }
}
