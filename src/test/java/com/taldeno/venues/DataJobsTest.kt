/*
 * Robolectric tests of data handling against the seeded back end. They check that the fetch jobs
 * store what the back end holds and that failed answers store nothing while keeping old rows. They
 * also check that the seen and dismissed jobs write to the back end and that the FlashMessage and
 * Banner queries filter and order rows. Stored data is read from the default Realm, and rows a
 * test seeds go in through tx. runJobs returns only after the jobs and their main-thread posts are
 * done, so assertions can follow it directly.
 */
package com.taldeno.venues

import com.taldeno.venues.jobs.GetAboutItemsJob
import com.taldeno.venues.jobs.GetGamesJob
import com.taldeno.venues.jobs.GetGeofencesJob
import com.taldeno.venues.jobs.GetMyClubJob
import com.taldeno.venues.jobs.GetNotificationMessageHistoryJob
import com.taldeno.venues.jobs.GetOffersJob
import com.taldeno.venues.jobs.GetPromotionsJob
import com.taldeno.venues.jobs.GetUserJob
import com.taldeno.venues.jobs.GetVenueConfigJob
import com.taldeno.venues.jobs.GetVenueThemeJob
import com.taldeno.venues.jobs.SetNotificationDismissedJob
import com.taldeno.venues.jobs.SetNotificationSeenJob
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.preferences.VenueConfigPref
import com.taldeno.venues.storage.AboutLink
import com.taldeno.venues.storage.Attractors
import com.taldeno.venues.storage.Banner
import com.taldeno.venues.storage.FlashMessage
import com.taldeno.venues.storage.Game
import com.taldeno.venues.storage.Geofence
import com.taldeno.venues.storage.Offers
import com.taldeno.venues.storage.Promotion
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DataJobsTest : AppTest() {

    /**
     * This is a getter, so each use calls Realm.getDefaultInstance() on the test thread.
     */
    private val realm get() = Realm.getDefaultInstance()

    /**
     * Maps each stored object of cls to the given id and returns a set, so the checks ignore
     * Realm's order.
     */
    private fun <T> ids(cls: Class<T>, id: (T) -> Any?) = realm.where(cls).findAll().map(id).toSet()

    /**
     * createObject and setters on managed objects need a write transaction, and this wraps the
     * block in one.
     */
    private fun tx(block: (Realm) -> Unit) = realm.executeTransaction { block(it) }

    /** Jobs 6, 10, 12, 19: venue config with its banners, theme texts, about links and geofences are stored. */
    @Test
    fun venueFetchJobsStoreWhatBackEndHolds() {
        signIn()
        runJobs(GetVenueConfigJob(), GetVenueThemeJob(), GetAboutItemsJob(), GetGeofencesJob())
        assertEquals(setOf(901L, 902L), ids(Banner::class.java) { it.mobileBannerId })
        assertEquals(80 to 5, VenueConfigPref.minimumBuildCode to VenueConfigPref.appBannerUpdateIntervalSecs)
        assertEquals("Members only.\nAsk at reception for help.", VenueConfigPref.loginPageBottomText)
        assertEquals("Something went wrong", VenueConfigPref.middleBannerHeader)
        // This is the only ordered check here: getAllSortedByRecent must put 1002 first, then
        // 1003, then 1001.
        assertEquals(listOf(1002L, 1003L, 1001L), AboutLink.getAllSortedByRecent(realm).map { it.mobileAboutItemId })
        val geofence = realm.where(Geofence::class.java).equalTo("name", "Main Entrance").findFirst()!!
        assertEquals(setOf("Main Entrance", "Car Park"), ids(Geofence::class.java) { it.name })
        // This is an exact Double comparison, so the stored coordinates must equal the seed values
        // to the last digit.
        assertEquals(151.2093 to -33.8688, geofence.longitude to geofence.latitude)
    }

    /** Jobs 4, 8, 14-18: the member's profile, messages, offers, club attractors, promotions and games are stored. */
    @Test
    fun memberFetchJobsStoreWhatBackEndHolds() {
        signIn()
        runJobs(GetUserJob(), GetNotificationMessageHistoryJob(), GetOffersJob(), GetMyClubJob(), GetPromotionsJob(), GetGamesJob())
        with(UserPref) {
            assertEquals(listOf("Alex", "Morgan", "100123", "Gold", "Platinum"),
                    listOf(firstName, lastName, playerAccountNum, tierLevelText, nextTierLevelText))
            assertEquals(listOf(3, 1250, 3750), listOf(tierLevel, pointsToQualify, totalPoints))
            // A delta of 0f requires exactly 15.2f.
            assertEquals(15.2f, currentPointBalanceDollars, 0f)
        }
        // Each Triple is id, seen, dismissed: 303 is seen only, and 304 is both seen and
        // dismissed.
        assertEquals(setOf(Triple(301L, false, false), Triple(302L, false, false), Triple(303L, true, false), Triple(304L, true, true)),
                ids(FlashMessage::class.java) { Triple(it.flashMessageId, it.seen, it.dismissed) })
        assertEquals(setOf(501L, 502L), ids(Offers::class.java) { it.playerOfferId })
        // The stored link keeps its {userPin} placeholder unchanged.
        assertTrue(Attractors.getById(601, realm).externalLinkUrl.endsWith("?pin={userPin}"))
        assertEquals(setOf(601L, 602L), ids(Attractors::class.java) { it.mobileAttractorId })
        assertEquals(setOf(701L to true, 702L to false), ids(Promotion::class.java) { it.promotionId to it.isFreeEntryEligible })
        // Game 801 expects 0, and game 802 expects a time in milliseconds since the epoch.
        assertEquals(setOf(801L to 0L, 802L to 4102444800000L), ids(Game::class.java) { it.gameId to it.epochTimePlayableAt })
    }

    /** Fetch jobs' error path: a 401 for an unknown user stores nothing and keeps what was stored. */
    @Test
    fun failedAnswersStoreNothing() {
        UserPref.userId = "u-9999"
        // A stored Game 1 that exists beforehand shows that a failed GetGamesJob neither clears
        // nor replaces stored games.
        tx { it.createObject(Game::class.java, 1L) }
        runJobs(GetUserJob(), GetVenueConfigJob(), GetNotificationMessageHistoryJob(), GetOffersJob(), GetMyClubJob(),
                GetPromotionsJob(), GetGamesJob())
        // freshInstall cleared the preferences, so an empty name and 0 mean nothing was written.
        assertEquals("" to 0, UserPref.firstName to VenueConfigPref.minimumBuildCode)
        assertEquals(setOf(1L), ids(Game::class.java) { it.gameId })
        listOf(Banner::class.java, FlashMessage::class.java, Offers::class.java, Attractors::class.java, Promotion::class.java)
                .forEach { assertEquals(0, realm.where(it).findAll().size) }
    }

    /** Jobs 8 and 18: SetNotificationSeenJob and SetNotificationDismissedJob reach the back end. */
    @Test
    fun seenAndDismissedReachBackEnd() {
        signIn()
        runJobs(SetNotificationSeenJob(301), SetNotificationDismissedJob(302))
        assertTrue(backend.find("messages", "flashMessageId", "301")["isSeen"].asBoolean)
        assertTrue(backend.find("messages", "flashMessageId", "302")["isDismissed"].asBoolean)
    }

    /** FlashMessage rules: unseen oldest first, undismissed newest first, unseen count; unset flags count as false. */
    @Test
    fun flashMessageQueriesFilterAndOrder() {
        // Seeds id, seen, dismissed and creation time: 1 (false, false, 300), 2 (null, null, 100),
        // 3 (true, false, 200), 4 (false, true, 400).
        tx { r ->
            listOf(Triple(1L, false, false), Triple(2L, null, null), Triple(3L, true, false), Triple(4L, false, true))
                    .zip(listOf(300L, 100L, 200L, 400L)).forEach { (m, created) ->
                        r.createObject(FlashMessage::class.java, m.first).apply {
                            timeCreatedAt = created
                            seen = m.second
                            dismissed = m.third
                        }
                    }
        }
        // Unseen also leaves out dismissed message 4 and counts null as false, so the result is 2
        // (100) then 1 (300).
        assertEquals(listOf(2L, 1L), FlashMessage.getAllUnseenOrderByOldest(realm).map { it.flashMessageId })
        // Only 4 is left out, and the rest run newest first: 1 (300), 3 (200), 2 (100).
        assertEquals(listOf(1L, 3L, 2L), FlashMessage.getAllUndismissedOrderByRecent(realm).map { it.flashMessageId })
        // countAllUnseen returns the matching rows, hence the check on size; the rows are 1 and 2.
        assertEquals(2, FlashMessage.countAllUnseen(realm).size)
    }

    /** Banner rule: showing today newest first; not started, ended and not-today banners are left out. */
    @Test
    fun bannersShowingTodayByRecent() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        val all = "MON,TUE,WED,THU,FRI,SAT,SUN"
        // Locale.US gives the English short day name, which is uppercased to match the MON..SUN
        // tokens whatever the device locale.
        val today = SimpleDateFormat("EEE", Locale.US).format(Date(now)).uppercase(Locale.US)
        val notToday = all.split(",").filter { it != today }.joinToString(",")
        // Banners 1 to 5 are: open since 0, started an hour ago, starting in an hour, ended an
        // hour ago, and not shown today. Each banner's timeCreatedAt equals its id.
        tx { r ->
            listOf(Triple(0L, now + hour, all), Triple(now - hour, now + hour, all), Triple(now + hour, now + 2 * hour, all),
                    Triple(0L, now - hour, all), Triple(0L, now + hour, notToday)).forEachIndexed { i, (start, end, days) ->
                r.createObject(Banner::class.java, i + 1L).apply {
                    startDateEpoch = start
                    endDateEpoch = end
                    dayVisibility = days
                    timeCreatedAt = i + 1L
                }
            }
        }
        // Only banners 1 and 2 are showing, and newest first by timeCreatedAt gives 2 then 1.
        assertEquals(listOf(2L, 1L), Banner.getShowingTodayByRecent(realm).map { it.mobileBannerId })
    }
}
