package com.elvitor.softphone

import android.app.Notification
import android.app.NotificationManager
import gtsoftphone.FarEnd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingTest {
    /**
     * Type 2 with no call id is a new incoming call. Each caller gets its own text3 call id. The
     * test then idles so the main thread handles the event.
     */
    private fun incoming(from: String, name: String = "") =
        FarEnd.event(2, text = "sip:$from@pbx.test", text2 = name, text3 = "cid-$from").also { idle() }

    /**
     * The newest call log entry is first. Type 1 means answered, 2 means not answered.
     */
    private fun lastLogged() = PhoneCore.callLog.entries[0].let { it.number to it.type }

    /**
     * Ends the phone after each test so the next test starts with no account running.
     */
    @After
    fun exit() = PhoneCore.exit()

    @Test
    fun offScreenCallNotifiesAndIsAnsweredOrDeclinedFromIt() {
        val c = launch()
        c.get().startAccount("1001")
        waitFor("registration") { PhoneCore.regState == 2 }
        // With the activity stopped, a call must come as notification 2 rather than on screen.
        c.pause().stop()
        val nm = shadowOf(PhoneCore.app.getSystemService(NotificationManager::class.java))

        var id = incoming("2001", "Alice")
        // State 3 is ringing and state 4 is talking, as the status lines in the second test show.
        assertEquals(3, PhoneCore.lines[0]?.state)
        val n = nm.getNotification(2)
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title })
        // Answer opens the existing activity, so its intent arrives through newIntent.
        c.newIntent(shadowOf(n.actions[1].actionIntent).savedIntent)
        idle()
        assertEquals(4, PhoneCore.lines[0]?.state)
        assertNull(nm.getNotification(2))
        // Type 3 with state 6 ends the call from the far end.
        FarEnd.event(3, id, state = 6, code = 200)
        idle()
        assertEquals("2001" to 1, lastLogged())

        incoming("2002")
        nm.getNotification(2).actions[0].actionIntent.send()
        idle()
        assertNull(PhoneCore.lines[0])
        assertEquals("2002" to 2, lastLogged())
        // Declining a call gives no missed-call notification (id 3). A caller's cancel does give
        // one.
        assertNull(nm.getNotification(3))

        id = incoming("2003")
        FarEnd.event(3, id, state = 6, code = 487, text = "Request Terminated")
        idle()
        assertEquals("2003", nm.getNotification(3).extras.getString(Notification.EXTRA_TEXT))
        assertEquals("2003" to 2, lastLogged())
    }

    @Test
    fun onScreenCallsFollowTheLineAndAnswerRules() {
        val a = started()
        val r = a.root()
        incoming("3001")
        r.tap("Dial")
        assertEquals(4, PhoneCore.lines[0]?.state)
        incoming("3002")
        assertEquals(3, PhoneCore.lines[1]?.state)
        assertTrue(r.shows("Line 1: Talking 00:00  3001\nLine 2: Incoming call from  3002  (tap 2)"))
        incoming("3003", "Carol")
        // A third call while both lines are taken is rejected at once and logged as not answered.
        assertTrue(r.shows("Line 1: Talking 00:00  3001\nLine 2: Incoming call from  3002  (tap 2)\nBoth lines busy: rejected Carol"))
        assertEquals("3003" to 2, lastLogged())
        r.tap("Line 2")
        r.tap("Hang up")
        assertNull(PhoneCore.lines[1])
        r.tap("Line 1")
        r.tap("Hang up")

        PhoneCore.settings.doNotDisturb = true
        incoming("3004")
        assertNull(PhoneCore.lines[0])
        assertTrue(r.shows("Line 1: idle\nDo not disturb: rejected 3004"))
        PhoneCore.settings.doNotDisturb = false
        PhoneCore.settings.autoAnswer = true
        incoming("3005")
        assertEquals(3, PhoneCore.lines[0]?.state)
        // Auto answer waits before answering; the line still rings right after the call arrives.
        idleFor(1600)
        assertEquals(4, PhoneCore.lines[0]?.state)
        PhoneCore.settings.autoAnswer = false
    }
}
