/*
 * Sets up the process-wide libraries when the application is created and builds the
 * ActivityComponent that activities, the GPS service and jobs inject from. It also stores the
 * screen size in preferences. It counts started activities and queues a job each time the app
 * comes to the foreground or leaves it. The static get and activityComponent fields are set only
 * in onCreate, so nothing may read them before then.
 */
package com.taldeno.venues;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.chibatching.kotpref.Kotpref;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.taldeno.venues.dagger.component.ActivityComponent;
import com.taldeno.venues.dagger.component.DaggerActivityComponent;
import com.taldeno.venues.dagger.module.AppModule;
import com.taldeno.venues.jobs.RegisterAppStateJob;
import com.taldeno.venues.preferences.UserPref;
import com.vladan.networkchecker.NetworkLiveData;

import io.realm.Realm;

public class App extends Application {
    public static App get;
    public static ActivityComponent activityComponent;
    /**
     * Number of activities between onActivityStarted and onActivityStopped, changed only by the
     * lifecycle callbacks below.
     */
    private int startedActivities = 0;

    public static ActivityComponent getActivityComponent() {
        return activityComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        get = this;
        Kotpref.INSTANCE.init(this);
        Realm.init(this);
        Iconics.init(this);
        Iconics.registerFont(FontAwesome.INSTANCE);
        // BUFFER_MEMORY and no native code: the native pipeline cannot load on every host.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build(), null, false);
        NetworkLiveData.init(this);
        // Must exist before any activity, service or job calls getActivityComponent or
        // registerAppState. Application.onCreate runs before any activity starts, so building it
        // here covers them.
        activityComponent = DaggerActivityComponent.builder().appModule(new AppModule(this)).build();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        UserPref.INSTANCE.setDeviceWidth(metrics.widthPixels);
        UserPref.INSTANCE.setDeviceHeight(metrics.heightPixels);

        // The app is in the foreground while at least one of its activities is started.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                // Post-increment, so only the step from 0 to 1 reports APP_OPEN. When activity A
                // opens B, B starts before A stops, so the count goes 1, 2, 1 and no event is
                // sent.
                if (startedActivities++ == 0) registerAppState("APP_OPEN");
            }
            @Override public void onActivityStopped(Activity activity) {
                // Pre-decrement, so only the step from 1 to 0 reports APP_CLOSE.
                if (--startedActivities == 0) registerAppState("APP_CLOSE");
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    private void registerAppState(String appState) {
        RegisterAppStateJob job = new RegisterAppStateJob(appState);
        // The job's jobManager field is set only by this injection, so it must come before the
        // next line uses it.
        activityComponent.inject(job);
        job.jobManager.addJobInBackground(job);
    }
}
