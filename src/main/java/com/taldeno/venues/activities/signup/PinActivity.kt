/*
 * Collects four keypad digits and acts once the fourth arrives. In log-in mode it checks them
 * against the stored PIN; in sign-up mode it runs a choose-then-confirm pair of entries. pin holds
 * the digits typed so far and is cleared after each full entry, and chosenPin holds the first
 * sign-up entry. A correct PIN or a matching confirmation records the day's login and replaces
 * this screen with MainActivity.
 */
package com.taldeno.venues.activities.signup

import android.content.Intent
import android.os.Bundle
import com.davidmiguel.numberkeyboard.NumberKeyboardListener
import com.taldeno.venues.R
import com.taldeno.venues.activities.BaseActivity
import com.taldeno.venues.activities.MainActivity
import com.taldeno.venues.preferences.PinEntryPref
import com.taldeno.venues.preferences.UserPref
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_pin.*

/**
 * PIN entry on the number keypad. With extra "101" true (sign-up, "102" the SMS code) the member
 * chooses a PIN and enters it again; otherwise the PIN is checked against the stored one.
 */
class PinActivity : BaseActivity() {

    private var signUpMode = false
    var smsCode: String? = null
    private var pin = ""
    private var chosenPin: String? = null

    override fun getLayoutResource(): Int = R.layout.activity_pin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signUpMode = intent.getBooleanExtra(PhoneSignUpActivity.SIGN_UP_MODE_KEY, false)
        smsCode = intent.getStringExtra(PhoneSignUpActivity.SMS_CODE_KEY)
        tvPinTitle.text = if (signUpMode) CHOOSE_PIN_TEXT else ENTER_PIN_TEXT
        numberKeyboard.setListener(object : NumberKeyboardListener {
            override fun onNumberClicked(number: Int) {
                if (pin.length == PIN_DIGITS) return
                tvPinError.text = ""
                // Each digit 0 to 9 is appended as text, so "12" followed by 3 gives "123".
                pin += number
                pinEntryView.setText(pin)
                if (pin.length == PIN_DIGITS) onPinEntered()
            }

            override fun onLeftAuxButtonClicked() {
            }

            override fun onRightAuxButtonClicked() {
                // dropLast on an empty pin leaves it empty, so backspace on no digits does
                // nothing.
                pin = pin.dropLast(1)
                pinEntryView.setText(pin)
            }
        })
    }

    private fun onPinEntered() {
        val entered = pin
        // Cleared before the check, so every outcome starts the next entry from zero digits.
        pin = ""
        pinEntryView.setText(pin)
        when {
            // A wrong PIN only shows the error; the member can retry without limit.
            !signUpMode -> if (entered == UserPref.biometricsUserPinCode) logIn() else tvPinError.text = WRONG_PIN_MESSAGE
            chosenPin == null -> {
                chosenPin = entered
                tvPinTitle.text = CONFIRM_PIN_TEXT
            }
            // Example: choosing 1234 and then entering 1234 stores the PIN and marks the member
            // signed up, while entering 1243 falls to the mismatch branch.
            chosenPin == entered -> {
                UserPref.biometricsUserPinCode = entered
                UserPref.isSignedUp = true
                logIn()
            }
            else -> {
                // Discards the first choice, so the member must choose and confirm again from the
                // start.
                chosenPin = null
                tvPinTitle.text = CHOOSE_PIN_TEXT
                tvPinError.text = PIN_MISMATCH_MESSAGE
            }
        }
    }

    /**
     * Records today's login, so MainActivity's daily check does not ask again, and opens it.
     */
    private fun logIn() {
        // Stores today's local date as day/month/year text together with the flag.
        PinEntryPref.dayStringKey = SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().time)
        PinEntryPref.hasLoggedInToday = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        const val PIN_DIGITS = 4
        const val CHOOSE_PIN_TEXT = "Choose a 4-digit PIN"
        const val CONFIRM_PIN_TEXT = "Enter your new PIN again"
        const val ENTER_PIN_TEXT = "Enter your PIN"
        const val PIN_MISMATCH_MESSAGE = "The PINs did not match, please choose your PIN again"
        const val WRONG_PIN_MESSAGE = "Incorrect PIN, please try again"
    }
}
