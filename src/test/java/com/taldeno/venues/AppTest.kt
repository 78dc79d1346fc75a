package com.taldeno.venues

import android.content.Context
import android.os.Looper
import backend.VenueBackend
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter
import com.chibatching.kotpref.Kotpref
import com.squareup.picasso.Picasso
import com.taldeno.venues.jobs.BaseJob
import com.taldeno.venues.jobs.GetGamesJob
import com.taldeno.venues.preferences.PinEntryPref
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.preferences.VenueConfigPref
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Collections
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** The back-end stand-in on 127.0.0.1, started once per sandbox. */
        val backend: VenueBackend by lazy { VenueBackend.start(0) }

        /** Runs before each test's App.onCreate (TestApp): seed data, empty preferences, a new EventBus and Picasso, app pointed at the back end. */
        fun freshInstall(context: Context) {
            listOf(EventBus::class.java to "defaultInstance", Picasso::class.java to "singleton").forEach { (cls, field) ->
                cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
            System.setProperty("venues.server", backend.url())
            backend.reset()
            Kotpref.init(context)
            UserPref.clear()
            VenueConfigPref.clear()
            PinEntryPref.clear()
        }
    }

    /** This test's App's JobManager, as the app injects it into each job. */
    val jobManager: JobManager by lazy { GetGamesJob().also { App.activityComponent.inject(it) }.jobManager }

    private val unfinishedJobs = Collections.synchronizedSet(HashSet<String>())

    @Before
    fun trackJobs() = jobManager.addCallback(object : JobManagerCallbackAdapter() {
        override fun onJobAdded(job: Job) { unfinishedJobs += job.id }
        override fun onDone(job: Job) { unfinishedJobs -= job.id }
    })

    /** Its jobs end with the test, so none writes into the next test's store or back end. */
    @After
    fun stopJobs() = thread { jobManager.stopAndWaitUntilConsumersAreFinished() }.join()

    /** Waits until every job added so far has run and what they posted is handled, e.g. before a test changes what a fetch job would overwrite. */
    fun waitForJobs() {
        waitUntil(step = Duration.ZERO) { unfinishedJobs.isEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Adds the jobs to this test's JobManager, as the app does, and waits until they and every other job have run. */
    fun runJobs(vararg jobs: BaseJob) {
        jobs.forEach { unfinishedJobs += it.id; jobManager.addJobInBackground(it) }
        waitForJobs()
    }

    /** Idles the main looper in small steps of its clock (real threads report back through it) until [cond] holds. */
    fun waitUntil(timeoutMs: Long = 30000, step: Duration = Duration.ofMillis(50), cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met within $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idleFor(step)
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
