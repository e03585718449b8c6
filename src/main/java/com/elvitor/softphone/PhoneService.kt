package com.elvitor.softphone

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * A foreground service that keeps the softphone process running in the background.
 * It owns nothing but the notification. When asked, it also holds the microphone
 * foreground-service type so audio capture keeps working once the activity is hidden.
 */
class PhoneService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "Starting..."
        val notification = Notifications.service(this, text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Always claim phoneCall. Claim the microphone type only when asked for
            // and the RECORD_AUDIO grant is held.
            try {
                // The mic flag only asks for the microphone type; types() still checks the runtime
                // grant.
                startForeground(1, notification, types(intent?.getBooleanExtra(EXTRA_MIC, false) == true))
            } catch (_: SecurityException) {
                // Stay alive on phoneCall alone rather than crashing.
                startForeground(1, notification, types(mic = false))
            }
        } else {
            // Before Q there are no service types, so a plain foreground start is used.
            startForeground(1, notification)
        }
        // Do not restart on its own.
        return START_NOT_STICKY
    }

    /**
     * When the task is swiped from Recents, suspend the engine in push mode,
     * otherwise shut it down, then stop the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Makes sure PhoneCore is set up before it is read, since the task may be removed without
        // an activity still running.
        PhoneCore.init(this)
        if (PhoneCore.pushMode) {
            PhoneCore.suspend()
        } else {
            PhoneCore.exit()
        }
        // Called after the engine is suspended or shut down, so the notification goes only once
        // the engine work is done.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    private fun types(mic: Boolean): Int {
        var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        // The microphone type constant is used only from R, so below R just phoneCall is claimed.
        if (mic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            // The microphone type needs the RECORD_AUDIO permission granted at runtime.
            t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        return t
    }

    companion object {
        const val EXTRA_TEXT = "text"
        const val EXTRA_MIC = "mic"

        /** Promote the process to foreground. With [mic] set, the microphone type is claimed too. */
        fun start(ctx: Context, text: String, mic: Boolean): Boolean {
            // Starting a foreground service from the background can throw
            // `IllegalStateException`; returning false lets the caller try again later.
            return try {
                val i = Intent(ctx, PhoneService::class.java)
                    .putExtra(EXTRA_TEXT, text)
                    .putExtra(EXTRA_MIC, mic)
                // The service must call startForeground soon after this, which onStartCommand does
                // on every start.
                ctx.startForegroundService(i)
                true
            } catch (e: IllegalStateException) {
                Log.w("PhoneService", "cannot start the foreground service now: $e")
                false
            }
        }

        /** Change the notification text without re-running the start logic. */
        fun update(ctx: Context, text: String) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Same id 1 as startForeground, so this replaces the running notification instead of
            // adding one.
            nm.notify(1, Notifications.service(ctx, text))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PhoneService::class.java))
        }

    }
}
