// Stand-in for Firebase's messaging service (Google's push service): not Firebase itself.
// A delivered message is an intent with the action below; its string extras are the data.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Delivers on the calling thread, unlike Firebase, which hands messages to a worker thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_MESSAGE) {
            val extras = intent.extras
            val data = extras?.keySet()?.associateWith { extras.getString(it) ?: "" } ?: emptyMap()
            onMessageReceived(RemoteMessage(data))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT"
    }
}

/** Stand-in: a pushed message and its data. */
class RemoteMessage(val data: Map<String, String>)
