/*
 * Robolectric tests of MainActivity against the seeded back end: the member card, bottom-tab
 * paging, attractor and banner taps that start AttractorWebViewActivity, and the membership card
 * dialog. Screens fill in only after jobs finish, so the tests poll with waitUntil on what is
 * shown. Views are read through helpers that reach into the outer page RecyclerView and each
 * page's inner list. Changing back-end data before home() changes what the jobs fetch.
 */
package com.taldeno.venues

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.taldeno.venues.activities.AttractorWebViewActivity
import com.taldeno.venues.activities.MainActivity
import com.taldeno.venues.preferences.UserPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {
    /**
     * Signs in, then overrides the user id, so another seeded member such as u-2002 can be shown.
     * Each call builds a new activity through setup().
     */
    private fun home(userId: String = "u-1001"): MainActivity {
        signIn()
        UserPref.userId = userId
        UserPref.geoPermissionPermaDenied = true
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns -1 while the pager is scrolling, so a waiting check can't see a page the pager is
     * only passing through.
     */
    private fun MainActivity.settledPage(): Int {
        val pager = findViewById<RecyclerView>(R.id.recyclerView)
        if (pager.scrollState != RecyclerView.SCROLL_STATE_IDLE) return -1
        return (pager.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
    }

    /**
     * Reads the inner list of the given outer page. A page that isn't bound gives an empty list,
     * and rows without a bound holder are dropped.
     */
    private fun MainActivity.rows(page: Int): List<View> {
        val list = findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(page)
            ?.itemView?.findViewById<RecyclerView>(R.id.rvPageList) ?: return emptyList()
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    private fun MainActivity.titles(page: Int) = rows(page).map { it.text(R.id.tvRowTitle) }

    /**
     * Returns the back-end JSON of a member; changing it before home() changes what GetUserJob
     * fetches.
     */
    private fun member(userId: String) = backend.find("members", "userId", userId)

    /** Job 4: the member card shows the profile GetUserJob stored, with the top-tier text when there is no next tier. */
    @Test
    fun memberCardShowsStoredProfile() {
        val card = home().window.decorView
        // The card fills in after GetUserJob runs, so the test polls for the first name and then
        // reads the rest at once.
        waitUntil { card.text(R.id.txtUserFirstName) == "Alex" }
        assertEquals("Member #100123", card.text(R.id.txtMemberNumber))
        assertEquals("GOLD TIER", card.text(R.id.tvTierLevel))
        // The stored balance 15.2 shows as $15.20.
        assertEquals("$15.20", card.text(R.id.txtPointsSpend))
        assertEquals("YOU NEED 1250 POINTS TO REACH PLATINUM", card.text(R.id.tvReachNextTier))
        // Polled separately; totalPoints 3750 shows with a thousands separator.
        waitUntil { card.text(R.id.tvCurrentStatusPoints) == "· STATUS POINTS 3,750 ·" }

        val top = home("u-2002").window.decorView
        waitUntil { top.text(R.id.txtUserFirstName) == "Jo" }
        assertEquals("DIAMOND TIER", top.text(R.id.tvTierLevel))
        assertEquals("YOU'RE ALREADY AT THE TOP TIER!", top.text(R.id.tvReachNextTier))
    }

    /** Jobs 5, 15-17: a tab selects its page, which runs its job and lists what the job stored. */
    @Test
    fun tabsSelectPagesListingWhatTheirJobsStored() {
        val a = home()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNavView)
        // Each Triple holds a tab, the page index the pager should settle on, and the row titles
        // that page must list.
        listOf(
            Triple(R.id.menuOffers, 0, setOf("Free Coffee", "Dinner for Two")),
            Triple(R.id.menuClubEvents, 1, setOf("Live Music Friday", "Members Lounge")),
            Triple(R.id.menuPromotions, 4, setOf("Car Giveaway", "Cash Jackpot"))
        ).forEach { (tab, page, titles) ->
            nav.findViewById<View>(tab).performClick()
            // Waits for both conditions: the pager at rest on the page and its rows matching,
            // since the rows arrive after the job.
            waitUntil { a.settledPage() == page && a.titles(page).toSet() == titles }
            assertEquals(tab, nav.selectedItemId)
            if (page == 0) assertTrue(a.rows(0).any { it.text(R.id.tvRowText) == "One free coffee at the cafe." })
        }
    }

    /** Job 16: a tapped attractor with a link or a fullscreen image opens the web view with its id; one with neither opens nothing. */
    @Test
    fun tappedAttractorOpensWebView() {
        // Adds attractor 603, a copy of 602 with a blank fullscreen key and sortKey 3. It lists
        // third, and the expected null means tapping it opens nothing.
        backend.data().getAsJsonArray("attractors").add(backend.find("attractors", "mobileAttractorId", "602").deepCopy().apply {
            addProperty("mobileAttractorId", 603)
            addProperty("fullscreenS3Key", "")
            addProperty("sortKey", 3)
        })
        val a = home()
        a.findViewById<View>(R.id.menuClubEvents).performClick()
        waitUntil { a.rows(1).size == 3 }
        listOf(602L, 601L, null).forEachIndexed { i, id ->
            a.rows(1)[i].performClick()
            val next = shadowOf(a).nextStartedActivity
            // With no started activity the value is null; otherwise it is the id extra, read with
            // a default of 0.
            assertEquals(id, next?.getLongExtra("mobileAttractorId", 0))
            next?.let { assertEquals(AttractorWebViewActivity::class.java.name, it.component?.className) }
        }
    }

    /** Job 6: the stored banners roll, and a tap opens the web view with the showing banner's id. */
    @Test
    fun bannersRollAndOpenWebView() {
        // A 1-second roll interval lets both banners show within the wait.
        backend.data().getAsJsonObject("venue").addProperty("appBannerUpdateIntervalSecs", 1)
        val a = home()
        val banner = a.findViewById<View>(R.id.sdvAppBanner)
        val seen = mutableSetOf<Long>()
        // Each poll taps the banner and records the id of any web view it starts, until both 901
        // and 902 have been seen.
        waitUntil {
            banner.performClick()
            shadowOf(a).nextStartedActivity?.let {
                assertEquals(AttractorWebViewActivity::class.java.name, it.component?.className)
                seen += it.getLongExtra("mobileBannerId", 0)
            }
            seen == setOf(901L, 902L)
        }
    }

    /** Job 7: the membership card dialog shows name and member number; a blank card value opens nothing. */
    @Test
    fun membershipCardDialog() {
        // Puts a blank card value in the back end, so the fetched profile stores it blank.
        member("u-1001").addProperty("digitalMemberCard", "")
        val a = home()
        waitUntil { a.window.decorView.text(R.id.txtUserFirstName) == "Alex" }
        // Lets every fetch finish, so none overwrites digitalMemberCard after the test sets it.
        waitForJobs()
        val badge = a.findViewById<View>(R.id.memberBadgeBtn)
        badge.performClick()
        // Idles the main looper so anything the click posts has run before the check.
        shadowOf(a.mainLooper).idle()
        assertNull(ShadowDialog.getLatestDialog())

        UserPref.digitalMemberCard = "100123"
        badge.performClick()
        shadowOf(a.mainLooper).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("ALEX MORGAN", dialog.window!!.decorView.text(R.id.memCard_userName))
        assertEquals("Member #100123", dialog.window!!.decorView.text(R.id.memCard_MemberNumber))
    }
}
