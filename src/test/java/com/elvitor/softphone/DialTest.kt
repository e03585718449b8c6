package com.elvitor.softphone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialTest {
    @Test
    fun keypadDialsRedialsAndRefuses() {
        val a = started()
        val r = a.root()
        r.tap("Dial")
        assertTrue(r.shows("Line 1: idle\nType a number first"))
        "1003".forEach { r.tap(it.toString()) }
        r.tap("Backspace")
        assertEquals("100", PhoneCore.dial)
        r.find("Backspace").performLongClick()
        r.find("0").performLongClick()
        assertEquals("+", PhoneCore.dial)
        r.find("Backspace").performLongClick()

        PhoneCore.contacts.put(Contact("Bob", "1002"), null)
        a.dial("1002")
        waitFor("answer") { PhoneCore.lines[0]?.state == 4 }
        assertTrue(r.shows("Line 1: Talking 00:00  Bob"))
        assertEquals("", PhoneCore.dial)
        r.tap("Hang up")
        assertNull(PhoneCore.lines[0])
        assertEquals(CallRecord("1002", "Bob", 0, PhoneCore.callLog.entries[0].time, 0, ""),
            PhoneCore.callLog.entries[0])

        r.tap("Dial")
        assertEquals("1002", PhoneCore.lines[0]?.number)
        r.tap("Hang up")
        PhoneCore.suspend()
        a.dial("5")
        assertTrue(r.shows("Line 1: idle\nNot started: tap Options and Start"))
    }
}
