package com.elvitor.softphone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun callLogKeepsTheNewestTwoHundredAcrossRestarts() {
        val log = CallLogStore(ctx)
        // 201 calls with types cycling 1, 2, 0. Only the newest has a recording.
        for (i in 1..201) log.add(CallRecord("$i", "", i % 3, i.toLong(), i, if (i == 201) "/r.wav" else ""))
        // A new store reads what was saved, so the log survives a restart.
        val again = CallLogStore(ctx)
        assertEquals(200, again.entries.size)
        assertEquals(CallRecord("201", "", 0, 201, 201, "/r.wav"), again.entries.first())
        // The store keeps 200 entries. The oldest, "1", is dropped.
        assertEquals("2", again.entries.last().number)
        again.remove(again.entries.first())
        // A removal is saved too.
        assertEquals("200", CallLogStore(ctx).entries.first().number)
    }

    @Test
    fun contactsStaySortedReplaceByValueAndNameNumbers() {
        val contacts = ContactStore(ctx)
        contacts.put(Contact("zed", "1"), null)
        contacts.put(Contact("Amy", "2"), null)
        // The old contact is found by value and replaced. A missing one (line below) just adds the
        // new one.
        contacts.put(Contact("Bea", "3"), Contact("zed", "1"))
        contacts.put(Contact("Cy", "4"), Contact("gone", "9"))
        assertEquals(listOf(Contact("Amy", "2"), Contact("Bea", "3"), Contact("Cy", "4")), ContactStore(ctx).entries)
        assertEquals("Bea", contacts.nameFor("3"))
        // An unknown number gives an empty name.
        assertEquals("", contacts.nameFor("1"))
    }

    @Test
    fun userPartTakesTheUserOfAnyAddress() {
        assertEquals("1003", PhoneCore.userPart("sip:1003@pbx.test;tag=x"))
        assertEquals("1002", PhoneCore.userPart("\"Bob\" <sips:1002@pbx.test>"))
        assertEquals("*97", PhoneCore.userPart("*97"))
        // An address with no user part comes back unchanged.
        assertEquals("sip:@pbx.test", PhoneCore.userPart("sip:@pbx.test"))
    }
}
