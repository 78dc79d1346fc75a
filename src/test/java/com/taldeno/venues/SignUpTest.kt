/*
 * Walks the splash, phone sign-up and PIN screens under Robolectric. type() presses keys by
 * clicking the number keyboard's buttons by label, and SMS codes are read back from the back end's
 * outbox. Each step's result is checked through the activity its shadow records as started. The
 * PIN screen is built with two extras: "101" carries the sign-up flag and "102" a code.
 */
package com.taldeno.venues

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.taldeno.venues.activities.MainActivity
import com.taldeno.venues.activities.signup.PhoneSignUpActivity
import com.taldeno.venues.activities.signup.PinActivity
import com.taldeno.venues.activities.signup.SmsBroadcastReceiver
import com.taldeno.venues.activities.signup.SplashActivity
import com.taldeno.venues.preferences.PinEntryPref
import com.taldeno.venues.preferences.UserPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SignUpTest : AppTest() {

    /**
     * Each character clicks the first Button under numberKeyboard labelled with it, found
     * depth-first, with ⌫ as the delete key; a character with no key throws.
     */
    private fun type(a: Activity, keys: String) = keys.forEach { k ->
        fun find(v: View): Button? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else (v as? Button)?.takeIf { it.text.toString() == "$k" }
        find(a.findViewById(R.id.numberKeyboard)!!)!!.performClick()
    }

    /**
     * Null when the view is absent from the current step.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun signUp() = Robolectric.buildActivity(PhoneSignUpActivity::class.java).setup().get()

    private fun pin(signUp: Boolean) =
        Robolectric.buildActivity(PinActivity::class.java, Intent().putExtra("101", signUp).putExtra("102", "123456")).setup().get()

    /**
     * Takes the first run of six digits in the newest outbox message.
     */
    private fun code() = Regex("\\d{6}").find(backend.outbox().last())!!.value

    /**
     * The step counts as reached once an SmsBroadcastReceiver is registered with the application.
     */
    private fun reachSmsStep(a: Activity) =
        waitUntil { shadowOf(a.application).registeredReceivers.any { it.broadcastReceiver is SmsBroadcastReceiver } }

    private fun afterSplash(): Intent {
        val a = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing may start before the splash time has passed on the main looper.
        assertNull(shadowOf(a).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Config.SPLASH_SCREEN_LENGTH))
        assertTrue(a.isFinishing)
        return shadowOf(a).nextStartedActivity
    }

    private fun opened(a: Activity, cls: Class<*>) = shadowOf(a).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    /** Job 1: after the splash a new install opens sign-up, a signed-up member PIN entry ("101" false). */
    @Test
    fun splashRoutesNewInstallToSignUpAndSignedUpToPin() {
        assertEquals(PhoneSignUpActivity::class.java.name, afterSplash().component!!.className)
        signIn()
        val pin = afterSplash()
        assertEquals(PinActivity::class.java.name, pin.component!!.className)
        assertFalse(pin.getBooleanExtra("101", true))
    }

    /** Job 2: a unique mobile number (grouped as typed) gets an SMS; a wrong code errors, the right one stores the ids and opens PIN sign-up. */
    @Test
    fun uniqueMobileGetsSmsAndRightCodeOpensPinSignUp() {
        val a = signUp()
        type(a, "041234567")
        // The digits are grouped 4-3-3 as typed: 9 digits show as "0412 345 67". One ⌫ removes the
        // 7, and "78" completes 0412 345 678.
        assertEquals("0412 345 67", a.text(R.id.etPhoneNumber))
        type(a, "⌫78")
        assertEquals("0412 345 678", a.text(R.id.etPhoneNumber))
        reachSmsStep(a)
        val code = code()
        // Picks a code that is certain to differ from the real one.
        type(a, if (code == "000000") "111111" else "000000")
        waitUntil { a.text(R.id.tvErrorView) == a.SMSCODE_ERROR_MESSAGE }
        // Six deletes clear the wrong code before the real one is typed.
        type(a, "⌫".repeat(6) + code)
        waitUntil { a.isFinishing }
        val pin = opened(a, PinActivity::class.java)
        assertTrue(pin.getBooleanExtra("101", false))
        assertEquals(code, pin.getStringExtra("102"))
        assertEquals("u-1001", UserPref.userId)
        assertNotEquals("", UserPref.verificationId)
    }

    /** Job 2: an unknown mobile number errors; a shared one asks for the member number, where a wrong one errors and the right one gets an SMS. */
    @Test
    fun sharedMobileAsksMemberNumber() {
        val a = signUp()
        type(a, "0499999999")
        waitUntil { a.text(R.id.tvErrorView) == a.MOBILE_ERROR_MESSAGE }
        // Clears the rejected number and types one the back end shares between members.
        type(a, "⌫".repeat(12) + "0413111222")
        // The error container leaves once the new number is accepted.
        waitUntil { a.findViewById<View>(R.id.llStatusMessageContainer) == null }
        type(a, "999")
        val verify = a.findViewById<View>(R.id.btnVerifyCmsPlayerId)!!
        assertEquals(View.VISIBLE, verify.visibility)
        verify.performClick()
        waitUntil { a.text(R.id.tvErrorView) == a.CMSPLAYERID_ERROR_MESSAGE }
        // A wrong member number must send no SMS.
        assertTrue(backend.outbox().isEmpty())
        // Three deletes remove 999 before the right member number is typed.
        type(a, "⌫⌫⌫200222")
        verify.performClick()
        reachSmsStep(a)
        assertEquals(1, backend.outbox().size)
    }

    /** Job 2: only Play services (SEND_PERMISSION) is heard, and a failed retrieval is ignored; the consent result fills the code, which is verified and opens PIN sign-up. */
    @Test
    fun smsConsentResultFillsAndSendsCode() {
        val a = signUp()
        type(a, "0412345678")
        reachSmsStep(a)
        // Broadcasts SMS_RETRIEVED with the given status and a consent intent whose action is
        // "consent", then idles the main looper so the receiver runs.
        val sms = { status: Int ->
            a.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent")))
            shadowOf(Looper.getMainLooper()).idle()
        }
        sms(CommonStatusCodes.SUCCESS)
        // Until the app holds SEND_PERMISSION, the broadcast is not delivered, so no consent
        // prompt starts.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        shadowOf(App.get).grantPermissions(SmsRetriever.SEND_PERMISSION)
        sms(CommonStatusCodes.TIMEOUT)
        // A TIMEOUT status starts no prompt, even with the permission granted.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        sms(CommonStatusCodes.SUCCESS)
        val prompt = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals("consent", prompt.action)
        // Returns the newest outbox message as the consented SMS; the code in it must then fill
        // the entry view.
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, backend.outbox().last()))
        assertEquals(code(), a.text(R.id.smsCodeEntryView))
        waitUntil { a.isFinishing }
        assertEquals(code(), opened(a, PinActivity::class.java).getStringExtra("102"))
    }

    /** Job 3: sign-up mode asks for the PIN twice, a mismatch starts over, a match is stored and opens MainActivity. */
    @Test
    fun choosingPinTwiceOpensMain() {
        val a = pin(true)
        assertEquals(PinActivity.CHOOSE_PIN_TEXT, a.text(R.id.tvPinTitle))
        // Four digits complete the first entry and switch the title to the confirm prompt.
        type(a, "1234")
        assertEquals(PinActivity.CONFIRM_PIN_TEXT, a.text(R.id.tvPinTitle))
        type(a, "1235")
        assertEquals(PinActivity.PIN_MISMATCH_MESSAGE, a.text(R.id.tvPinError))
        assertEquals(PinActivity.CHOOSE_PIN_TEXT, a.text(R.id.tvPinTitle))
        // Eight digits make two entries: 1234 chosen, then 1234 confirmed.
        type(a, "12341234")
        opened(a, MainActivity::class.java)
        assertEquals("1234", UserPref.biometricsUserPinCode)
        assertTrue(UserPref.isSignedUp && PinEntryPref.hasLoggedInToday)
    }

    /** Job 3: a wrong PIN shows the error and clears the entry; the stored PIN opens MainActivity. */
    @Test
    fun wrongPinShowsErrorRightPinOpensMain() {
        signIn()
        // Clearing today's flag makes the stored PIN necessary again.
        PinEntryPref.hasLoggedInToday = false
        val a = pin(false)
        assertEquals(PinActivity.ENTER_PIN_TEXT, a.text(R.id.tvPinTitle))
        type(a, "9999")
        assertEquals(PinActivity.WRONG_PIN_MESSAGE, a.text(R.id.tvPinError))
        // The wrong entry is cleared and no screen is started.
        assertEquals("", a.text(R.id.pinEntryView))
        assertNull(shadowOf(a).nextStartedActivity)
        type(a, "1234")
        opened(a, MainActivity::class.java)
        assertTrue(PinEntryPref.hasLoggedInToday)
    }
}
