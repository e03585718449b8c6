package com.elvitor.softphone

import android.app.AlertDialog
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdvancedTest {
    @Test
    fun sheetSavesSwitchesLogsSharesTestsAudioAndExits() {
        val a = started()
        val r = a.root()
        fun sheet() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).window!!.decorView
        r.tap("Advanced")
        assertTrue(sheet().shows("Not in this build: it needs Firebase"))
        assertFalse(sheet().find("Wake by push").isEnabled)
        listOf("Auto answer", "Do not disturb", "Save SIP log").forEach { (sheet().find(it) as CheckBox).isChecked = true }
        sheet().tap("OK")
        assertTrue(PhoneCore.settings.autoAnswer && PhoneCore.settings.doNotDisturb && PhoneCore.settings.logToFile)
        assertTrue(r.shows("DND AA"))
        assertTrue(r.shows("Line 1: idle\nSIP log: saving to Logs/sip-log.txt"))
        val log = File(a.getExternalFilesDir(null), "Logs/sip-log.txt")
        assertTrue(log.readText().contains("log file ${log.path}"))

        r.tap("Advanced")
        sheet().tap("Share SIP log")
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(log.readText(), a.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        a.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("sip-log.txt", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(log.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }

        r.tap("Advanced")
        sheet().tap("Audio test")
        assertTrue(PhoneCore.audioTest)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, a.getSystemService(AudioManager::class.java).mode)
        assertTrue(log.readText().contains("audio test 1"))

        log.appendBytes(ByteArray(5 * 1024 * 1024))
        idleFor(90_000)
        assertTrue(File(log.parentFile, "sip-log.1.txt").length() > 5 * 1024 * 1024)
        assertTrue(log.length() < 1024)

        r.tap("Advanced")
        sheet().tap("Exit")
        assertNull(PhoneCore.running)
        assertTrue(a.isFinishing)
        waitFor("un-registration") { log.readText().contains("event 1 call 0 state 0") }
    }
}
