package com.elvitor.softphone

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import gtsoftphone.FarEnd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BookTest {
    private lateinit var r: View
    private fun list() = r.all().filterIsInstance<ListView>().first { it.isShown }
    private fun row(i: Int) = list().let { it.adapter.getView(i, null, it) }
    private fun texts(i: Int) = row(i).all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    private fun longPress(i: Int, item: Int) {
        list().let { it.onItemLongClickListener.onItemLongClick(it, row(i), i, 0) }
        shadowOf(dialog()).clickOnItem(item)
        idle()
    }
    private fun missed(from: String) {
        FarEnd.event(3, FarEnd.event(2, text = "sip:$from@pbx.test"), state = 6, code = 487)
        idle()
    }

    @After
    fun exit() = PhoneCore.exit()

    @Test
    fun recentCallsAreLoggedPickedDeletedAndCleared() {
        val a = started()
        r = a.root()
        a.dial("1002")
        Thread.sleep(1100)
        r.tap("Hang up")
        missed("2001")
        r.tap("Phone book")
        assertEquals("✖", texts(0)[0])
        assertEquals("2001", texts(0)[1])
        assertEquals("↗", texts(1)[0])
        assertTrue(texts(1)[2].endsWith("  ·  00:01"))
        list().performItemClick(row(1), 1, 0)
        assertEquals("1002", PhoneCore.dial)
        assertTrue(r.shows("Dial"))

        r.tap("Phone book")
        longPress(0, 2)
        assertEquals(listOf("1002"), PhoneCore.callLog.entries.map { it.number })
        longPress(0, 0)
        assertEquals("1002", PhoneCore.dial)
        r.tap("Phone book")
        r.tap("Clear")
        confirm()
        assertTrue(PhoneCore.callLog.entries.isEmpty())
        assertTrue(r.shows("No calls yet."))
    }

    @Test
    fun contactsAreAddedEditedDeletedAndNamed() {
        val a = started()
        r = a.root()
        missed("4007")
        r.tap("Phone book")
        r.tap("Contacts")
        fun add(name: String, number: String) {
            r.tap("+ Add contact")
            val (n, no) = dialog().window!!.decorView.all().filterIsInstance<EditText>()
            n.setText(name); no.setText(number)
            confirm()
        }
        add("", "4005")
        add("Nobody", " ")
        add("dave", "4007")
        assertEquals(listOf(Contact("4005", "4005"), Contact("dave", "4007")), PhoneCore.contacts.entries)
        longPress(1, 1)
        dialog().window!!.decorView.all().filterIsInstance<EditText>()[0].setText("Dave")
        confirm()
        assertEquals(listOf(Contact("4005", "4005"), Contact("Dave", "4007")), PhoneCore.contacts.entries)
        longPress(0, 2)
        assertEquals(listOf(Contact("Dave", "4007")), PhoneCore.contacts.entries)

        r.tap("Recent")
        assertEquals(listOf("✖", "Dave"), texts(0).take(2))
        r.tap("Phone")
        FarEnd.event(2, text = "sip:4007@pbx.test")
        idle()
        assertTrue(r.shows("Line 1: Incoming call from  Dave"))
    }
}
