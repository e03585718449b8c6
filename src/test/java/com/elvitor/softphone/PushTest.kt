package com.elvitor.softphone

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.CheckBox
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import gtsoftphone.FarEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The service is built with a Firebase-style message intent. Call-id "c1" matches the text3 of
     * the engine's later incoming call, so that call is tied to this push.
     */
    private fun push(type: String) {
        Robolectric.buildService(PushService::class.java, Intent(FirebaseMessagingService.ACTION_MESSAGE)
            .putExtra("type", type).putExtra("call-id", "c1").putExtra("caller", "sip:2001@pbx.test")
            .putExtra("display-name", "Alice")).create().startCommand(0, 1)
        idle()
    }

    private fun calls() = PhoneCore.callLog.entries.map { it.number to it.type }

    @Test
    fun pushWakesTheAccountAndTheNextCallTakesItOver() {
        val app = RuntimeEnvironment.getApplication()
        // No FirebaseApp exists until one is set up. Its project id is stored as pushProject.
        FirebaseApp.initializeApp(app, FirebaseOptions("northwind-push"))
        val c = launch()
        val a = c.get()
        a.startAccount("1001")
        waitFor("registration") { PhoneCore.regState == 2 }
        PhoneCore.settings.logToFile = true
        PhoneCore.applyLogFile()
        a.root().tap("Advanced")
        val sheet = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView
        (sheet.find("Wake by push") as CheckBox).isChecked = true
        sheet.tap("OK")
        assertEquals(FirebaseMessaging.getInstance().token.result, PhoneCore.settings.pushToken)
        assertEquals("northwind-push", PhoneCore.settings.pushProject)
        waitFor("push registration") { a.root().shows("Registered 1001@pbx.test (push)") }
        // With push on, the foreground PhoneService is stopped, and the account stays reachable by
        // push.
        assertEquals(PhoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        c.pause().stop()
        // Removing the task ends the running core. The next push must start it again.
        Robolectric.buildService(PhoneService::class.java).create().get().onTaskRemoved(null)
        assertNull(PhoneCore.running)
        val nm = shadowOf(PhoneCore.app.getSystemService(NotificationManager::class.java))
        push("call")
        assertNotNull(PhoneCore.running)
        val n = nm.getNotification(2)
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TEXT))
        c.newIntent(shadowOf(n.actions[1].actionIntent).savedIntent)
        idle()
        // The call answered from the notification is answered as soon as the engine reports it.
        val id = FarEnd.event(2, text = "sip:2001@pbx.test", text2 = "Alice", text3 = "c1")
        idle()
        assertEquals(4, PhoneCore.lines[0]?.state)
        FarEnd.event(3, id, state = 6)
        idle()
        assertEquals("2001" to 1, calls()[0])

        push("call")
        nm.getNotification(2).actions[0].actionIntent.send()
        // A call declined from its push is rejected when it arrives and logged as not answered.
        FarEnd.event(2, text = "sip:2001@pbx.test", text3 = "c1")
        idle()
        assertNull(PhoneCore.lines[0])
        assertEquals(listOf("2001" to 2, "2001" to 1), calls().take(2))
        assertTrue(logText().contains("reject"))

        push("call")
        // A cancel push logs the call as missed and shows the missed-call notification with the
        // caller's display name.
        push("cancel")
        assertEquals(3, calls().size)
        assertEquals("Alice", nm.getNotification(3).extras.getString(Notification.EXTRA_TEXT))
        push("call")
        // A push call that never arrives is logged as missed within 31 s.
        idleFor(31_000)
        assertEquals(listOf("2001" to 2, "2001" to 2), calls().take(2))

        // The split size is one more than the number of "reregister" lines.
        val before = logText().split("reregister").size
        push("refresh")
        waitFor("re-registration") { logText().split("reregister").size == before + 1 }
    }
}
