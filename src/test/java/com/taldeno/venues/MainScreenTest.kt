/*
 * Drives MainActivity under Robolectric through flash messages, the upgrade dialog, connection
 * banners, PIN re-entry, the location prompt with geofences, teardown of listeners and timers, and
 * push-token registration. Each test first edits the back end's JSON or the stored prefs, then
 * starts the screen and polls with waitUntil until views, started activities or back-end records
 * change. Every test begins signed in. Each controller built by start() is kept so stopActivities
 * can tear it down afterwards. Helpers search the view tree for visible texts and drain the app's
 * queue of started activities.
 */
package com.taldeno.venues

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.firebase.iid.FirebaseInstanceId
import com.taldeno.venues.activities.AboutActivity
import com.taldeno.venues.activities.MainActivity
import com.taldeno.venues.activities.NotificationsActivity
import com.taldeno.venues.activities.signup.PinActivity
import com.taldeno.venues.bootservice.GPSService
import com.taldeno.venues.events.AppConfigEvent
import com.taldeno.venues.events.UnsuccessfulNetworkRequestEvent
import com.taldeno.venues.preferences.PinEntryPref
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.FlashMessage
import com.taldeno.venues.storage.Geofence
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

class MainScreenTest : AppTest() {

    /**
     * Holds every controller built by start(), so stopActivities can pause, stop and destroy each
     * one after the test.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun signedIn() = signIn()

    /**
     * runCatching keeps teardown going when one controller throws, so the others are still torn
     * down.
     */
    @After
    fun stopActivities() = controllers.forEach { runCatching { it.pause().stop().destroy() } }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controllers += it }

    /**
     * Also reports window focus; the location-prompt test starts its screens this way.
     */
    private fun focused() = start().windowFocusChanged(true).get()

    private fun venue() = backend.data().getAsJsonObject("venue")

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when nothing in the subtree matches.
     */
    private fun View.find(p: (View) -> Boolean): View? =
        if (p(this)) this else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(p) }

    /**
     * The text must match exactly, and isShown also requires every ancestor to be visible, so a
     * hidden message no longer counts.
     */
    private fun Activity.shown(s: String) = window.decorView.find { it is TextView && it.text.toString() == s && it.isShown }

    /**
     * Pulls started intents from the application until one targets PinActivity. Intents for other
     * activities are consumed and lost, and the sequence ends with null once the queue is empty.
     */
    private fun pinStarted() = generateSequence { shadowOf(App.get).nextStartedActivity }
        .firstOrNull { it.component?.className == PinActivity::class.java.name }

    private fun hour() = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    /** Job 8: unseen messages show oldest first; OK, tap and auto-hide each mark one seen here and on the back end. */
    @Test
    fun flashMessagesShowOneAtATimeUntilSeen() {
        // Marking 303 unseen gives three unseen messages, expected in the order Trivia night,
        // Welcome, Happy hour.
        backend.find("messages", "flashMessageId", "303").addProperty("isSeen", false)
        val a = start().get()
        waitUntil { a.shown("Trivia night") != null }
        waitForJobs()
        (a.shown("Trivia night")!!.parent as View).find { it is Button && it.text.toString() == "OK" }!!.performClick()
        waitUntil { a.shown("Welcome") != null }
        (a.shown("Welcome")!!.parent as View).performClick()
        waitUntil { a.shown("Happy hour") != null }
        // The third message is left alone; 16 seconds of main-looper time must let its auto-hide
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // All three ways of closing a message must reach the back end.
        waitUntil { listOf("303", "301", "302").all { backend.find("messages", "flashMessageId", it).get("isSeen").asBoolean } }
        assertNull(a.shown("Happy hour"))
        Realm.getDefaultInstance().use { assertTrue(FlashMessage.getAllUnseenOrderByOldest(it).isEmpty()) }
    }

    /** Job 9: a minimum build of 88 opens nothing; above 88 AppConfigEvent opens the non-cancelable upgrade dialog. */
    @Test
    fun upgradeDialogOnlyAboveBuild88() {
        var events = 0
        // Counting AppConfigEvent posts proves the config was read before the test checks that no
        // button appeared.
        val sub = object {
            @Subscribe(threadMode = ThreadMode.MAIN)
            fun on(e: AppConfigEvent) { events++ }
        }
        EventBus.getDefault().register(sub)
        venue().addProperty("androidMinBuildCode", 88)
        val c = start()
        val a = c.get()
        waitUntil { events > 0 }
        assertNull(a.findViewById<View>(R.id.appUpgradeBtn))
        venue().addProperty("androidMinBuildCode", 89)
        // The test relies on pause and resume fetching the venue config again and seeing 89.
        c.pause().resume()
        waitUntil { a.findViewById<View>(R.id.appUpgradeBtn) != null }
        EventBus.getDefault().unregister(sub)
        // A touch at (1,1) on the dialog's outer container falls outside its content. The upgrade
        // button must still exist after two seconds of looper time, which shows the dialog ignored
        // the touch.
        a.findViewById<View>(com.orhanobut.dialogplus.R.id.dialogplus_outmost_container)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        a.findViewById<View>(R.id.appUpgradeBtn).performClick()
        assertEquals("market://details?id=com.taldeno.venues", shadowOf(a).nextStartedActivity.dataString)
    }

    /** Job 10: theme texts fill the banners; offline shows the top one; a failed request the middle one for middleBannerDuration. */
    @Test
    fun connectionBannersFollowNetworkAndFailures() {
        venue().getAsJsonObject("networkConnectionConfig").apply {
            addProperty("topBannerMessage", "You are offline")
            addProperty("middleBannerHeader", "Oops")
            addProperty("middleBannerDuration", 5000)
        }
        val a = start().get()
        val text = { id: Int -> a.findViewById<TextView>(id).text.toString() }
        waitUntil { text(R.id.topBannerMessage) == "You are offline" && text(R.id.networkConfigHeader) == "Oops" }
        val top = a.findViewById<View>(R.id.connectionTopContainer)
        // Every network callback registered with ConnectivityManager gets the loss, and later the
        // return, of one shadow network.
        val callbacks = shadowOf(a.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitUntil { top.visibility == View.VISIBLE }
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitUntil { top.visibility == View.GONE }
        val middle = a.findViewById<View>(R.id.connectionMiddleContainer)
        // Taken before the post, so the elapsed time covers the whole period the middle banner is
        // up.
        val t0 = System.currentTimeMillis()
        EventBus.getDefault().post(UnsuccessfulNetworkRequestEvent())
        waitUntil { middle.visibility == View.VISIBLE }
        waitUntil(15000) { middle.visibility == View.GONE }
        // The banner must have stayed up at least 5500 ms of wall time, against the 5000 ms
        // configured above.
        assertTrue(System.currentTimeMillis() - t0 >= 5500)
    }

    /** Job 11: the first resume of a day from 08:00 opens PinActivity once; a 401 from the back end always does. */
    @Test
    fun pinReentryDailyFrom8AndOn401() {
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // A day string in the past makes today's first resume due.
        PinEntryPref.dayStringKey = "01/01/2000"
        val h0 = hour()
        val c = start()
        val pin = pinStarted()
        val h1 = hour()
        // The outcome is fixed only when both readings fall on the same side of 08:00. If start()
        // spans the hour, for example 7 then 8, neither branch asserts.
        if (h0 >= 8 && h1 >= 8) {
            assertFalse(pin!!.getBooleanExtra("101", true))
            assertEquals(today, PinEntryPref.dayStringKey)
            assertFalse(PinEntryPref.hasLoggedInToday)
            c.pause().resume()
            assertNull(pinStarted())
        } else if (h0 < 8 && h1 < 8) {
            assertNull(pin)
            assertEquals("01/01/2000", PinEntryPref.dayStringKey)
        }
        waitForJobs()
        // With today's date stored, the daily rule cannot fire. A PIN screen now can only come
        // from the back end, which the test expects to answer 401 for this user id.
        PinEntryPref.dayStringKey = today
        UserPref.userId = "u-9999"
        start()
        waitUntil { pinStarted()?.also { assertFalse(it.getBooleanExtra("101", true)) } != null }
    }

    /** Job 12: geo prompt only after the 3-day window, never when perma-denied; granted starts GPSService, which stores geofences. */
    @Test
    fun locationPromptAndGeofences() {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // Asked two days ago, which is inside the three-day window, so no prompt appears.
        UserPref.geoPermissionLastAskedMillis = now - 2 * day
        focused()
        UserPref.geoPermissionLastAskedMillis = 0
        // Never asked but perma-denied, so there is still no prompt.
        UserPref.geoPermissionPermaDenied = true
        focused()
        UserPref.geoPermissionPermaDenied = false
        // Asked three days and one minute ago, so the window has passed and this third screen is
        // due.
        UserPref.geoPermissionLastAskedMillis = now - 3 * day - 60000
        val due = focused()
        waitUntil { ShadowDialog.getShownDialogs().isNotEmpty() }
        // single() also proves that the first two screens opened no dialog.
        val d = ShadowDialog.getShownDialogs().single() as AlertDialog
        var owner: Context = d.context
        // Unwraps the dialog's context down to its Activity, so the test can check that the prompt
        // belongs to the third screen.
        while (owner is ContextWrapper && owner !is Activity) owner = owner.baseContext
        assertSame(due, owner)
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { UserPref.geoPermissionLastAskedMillis >= now }
        shadowOf(App.get).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        start()
        // Robolectric only records started services, so the GPSService intent is found in the
        // queue and the service is created by hand.
        val service = generateSequence { shadowOf(App.get).nextStartedService }
            .first { it.component?.className == GPSService::class.java.name }
        Robolectric.buildService(GPSService::class.java, service).create()
        waitUntil {
            Realm.getDefaultInstance().use { r -> Geofence.getAll(r).map { it.name } }.containsAll(listOf("Main Entrance", "Car Park"))
        }
    }

    /** Jobs 6, 8, 12, 18, 19: a destroyed screen leaves no Realm listener and no timer with work to do (banner roll, geo prompt retry) behind. */
    @Test
    fun destroyedScreensLeaveNoListenersOrTimers() {
        // java.util.Timer threads are named "Timer-" plus a number. One with no scheduled task
        // waits without a timeout, which is the WAITING state checked below.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }
        val before = timers().toSet()
        val screens = listOf(MainActivity::class.java, NotificationsActivity::class.java, AboutActivity::class.java)
            .map { Robolectric.buildActivity(it).setup() }
        waitForJobs()
        screens.forEach { it.pause().stop().destroy() }
        // Reads Realm's private static field "live" by reflection; the test expects an empty set
        // once all three screens are destroyed.
        assertEquals(0, (Class.forName("io.realm.Realm").getDeclaredField("live").apply { isAccessible = true }.get(null) as Set<*>).size)
        // A timer with a pending task waits with a timeout (TIMED_WAITING), so each new timer
        // thread must reach WAITING within 5 seconds.
        waitUntil(5000) { (timers() - before).all { it.state == Thread.State.WAITING } }
    }

    /** Job 13: the push token reaches RegisterNotificationTokenJob and the back end for the signed-in member. */
    @Test
    fun pushTokenRegistered() {
        start()
        // The back end records each token as the user id, a colon, then the token.
        waitUntil { "u-1001:" + FirebaseInstanceId.getInstance().token in backend.tokens() }
    }
}
