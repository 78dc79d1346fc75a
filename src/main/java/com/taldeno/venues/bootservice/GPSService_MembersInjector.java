/*
 * Gives a GPSService its JobManager, either by pulling one from the held provider in injectMembers
 * or by having the caller pass it to the static setter. The setter assigns the field directly, so
 * that field must stay visible within this package.
 */
package com.taldeno.venues.bootservice;

import com.birbit.android.jobqueue.JobManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GPSService_MembersInjector implements MembersInjector<GPSService> {
  private final Provider<JobManager> jobManagerProvider;

  public GPSService_MembersInjector(Provider<JobManager> jobManagerProvider) {
    this.jobManagerProvider = jobManagerProvider;
  }

  public static MembersInjector<GPSService> create(Provider<JobManager> jobManagerProvider) {
    return new GPSService_MembersInjector(jobManagerProvider);
  }

  @Override
  public void injectMembers(GPSService instance) {
    injectJobManager(instance, jobManagerProvider.get());
  }

  public static void injectJobManager(GPSService instance, JobManager jobManager) {
    instance.jobManager = jobManager;
  }
}
