/*
 * Robolectric tests of app-wide behaviour: app open and close states reaching the back end, tier
 * colour and ordering from Config, a 401 answer turning into an EventBus event, and touch locking
 * in the lockable scroll view and the swipeless pager. Each test starts from AppTest's fresh
 * install, so the assertions rely on the back end's seed data and on empty preferences.
 */
package com.taldeno.venues

import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.taldeno.venues.activities.signup.PhoneSignUpActivity
import com.taldeno.venues.activities.signup.SplashActivity
import com.taldeno.venues.events.ForceNewPinAuthorisationEvent
import com.taldeno.venues.jobs.GetUserJob
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.ui.LockableHorizontalScrollView
import com.taldeno.venues.ui.PointsView
import com.taldeno.venues.ui.SwipelessViewPager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.atomic.AtomicBoolean

class CoreTest : AppTest() {

    /**
     * Builds a leftward swipe: down at x 300, moves to 200 and 60, up at 50, spaced 100 ms apart,
     * all at y 10. It creates new MotionEvent objects on each call, so each use gets its own.
     */
    private fun gesture() = listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f,
            MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 50f).mapIndexed { i, (action, x) ->
        MotionEvent.obtain(0, i * 100L, action, x, 10f, 0)
    }

    /** Job 21: the app coming to the foreground and leaving it registers APP_OPEN then APP_CLOSE. */
    @Test
    fun appOpenThenCloseReachBackEnd() {
        signIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The state reaches the back end asynchronously, so the test polls for it.
        waitUntil { "u-1001:APP_OPEN" in backend.appStates() }
        splash.pause().stop()
        // Comparing the last APP_CLOSE with the first APP_OPEN requires a close after the open,
        // not just both being present.
        waitUntil { backend.appStates().let { it.lastIndexOf("u-1001:APP_CLOSE") > it.indexOf("u-1001:APP_OPEN") } }
    }

    /** Job 23: tier colour and ordering for a known tier and an unknown one. */
    @Test
    fun tierColourAndOrderingFollowTierLevel() {
        UserPref.tierLevel = 3
        // Pairing colour with ordering lets one assert check both values together.
        assertEquals("#FFD742" to 3, Config.venueTierLevelColour to Config.getVenueTierLevelOrdering())
        UserPref.tierLevel = 9
        // Tier 9 expects the fallback pair: white and ordering 1.
        assertEquals("#FFFFFF" to 1, Config.venueTierLevelColour to Config.getVenueTierLevelOrdering())
    }

    /** Job 11: a 401 answer for an unknown user posts ForceNewPinAuthorisationEvent. */
    @Test
    fun unknownUserAnswer401PostsForceNewPin() {
        UserPref.userId = "u-9999"
        val posted = AtomicBoolean()
        val subscriber = object {
            @Subscribe
            fun on(e: ForceNewPinAuthorisationEvent) {
                posted.set(true)
            }
        }
        // freshInstall cleared the default EventBus, so this subscriber sees only posts made in
        // this test.
        EventBus.getDefault().register(subscriber)
        try {
            jobManager.addJobInBackground(GetUserJob())
            waitUntil { posted.get() }
        } finally {
            // Unregistering in finally keeps the subscriber off the bus even when waitUntil fails
            // on timeout.
            EventBus.getDefault().unregister(subscriber)
        }
    }

    /** Job 24: the lockable scroll view from the sign-up layout ignores touches; the pager stops paging when disabled. */
    @Test
    fun widgetsFromLayoutsLockTouches() {
        val signUp = Robolectric.buildActivity(PhoneSignUpActivity::class.java).setup().get()
        val hsv = signUp.findViewById<LockableHorizontalScrollView>(R.id.hsvSignUpStep)!!
        assertTrue(hsv.canScrollHorizontally(1))
        // The view reports that it could scroll right, yet it intercepts none of the swipe's
        // events and rejects the down event, so the lock comes from touch handling, not from a
        // lack of content.
        assertFalse(gesture().any { hsv.onInterceptTouchEvent(it) } || hsv.onTouchEvent(gesture()[0]))

        val attrs = Robolectric.buildAttributeSet().build()
        // A PointsView built with no attributes still gets an image drawable.
        assertNotNull(PointsView(signUp, attrs).image?.drawable)
        val pager = SwipelessViewPager(signUp, attrs)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 2
            override fun isViewFromObject(view: View, o: Any) = view === o
            override fun instantiateItem(container: ViewGroup, position: Int) = View(signUp).also { container.addView(it) }
        }
        signUp.setContentView(pager)
        // An exact 400×400 measure and layout give the pager a page width, so the 250 px swipe
        // moves it from page 0 to page 1.
        val size = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)
        pager.measure(size, size)
        pager.layout(0, 0, 400, 400)
        gesture().forEach { pager.dispatchTouchEvent(it) }
        assertEquals(1, pager.currentItem)
        // Returns to page 0 without animation, so the next check starts from a settled page.
        pager.setCurrentItem(0, false)
        pager.setPagingEnabled(false)
        assertFalse(gesture().any { pager.onInterceptTouchEvent(it) })
        gesture().forEach { pager.dispatchTouchEvent(it) }
        assertEquals(0, pager.currentItem)
    }
}
