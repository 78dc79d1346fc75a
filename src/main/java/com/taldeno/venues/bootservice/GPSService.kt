/*
 * A started service that keeps itself in the foreground with a low-importance location
 * notification. On creation it queues one job to fetch geofences.
 */
package com.taldeno.venues.bootservice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.birbit.android.jobqueue.JobManager
import com.taldeno.venues.App
import com.taldeno.venues.jobs.GetGeofencesJob
import javax.inject.Inject

/**
 * Runs in the foreground (GPS_MODE is FOREGROUND) and stores the venue's geofences.
 */
class GPSService : Service() {

    @Inject
    lateinit var jobManager: JobManager

    override fun onCreate() {
        super.onCreate()
        App.getActivityComponent().inject(this)
        // Notification channels exist only from API 26, and there a notification needs an existing
        // channel to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW))
        }
        // startForeground needs a notification and a non-zero id; 1 is the id used here.
        startForeground(1, NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Location on")
                .build())
        jobManager.addJobInBackground(GetGeofencesJob())
    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed, and onCreate then
     * queues another geofence job.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "gps"
    }
}
