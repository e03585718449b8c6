package com.elvitor.softphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles notification actions (decline an incoming call, exit the app)
 * without opening the app.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The receiver can run when no activity is open, so the core is initialised before any
        // action.
        PhoneCore.init(ctx)
        when (intent.action) {
            "com.elvitor.softphone.DECLINE" ->
                PhoneCore.declineFromNotification(intent.getIntExtra("call", -1))
            "com.elvitor.softphone.EXIT" -> {
                PhoneCore.exit()
                // This closes the task too when an activity is alive; with no activity, only the
                // core exits.
                MainActivity.current?.get()?.finishAndRemoveTask()
            }
        }
    }
}
