package com.taldeno.venues.activities.signup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.birbit.android.jobqueue.JobManager
import com.taldeno.venues.App
import com.taldeno.venues.Config
import com.taldeno.venues.R
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.rest.PEService
import javax.inject.Inject

/**
 * Launcher: shows the splash for Config.SPLASH_SCREEN_LENGTH ms, then opens sign-up for a new
 * install or PIN entry for a signed-up member, and closes behind it.
 */
class SplashActivity : AppCompatActivity() {

    @Inject
    lateinit var peService: PEService

    @Inject
    lateinit var jobManager: JobManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        App.getActivityComponent().inject(this)
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = if (UserPref.isSignedUp) {
                Intent(this, PinActivity::class.java).putExtra(PhoneSignUpActivity.SIGN_UP_MODE_KEY, false)
            } else {
                Intent(this, PhoneSignUpActivity::class.java)
            }
            startActivity(intent)
            finish()
        }, Config.SPLASH_SCREEN_LENGTH)
    }
}
