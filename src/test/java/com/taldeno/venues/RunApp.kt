package com.taldeno.venues

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as a new user would (`mvn -q test -Dtest=RunApp`): the launcher activity, the splash, every
 * activity it starts; then prints the screen that shows and its visible texts. The back end is the stand-in
 * from stubs/backend. -Drun.activity=<class> starts another activity; -Drun.qualifiers=<qualifiers> changes
 * the device (default: a 411x891 dp phone).
 */
@RoboConfig(qualifiers = "w411dp-h891dp")
class RunApp : AppTest() {
    @Test
    fun run() {
        System.getProperty("run.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        intent.setClassName(app, System.getProperty("run.activity") ?: launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        println("Back end: ${backend.url()}")
        var activity = start(intent)
        while (true) {
            val next = settle() ?: break
            if (next.component == null) { println("Leaves the app: $next"); break }
            activity = start(next)
        }
        println("Screen: ${activity.javaClass.name}")
        texts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { println("Dialog:"); texts(it.window!!.decorView) }
    }

    private fun start(intent: Intent): Activity {
        println("Starts ${intent.component!!.className}")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Lets the looper and the app's threads run (the splash included) until an activity is started or all is quiet. */
    private fun settle(): Intent? {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        repeat(((Config.SPLASH_SCREEN_LENGTH + 4000) / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadowApp.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun texts(v: View) {
        if (!v.isShown || v.alpha == 0f || (v.width > 0 && !v.getGlobalVisibleRect(Rect()))) return // off screen
        when {
            v is EditText -> println("  ${v.javaClass.simpleName} [${v.text.ifEmpty { v.hint ?: "" }}]")
            v is TextView && !v.text.isNullOrBlank() -> println("  ${v.javaClass.simpleName}: ${v.text.toString().replace('\n', ' ')}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }
}
