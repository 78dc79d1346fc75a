/*
 * Fills a BaseJob's peService and jobManager fields from their providers. injectMembers fetches
 * each value at call time and writes it through the static helpers, which can also be called on
 * their own to set a single field.
 */
package com.taldeno.venues.jobs;

import com.birbit.android.jobqueue.JobManager;
import com.taldeno.venues.rest.PEService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseJob_MembersInjector implements MembersInjector<BaseJob> {
  private final Provider<PEService> peServiceProvider;

  private final Provider<JobManager> jobManagerProvider;

  public BaseJob_MembersInjector(Provider<PEService> peServiceProvider,
      Provider<JobManager> jobManagerProvider) {
    this.peServiceProvider = peServiceProvider;
    this.jobManagerProvider = jobManagerProvider;
  }

  public static MembersInjector<BaseJob> create(Provider<PEService> peServiceProvider,
      Provider<JobManager> jobManagerProvider) {
    return new BaseJob_MembersInjector(peServiceProvider, jobManagerProvider);
  }

  @Override
  public void injectMembers(BaseJob instance) {
    // The service is set before the job manager, and both fields are assigned directly, so they
    // must remain non-private and package-visible.
    injectPeService(instance, peServiceProvider.get());
    injectJobManager(instance, jobManagerProvider.get());
  }

  public static void injectPeService(BaseJob instance, PEService peService) {
    instance.peService = peService;
  }

  public static void injectJobManager(BaseJob instance, JobManager jobManager) {
    instance.jobManager = jobManager;
  }
}
