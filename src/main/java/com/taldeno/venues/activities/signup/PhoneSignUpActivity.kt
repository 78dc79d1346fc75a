/*
 * Drives a phone-based sign-up in three steps, all typed on an on-screen number keypad whose
 * listener appends to or trims one of three strings chosen by currentEntryState. Once the typed
 * mobile number parses as valid for AU, it is checked with the server. A found, unique number
 * sends an SMS straight away, while a shared one first asks for a membership number. Each server
 * call runs blocking on an io thread and its reply is handled on the main thread, which switches
 * the state, scrolls the paged container or shows the shared status panel. The SMS code comes from
 * the keypad or from the SMS user consent flow; six characters trigger verification, which stores
 * the user ids and opens PinActivity.
 */
package com.taldeno.venues.activities.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.utils.MDUtil.textChanged
import com.chibatching.kotpref.bulk
import com.davidmiguel.numberkeyboard.NumberKeyboardListener
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.mikepenz.iconics.utils.colorInt
import com.mikepenz.iconics.utils.sizeDp
import com.taldeno.venues.App
import com.taldeno.venues.BuildConfig
import com.taldeno.venues.R
import com.taldeno.venues.activities.BaseActivity
import com.taldeno.venues.events.AppThemeEvent
import com.taldeno.venues.extensions.children
import com.taldeno.venues.extensions.contains
import com.taldeno.venues.extensions.getStatusBarHeight
import com.taldeno.venues.extensions.setupConnectionListener
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.preferences.VenueConfigPref
import com.taldeno.venues.rest.request.SendSmsUserRequestBody
import com.taldeno.venues.rest.request.VerifyPhoneNumberRequestBody
import com.taldeno.venues.rest.request.VerifySmsSignUpRequestBody
import com.taldeno.venues.utilities.Installation
import com.taldeno.venues.utilities.dpToPixels
import com.vladan.networkchecker.NetworkLiveData

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_signup_phone.*
import kotlinx.android.synthetic.main.activity_signup_phone.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhoneSignUpActivity : BaseActivity() {

  /**
   * Steps of the flow; the value in currentEntryState decides which string and field each keypad
   * press edits.
   */
  enum class EntryStates { MOBILE_NUMBER,
                           ACCOUNT_NUMBER,
                           SMS_CODE
  }

  /**
   * Request code for the consent activity started by the SMS receiver; onActivityResult reads the
   * message only for this code.
   */
  val REQ_USER_CONSENT = 1051
  private val networkLiveData = NetworkLiveData.get()
  private val phoneUtil = PhoneNumberUtil.getInstance()
  /**
   * Starts on the mobile step; only goToAccountNumberEntry and goToSmsNumberEntry change it.
   */
  private var currentEntryState = EntryStates.MOBILE_NUMBER
  /**
   * Holds the number as shown, with spaces added by the keypad listener, e.g. "0412 345 678"; this
   * spaced text is what doSendSmsSignUpRequest sends.
   */
  private var mobileNumber = ""
  private var cmsPlayerId = ""
  private var smsCode = ""
  val MOBILE_ERROR_MESSAGE =
      "Apologies, your mobile number is not on record.\nPlease see Reception Staff at Club"
  val CMSPLAYERID_ERROR_MESSAGE =
      "Apologies, this phone number does not match the provided membership number. Please see Reception Staff at Club"
  val SMSCODE_ERROR_MESSAGE = "Sorry, the SMS code was incorrect, please try again"
  /**
   * The verify button appears, and a tap on it sends the SMS request, only once the membership
   * number has at least this many digits.
   */
  val CMSPLAYERID_MIN_LENGTH = 2
  /**
   * Keeps the status panel after it is taken out of the layout, so the show and hide methods can
   * add it back and remove it again.
   */
  private lateinit var llStatusMessageContainerView: ViewGroup
  /**
   * Null until the first SMS step; kept so it can be unregistered on a repeat and in onDestroy.
   */
  private var smsBroadcastReceiver: SmsBroadcastReceiver? = null

  override fun getLayoutResource(): Int = R.layout.activity_signup_phone

  override fun shouldSubscribeEventBus(): Boolean = true

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    Installation.generateNewId(App.get.applicationContext)
    App.activityComponent.inject(this)
    // Each page is set to the device width, so scroll offsets that are multiples of
    // UserPref.deviceWidth land on whole pages.
    hsvPageContainer.children.forEach {
      it.layoutParams.width = UserPref.deviceWidth
    }
    setupVenueColorTheme()
    val phoneIcon = IconicsDrawable(this, FontAwesome.Icon.faw_phone).apply {
      colorInt = Color.WHITE
      sizeDp = 22
      alpha = 0xB3
    }
    etPhoneNumber.setCompoundDrawablesRelativeWithIntrinsicBounds(phoneIcon, null, null, null)
    etPhoneNumber.compoundDrawablePadding = dpToPixels(12)
    val cardIcon = IconicsDrawable(this, FontAwesome.Icon.faw_address_card).apply {
      colorInt = Color.WHITE
      sizeDp = 22
      alpha = 0xB3
    }
    etCmsPlayerId.setCompoundDrawablesRelativeWithIntrinsicBounds(cardIcon, null, null, null)
    etCmsPlayerId.compoundDrawablePadding = dpToPixels(12)
    // Pushes the logo below the status bar, since the layout-fullscreen flag set above lets
    // content draw under it.
    val signUpLogoParams = signUpLogo.layoutParams as ViewGroup.MarginLayoutParams
    signUpLogoParams.topMargin = getStatusBarHeight(this)
    signUpLogo.layoutParams = signUpLogoParams
    llStatusMessageContainerView = llStatusMessageContainer
    // The status panel starts hidden by being out of the view tree, not by its visibility.
    clSignUpContainer.removeView(llStatusMessageContainerView)
    tvMobileSignUp.text = "Sign in using your mobile number registered\nwith Sample Club"
    // Consuming every touch keeps the fields from reacting to taps, so their text changes only
    // through the number keyboard below.
    etPhoneNumber.setOnTouchListener { _, _ -> true }
    etCmsPlayerId.setOnTouchListener { _, _ -> true }
    btnVerifyCmsPlayerId.setOnClickListener {
      // Sends mobileNumber and cmsPlayerId together, so a 204 reply means the pair does not match.
      if (cmsPlayerId.length >= CMSPLAYERID_MIN_LENGTH) {
        showLoadingMessage("Checking Member Number")
        doSendSmsSignUpRequest()
      }
    }
    // Fires on any text change that leaves six characters, whether from the keypad or from the
    // consent result; it sends the smsCode string, which both paths set before they set the text.
    smsCodeEntryView.textChanged { text ->
      if (text.length == 6) {
        doVerifySmsSignUpRequest(smsCode)
      }
    }
    numberKeyboard.setListener(object : NumberKeyboardListener {
      override fun onLeftAuxButtonClicked() {
      }

      // Every digit hides any status panel first, then appends to the string of the current step
      // and writes it back with the cursor at the end.
      override fun onNumberClicked(number: Int) {
        println("XXX num clicked: $number")
        hideStatusMessageViews()
        when (currentEntryState) {
          EntryStates.MOBILE_NUMBER -> {
            if (!etPhoneNumber.isFocused) {
              etPhoneNumber.requestFocus()
            }
            mobileNumber += number
            etPhoneNumber.setText(mobileNumber)
            etPhoneNumber.setSelection(mobileNumber.length)
            // A space is appended after the 4th and 8th characters of a 04 number ("0412" becomes
            // "0412 ", "0412 345" becomes "0412 345 ") and after the 5th and 9th of a 61 number
            // ("61412" becomes "61412 "), so the lengths count spaces already added.
            if (mobileNumber.startsWith("04")) {
              if (mobileNumber.length == 4 || mobileNumber.length == 8) {
                mobileNumber += " "
                etPhoneNumber.setText(mobileNumber)
                etPhoneNumber.setSelection(mobileNumber.length)
              }
            } else if (mobileNumber.startsWith("61")) {
              if (mobileNumber.length == 5 || mobileNumber.length == 9) {
                mobileNumber += " "
                etPhoneNumber.setText(mobileNumber)
                etPhoneNumber.setSelection(mobileNumber.length)
              }
            }
            // Parsing with region AU turns "0412 345 678" into E.164 "+61412345678"; the server is
            // asked only when the number is valid for AU, and each further digit that still leaves
            // it valid asks again.
            try {
              val numberProto = phoneUtil.parse(mobileNumber, "AU")
              val formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164)
              if (phoneUtil.isValidNumberForRegion(numberProto, "AU")) {
                doVerifyPhoneNumberRequest(formattedNumber)
              }
            } catch (ex: NumberParseException) {
              // Not a parsable number yet, wait for more digits
            }
          }
          EntryStates.ACCOUNT_NUMBER -> {
            if (!etCmsPlayerId.isFocused) {
              etCmsPlayerId.requestFocus()
            }
            cmsPlayerId += number
            etCmsPlayerId.setText(cmsPlayerId)
            etCmsPlayerId.setSelection(cmsPlayerId.length)
            // Shows the verify button from two digits, e.g. "1" keeps it hidden and "12" shows it.
            if (cmsPlayerId.length >= CMSPLAYERID_MIN_LENGTH) {
              btnVerifyCmsPlayerId.visibility = View.VISIBLE
            } else {
              btnVerifyCmsPlayerId.visibility = View.INVISIBLE
            }
          }
          EntryStates.SMS_CODE -> {
            smsCode += number
            smsCodeEntryView.setText(smsCode)
          }
        }
      }

      // The right auxiliary key acts as backspace for the current step; the left key does nothing.
      override fun onRightAuxButtonClicked() {
        hideStatusMessageViews()
        when (currentEntryState) {
          EntryStates.MOBILE_NUMBER -> {
            if (!etPhoneNumber.isFocused) {
              etPhoneNumber.requestFocus()
            }
            // A trailing space is removed together with the digit before it, so "0412 " becomes
            // "041", and the next digit is spaced again by the digit handler.
            if (mobileNumber.takeLast(1) == " ") {
              mobileNumber = mobileNumber.dropLast(2)
            } else {
              mobileNumber = mobileNumber.dropLast(1)
            }
            etPhoneNumber.setText(mobileNumber)
            etPhoneNumber.setSelection(mobileNumber.length)
            // An emptied field loses focus; dropLast on an empty string returns an empty string,
            // so extra presses change nothing.
            if (mobileNumber.length == 0) {
              etPhoneNumber.clearFocus()
            }
          }
          EntryStates.ACCOUNT_NUMBER -> {
            if (!etCmsPlayerId.isFocused) {
              etCmsPlayerId.requestFocus()
            }
            cmsPlayerId = cmsPlayerId.dropLast(1)
            etCmsPlayerId.setText(cmsPlayerId)
            etCmsPlayerId.setSelection(cmsPlayerId.length)
            if (cmsPlayerId.length < CMSPLAYERID_MIN_LENGTH) {
              btnVerifyCmsPlayerId.visibility = View.INVISIBLE
            }
            if (cmsPlayerId.length == 0) {
              etCmsPlayerId.clearFocus()
            }
          }
          // Each deletion rewrites the whole text, which also runs the textChanged watcher
          // registered above.
          EntryStates.SMS_CODE -> {
            if (!smsCodeEntryView.isFocused) {
              smsCodeEntryView.requestFocus()
            }
            smsCode = smsCode.dropLast(1)
            smsCodeEntryView.setText(smsCode)
            smsCodeEntryView.setSelection(smsCode.length)
            if (smsCode.length == 0) {
              smsCodeEntryView.clearFocus()
            }
          }
        }
      }
    })

    // Start the connection listener once the layout is ready
    this.rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {

      override fun onGlobalLayout() {
        // Removing the listener first makes the connection listener get set up once, after the
        // first layout pass.
        this@PhoneSignUpActivity.rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        this@PhoneSignUpActivity.setupConnectionListener(networkLiveData,
            connectionTopContainer, connectionMiddleContainer)
      }
    })
    // Fills the banner texts from VenueConfigPref; onMessageEvent repeats this when an
    // AppThemeEvent arrives.
    setupConnectionMessageRemoteValues()
  }

  fun setupVenueColorTheme() {
    // Tints the progress spinner, loading text and SMS code field with the venue colour resource.
    val venueStatusColorInt = ContextCompat.getColor(this, R.color.venue_status_color)
    prog2.indeterminateDrawable.setColorFilter(venueStatusColorInt, PorterDuff.Mode.SRC_IN)
    tvLoadingView.setTextColor(venueStatusColorInt)
    smsCodeEntryView.setTextColor(venueStatusColorInt)
    smsCodeEntryView.setLineColor(venueStatusColorInt)
  }

  fun setupConnectionMessageRemoteValues() {
    topBannerMessage.text = VenueConfigPref.topBannerMessage
    networkConfigHeader.text = VenueConfigPref.middleBannerHeader
    networkConfigMessage.text = VenueConfigPref.middleBannerMessage
  }

  /**
   * Runs on the main thread, as it sets view text, to refresh the banners with the current
   * VenueConfigPref values.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(event: AppThemeEvent) {
    topBannerMessage.text = VenueConfigPref.topBannerMessage
    networkConfigHeader.text = VenueConfigPref.middleBannerHeader
    networkConfigMessage.text = VenueConfigPref.middleBannerMessage
  }

  //---------- SMS auto validation code ----------
  private fun startSmsUserConsent() {
    // A null sender accepts the message from any number
    SmsRetriever.getClient(this).startSmsUserConsent(null)
    // The receiver is registered after the consent request starts; its onSuccess launches the
    // consent intent it is given, and a failure is ignored.
    registerToSmsBroadcastReceiver()
  }

  private fun registerToSmsBroadcastReceiver() {
    // A repeated SMS step replaces the receiver it registered before.
    smsBroadcastReceiver?.let { unregisterReceiver(it) }
    smsBroadcastReceiver =
        SmsBroadcastReceiver().also {
          it.smsBroadcastReceiverListener =
              object : SmsBroadcastReceiver.SmsBroadcastReceiverListener {
                override fun onSuccess(intent: Intent?) {
                  if (intent != null) {
                    startActivityForResult(intent, REQ_USER_CONSENT)
                  }
                }

                override fun onFailure() {
                }
              }
        }
    val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
    // Only a sender holding SEND_PERMISSION (Play services) is heard; another app's broadcast and
    // its intent are not. Android 14 needs the exported flag (from 13) for another app's broadcast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
    } else registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null)
  }

  override fun onDestroy() {
    // Unregisters only if an SMS step has registered a receiver.
    smsBroadcastReceiver?.let { unregisterReceiver(it) }
    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only a RESULT_OK reply carries the message; a declined consent leaves the code to be typed
    // on the keypad.
    if (requestCode == REQ_USER_CONSENT) {
      if (resultCode == Activity.RESULT_OK && data != null) {
        //That gives all message to us. We need to get the code from inside with regex
        val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        if (message != null) {
          // Finds the first six consecutive digits in the message, e.g. "Your code is 482913"
          // yields "482913"; a message with no such run leaves the code unchanged.
          val pattern = Pattern.compile("(|^)\\d{6}")
          val matcher = pattern.matcher(message)
          if (matcher.find()) {
            val pinCode = matcher.group(0)
            if (pinCode != null) {
              smsCode = pinCode
              // Setting the text triggers the six-character watcher, which sends the verification
              // request.
              smsCodeEntryView.setText(pinCode)
            }
          }
        }
      }
    }
  }

  /**
   * Both panels stay in the container and are switched by alpha; the container goes back in at
   * child index 2 only if absent, so repeated calls do not add it twice.
   */
  fun showLoadingMessage(message: String) {
    llStatusMessageContainerView.llErrorView.alpha = 0f
    llStatusMessageContainerView.llLoadingView.alpha = 1f
    llStatusMessageContainerView.llLoadingView.tvLoadingView.text = message
    if (!clSignUpContainer.contains(llStatusMessageContainerView)) {
      clSignUpContainer.addView(llStatusMessageContainerView, 2)
    }
  }

  /**
   * Mirrors showLoadingMessage, with the error panel shown instead.
   */
  fun showErrorMessage(message: String) {
    llStatusMessageContainerView.llErrorView.alpha = 1f
    llStatusMessageContainerView.llLoadingView.alpha = 0f
    llStatusMessageContainerView.llErrorView.tvErrorView.text = message
    if (!clSignUpContainer.contains(llStatusMessageContainerView)) {
      clSignUpContainer.addView(llStatusMessageContainerView, 2)
    }
  }

  /**
   * Called on every keypad press, so any message disappears as soon as the user types.
   */
  fun hideStatusMessageViews() {
    llStatusMessageContainerView.llLoadingView.alpha = 0f
    llStatusMessageContainerView.llErrorView.alpha = 0f
    if (clSignUpContainer.contains(llStatusMessageContainerView)) {
      clSignUpContainer.removeView(llStatusMessageContainerView)
    }
  }

  fun goToAccountNumberEntry() {
    currentEntryState = EntryStates.ACCOUNT_NUMBER
    // Page 1 of the paged container; page 0 is the mobile step.
    hsvSignUpStep.smoothScrollTo(UserPref.deviceWidth * 1, 0)
  }

  fun goToSmsNumberEntry() {
    currentEntryState = EntryStates.SMS_CODE
    // Jumps to page 2 at once, then animates on to page 3; the consent request starts at the same
    // time.
    hsvSignUpStep.scrollTo(UserPref.deviceWidth * 2, 0)
    hsvSignUpStep.smoothScrollTo(UserPref.deviceWidth * 3, 0)
    startSmsUserConsent()
  }

  /**
   * Shows the loading panel and runs the blocking call on an io thread. Back on the main thread, a
   * found and unique number goes straight to sending the SMS, a found but shared number opens the
   * membership number step, and an unknown number shows MOBILE_ERROR_MESSAGE. A failed reply or a
   * thrown error shows the connection message.
   */
  fun doVerifyPhoneNumberRequest(phoneNumber: String) {
    showLoadingMessage("Checking Mobile Number")
    val call = peService.signupVerifyMobileNumber(
        VerifyPhoneNumberRequestBody(phoneNumber, BuildConfig.venueId))
    Observable.fromCallable { call.execute() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          if (it.isSuccessful) {
            println("XXX found: ${it.body()?.foundNumber} unique: ${it.body()?.isUnique}")
            if (it.body()?.foundNumber == true) {
              hideStatusMessageViews()
              if (it.body()?.isUnique == true) {
                doSendSmsSignUpRequest()
              } else {
                goToAccountNumberEntry()
              }
            } else {
              showErrorMessage(MOBILE_ERROR_MESSAGE)
            }
          } else {
            showErrorMessage("Error... Can't connect to server, please try again later")
          }
        }, {
          showErrorMessage("Error... Can't connect to server, please try again later")
        })
  }

  /**
   * Sends mobileNumber and cmsPlayerId, which is still empty when the number was unique. A 200
   * reply moves on to the SMS step, 204 shows the membership mismatch message, and any other
   * success code only clears the status panel.
   */
  fun doSendSmsSignUpRequest() {
    val call = peService.signupSendSms(
        SendSmsUserRequestBody(mobileNumber, BuildConfig.venueId, cmsPlayerId))
    Observable.fromCallable { call.execute() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          if (it.isSuccessful) {
            hideStatusMessageViews()
            if (it.code() == 200) {
              // Proceed to enter sms code
              goToSmsNumberEntry()
            } else if (it.code() == 204) {
              // Error message, not matching
              showErrorMessage(CMSPLAYERID_ERROR_MESSAGE)
            }
          } else {
            println("YYY response not success")
            showErrorMessage("Error... Can't connect to server, please try again later")
          }
        }, {
          showErrorMessage("Error... Can't connect to server, please try again later")
        })
  }

  /**
   * Sends only the code and venue id. On 200, the user and verification ids from the body are
   * saved in one UserPref bulk write before PinActivity starts in sign-up mode with the code, and
   * this activity finishes so back does not return here.
   */
  fun doVerifySmsSignUpRequest(code: String) {
    val call = peService.signupVerifySms(
        VerifySmsSignUpRequestBody(code, BuildConfig.venueId))
    Observable.fromCallable { call.execute() }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          if (it.isSuccessful) {
            if (it.code() == 200) {
              // Proceed to login inside app
              UserPref.bulk {
                userId = it.body()!!.userId!!
                verificationId = it.body()!!.verificationId!!
              }
              val newIntent = Intent(this, PinActivity::class.java)
              newIntent.putExtra(SIGN_UP_MODE_KEY, true)
              newIntent.putExtra(SMS_CODE_KEY, code)
              startActivity(newIntent)
              finish()
            } else if (it.code() == 204) {
              // Error message, not matching
              showErrorMessage(SMSCODE_ERROR_MESSAGE)
            }
          } else {
            showErrorMessage("Error... Can't connect to server, please try again later")
          }
        }, {
          showErrorMessage("Error... Can't connect to server, please try again later")
        })
  }

  /**
   * Keys of the extras this activity puts on the PinActivity intent.
   */
  companion object {
    const val SIGN_UP_MODE_KEY = "101"
    const val SMS_CODE_KEY = "102"
  }
}
