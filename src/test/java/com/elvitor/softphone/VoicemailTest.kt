package com.elvitor.softphone

import android.widget.EditText
import gtsoftphone.FarEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoicemailTest {
    @Test
    fun voicemailKeyCallsTheServersOrSavedNumberOnAFreeLine() {
        val a = started()
        val r = a.root()
        r.tap("Voicemail")
        assertTrue(r.shows("Line 1: idle\nSet the voicemail number under Options"))
        // Type 12 reports voicemail: code 2 new, state 5 old, and text is the server's voicemail
        // address.
        FarEnd.event(12, state = 5, code = 2, flags = 1, text = "sip:*97@pbx.test")
        idle()
        assertTrue(r.shows("2 new"))
        assertTrue(r.shows("Line 1: idle\nVoicemail: 2 new, 5 old"))
        r.tap("Voicemail")
        // With no saved number, the key dials the user part of the server's address.
        assertEquals("*97", PhoneCore.lines[0]?.number)
        r.tap("Voicemail")
        assertEquals(1, PhoneCore.selected)
        assertEquals("*97", PhoneCore.lines[1]?.number)
        r.tap("Voicemail")
        // With both lines busy, the key only shows a message.
        assertTrue(r.shows("Line 2: Talking 00:00  *97\nLine 1: Talking 00:00  *97\nBoth lines are busy"))

        r.tap("Options")
        // A saved voicemail number (field 6) takes the place of the server's.
        r.all().filterIsInstance<EditText>()[6].setText("*98")
        r.tap("Start")
        waitFor("registration") { PhoneCore.regState == 2 }
        r.tap("Voicemail")
        assertEquals("*98", PhoneCore.lines[PhoneCore.selected]?.number)
    }
}
