/*
 * Exercises the games page, GameActivity, the notifications list, the about list and the attractor
 * web view under Robolectric on a 411x891 dp screen. open() builds each activity straight to
 * resumed. When one screen starts another, next() takes the recorded intent and the test opens the
 * target itself with that intent. Rows are read only from bound view holders, so tests poll with
 * waitUntil until the expected rows exist, then check back-end state through backend.
 * GameActivity's JavaScript bridge is reached through the WebView shadow and called directly, as
 * the page's script would call it.
 */
package com.taldeno.venues

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonArray
import com.taldeno.venues.activities.AboutActivity
import com.taldeno.venues.activities.AttractorWebViewActivity
import com.taldeno.venues.activities.GameActivity
import com.taldeno.venues.activities.MainActivity
import com.taldeno.venues.activities.NotificationsActivity
import com.taldeno.venues.jobs.GetMyClubJob
import com.taldeno.venues.jobs.ResetGamePlayableJob
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.Attractors
import com.taldeno.venues.storage.Game
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

@Config(qualifiers = "w411dp-h891dp")
class ScreensTest : AppTest() {
    /**
     * setup() runs create, start and resume before the activity is returned; a null intent gets
     * Robolectric's default one.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(cls, intent).setup().get()

    private fun home(): MainActivity {
        // Perma-denied location keeps the location prompt from opening over the games page.
        signIn()
        UserPref.geoPermissionPermaDenied = true
        return open(MainActivity::class.java).also { it.findViewById<View>(R.id.menuGames).performClick() }
    }

    /**
     * Positions with no bound view holder are dropped by mapNotNull, so the list can be shorter
     * than itemCount until layout catches up.
     */
    private fun RecyclerView.rows() = (0 until adapter!!.itemCount).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }

    /**
     * The games page is the fourth item of the outer list. Its inner rvPageList rows are read, and
     * the result is empty until that item is bound.
     */
    private fun MainActivity.games() = findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(3)
        ?.itemView?.findViewById<RecyclerView>(R.id.rvPageList)?.rows() ?: emptyList()

    private fun Activity.rows(id: Int = R.id.tvTitle) = findViewById<RecyclerView>(R.id.rvData).rows().map { it.text(id) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Polls until any activity start is recorded and asserts that the first one is cls. The intent
     * is consumed from the shadow's queue, so a later call sees the next start.
     */
    private fun next(from: Activity, cls: Class<*>): Intent {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
        assertEquals(cls.name, intent!!.component?.className)
        return intent!!
    }

    /**
     * Fetches the object GameActivity registered on its WebView under the name "PEAndroid", so the
     * test can call the page's callbacks itself.
     */
    private fun GameActivity.js() = shadowOf(findViewById<WebView>(R.id.webview)).getJavascriptInterface("PEAndroid") as GameActivity.WebAppInterface

    /**
     * Null until the WebView's loadUrl has been called.
     */
    private fun Activity.loaded() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /** Job 14: the games page lists the stored games under the playable count; a game not yet playable opens the not-playable dialog. */
    @Test
    fun gamesListAndNotPlayableDialog() {
        val a = home()
        waitUntil { a.games().size == 3 }
        // The first row is a header TextView holding the playable count; the other two are game
        // rows.
        val (header, lucky, spin) = a.games()
        assertEquals("1 GAME TO PLAY", (header as TextView).text.toString())
        assertEquals(listOf("Lucky Box", "Spin and Win"), listOf(lucky, spin).map { it.text(R.id.tvName) })
        assertEquals("Win a free drink", spin.text(R.id.tvPrize))
        assertFalse(lucky.shown(R.id.playableContainer))
        assertTrue(spin.shown(R.id.playableContainer))
        // Spin and Win is the row with playableContainer showing. Tapping it starts no activity
        // but shows a view with btnClose, which closing removes.
        spin.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(a).nextStartedActivity)
        a.findViewById<View>(R.id.btnClose).performClick()
        waitUntil { a.findViewById<View>(R.id.btnClose) == null }
    }

    /** Job 14: a playable game runs the back end's HTML in GameActivity; endGameCallback submits the result and the refreshed list has none to play. */
    @Test
    fun playableGameRunsAndSubmitsResult() {
        val a = home()
        waitUntil { a.games().size == 3 }
        // Lucky Box, the second row, is the one that opens GameActivity, with game id 801.
        a.games()[1].performClick()
        val intent = next(a, GameActivity::class.java)
        assertEquals(801L, intent.getLongExtra("gameId", 0))
        val g = open(GameActivity::class.java, intent)
        val html = shadowOf(g.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data
        // The HTML loaded into the WebView is exactly the gameCode extra from the intent.
        assertEquals(intent.getStringExtra("gameCode"), html)
        assertTrue(html.contains("PEAndroid.endGameCallback"))
        g.js().endGameCallback("win", "2", 1L)
        // Finishing the game must also refresh the list so the header reads PLAY AGAIN SOON.
        waitUntil { g.isFinishing && (a.games().firstOrNull() as? TextView)?.text?.toString() == "PLAY AGAIN SOON" }
        // The back end records each completed game as user id, game id and result, joined by
        // colons.
        assertEquals(listOf("u-1001:801:win"), backend.completedGames())
        assertNull(ShadowDialog.getLatestDialog())
    }

    /** Job 14 (mended slip): a game whose countdown just ended opens through getGame with the back end's token and HTML. */
    @Test
    fun countdownEndedGameOpensThroughGetGame() {
        val a = home()
        waitUntil { a.games().size == 3 }
        waitForJobs()
        // Moves game 802's playable time two seconds ahead, both on the back end and in Realm, so
        // its countdown ends while the page is up.
        val at = System.currentTimeMillis() + 2000
        backend.find("games", "gameId", "802").addProperty("epochTimePlayableAt", at)
        Realm.getDefaultInstance().executeTransaction { Game.getById(802, it)!!.epochTimePlayableAt = at }
        // The row must first update to the countdown state and the clock must pass the new time,
        // so the tap happens just after the countdown has ended.
        waitUntil { a.games().size == 3 && !a.games()[2].shown(R.id.playableContainer) && System.currentTimeMillis() >= at }
        a.games()[2].performClick()
        val intent = next(a, GameActivity::class.java)
        assertEquals(802L, intent.getLongExtra("gameId", 0))
        // A token and HTML in the intent show they were fetched for this tap.
        assertFalse(intent.getStringExtra("gameToken").isNullOrBlank())
        assertTrue(intent.getStringExtra("gameCode")!!.contains("PEAndroid.endGameCallback"))
    }

    /** Job 22: with the games page up, ResetGamePlayableJob clears that game's playable time only; the page counts and shows it as not playable. */
    @Test
    fun resetGamePlayableClearsPlayableTime() {
        val a = home()
        waitUntil { a.games().size == 3 }
        waitForJobs()
        val realm = Realm.getDefaultInstance()
        val spinAt = Game.getById(802, realm)!!.epochTimePlayableAt
        runJobs(ResetGamePlayableJob(801))
        // Only 801 loses its playable time; 802 keeps the value read before the job ran.
        assertEquals(listOf(null, spinAt), listOf(801L, 802L).map { Game.getById(it, realm)!!.epochTimePlayableAt })
        waitUntil { (a.games().firstOrNull() as? TextView)?.text?.toString() == "PLAY AGAIN SOON" }
        // Lucky Box, the second row, now shows playableContainer, like the game that was not yet
        // playable in the list test.
        assertTrue(a.games()[1].shown(R.id.playableContainer))
    }

    /** Job 14: abandoning, called from the WebView's thread, asks first; a result the back end rejects offers a retry. */
    @Test
    fun abandonAsksFirstAndRejectedResultOffersRetry() {
        signIn()
        val g = open(GameActivity::class.java, Intent(App.get, GameActivity::class.java)
            .putExtra("gameId", 801L).putExtra("gameToken", "stale").putExtra("gameCode", "<p>game</p>"))
        // The callback runs on a background thread, as a WebView's JavaScript calls do. The dialog
        // is therefore posted to the main looper and only appears after idle().
        thread { g.js().endGameCallback("abandon", "", 1L) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Abandon", ask.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        // Nothing may reach the back end before the player confirms.
        assertTrue(backend.completedGames().isEmpty())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != ask }
        // After confirming, the back end rejects the result sent with the "stale" token, and a
        // second dialog offers Retry; still nothing is recorded.
        assertEquals("Retry", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertTrue(backend.completedGames().isEmpty())
    }

    /** Job 18: the undismissed messages are listed newest first; a confirmed right swipe dismisses one here and at the back end. */
    @Test
    fun notificationsListAndConfirmedSwipeDismisses() {
        signIn()
        val n = open(NotificationsActivity::class.java)
        waitUntil { n.rows() == listOf("Happy hour", "Welcome", "Trivia night") }
        val rv = n.findViewById<RecyclerView>(R.id.rvData)
        // ItemTouchHelper attaches itself as an item decoration, which is how the test finds it
        // without the activity exposing it.
        val helper = (0 until rv.itemDecorationCount).map(rv::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().single()
        // The callback is private in ItemTouchHelper, so it is read by reflection; calling
        // onSwiped directly stands in for a real drag gesture.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        swipe.onSwiped(rv.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.RIGHT)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        waitUntil { n.rows() == listOf("Welcome", "Trivia night") }
        // The dismissed top row, Happy hour, is message 302 on the back end.
        waitUntil { backend.find("messages", "flashMessageId", "302")["isDismissed"].asBoolean }
    }

    /** Job 18: with no messages the loading view gives way to the empty state. */
    @Test
    fun notificationsShowEmptyState() {
        signIn()
        // Replacing the messages with an empty array leaves nothing to list.
        backend.data().add("messages", JsonArray())
        val n = open(NotificationsActivity::class.java).window.decorView
        waitUntil { n.shown(R.id.emptyPlaceholderContainer) }
        assertFalse(n.shown(R.id.loadingContainer) || n.shown(R.id.rvData))
    }

    /** Job 19: the about button lists the about links newest first; a tap opens the web view on that link. */
    @Test
    fun aboutListsLinksAndOpensWebView() {
        signIn()
        val n = open(NotificationsActivity::class.java)
        n.findViewById<View>(R.id.aboutBtn).performClick()
        val about = open(AboutActivity::class.java, next(n, AboutActivity::class.java))
        waitUntil { about.rows(R.id.tvDisplayText) == listOf("Privacy Policy", "Contact Us", "Terms and Conditions") }
        about.findViewById<RecyclerView>(R.id.rvData).rows()[1].performClick()
        val intent = next(about, AttractorWebViewActivity::class.java)
        // The second row, Contact Us, carries about item id 1003 to the web view.
        assertEquals(1003L, intent.getLongExtra("mobileAboutItemId", 0))
        val web = open(AttractorWebViewActivity::class.java, intent)
        waitUntil { web.loaded() == backend.url() + "page/contact" }
        assertEquals("Contact Us", web.window.decorView.text(R.id.pageTitle))
    }

    /** Job 20: an attractor's link loads with the stored PIN for {userPin}; one without a link shows its fullscreen image; no id closes. */
    @Test
    fun webViewShowsAttractorOrCloses() {
        signIn()
        // The job stores the attractors in Realm; the test waits until 602 exists before opening
        // either one.
        runJobs(GetMyClubJob())
        waitUntil { Attractors.getById(602, Realm.getDefaultInstance()) != null }
        fun web(id: Long) = open(AttractorWebViewActivity::class.java,
            Intent(App.get, AttractorWebViewActivity::class.java).putExtra("mobileAttractorId", id))
        val link = web(601)
        waitUntil { link.loaded() != null }
        // {userPin} in the attractor's link is replaced by the PIN that signIn stores, 1234.
        assertEquals(backend.url() + "page/lounge?pin=1234", link.loaded())
        assertEquals("Members Lounge", link.window.decorView.text(R.id.pageTitle))
        assertFalse(link.window.decorView.shown(R.id.imageView))
        val image = web(602)
        waitUntil { image.findViewById<ImageView>(R.id.imageView).drawable != null }
        assertFalse(image.window.decorView.shown(R.id.webView))
        assertNull(image.loaded())
        // Opened with no attractor id, the screen finishes at once.
        assertTrue(open(AttractorWebViewActivity::class.java).isFinishing)
    }
}
