package com.elvitor.softphone

import android.graphics.drawable.GradientDrawable
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinesTest {
    @Test
    fun twoLinesSelectHoldAndResume() {
        val a = started()
        val r = a.root()
        // A line's lamp is the gradient at the start of its button. Its last colour tells the
        // states apart.
        fun lamp(i: Int) = ((r.find("Line ${i + 1}") as Button).compoundDrawablesRelative[0] as GradientDrawable).colors!!.last()
        val idle = lamp(1)
        a.dial("1002")
        r.tap("Line 2")
        assertEquals(1, PhoneCore.selected)
        a.dial("1003")
        assertEquals("1003", PhoneCore.lines[1]?.number)
        // The selected line is listed first in the status.
        assertTrue(r.shows("Line 2: Talking 00:00  1003\nLine 1: Talking 00:00  1002"))
        assertEquals(lamp(0), lamp(1))
        assertNotEquals(idle, lamp(0))

        r.tap("Line 1")
        r.tap("Hold")
        assertTrue(PhoneCore.lines[0]!!.held)
        // A held line's lamp differs from a talking one.
        assertNotEquals(lamp(0), lamp(1))
        r.tap("Line 2")
        // Selecting a held line resumes it.
        r.tap("Line 1")
        assertFalse(PhoneCore.lines[0]!!.held)
        assertEquals(lamp(0), lamp(1))
    }
}
