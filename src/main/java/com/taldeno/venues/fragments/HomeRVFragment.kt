/*
 * Runs the home screen: a horizontal pager of five pages that stays in step with a bottom
 * navigation bar, with page 2 as the user page. onCreateView builds the pager, the tier image row
 * and the tier progress bar. onViewCreated then wires the tabs, the membership card and three
 * Realm live-result listeners: unseen messages feed the notification badge, playable games feed
 * the games tab badge, and today's banners feed a single or rolling banner driven by a shared
 * Timer. Scroll callbacks move the background and fade or slide the user panel as page 2 moves
 * away. Settling on page 2 queues user, message and game jobs and replays the tier progress
 * animation; it waits until the first layout pass has measured the tier images. EventBus events,
 * received between onStart and onStop, redraw the card, user data and config text.
 */
package com.taldeno.venues.fragments

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.forEach
import androidx.core.view.forEachIndexed
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.utils.MDUtil.waitForHeight
import com.birbit.android.jobqueue.JobManager
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import com.mikepenz.iconics.view.IconicsImageView
import com.nex3z.notificationbadge.NotificationBadge
import com.taldeno.venues.App
import com.taldeno.venues.BuildConfig
import com.taldeno.venues.R
import com.taldeno.venues.Config
import com.taldeno.venues.activities.AttractorWebViewActivity
import com.taldeno.venues.activities.BaseActivity
import com.taldeno.venues.activities.NotificationsActivity
import com.taldeno.venues.adapters.BasePageVH
import com.taldeno.venues.adapters.PageModel
import com.taldeno.venues.adapters.RecyclerViewPagerAdapter
import com.taldeno.venues.core.RVPageScrollState
import com.taldeno.venues.core.RVPagerSnapHelperListenable
import com.taldeno.venues.core.RVPagerStateListener
import com.taldeno.venues.core.VisiblePageState
import com.taldeno.venues.events.AppConfigEvent
import com.taldeno.venues.events.AppThemeEvent
import com.taldeno.venues.events.UserProfileEvent
import com.taldeno.venues.jobs.GetGamesJob
import com.taldeno.venues.jobs.GetNotificationMessageHistoryJob
import com.taldeno.venues.jobs.GetUserJob
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.preferences.VenueConfigPref
import com.taldeno.venues.storage.Banner
import com.taldeno.venues.storage.FlashMessage
import com.taldeno.venues.storage.Game
import com.taldeno.venues.ui.PrefixRelativeTimeView
import com.taldeno.venues.utilities.DurationLinearLayoutManager
import com.taldeno.venues.utilities.NumberUtilities
import com.taldeno.venues.utilities.ViewUtils
import com.taldeno.venues.utilities.asDp
import com.taldeno.venues.utilities.dpToPixels
import com.warkiz.tickseekbar.TickSeekBar

import io.realm.Realm
import io.realm.RealmResults

import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

import javax.inject.Inject

