package com.elvitor.softphone

import android.app.Notification
import android.app.NotificationManager
import gtsoftphone.FarEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Test
    fun serviceRunsWithTheAccountFollowsStatusAndExits() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val a = launch().get()
        a.startAccount("1001")
        // Robolectric does not run started services, so the test builds PhoneService from the
        // recorded intent.
        val start = app.nextStartedService
        assertEquals(PhoneService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(PhoneService::class.java, start).create().startCommand(0, 1).get()
        assertEquals("Registering 1001@pbx.test...",
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        waitFor("registration") { PhoneCore.regState == 2 }
        // Type 1 is a registration event. State 4 with code 503 is reported as a failure.
        FarEnd.event(1, state = 4, code = 503, text = "Service Unavailable")
        idle()
        // Notification 1 is the service's status.
        val n = shadowOf(PhoneCore.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Registration failed: 503 Service Unavailable", n.extras.getString(Notification.EXTRA_TEXT))

        // Exit stops the core and the service, clears phoneOn and finishes the activity.
        n.actions.single { it.title == "Exit" }.actionIntent.send()
        idle()
        assertNull(PhoneCore.running)
        assertFalse(PhoneCore.settings.phoneOn)
        assertEquals(PhoneService::class.java.name, app.nextStoppedService.component!!.className)
        assertTrue(a.isFinishing)

        launch().get().startAccount("1001")
        assertTrue(PhoneCore.settings.phoneOn)
        // Removing the task likewise turns the phone off, and the service stops itself.
        service.onTaskRemoved(null)
        assertNull(PhoneCore.running)
        assertFalse(PhoneCore.settings.phoneOn)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
