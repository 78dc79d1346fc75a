package com.taldeno.venues

import android.content.Context
import android.os.Looper
import backend.VenueBackend
import com.chibatching.kotpref.Kotpref
import com.taldeno.venues.preferences.PinEntryPref
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.preferences.VenueConfigPref
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** The back-end stand-in on 127.0.0.1, started once per sandbox. */
        val backend: VenueBackend by lazy { VenueBackend.start(0) }

        /** Runs before each test's App.onCreate (TestApp): seed data, empty preferences, a new EventBus, app pointed at the back end. */
        fun freshInstall(context: Context) {
            EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
            System.setProperty("venues.server", backend.url())
            backend.reset()
            Kotpref.init(context)
            UserPref.clear()
            VenueConfigPref.clear()
            PinEntryPref.clear()
        }
    }

    /** Idles the main looper in small steps (real threads report back through it) until [cond] holds. */
    fun waitUntil(timeoutMs: Long = 30000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Member A, signed up, PIN entered today. */
    fun signIn() {
        UserPref.userId = "u-1001"
        UserPref.isSignedUp = true
        UserPref.biometricsUserPinCode = "1234"
        PinEntryPref.dayStringKey = SimpleDateFormat("dd/MM/yyyy").format(Date())
        PinEntryPref.hasLoggedInToday = true
    }
}