import kotlin.concurrent.schedule
import kotlin.math.abs

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.glxn.qrgen.android.QRCode

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeRVFragment : Fragment() {
    /**
     * Scale the reached tier image grows to in doMiltonTierAnimation, so 1.12 makes it 12% larger;
     * the scale-down of the image before it starts from this value and returns to 1.
     */
    val tierImageMaxScaleFloat = 1.12f
    /**
     * One model per page. setupTabClicks and setSelectedTab map positions to tabs: 0 offers, 1
     * club events, 2 me, 3 games, 4 promotions.
     */
    private val mPages: List<PageModel> = listOf(
        PageModel(),
        PageModel(),
        PageModel(),
        PageModel(),
        PageModel()
    )
    /**
     * Set in onAttach and cleared in onDetach; onCreateView needs it non-null for the adapter, and
     * banner steps and click handlers do nothing when it is null.
     */
    private var mActivity: BaseActivity? = null
    /**
     * Page last reported by onPageSelected; starts at 2, the page onViewCreated scrolls to.
     */
    var currentPageIndex = 2
    /**
     * Width in pixels of the tier image row, recorded in the first global layout;
     * doMiltonTierAnimation maps progress percentages onto it and skips its step while this is
     * null.
     */
    var tierImagesContainerWidth: Double? = null

    @Inject
    lateinit var jobManager: JobManager
    /**
     * Horizontal scroll that centres the background image in its scroll view; onPageScroll adds
     * its parallax offset to this value.
     */
    var bgImageCenter: Int? = null
    private var gameResults: RealmResults<Game>? = null
    private var messageResults: RealmResults<FlashMessage>? = null
    /**
     * Opened when the fragment is constructed, shared by the three live queries, and closed in
     * onDestroy.
     */
    private val realm = Realm.getDefaultInstance()

    /**
     * Set once a rolling task is scheduled and cleared whenever the banner results change.
     */
    private var bannerRollingStarted = false
    private var bannerResults: RealmResults<Banner>? = null
    /**
     * One Timer for the fragment's whole life; each change of banner results schedules a new task
     * on it, and onDestroy cancels it.
     */
    private val bannerTimer = Timer()
    private var bannerUpdateTask: TimerTask? = null
    /**
     * Index of the next banner the rolling task shows; it grows after each shown banner and wraps
     * to 0.
     */
    private var currentBannerIndex: Int = 0

    /**
     * While true, onPageScroll treats page 2 like any other page, so the user panel is not
     * animated. A tab jump between two pages other than 2 sets it, and onPageSelected clears it.
     */
    var showUserViewAnimationLocked = false
    /**
     * Stays false until the first global layout has measured the tier images, because the
     * animation needs their positions and the row width.
     */
    private var allowTierAnimation = false
    /**
     * For each child of the tier row, its left x plus a quarter of its slot width;
     * doMiltonTierAnimation scales an image up once the progress x reaches this point.
     */
    var tierImagesXPositions: MutableList<Int> = mutableListOf()
    /**
     * Indexes already scaled up or down in the current run, so each image animates at most once
     * per run; stopAnimation empties both lists.
     */
    private val upAnimationStarted = mutableListOf<Int>()
    private val downAnimationStarted = mutableListOf<Int>()

    /**
     * The latest animators are kept so stopAnimation can detach their update listeners.
     */
    private var scaleUpAnim: ValueAnimator? = null
    private var scaleDownAnim: ValueAnimator? = null
    private var progressAnimator: ValueAnimator? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        mActivity = context as BaseActivity
    }

    override fun onDetach() {
        super.onDetach()
        // The reset runs while mActivity is still set; it touches only views, through safe calls.
        resetTierAnimation()
        mActivity = null
    }

    override fun onDestroyView() {
        // onViewCreated adds these listeners again for a new view, and onCreateView new pages.
        (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter as RecyclerViewPagerAdapter).release()
        // Removing these keeps the callbacks from writing to a view that is gone; each call clears
        // every listener on that results object.
        messageResults?.removeAllChangeListeners()
        gameResults?.removeAllChangeListeners()
        bannerResults?.removeAllChangeListeners()
        super.onDestroyView()
    }

    override fun onDestroy() {
        bannerTimer.cancel()
        // A rolling step already posted to the UI thread then finds no banners to show.
        bannerResults = null
        // Closing the Realm invalidates every result set taken from it, so this comes after the
        // listeners were removed in onDestroyView and after bannerResults was cleared.
        realm.close()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Registration matches onStart and onStop, so events that arrive while the fragment is
        // stopped are not handled here; the subscribers below run on the main thread.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection fills jobManager, which refreshUserData uses when page 2 is selected.
        App.getActivityComponent().inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // pad the centre popup by the bottom nav's height once it has been measured
        requireView().findViewById<BottomNavigationView>(R.id.bottomNavView).waitForHeight {
            val fixPadding: View = requireView().findViewById<FrameLayout>(R.id.centerTabPopupView)
            fixPadding.setPadding(
                fixPadding.paddingLeft, fixPadding.paddingTop,
                fixPadding.paddingRight,
                measuredHeight
            )
        }

        setupMembershipCard()
        setupTabClicks()
        // scrollToPosition jumps to the user page without animation. The view holder can still be
        // null before layout, and then onSelected is skipped.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(2)
        setSelectedTab(2)
        (requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .findViewHolderForAdapterPosition(2) as BasePageVH?)?.onSelected()

        // With the build flag set to CENTER, the three profile texts are centred.
        if (BuildConfig.PROFILE_LAYOUT_POSITION == "CENTER") {
            requireView().findViewById<TextView>(R.id.txtWelcome).gravity = Gravity.CENTER_HORIZONTAL
            requireView().findViewById<TextView>(R.id.txtUserFirstName).gravity = Gravity.CENTER_HORIZONTAL
            requireView().findViewById<TextView>(R.id.txtMemberNumber).gravity = Gravity.CENTER_HORIZONTAL
        }

        // listeners
        setupNotificationBadgeListener()
        setupGameCountListener()
        setupAppBannerListener()

        // initial data
        setUserData()
    }

    /**
     * When the card is disabled, the badge is hidden by alpha 0 and loses its click handler. A
     * theme event reruns this method so the setting can change while the view is shown.
     */
    private fun setupMembershipCard(){
        if (VenueConfigPref.enableMembershipCard) {
            requireView().findViewById<IconicsImageView>(R.id.memberBadgeBtn).alpha = 1f
            requireView().findViewById<IconicsImageView>(R.id.memberBadgeBtn).setOnClickListener {
                // With no card value stored, a tap does nothing.
                if (UserPref.digitalMemberCard.isBlank()) return@setOnClickListener
                val dialogBuilder = MaterialAlertDialogBuilder(requireView().context)
                val customLayout: View = LayoutInflater.from(requireView().context).inflate(R.layout.dialogplus_member_card, null, false)

                val qrImage = customLayout.findViewById<ImageView>(R.id.ivQrCode)
                // The !! operators throw if the stored first or last name is null.
                customLayout.findViewById<TextView>(R.id.memCard_userName).text = "${UserPref.firstName!!.uppercase()} ${UserPref.lastName!!.uppercase()}"
                customLayout.findViewById<TextView>(R.id.memCard_MemberNumber).text = "Member #${UserPref.cmsplayerId}"

                // The QR bitmap is square, with a side of the stored device width in pixels.
                val deviceWidth = UserPref.deviceWidth

                // The QR code encodes the stored card string, drawn in black modules on the given
                // background colour value.
                val bitmap = QRCode.from(UserPref.digitalMemberCard)
                    .withColor(Color.BLACK, 0x00FFFFAA)
                    .withSize(deviceWidth, deviceWidth)
                    .bitmap()
                qrImage.setImageBitmap(bitmap)

                dialogBuilder
                    .setView(customLayout)
                    .create()
                    .show()
            }
        } else {
            requireView().findViewById<IconicsImageView>(R.id.memberBadgeBtn).alpha = 0f
            requireView().findViewById<IconicsImageView>(R.id.memberBadgeBtn).setOnClickListener(null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: AppThemeEvent) {
        // A theme change can switch the card on or off.
        setupMembershipCard()
    }

    private fun setupNotificationBadgeListener() {
        // Live results of unseen messages; the badge count comes from their size.
        messageResults = FlashMessage.countAllUnseen(realm)
        val messageResultsChangeListener: (RealmResults<FlashMessage>) -> Unit = { results ->
            val number = results.size
            if (number > 0) ( view?.findViewById<NotificationBadge>(R.id.notificationBadge)?.setNumber(
                number,
                true
            ) )
            if (number == 0)  ( view?.findViewById<NotificationBadge>(R.id.notificationBadge)?.clear(true) )
        }
        messageResults!!.addChangeListener(messageResultsChangeListener)
    }

    private fun setupGameCountListener() {
        // Live results of games; the listener decides by the clock which of them are already
        // playable.
        gameResults = Game.getPlayableCount(realm)
        // Example: with now at 1000 and games playable at 500 and 2000, count is 1, so the badge
        // shows 1; with count 0 the badge is hidden.
        val gameChangeListener: (RealmResults<Game>) -> Unit = { results ->
            val now = System.currentTimeMillis()
            var count = 0
            for (game in results) {
                // The count is recomputed only when the Realm results change, not as time passes.
                // Game.getPlayableCount leaves out games with no playable time.
                if (now >= game.epochTimePlayableAt!!) { count++ }
            }
            val badge = view?.findViewById<BottomNavigationView>(R.id.bottomNavView)?.getOrCreateBadge(R.id.menuGames)
            if (count > 0) {
                badge?.number = count
                badge?.isVisible = true
            } else {
                badge?.isVisible = false
            }
        }
        gameResults!!.addChangeListener(gameChangeListener)
    }
    private fun setupAppBannerListener() {
        // Banners for today, newest first as the query name says; any change restarts the display.
        bannerResults = Banner.getShowingTodayByRecent(realm)
        val bannerChangeListener: (RealmResults<Banner>) -> Unit = { results ->
            println("ZZ valid banners: ${results.size}")
            // cancel previous timer tasks if new banners appear
            if (bannerRollingStarted) bannerRollingStarted = false
            bannerUpdateTask?.cancel()
            // start again from the first banner once the index reaches the last one
            if (currentBannerIndex >= results.size - 1) currentBannerIndex = 0
            // roll through several banners, otherwise show the only one
            if (results.size > 1) startRollingBanner()
            else {
                // With zero or one banner, no task is scheduled, because the previous task was
                // cancelled above.
                val banner = results.firstOrNull()
                if (banner != null) showBanner(banner)
            }
        }
        bannerResults!!.addChangeListener(bannerChangeListener)
    }
    /**
     * Shows [banner] and makes a tap open it in the web view, as the single banner and each rolling
     * one do.
     */
    private fun showBanner(banner: Banner) {
        view?.findViewById<SimpleDraweeView>(R.id.sdvAppBanner)?.setImageURI(banner.thumbnailS3Key)
        view?.findViewById<SimpleDraweeView>(R.id.sdvAppBanner)?.setOnClickListener {
            // A tap does nothing when the banner has neither an external link nor a fullscreen
            // image; otherwise the web view activity gets the banner id. The !! throws if that id
            // is null.
            if (banner.externalLinkUrl.isNullOrBlank() && banner.fullscreenS3Key.isNullOrBlank()) return@setOnClickListener
            val intent = Intent(mActivity, AttractorWebViewActivity::class.java)
            intent.putExtra("mobileBannerId", banner.mobileBannerId!!)
            mActivity?.startActivity(intent)
        }
    }
    private fun startRollingBanner() {
        // The task runs on the Timer's thread and only posts work to the UI thread, so every view
        // change happens there.
        bannerUpdateTask = object : TimerTask() {
            override fun run() {
                mActivity?.runOnUiThread {
                    // show the banner at the current index and move on to the next one
                    val banners = bannerResults
                    if (banners != null && banners.isNotEmpty()) {
                        // The results can shrink between steps, so an index past the end wraps to
                        // 0 before indexing.
                        if (currentBannerIndex >= banners.size) currentBannerIndex = 0
                        showBanner(banners[currentBannerIndex])
                        currentBannerIndex++
                    }
                }
            }
        }
        // The first step runs at once and then every interval. For example, 5 seconds gives a
        // period of 5000 ms; Timer rejects a period of zero or less with IllegalArgumentException.
        bannerTimer.scheduleAtFixedRate(bannerUpdateTask, 0, 1000L * VenueConfigPref.appBannerUpdateIntervalSecs)
        bannerRollingStarted = true
    }

    private fun setupTabClicks() {
        // The games badge is created hidden here; the game count listener shows it and sets its
        // number.
        val badge = requireView()
            .findViewById<BottomNavigationView>(R.id.bottomNavView)
            .getOrCreateBadge(R.id.menuGames)
        // Moves the badge down by 4 dp.
        badge.verticalOffset = badge.verticalOffset.plus(4.dpToPixels())
        badge.isVisible = false

        // Both top corners of the nav background become rounded with a 34 dp radius; corner family
        // 0 is CornerFamily.ROUNDED.
        val drawableRoundedCorners = 34.asDp()
        val bottomNavView = requireView().findViewById<BottomNavigationView>(R.id.bottomNavView)
        val navBackground = bottomNavView.background as MaterialShapeDrawable
        var newShape =
            navBackground.shapeAppearanceModel.toBuilder().setTopRightCorner(0, drawableRoundedCorners)
                .setTopLeftCorner(0, drawableRoundedCorners)

        navBackground.setShapeAppearanceModel(newShape.build())

        requireView().findViewById<BottomNavigationView>(R.id.bottomNavView)
            .setOnNavigationItemSelectedListener {
                // Maps the tapped tab to its page, the reverse of setSelectedTab; returning true
                // marks the item as selected.
                val position = when (it.itemId) {
                    R.id.menuMe -> 2
                    R.id.menuGames -> 3
                    R.id.menuOffers -> 0
                    R.id.menuClubEvents -> 1
                    R.id.menuPromotions -> 4
                    else -> -1
                }
                // set the state of the userView layout from here
                if (currentPageIndex != 2 && position != 2) {
                    showUserViewAnimationLocked = true
                }

                requireView().findViewById<RecyclerView>(R.id.recyclerView)
                    .smoothScrollToPosition(position)
                true
            }

    }
    /**
     * Selects the tab for a page index, falling back to Me for indexes outside 0 to 4, and
     * notifies the page's view holder if it is laid out.
     */
    fun setSelectedTab(selectedTabIndex: Int) {
        val selectedPos = when (selectedTabIndex) {
            0 -> R.id.menuOffers
            1 -> R.id.menuClubEvents
            2 -> R.id.menuMe
            3 -> R.id.menuGames
            4 -> R.id.menuPromotions
            else -> R.id.menuMe
        }
        requireView().findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = selectedPos
        (requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .findViewHolderForAdapterPosition(selectedTabIndex) as? BasePageVH)?.onSelected()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // main recycler view setup start
        val v = inflater.inflate(R.layout.fragment_main, container, false)
        val recyclerView: RecyclerView = v.findViewById(R.id.recyclerView)
        val bgHorizontalScrollview = v.findViewById<HorizontalScrollView>(R.id.bgHorizontalScrollView)
        val bgImage = v.findViewById<ImageView>(R.id.ivBackground)

        // The pager is horizontal and not reversed; container!! throws if the fragment has no
        // parent container.
        recyclerView.layoutManager =
            DurationLinearLayoutManager(container!!.context, RecyclerView.HORIZONTAL, false)
        // mActivity!! requires the fragment to be attached, which it is by the time onCreateView
        // runs.
        recyclerView.adapter = RecyclerViewPagerAdapter(mPages, mActivity!!)

        val sdvFl = v.findViewById<SimpleDraweeView>(R.id.sdvAppBanner)
        // Aspect ratio 6 makes the banner six times as wide as it is tall, with 8 dp rounded
        // corners.
        sdvFl.aspectRatio = 6f
        val flRadius = RoundingParams.fromCornersRadius(ViewUtils.pxFromDp(8f))
        sdvFl.hierarchy.roundingParams = flRadius

        val tierLevelStatusBarDrawableList = Config.venueStatusBarDrawableList
        val llTierImagesBackground = v.findViewById<LinearLayout>(R.id.llTierImagesBackground)
        // Each tier image takes the row's height from its layout params;
        // setupTierBarLayoutCorrector sets the widths later.
        val tierImageHeight = llTierImagesBackground.layoutParams.height
        // One dimmed image is added per tier drawable.
        tierLevelStatusBarDrawableList.forEach { drawableId ->
            val newImage = ImageView(context)
            newImage.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tierImageHeight)
            newImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
            newImage.setPadding(Config.venueStatusBarPadding, Config.venueStatusBarPadding, Config.venueStatusBarPadding, Config.venueStatusBarPadding)
            // 0.45 is the dimmed alpha; resetTierAnimation and the scale-down also return images
            // to it.
            newImage.alpha = 0.45f
            newImage.setImageDrawable(ResourcesCompat.getDrawable(resources, drawableId, null))
            llTierImagesBackground.addView(newImage)
        }

        val progressBar = v.findViewById<TickSeekBar>(R.id.tierProgressBar)
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        val tintColor = Color.parseColor(Config.venueTierLevelColour)
        progressBar.setProgressTrackColor(tintColor)
        val progressThumbIcon = ResourcesCompat.getDrawable(resources, Config.venueStatusBarDrawable, null)
        // SRC_IN tints the thumb icon fully with the tier colour; the !! throws if the drawable is
        // missing.
        progressThumbIcon!!.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        progressBar.setThumbDrawable(progressThumbIcon)
        v.findViewById<TextView>(R.id.tvTierLevel).setTextColor(tintColor)
        v.findViewById<TextView>(R.id.tvReachNextTier).setTextColor(tintColor)

        // Both helpers only register listeners here; the layout corrector does its work on the
        // first layout pass.
        setupPageAnimations(recyclerView, bgHorizontalScrollview)
        setupTierBarLayoutCorrector(recyclerView, bgHorizontalScrollview, bgImage)

        return v
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserDataRefresh(event: UserProfileEvent) {
        // A profile update redraws the user panel with the values now stored.
        setUserData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppConfigEvent(event: AppConfigEvent) {
        // Refreshes only the points and next-tier texts, with the same rules as setUserData.
        val formatter = DecimalFormat("#,###,###")
        requireView().findViewById<TextView>(R.id.tvCurrentStatusPoints).text = "· ${VenueConfigPref.statusPointsText!!.uppercase()} ${formatter.format(UserPref.totalPoints)} ·"
        val nextTierLevelText = UserPref.nextTierLevelText?.lowercase()?.replace("/", "")
        // Example: "N/A" becomes "na" and "None" becomes "none", and both give the top-tier
        // message.
        if (nextTierLevelText == "na" || nextTierLevelText == "none") {
            requireView().findViewById<TextView>(R.id.tvReachNextTier).text = "YOU'RE ALREADY AT THE TOP TIER!"
        } else {
            // Example: with 250 points to qualify, text "Status Points" and next tier "Gold", this
            // shows "YOU NEED 250 POINTS TO REACH GOLD".
            requireView().findViewById<TextView>(R.id.tvReachNextTier).text = "YOU NEED ${UserPref.pointsToQualify} ${VenueConfigPref.statusPointsText!!.split(" ").last()} TO REACH ${UserPref.nextTierLevelText}".uppercase()
        }
        requireView().findViewById<TextView>(R.id.txtSpendPointsName).text = VenueConfigPref.availablePointsSpendText
    }

    /**
     * Queues the user, message history and games jobs, shows the spinner, and redraws the panel 1
     * second later whether or not the jobs have finished.
     */
    private fun refreshUserData(){
        jobManager.addJobInBackground(GetUserJob())
        jobManager.addJobInBackground(GetNotificationMessageHistoryJob())
        jobManager.addJobInBackground(GetGamesJob())

        getView()?.findViewById<LinearLayout>(R.id.llLoadingContainer)?.visibility = View.VISIBLE // show the loading spinner
        // The task runs on a Timer thread, so it switches to the main dispatcher before touching
        // views; the view null check covers a view destroyed in the meantime.
        Timer().schedule(object : TimerTask() {
            @OptIn(DelicateCoroutinesApi::class)
            override fun run() {
               kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                   if (view != null) setUserData()
                   view?.findViewById<LinearLayout>(R.id.llLoadingContainer)?.visibility = View.GONE
               }
            }
        }, 1_000)// update the shown user data after a short delay
    }
    /**
     * Fills the user panel from the stored preferences. requireView and the !! operators throw
     * when there is no view or a name, tier or points text is null.
     */
    private fun setUserData(){
        // Always two decimals: 12.5 becomes "$12.50" and 3 becomes "$3.00".
        val formatter = DecimalFormat("0.##")
        formatter.maximumFractionDigits = 2
        formatter.minimumFractionDigits = 2

        requireView().findViewById<TextView>(R.id.txtPointsSpend).text = "$${formatter.format(UserPref.currentPointBalanceDollars)}"
        requireView().findViewById<IconicsImageView>(R.id.notificationsBtn).setOnClickListener {
            val intent = Intent(mActivity, NotificationsActivity::class.java)
            mActivity!!.startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.txtUserFirstName).text = UserPref.firstName!!.lowercase().replaceFirstChar { it.titlecase() }
        requireView().findViewById<TextView>(R.id.txtMemberNumber).text = "Member #${UserPref.cmsplayerId}"
        requireView().findViewById<TextView>(R.id.tvTierLevel).text = "${ UserPref.tierLevelText!!.uppercase()} TIER"
        val tintColor = Color.parseColor(Config.venueTierLevelColour)
        if (view?.findViewById<TickSeekBar>(R.id.tierProgressBar) != null) {
            requireView().findViewById<TextView>(R.id.tvTierLevel).setTextColor(tintColor)
            requireView().findViewById<TextView>(R.id.tvReachNextTier).setTextColor(tintColor)
        }

        // Groups thousands with no decimals, so 1234567 becomes "1,234,567".
        val formatters = DecimalFormat("#,###,###")
        requireView().findViewById<TextView>(R.id.tvCurrentStatusPoints).text = "· ${VenueConfigPref.statusPointsText!!.uppercase()} ${formatters.format(UserPref.totalPoints)} ·"
        val nextTierLevelText = UserPref.nextTierLevelText?.lowercase()?.replace("/", "")
        if (nextTierLevelText == "na" || nextTierLevelText == "none") {
            requireView().findViewById<TextView>(R.id.tvReachNextTier).text = "YOU'RE ALREADY AT THE TOP TIER!"
        } else {
            requireView().findViewById<TextView>(R.id.tvReachNextTier).text = "YOU NEED ${UserPref.pointsToQualify} ${VenueConfigPref.statusPointsText!!.split(" ").last()} TO REACH ${UserPref.nextTierLevelText}".uppercase()
        }

        // The !! throws if there is no view or the time view is missing.
        view?.findViewById<PrefixRelativeTimeView>(R.id.rttvPointsLastUpdated)!!.setReferenceTime(UserPref.timeLastUpdated)
    }

    /**
     * On the first layout pass after the pager is laid out, this centres the background, sizes the
     * tier images into equal slots, records their positions and then enables the tier animation.
     * The listener removes itself, so this work runs once.
     */
    private fun setupTierBarLayoutCorrector(recyclerView: RecyclerView, scrollView: HorizontalScrollView, bgImg: ImageView) {
        recyclerView.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Example: a background 1500 wide in a scroll view 1000 wide gives a centre
                    // offset of 250.
                    val xDiff = bgImg.width - scrollView.width
                    bgImageCenter = (xDiff / 2)

                    if (bgImageCenter != null) scrollView.scrollTo(bgImageCenter!!, 0)

                    // set width of each status bar image
                    val baseWidth = requireView().findViewById<LinearLayout>(R.id.llTierImagesBackground).measuredWidth

                    view?.findViewById<LinearLayout>(R.id.llTierImagesBackground)?.forEachIndexed { index, cView ->
                        cView.layoutParams.width = baseWidth / Config.venueStatusBarDrawableList.size
                        cView.invalidate()
                        cView.requestLayout()
                        // The new height is 1.2 times the height measured before this layout
                        // request.
                        cView.layoutParams.height = (cView.measuredHeight.toDouble() * 1.2).toInt()
                        // also set + capture the left most x position of each image into a list
                        val imageContainerXPos = baseWidth / Config.venueStatusBarDrawableList.size * index
                        val dividerContainerXPos = baseWidth / Config.venueStatusBarDrawableList.size / 4
                        tierImagesXPositions.add(imageContainerXPos + dividerContainerXPos)
                    }

                    view?.findViewById<LinearLayout>(R.id.llTierImagesBackground)?.requestLayout()
                    // The width is read right after requestLayout, so it is the one measured in
                    // this pass.
                    tierImagesContainerWidth =
                        requireView().findViewById<LinearLayout>(R.id.llTierImagesBackground).measuredWidth.toDouble()
                    allowTierAnimation = true // we can now safely allow the animation
                    // start the tier animation after a short delay
                    Timer().schedule(300) {
                        doMiltonTierAnimation()
                    }
                     recyclerView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            }
        )
    }
    private fun setupPageAnimations(recyclerView: RecyclerView, scrollview: HorizontalScrollView) {

        // The snap helper reports the pages in view while scrolling and the page the scroll
        // settles on.
        RVPagerSnapHelperListenable(0, 1, null).attachToRecyclerView(recyclerView, object : RVPagerStateListener {
            override fun onPageScroll(pagesState: List<VisiblePageState>) {
                if (bgImageCenter != null) {
                    val scrollX = recyclerView.computeHorizontalScrollOffset()
                    // scroll the background along with the pages
                    val offset = (scrollX - recyclerView.width * 2).toDouble() * 0.04
                    scrollview.scrollTo(bgImageCenter!! + offset.toInt(), 0)
                }

                pagesState.forEach {

                    // For other pages, or while locked, only the notification zone fades.
                    if (it.index != 2 || showUserViewAnimationLocked) {
                        val distance = abs(it.distanceToSettledPixels).toDouble()
                        // fade the notification zone out as the page moves away
                        requireView().findViewById<ConstraintLayout>(R.id.clNotificationContainer).alpha = NumberUtilities.mapRange(
                            0.0,
                            UserPref.deviceWidth.toDouble() * 0.07,
                            1.0,
                            0.0,
                            distance
                        ).toFloat()
                    }else {
                        val distance = abs(it.distanceToSettledPixels).toDouble()
                        val alpha = NumberUtilities.mapRange(
                            0.0,
                            UserPref.deviceWidth.toDouble() * 0.07,
                            1.0,
                            0.0,
                            distance
                        )
                        // The slide maps distances from 0 to 68% of device width onto 0 to the
                        // device height.
                        val translateYList = NumberUtilities.mapRange(
                            0.0,
                            UserPref.deviceWidth.toDouble() * 0.68,
                            0.0,
                            UserPref.deviceHeight.toDouble(),
                            distance
                        )
                        // Once the slide passes the device width, the popup is hidden; below that,
                        // it moves down and the points fade.
                        if (translateYList > UserPref.deviceWidth) {
                            requireView().findViewById<FrameLayout>(R.id.centerTabPopupView).visibility = View.GONE
                        }else{
                            requireView().findViewById<FrameLayout>(R.id.centerTabPopupView).visibility = View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.centerTabPopupView).translationY = translateYList.toFloat()
                            requireView().findViewById<LinearLayout>(R.id.llPointsContainer).alpha = alpha.toFloat()
                        }
                        // The banner, name and tier groups slide 1.25, 1.5 and 2 times as far as
                        // the popup.
                        requireView().findViewById<ConstraintLayout>(R.id.clBannerContainer).alpha = alpha.toFloat()
                        requireView().findViewById<ConstraintLayout>(R.id.clBannerContainer).translationY = translateYList.times(1.25).toFloat()
                        requireView().findViewById<ConstraintLayout>(R.id.clNotificationContainer).alpha = alpha.toFloat()
                        // The badge alpha changes only when the card is enabled, so a disabled
                        // badge stays at the alpha 0 that setupMembershipCard set.
                        if (VenueConfigPref.enableMembershipCard) {
                            requireView().findViewById<IconicsImageView>(R.id.memberBadgeBtn).alpha =
                                alpha.toFloat()
                        }

                        requireView().findViewById<LinearLayout>(R.id.llUserNameContainer).alpha = alpha.toFloat()
                        requireView().findViewById<LinearLayout>(R.id.llUserNameContainer).translationY = translateYList.times(1.5).toFloat()
                        requireView().findViewById<LinearLayout>(R.id.clUserTierContainer).alpha = alpha.toFloat()
                        requireView().findViewById<LinearLayout>(R.id.clUserTierContainer).translationY = translateYList.times(2).toFloat()

                        // The overlay alpha goes from the minimum to the maximum configured value
                        // over the first quarter of device width; capping the distance holds it at
                        // the maximum beyond that.
                        val bgAlpha = NumberUtilities.mapRange(
                            0.0,
                            UserPref.deviceWidth.toDouble() * 0.25,
                            Config.venueMinBgAlpha,
                            Config.venueMaxBgAlpha,
                            Math.min(
                                distance,
                                // keep the last bgAlpha value once the distance passes a quarter of the device width
                                UserPref.deviceWidth.toDouble() * 0.25
                            )
                        )

                        requireView().findViewById<View>(R.id.bgSolidOverlay).alpha = bgAlpha.toFloat()
                    }
                }
            }

            // Runs when a scroll settles on a page: it selects the tab, records the page, clears
            // the lock, and either refreshes and animates page 2 or resets the tier animation.
            override fun onPageSelected(index: Int) {
                println("VV page selected: $index")
                setSelectedTab(index)
                currentPageIndex = index
                showUserViewAnimationLocked = false
                if (index == 2) {
                    refreshUserData()
                    doMiltonTierAnimation()
                } else { resetTierAnimation() }
            }

            override fun onScrollStateChanged(state: RVPageScrollState) {

            }
        })
    }

    /**
     * After a 500 ms delay and on the main thread, this animates the progress bar from 0 to the
     * share of the way to the next tier over 1.5 s. The points text counts up with it, and each
     * tier image scales up as the progress passes its recorded position.
     */
    private fun doMiltonTierAnimation() {
        if (!allowTierAnimation) return // not allowed to fire yet

        val llTierImagesBackground = view?.findViewById<LinearLayout>(R.id.llTierImagesBackground)
        if (llTierImagesBackground == null) return // tier images aren't shown

        Timer().schedule(object : TimerTask() {
            @OptIn(DelicateCoroutinesApi::class)
            override fun run() {
                kotlinx.coroutines.GlobalScope.launch(Dispatchers.Main) {
                    val progressBar = view?.findViewById<TickSeekBar>(R.id.tierProgressBar)
                    val tierImages = view?.findViewById<LinearLayout>(R.id.llTierImagesBackground)
                    val containerWidth = tierImagesContainerWidth
                    if (progressBar == null || tierImages == null || containerWidth == null) return@launch
                    // Detaches listeners from the previous run and clears its started sets, so a
                    // replay starts fresh.
                    stopAnimation()

                    val formatter = DecimalFormat("#,###,###")
                    val finalPointsValue = UserPref.totalPoints
                    // pointsToQualify is read through its string form, and a value that does not
                    // parse counts as 0.
                    val pointsToQualify = UserPref.pointsToQualify.toString().toDoubleOrNull() ?: 0.0
                    val tierTotal = finalPointsValue + pointsToQualify
                    // share of the way to the next tier, as a percentage
                    val finalProgress = if (tierTotal > 0) (finalPointsValue / tierTotal * 100).toFloat() else 100f

                    progressAnimator = ValueAnimator.ofFloat(0f, finalProgress).apply {
                        duration = 1500
                        addUpdateListener { animator ->
                            val progress = animator.animatedValue as Float
                            progressBar.setProgress(progress)
                            // Scales the points with the progress. Example: at 37.5 of a final 75
                            // with 750 points, this shows 375.
                            val shownPoints = if (finalProgress > 0f) (finalPointsValue * progress / finalProgress).toLong() else 0L
                            view?.findViewById<TextView>(R.id.tvCurrentStatusPoints)?.text = "· ${VenueConfigPref.statusPointsText!!.uppercase()} ${formatter.format(shownPoints)} ·"

                            // enlarge the tier image the progress has reached and shrink the one before it
                            val progressX = containerWidth * progress / 100
                            tierImagesXPositions.forEachIndexed { index, xPosition ->
                                val image = tierImages.getChildAt(index)
                                if (image != null && progressX >= xPosition && !upAnimationStarted.contains(index)) {
                                    upAnimationStarted.add(index)
                                    scaleUpAnim = ValueAnimator.ofFloat(1f, tierImageMaxScaleFloat).apply {
                                        duration = 300
                                        addUpdateListener { scaleAnimator ->
                                            val scale = scaleAnimator.animatedValue as Float
                                            image.scaleX = scale
                                            image.scaleY = scale
                                            image.alpha = 1f
                                        }
                                        start()
                                    }
                                    // getChildAt returns null for index -1, so the first image has
                                    // no previous image to shrink.
                                    val previousImage = tierImages.getChildAt(index - 1)
                                    if (previousImage != null && !downAnimationStarted.contains(index - 1)) {
                                        downAnimationStarted.add(index - 1)
                                        scaleDownAnim = ValueAnimator.ofFloat(tierImageMaxScaleFloat, 1f).apply {
                                            duration = 300
                                            addUpdateListener { scaleAnimator ->
                                                val scale = scaleAnimator.animatedValue as Float
                                                previousImage.scaleX = scale
                                                previousImage.scaleY = scale
                                                previousImage.alpha = 0.45f
                                            }
                                            start()
                                        }
                                    }
                                }
                            }
                        }
                        start()
                    }
                }
            }
        }, 500)
    }
    /**
     * Only the update listeners are removed, so older animators run to their end without changing
     * the views.
     */
    fun stopAnimation() {
        progressAnimator?.removeAllUpdateListeners()
        scaleUpAnim?.removeAllUpdateListeners()
        scaleDownAnim?.removeAllUpdateListeners()
        upAnimationStarted.clear()
        downAnimationStarted.clear()
    }
    /**
     * Returns the bar to 0, the points text to 0 and each tier image to scale 1 and alpha 0.45. It
     * runs on detach and whenever a page other than 2 is selected.
     */
    fun resetTierAnimation(){
        stopAnimation()
        val lastPointValue = 0L
        view?.findViewById<TickSeekBar>(R.id.tierProgressBar)?.setProgress(0.0f)
        val formatter = DecimalFormat("#,###,###")
        view?.findViewById<TextView>(R.id.tvCurrentStatusPoints)?.text = "· ${VenueConfigPref.statusPointsText!!.uppercase()} ${formatter.format(lastPointValue)} ·"
        view?.findViewById<LinearLayout>(R.id.llTierImagesBackground)?.forEach { cView ->
            cView.scaleX = 1.0f
            cView.scaleY = 1.0f
            cView.alpha = 0.45f
        }
        view?.findViewById<LinearLayout>(R.id.llTierImagesBackground)?.requestLayout()
    }
}
