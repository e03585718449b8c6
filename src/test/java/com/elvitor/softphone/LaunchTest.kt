package com.elvitor.softphone

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun firstLaunchShowsStartScreenThenAccountPage() {
        val a = launch().get()
        val logo = a.root().find("Northwind Telephony")
        assertTrue(a.root().find("SIP Account").isShown)
        // The start screen is gone by 2900 ms.
        idleFor(2900)
        assertFalse(logo.isShown)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("Incoming calls on the lock screen",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val nm = a.getSystemService(NotificationManager::class.java)
        // The first launch creates three notification channels.
        assertEquals(3, nm.notificationChannels.size)
        // With no account started yet, the phone page is not shown.
        assertFalse(a.root().shows("Phone"))
    }
}
