package com.elvitor.softphone

import gtsoftphone.FarEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EngineReportsTest {
    @Test
    fun engineReportsShowOnThePad() {
        val a = started()
        val r = a.root()
        fun report(type: Int, id: Int = 0, state: Int = 0, code: Int = 0, flags: Int = 0, digit: Char = '0',
                   text: String = "", text2: String = "") {
            FarEnd.event(type, id, state, code, flags, digit, text, text2)
            idle()
        }
        report(1, state = 4, code = 403, text = "Forbidden")
        assertTrue(r.shows("Registration failed: 403 Forbidden"))
        assertEquals(false, PhoneCore.statusDot())

        a.dial("1002")
        val id = PhoneCore.lines[0]!!.id
        report(4, id, flags = 2)
        assertTrue(r.shows("Line 1: Held by peer 00:00  1002"))
        report(4, id, flags = 4)
        assertTrue(r.shows("Line 1: Talking 00:00 SRTP  1002"))
        report(5, id, digit = '7')
        assertTrue(r.shows("Line 1: Talking 00:00 SRTP  1002\nDTMF received: 7"))
        report(6, text = "sip:2001@pbx.test", text2 = "hello")
        assertEquals("Message from 2001: hello", ShadowToast.getTextOfLatestToast())
        report(9, id, code = 603)
        assertTrue(r.shows("Line 1: Talking 00:00 SRTP  1002\nTransfer failed (603)"))
        report(11, text = "no capture device")
        assertTrue(r.shows("Line 1: Talking 00:00 SRTP  1002\nAudio error: no capture device"))
        report(3, id, state = 6, code = 486, text = "Busy Here")
        assertNull(PhoneCore.lines[0])
        assertTrue(r.shows("Line 1: idle\nCall ended: 486 Busy Here"))
    }
}
