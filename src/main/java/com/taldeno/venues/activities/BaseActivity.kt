package com.taldeno.venues.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.birbit.android.jobqueue.JobManager
import com.taldeno.venues.App
import com.taldeno.venues.rest.PEService
import org.greenrobot.eventbus.EventBus
import javax.inject.Inject

/**
 * Sets the layout, injects jobManager and peService, and keeps the activity registered on the
 * EventBus while it is started when shouldSubscribeEventBus() is true.
 */
abstract class BaseActivity : AppCompatActivity() {

    @Inject
    lateinit var jobManager: JobManager

    @Inject
    lateinit var peService: PEService

    abstract fun getLayoutResource(): Int

    open fun shouldSubscribeEventBus(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResource())
        App.getActivityComponent().inject(this)
    }

    override fun onStart() {
        super.onStart()
        if (shouldSubscribeEventBus()) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        if (shouldSubscribeEventBus()) EventBus.getDefault().unregister(this)
    }
}
