/*
 * Connects Firebase Cloud Messaging to PhoneCore. Token changes and incoming data messages are
 * posted onto PhoneCore.handler, where PhoneCore.init(this) runs before the token or push details
 * are handed over. The companion lets other code check for a configured Firebase app and fetch the
 * current token on demand.
 */
package com.elvitor.softphone

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM delivery for push wakeups.
 */
class PushService : FirebaseMessagingService() {

    companion object {
        fun available(ctx: Context): Boolean = FirebaseApp.getApps(ctx).isNotEmpty()

        private fun projectId(): String =
            FirebaseApp.getInstance().options.projectId ?: ""

        /** Fetch the current FCM token and hand it to the core. */
        fun refreshToken(ctx: Context) {
            // Without an initialized Firebase app, no token is requested.
            if (!available(ctx)) return
            // The token arrives asynchronously; on failure only a warning is logged and the core
            // is not called.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                if (t.isSuccessful) PhoneCore.onPushToken(t.result, projectId())
                else Log.w("PushService", "no FCM token: ${t.exception}")
            }
        }
    }

    override fun onNewToken(token: String) {
        PhoneCore.handler.post {
            PhoneCore.init(this)
            PhoneCore.onPushToken(token, projectId())
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        PhoneCore.handler.post {
            PhoneCore.init(this)
            // Missing keys fall back to "call" for the type and to empty strings for the rest.
            PhoneCore.onPush(
                d["type"] ?: "call", d["call-id"] ?: "",
                d["caller"] ?: "",
                d["display-name"] ?: "")
        }
    }
}
