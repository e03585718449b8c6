package com.elvitor.softphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager

/** The app's notifications: incoming and missed calls, and the foreground service's. */
object Notifications {
    private const val CALLS = "calls"
    private const val MISSED = "missed"
    private const val SERVICE = "service"
    // One incoming-call notification at a time; the service's is id 1 (PhoneService).
    private const val INCOMING_ID = 2
    private const val MISSED_ID = 3

    private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun createChannels(ctx: Context) {
        val ring = NotificationChannel(CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
        }
        nm(ctx).createNotificationChannels(listOf(ring,
            NotificationChannel(MISSED, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(SERVICE, "Phone running", NotificationManager.IMPORTANCE_LOW)))
    }

    // Opens MainActivity with the action and the call id, as handleCallIntent reads them.
    private fun open(ctx: Context, action: String, callId: Int): PendingIntent =
        PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java)
            .setAction(action).putExtra("call", callId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // Broadcasts the action to CallActionReceiver, without opening the app.
    private fun broadcast(ctx: Context, action: String, callId: Int): PendingIntent =
        PendingIntent.getBroadcast(ctx, 0, Intent(ctx, CallActionReceiver::class.java)
            .setAction(action).putExtra("call", callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun builder(ctx: Context, channel: String, icon: Int, title: String, text: String) =
        Notification.Builder(ctx, channel).setSmallIcon(icon).setContentTitle(title).setContentText(text)

    private fun action(ctx: Context, icon: Int, label: String, intent: PendingIntent) =
        Notification.Action.Builder(Icon.createWithResource(ctx, icon), label, intent).build()

    /** Without [alert], an incoming notification already up is updated silently. */
    fun showIncoming(ctx: Context, callId: Int, who: String, alert: Boolean = true) {
        val show = open(ctx, "com.elvitor.softphone.SHOW_CALL", callId)
        nm(ctx).notify(INCOMING_ID, builder(ctx, CALLS, R.drawable.ic_call, "Incoming call", who)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(!alert)
            .setContentIntent(show)
            .setFullScreenIntent(show, true)
            .addAction(action(ctx, R.drawable.ic_call_end, "Decline",
                broadcast(ctx, "com.elvitor.softphone.DECLINE", callId)))
            .addAction(action(ctx, R.drawable.ic_call, "Answer",
                open(ctx, "com.elvitor.softphone.ANSWER", callId)))
            .build())
    }

    fun cancelIncoming(ctx: Context) = nm(ctx).cancel(INCOMING_ID)

    fun showMissed(ctx: Context, who: String) {
        nm(ctx).notify(MISSED_ID, builder(ctx, MISSED, R.drawable.ic_call_end, "Missed call", who)
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(open(ctx, Intent.ACTION_MAIN, -1))
            .build())
    }

    /** The foreground service's notification, showing the status. */
    fun service(ctx: Context, text: String): Notification =
        builder(ctx, SERVICE, R.drawable.ic_call, ctx.getString(R.string.app_name), text)
            .setOngoing(true)
            .setContentIntent(open(ctx, Intent.ACTION_MAIN, -1))
            .addAction(action(ctx, R.drawable.ic_call_end, "Exit",
                broadcast(ctx, "com.elvitor.softphone.EXIT", -1)))
            .build()
}
