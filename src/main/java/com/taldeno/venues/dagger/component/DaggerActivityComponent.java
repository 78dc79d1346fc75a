/*
 * Wires the app's dependency graph: the builder collects the three modules, initialize turns their
 * factories into cached providers, and each inject overload copies the resulting JobManager and
 * PEService into an activity, fragment, service or job. Providers are chained so that the
 * OkHttpClient feeds Retrofit, which feeds PEService, and the Application feeds the JobManager.
 * Because every provider is memoized, all targets injected by one component share the same
 * instances, while a second build yields a separate set.
 */
package com.taldeno.venues.dagger.component;

import android.app.Application;

import com.birbit.android.jobqueue.JobManager;
import com.taldeno.venues.activities.AboutActivity;
import com.taldeno.venues.activities.BaseActivity;
import com.taldeno.venues.activities.BaseActivity_MembersInjector;
import com.taldeno.venues.activities.signup.PinActivity;
import com.taldeno.venues.activities.signup.SplashActivity;
import com.taldeno.venues.activities.signup.SplashActivity_MembersInjector;
import com.taldeno.venues.bootservice.GPSService;
import com.taldeno.venues.bootservice.GPSService_MembersInjector;
import com.taldeno.venues.dagger.module.AppModule;
import com.taldeno.venues.dagger.module.AppModule_ProvideApplicationFactory;
import com.taldeno.venues.dagger.module.JobModule;
import com.taldeno.venues.dagger.module.JobModule_JobManagerFactory;
import com.taldeno.venues.dagger.module.NetModule;
import com.taldeno.venues.dagger.module.NetModule_ProvideOkHttpClientFactory;
import com.taldeno.venues.dagger.module.NetModule_ProvidePEServiceFactory;
import com.taldeno.venues.dagger.module.NetModule_ProvideRetrofitFactory;
import com.taldeno.venues.fragments.HomeRVFragment;
import com.taldeno.venues.fragments.HomeRVFragment_MembersInjector;
import com.taldeno.venues.jobs.BaseJob;
import com.taldeno.venues.jobs.BaseJob_MembersInjector;
import com.taldeno.venues.rest.PEService;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerActivityComponent implements ActivityComponent {
  private Provider<Application> provideApplicationProvider;

  private Provider<JobManager> jobManagerProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<PEService> providePEServiceProvider;

  /**
   * Private, so instances come only from Builder.build, which ensures all three modules are
   * non-null before initialize runs.
   */
  private DaggerActivityComponent(AppModule appModuleParam, NetModule netModuleParam, JobModule jobModuleParam) {
    initialize(appModuleParam, netModuleParam, jobModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final AppModule appModuleParam, final NetModule netModuleParam, final JobModule jobModuleParam) {
    // DoubleCheck makes each provider create its value on the first get and return that same
    // object afterwards, so each of these is a single instance per component. The assignments must
    // stay in this order: each factory captures the provider fields already set, and moving a line
    // up would hand it a null provider.
    this.provideApplicationProvider = DoubleCheck.provider(AppModule_ProvideApplicationFactory.create(appModuleParam));
    this.jobManagerProvider = DoubleCheck.provider(JobModule_JobManagerFactory.create(jobModuleParam, provideApplicationProvider));
    this.provideOkHttpClientProvider = DoubleCheck.provider(NetModule_ProvideOkHttpClientFactory.create(netModuleParam));
    this.provideRetrofitProvider = DoubleCheck.provider(NetModule_ProvideRetrofitFactory.create(netModuleParam, provideOkHttpClientProvider));
    // PEService is built from the Retrofit instance, which is built from the OkHttpClient, so the
    // first PEService request also creates the client and Retrofit.
    this.providePEServiceProvider = DoubleCheck.provider(NetModule_ProvidePEServiceFactory.create(netModuleParam, provideRetrofitProvider));
  }

  @Override
  public void inject(BaseActivity activity) {
    injectBaseActivity(activity);
  }

  @Override
  public void inject(SplashActivity activity) {
    injectSplashActivity(activity);
  }

  @Override
  public void inject(PinActivity activity) {
    injectPinActivity(activity);
  }

  @Override
  public void inject(AboutActivity activity) {
    injectAboutActivity(activity);
  }

  @Override
  public void inject(HomeRVFragment fragmentHome) {
    injectHomeRVFragment(fragmentHome);
  }

  @Override
  public void inject(GPSService service) {
    injectGPSService(service);
  }

  @Override
  public void inject(BaseJob job) {
    injectBaseJob(job);
  }

  /**
   * The private inject helpers call the static injector setters directly rather than building
   * MembersInjector objects, and they pull from the shared cached providers.
   */
  private BaseActivity injectBaseActivity(BaseActivity instance) {
    BaseActivity_MembersInjector.injectJobManager(instance, jobManagerProvider.get());
    BaseActivity_MembersInjector.injectPeService(instance, providePEServiceProvider.get());
    return instance;
  }

  private SplashActivity injectSplashActivity(SplashActivity instance) {
    SplashActivity_MembersInjector.injectPeService(instance, providePEServiceProvider.get());
    SplashActivity_MembersInjector.injectJobManager(instance, jobManagerProvider.get());
    return instance;
  }

  /**
   * PinActivity goes through BaseActivity's setters, so only the two fields declared there are
   * filled; any field of its own would stay unset.
   */
  private PinActivity injectPinActivity(PinActivity instance) {
    BaseActivity_MembersInjector.injectJobManager(instance, jobManagerProvider.get());
    BaseActivity_MembersInjector.injectPeService(instance, providePEServiceProvider.get());
    return instance;
  }

  private AboutActivity injectAboutActivity(AboutActivity instance) {
    BaseActivity_MembersInjector.injectJobManager(instance, jobManagerProvider.get());
    BaseActivity_MembersInjector.injectPeService(instance, providePEServiceProvider.get());
    return instance;
  }

  /**
   * The fragment receives only the JobManager; no PEService is set on it here.
   */
  private HomeRVFragment injectHomeRVFragment(HomeRVFragment instance) {
    HomeRVFragment_MembersInjector.injectJobManager(instance, jobManagerProvider.get());
    return instance;
  }

  private GPSService injectGPSService(GPSService instance) {
    GPSService_MembersInjector.injectJobManager(instance, jobManagerProvider.get());
    return instance;
  }

  /**
   * Jobs share the same PEService and JobManager instances that the activities of this component
   * hold.
   */
  private BaseJob injectBaseJob(BaseJob instance) {
    BaseJob_MembersInjector.injectPeService(instance, providePEServiceProvider.get());
    BaseJob_MembersInjector.injectJobManager(instance, jobManagerProvider.get());
    return instance;
  }

  /**
   * Collects the modules before build. Each setter rejects null at once with a
   * NullPointerException rather than waiting until build.
   */
  public static final class Builder {
    private NetModule netModule;

    private JobModule jobModule;

    private AppModule appModule;

    private Builder() {
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    public Builder netModule(NetModule netModule) {
      this.netModule = Preconditions.checkNotNull(netModule);
      return this;
    }

    public Builder jobModule(JobModule jobModule) {
      this.jobModule = Preconditions.checkNotNull(jobModule);
      return this;
    }

    public ActivityComponent build() {
      // AppModule has no default and must be set, or build throws IllegalStateException. The other
      // two modules fall back to new instances made with their no-argument constructors.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      if (netModule == null) {
        this.netModule = new NetModule();
      }
      if (jobModule == null) {
        this.jobModule = new JobModule();
      }
      return new DaggerActivityComponent(appModule, netModule, jobModule);
    }
  }
}
