/*
 * The app-wide object graph built from the app, network and job modules. Each inject method fills
 * the @Inject fields of one kind of class. Singleton providers give one JobManager, OkHttpClient,
 * Retrofit and PEService for the life of the component.
 */
package com.taldeno.venues.dagger.component;

import com.taldeno.venues.activities.AboutActivity;
import com.taldeno.venues.activities.BaseActivity;
import com.taldeno.venues.activities.signup.PinActivity;
import com.taldeno.venues.activities.signup.SplashActivity;
import com.taldeno.venues.bootservice.GPSService;
import com.taldeno.venues.dagger.module.AppModule;
import com.taldeno.venues.dagger.module.JobModule;
import com.taldeno.venues.dagger.module.NetModule;
import com.taldeno.venues.fragments.HomeRVFragment;
import com.taldeno.venues.jobs.BaseJob;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {AppModule.class, NetModule.class, JobModule.class})
public interface ActivityComponent {
  void inject(BaseActivity activity);

  void inject(SplashActivity activity);

  void inject(PinActivity activity);

  void inject(AboutActivity activity);

  void inject(HomeRVFragment fragmentHome);

  void inject(GPSService service);

  // Every BaseJob is injected through this one method, both by JobModule's injector and in
  // App.registerAppState.
  void inject(BaseJob job);
}
