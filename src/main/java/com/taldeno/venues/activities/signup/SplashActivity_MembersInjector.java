/*
 * Fills the PEService and JobManager fields of a SplashActivity, either from two providers in
 * injectMembers or straight from the caller through the static setters. It mirrors the
 * BaseActivity injector with its own field targets. The order of the two assignments has no
 * effect, since neither setter reads the other field.
 */
package com.taldeno.venues.activities.signup;

import com.birbit.android.jobqueue.JobManager;
import com.taldeno.venues.rest.PEService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<PEService> peServiceProvider;

  private final Provider<JobManager> jobManagerProvider;

  public SplashActivity_MembersInjector(
      Provider<PEService> peServiceProvider, Provider<JobManager> jobManagerProvider) {
    this.peServiceProvider = peServiceProvider;
    this.jobManagerProvider = jobManagerProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<PEService> peServiceProvider, Provider<JobManager> jobManagerProvider) {
    return new SplashActivity_MembersInjector(peServiceProvider, jobManagerProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // PEService is fetched before JobManager, and both are read anew on every injection rather
    // than kept from an earlier call.
    injectPeService(instance, peServiceProvider.get());
    injectJobManager(instance, jobManagerProvider.get());
  }

  public static void injectPeService(SplashActivity instance, PEService peService) {
    instance.peService = peService;
  }

  public static void injectJobManager(SplashActivity instance, JobManager jobManager) {
    instance.jobManager = jobManager;
  }
}
