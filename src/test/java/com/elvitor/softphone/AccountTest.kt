package com.elvitor.softphone

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun accountIsCheckedSavedStartedAndReopened() {
        val a = launch().get()
        val r = a.root()
        r.tap("Start")
        assertTrue(r.shows("Please enter the user name."))
        assertTrue(r.shows("SIP Account"))
        a.startAccount("1001", voicemail = "*97")
        waitFor("registration") { r.shows("Registered 1001@pbx.test") }
        assertEquals(true, PhoneCore.statusDot())
        assertEquals(Account("1001", "secret", "pbx.test", voicemail = "*97"), Account.load(a))

        r.tap("Options")
        val fields = r.all().filterIsInstance<EditText>()
        assertEquals(listOf("1001", "secret", "pbx.test", "", "", "", "*97"), fields.map { it.text.toString() })
        fields[0].setText("1009")
        r.tap("Phone")
        assertTrue(r.shows("Line 1"))
        assertEquals("1001", Account.load(a).user)

        r.tap("Options")
        fields[2].setText("pbx2.test")
        r.tap("Start")
        waitFor("registration again") { r.shows("Registered 1001@pbx2.test") }
    }
}
