package com.taldeno.venues

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/** The app under Robolectric: a fresh install against the local back end, with the manifest's providers created first (as Android does). */
class TestApp : App() {
    override fun onCreate() {
        AppTest.freshInstall(this)
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        super.onCreate()
    }
}
