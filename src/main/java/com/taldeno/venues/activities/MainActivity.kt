/*
 * Hosts HomeRVFragment and adds app-wide behaviour on top of it: Realm-backed flash messages, a
 * location permission prompt, a daily return to PIN entry, connection banners and a forced-upgrade
 * dialog. Unseen flash messages come from a live Realm query, oldest first. They are shown one at
 * a time, and flashAlertShowing, blockAlerts and currentMessageId decide whether the next one may
 * appear. EventBus events bring in remote config, theme banner texts, failed network requests and
 * invalid user tokens. onDestroy cancels the geo timer, detaches the query listener and closes the
 * Realm instance opened at construction.
 */
package com.taldeno.venues.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import com.afollestad.assent.Permission
import com.afollestad.assent.askForPermissions
import com.afollestad.assent.isAllGranted
import com.google.firebase.iid.FirebaseInstanceId
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.taldeno.venues.App
import com.taldeno.venues.BuildConfig
import com.taldeno.venues.R
import com.taldeno.venues.activities.signup.PhoneSignUpActivity
import com.taldeno.venues.activities.signup.PinActivity
import com.taldeno.venues.bootservice.GPSService
import com.taldeno.venues.events.AppConfigEvent
import com.taldeno.venues.events.AppThemeEvent
import com.taldeno.venues.events.ForceNewPinAuthorisationEvent
import com.taldeno.venues.events.UnsuccessfulNetworkRequestEvent
import com.taldeno.venues.extensions.isServiceRunning
import com.taldeno.venues.extensions.setupConnectionListener
import com.taldeno.venues.fragments.HomeRVFragment
import com.taldeno.venues.jobs.GetNotificationMessageHistoryJob
import com.taldeno.venues.jobs.GetVenueConfigJob
import com.taldeno.venues.jobs.GetVenueThemeJob
import com.taldeno.venues.jobs.RegisterNotificationTokenJob
import com.taldeno.venues.jobs.SetNotificationSeenJob
import com.taldeno.venues.preferences.PinEntryPref
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.preferences.VenueConfigPref
import com.taldeno.venues.storage.FlashMessage
import com.tapadoo.alerter.Alerter
import com.vladan.networkchecker.NetworkLiveData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.leolin.shortcutbadger.ShortcutBadger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    /**
     * Supplies the layout and opts into EventBus subscription through the BaseActivity overrides.
     */
    override fun getLayoutResource(): Int = R.layout.activity_main
    override fun shouldSubscribeEventBus(): Boolean = true

    // FlashMessage
    private val alertDurationMillis = TimeUnit.SECONDS.toMillis(15)
    /**
     * Rebuilt by displayFlashAlert for each message shown.
     */
    private var flashAlert: Alerter? = null
    /**
     * Set by displayFlashAlert and cleared by markFlashMessageSeen or openUpgradeDialogue; while
     * true, the change listener shows nothing new.
     */
    private var flashAlertShowing = false
    /**
     * Set once the upgrade dialog opens and never cleared in this class, so no further flash
     * alerts appear for this activity's lifetime.
     */
    private var blockAlerts = false
    /**
     * Id of the message on screen; null means markFlashMessageSeen has nothing to mark.
     */
    private var currentMessageId: Long? = null
    /**
     * Held in a field so the change listener stays attached; detached in onDestroy before the
     * Realm closes.
     */
    private var messageResults: RealmResults<FlashMessage>? = null
    /**
     * Opened when the activity is constructed; the live messageResults depend on it until
     * onDestroy closes it.
     */
    private val realm = Realm.getDefaultInstance()
    private var geoTimer: Timer? = null
    private var dialog: DialogPlus? = null

    private val networkLiveData = NetworkLiveData.get()
    /**
     * When true, onMessageEvent(UnsuccessfulNetworkRequestEvent) skips the banner entirely.
     */
    var inAnimation = false
    /**
     * Added to the banner's configured duration before hiding, in milliseconds.
     */
    val appearDuration = 500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lay the content out behind the status bar
        this.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, HomeRVFragment())
                .commit()

        // FlashMessage
        messageResults = FlashMessage.getAllUnseenOrderByOldest(realm)
        // Fires when the unseen set changes, which includes markFlashMessageSeen writing seen =
        // true; that write makes the listener show the next message.
        messageResults?.addChangeListener { messageResults: RealmResults<FlashMessage> ->
            // if we have messages and we aren't already showing one
            if (!flashAlertShowing && !blockAlerts) {
                // With unseen [A, B], A is shown; when A is marked seen the results become [B] and
                // B is displayed.
                messageResults.firstOrNull()?.let { displayFlashAlert(it) }
            }
        }

        // PUSH
        registerNotifications()
        setupConnectionMessageRemoteValues()

        // GPS
        val hasGeoPermission = isAllGranted(Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION)
        // The pref is a millisecond timestamp; if it was stamped at T, no prompt is scheduled
        // before T plus 259,200,000 ms.
        val askedWithinThreeDays = System.currentTimeMillis() < UserPref.geoPermissionLastAskedMillis +  TimeUnit.DAYS.toMillis(3)

        // Permission granted starts the service; not permanently denied and not asked recently
        // schedules the prompt; permanently denied does nothing.
        when {
            hasGeoPermission -> startGeoService()
            !UserPref.geoPermissionPermaDenied -> {
                if (!hasGeoPermission && !askedWithinThreeDays) {
                    startGeoDialogueTimer()
                }
            }
        }

        // Set up the connection banners once the layout is ready
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes the setup run once, after the first layout
                // pass, not on every relayout.
                rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                setupConnectionListener(networkLiveData, connectionTopContainer, connectionMiddleContainer)
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UnsuccessfulNetworkRequestEvent) {
        println("YYYY: UnsuccessfulNetworkRequestEvent MAIN ACTIVITY")
        // The IO coroutine only waits; both UI calls switch to Main. With a middleBannerDuration
        // of 3000, the hide runs about 3500 ms after the show.
        CoroutineScope(Dispatchers.IO).launch {
            if (inAnimation) {
                return@launch
            } else {
                withContext(Dispatchers.Main) {
                    showMessageBanner(this@MainActivity)
                }
                delay(VenueConfigPref.middleBannerDuration + appearDuration)
                withContext(Dispatchers.Main) {
                    hideMessageBanner(this@MainActivity)
                }
            }
        }
    }

    /**
     * The AppThemeEvent handler repeats these same three assignments when new values arrive.
     */
    fun setupConnectionMessageRemoteValues() {
        topBannerMessage.text = VenueConfigPref.topBannerMessage
        networkConfigHeader.text = VenueConfigPref.middleBannerHeader
        networkConfigMessage.text = VenueConfigPref.middleBannerMessage
    }

    fun startGeoDialogueTimer() {
        // Checks every 2000 ms until the activity has window focus, on one timer that ends then or
        // at onDestroy. The task never schedules again itself, so it cannot meet a timer that
        // onDestroy has just cancelled. TimerTask runs off the main thread, so the dialog is posted
        // to Main.
        geoTimer = Timer()
        geoTimer?.schedule(object : TimerTask() {
            override fun run() {
                if (this@MainActivity.hasWindowFocus()) {
                    geoTimer?.cancel()
                    GlobalScope.launch(Dispatchers.Main) { showGeoDialogue(this@MainActivity) }
                }
            }
        }, 2000, 2000)

    }

    override fun onResume() {
        super.onResume()
        // GeoService
        val hasGeoPermission = isAllGranted(Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION)
        // Restarts the service whenever it is not running and permission exists, for example after
        // it was granted in system settings.
        if (!this.isServiceRunning(GPSService::class.java) && hasGeoPermission) startGeoService()

        //handle force user exit
        val date = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
        val dateStr = dateFormat.format(date.time)

        // A new day triggers only from 08:00 on, measured by the local Date hour. At 07:30 nothing
        // happens; at 08:00 the stored day is updated, so later resumes that day skip this.
        if (PinEntryPref.dayStringKey != dateStr && date.time.hours >= 8) {
            PinEntryPref.dayStringKey = dateStr
            PinEntryPref.hasLoggedInToday = false

            // onResume keeps running after this call, so the badge is still cleared and the jobs
            // below are still queued.
            exitToPinActivity()
        }

        //handle remove badge counts
        ShortcutBadger.removeCount(this)

        //handle sync prefs jobs
        jobManager.addJobInBackground(GetNotificationMessageHistoryJob())
        // Queued on every resume so config, theme and message history are refreshed each time the
        // activity returns.
        jobManager.addJobInBackground(GetVenueConfigJob())
        jobManager.addJobInBackground(GetVenueThemeJob())
    }

    override fun onDestroy() {
        // The timer is cancelled and listeners are removed before realm.close, because the live
        // results belong to that instance.
        geoTimer?.cancel()
        messageResults?.removeAllChangeListeners()
        realm.close()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Moves the task to the background without finishing, so this activity and its Realm stay
        // alive.
        moveTaskToBack(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppConfigEvent(event: AppConfigEvent) {
        // Runs on each config event, so an upgrade can be forced after launch once the stored
        // minimum rises.
        if (needsAppVersionUpgrade()) {
            openUpgradeDialogue()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppThemeEvent) {
        topBannerMessage.text = VenueConfigPref.topBannerMessage
        networkConfigHeader.text = VenueConfigPref.middleBannerHeader
        networkConfigMessage.text = VenueConfigPref.middleBannerMessage
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInvalidUserToken(event: ForceNewPinAuthorisationEvent) {
        println("ZZX onInvalidUserToken")
        // Unregistering first means no more events reach this instance while it finishes.
        EventBus.getDefault().unregister(this)
        exitToPinActivity()
    }

    private fun exitToPinActivity() {
        val intent = Intent(this, PinActivity::class.java)
        // NEW_TASK together with finishAffinity clears this task's activities and leaves
        // PinActivity as the fresh entry; the extra selects the non-sign-up mode.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(PhoneSignUpActivity.SIGN_UP_MODE_KEY, false)
        finishAffinity()
        startActivity(intent)
    }

    private fun needsAppVersionUpgrade() : Boolean {
        val buildCode = BuildConfig.VERSION_CODE
        // With a minimum of 42 and a build of 41 the dialog opens; with a build of 42 or 43 it
        // does not.
        val minBuildCode = VenueConfigPref.minimumBuildCode
        // Strictly greater, so a server minimum equal to this build's code needs no upgrade.
        return minBuildCode > buildCode
    }

    private fun openUpgradeDialogue() {
        // Stops the change listener from raising alerts over the non-cancelable dialog.
        blockAlerts = true
        if (Alerter.isShowing()) {
            Alerter.hide()
        }
        flashAlertShowing = false
        // If the hide callback runs after this line, markFlashMessageSeen finds no id, and the
        // message stays unseen.
        currentMessageId = null

        // A later config event replaces the dialog instead of stacking another one.
        dialog?.dismiss()
        // Not cancelable, and a click on the button does not dismiss it, so the user can only
        // leave toward the store.
        dialog = DialogPlus.newDialog(this)
            .setContentHolder(ViewHolder(R.layout.app_upgrade))
            .setCancelable(false)
            .setGravity(Gravity.CENTER)
            .setExpanded(false)
            .setOnClickListener { dialog, view ->
                if (view.id == R.id.appUpgradeBtn) {
                    val packageName: String = this.getPackageName()
                    // The market scheme is tried first; the web listing is the fallback when no
                    // app handles it.
                    try {
                        this.startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                        ))
                    } catch (anfe: ActivityNotFoundException) {
                        this.startActivity(Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        ))
                    }
                }
            }
            .create()

        dialog?.show()
    }

    private fun displayFlashAlert(flashMessage: FlashMessage) {
        // The OK button, a tap and the hide each route to markFlashMessageSeen.
        flashAlert = Alerter.create(this)
                .setDuration(alertDurationMillis)
                .hideIcon()
                .setBackgroundColorRes(R.color.flash_alert_background)
                .setTextAppearance(R.style.AlertText_Text)
                .setTitleAppearance(R.style.AlertText_Title)
                .addButton("OK", R.style.AlertButton) {
                    markFlashMessageSeen()
                }
                .setOnClickListener {
                    markFlashMessageSeen()
                }
                .setOnHideListener {
                    markFlashMessageSeen()
                }

        // Title and text are set only when non-blank.
        if (flashMessage.title?.isNotBlank() == true) {
            flashAlert?.setTitle(flashMessage.title)
        }
        if (flashMessage.message?.isNotBlank() == true) {
            flashAlert?.setText(flashMessage.message)
        }

        // Recorded before show so whichever callback fires first can find the message.
        currentMessageId = flashMessage.flashMessageId
        flashAlertShowing = true
        flashAlert?.show()
    }

    private fun markFlashMessageSeen() {
        // Can run up to three times for one alert: button, click and hide. Clearing
        // currentMessageId below means later calls look up no current message.
        // Only the id is kept, so the instance opened for the lookup can be closed at once.
        val byId = Realm.getDefaultInstance().use { FlashMessage.getById(it, currentMessageId)?.flashMessageId }
                ?: return

        // Run network request to mark complete
        jobManager.addJobInBackground(SetNotificationSeenJob(byId))

        if (Alerter.isShowing()) {
            Alerter.hide()
        }
        // Cleared before the write below, so when the listener fires for that write it may show
        // the next message.
        flashAlertShowing = false
        currentMessageId = null

        // Get a new instance to write with
        Realm.getDefaultInstance().use {
            it.executeTransaction { realm ->
                // get the message from this instance and update it
                FlashMessage.getById(realm, byId)
                        ?.let {
                            it.seen = true
                            // Saves the change on the write instance, so the live query on the
                            // activity's Realm drops the message.
                            realm.copyToRealmOrUpdate(it)
                        }
            }
        }
    }

    private fun registerNotifications() {
        // The token is read on an IO thread and the job is queued on the main thread. In RxJava 2,
        // a null from the callable becomes an error and is only printed.
        Observable.fromCallable { FirebaseInstanceId.getInstance().token }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    jobManager.addJobInBackground(RegisterNotificationTokenJob(token!!))
                }, { error ->
                    println(error.localizedMessage)
                })
    }

    internal fun promptGeoPermissionDialog() {
        // "No Thanks" stamps the ask time, which starts the three-day wait in onCreate; "Enable
        // Location" goes to requestGeoPermissions.
        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.geo_rationale_title)
                .setMessage(R.string.geo_rationale_msg)
                .setNegativeButton("No Thanks", { _, _ -> UserPref.geoPermissionLastAskedMillis = System.currentTimeMillis() })
                .setPositiveButton("Enable Location", { _, _ -> requestGeoPermissions() })
                .setCancelable(false)
                .show()
    }

    fun startGeoService() {
        // Only the FOREGROUND build mode on Android O or newer uses startForegroundService;
        // everything else uses startService through the App context.
        if (BuildConfig.GPS_MODE == "FOREGROUND" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.get.startForegroundService(Intent(this, GPSService::class.java))
        } else {
            App.get.startService(Intent(this, GPSService::class.java))
        }
    }

    fun requestGeoPermissions() = askForPermissions(Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION) {
        // Only the fine-location result decides, compared by its enum name; the coarse result is
        // not read.
        val permissionGPS = it.get(Permission.ACCESS_FINE_LOCATION)
        if (permissionGPS.name == "GRANTED") startGeoService()

        if (permissionGPS.name == "PERMANENTLY_DENIED") {
            println("XXX was perma denied")
            // Once set, onCreate no longer schedules the prompt.
            UserPref.geoPermissionPermaDenied = true
        }

        // Stamped on every outcome, so even a grant or a plain denial starts the three-day wait.
        UserPref.geoPermissionLastAskedMillis = System.currentTimeMillis()
    }
}
