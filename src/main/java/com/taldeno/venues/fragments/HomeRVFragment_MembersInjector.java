/*
 * Injects a JobManager into a HomeRVFragment by taking one from jobManagerProvider each time
 * injectMembers runs and assigning it to the fragment's jobManager field.
 */
package com.taldeno.venues.fragments;

import com.birbit.android.jobqueue.JobManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HomeRVFragment_MembersInjector implements MembersInjector<HomeRVFragment> {
  private final Provider<JobManager> jobManagerProvider;

  public HomeRVFragment_MembersInjector(Provider<JobManager> jobManagerProvider) {
    this.jobManagerProvider = jobManagerProvider;
  }

  public static MembersInjector<HomeRVFragment> create(Provider<JobManager> jobManagerProvider) {
    return new HomeRVFragment_MembersInjector(jobManagerProvider);
  }

  @Override
  public void injectMembers(HomeRVFragment instance) {
    injectJobManager(instance, jobManagerProvider.get());
  }

  public static void injectJobManager(HomeRVFragment instance, JobManager jobManager) {
    // Assigns the field directly, so jobManager must stay non-private and visible in this package
    // for this to compile.
    instance.jobManager = jobManager;
  }
}
