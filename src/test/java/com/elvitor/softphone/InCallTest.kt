package com.elvitor.softphone

import android.media.AudioManager
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InCallTest {
    @Test
    fun holdDtmfAudioAndTransferReachTheEngine() {
        val a = started()
        val r = a.root()
        // Engine commands are checked in the log file, so file logging must be on before the call
        // starts.
        PhoneCore.settings.logToFile = true
        PhoneCore.applyLogFile()
        a.dial("1002")
        val id = PhoneCore.lines[0]!!.id
        r.tap("Hold")
        assertTrue(PhoneCore.lines[0]!!.held)
        assertTrue(r.shows("Line 1: On hold"))
        r.tap("Hold")
        assertFalse(PhoneCore.lines[0]!!.held)

        r.tap("5"); r.tap("#")
        assertTrue(logText().contains("dtmf $id 5") && logText().contains("dtmf $id #"))
        // Keys pressed during a call go out as DTMF on the call's id and leave the dial string
        // empty.
        assertEquals("", PhoneCore.dial)

        r.tap("Microphone mute"); r.tap("Speaker mute"); r.tap("Loudspeaker")
        assertTrue(r.shows("MIC OFF SPK OFF LOUD"))
        assertTrue(r.shows("Line 1: Talking 00:00  1002\nLoudspeaker on"))
        listOf("mute 1", "speaker mute 1", "speakerphone 1").forEach { assertTrue(it, logText().contains(it)) }
        val audio = a.getSystemService(AudioManager::class.java)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // This calls the listener directly with fromUser true, as a drag would. Setting the
        // progress alone would not stand for a user change.
        fun slide(label: String, to: Int) = (r.find(label) as SeekBar).let {
            shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, to, true)
        }
        slide("Speaker volume", 3)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        slide("Microphone level", 80)
        assertEquals(80, PhoneCore.settings.micLevel)
        // A microphone level of 80 must reach the engine as gain 1.60.
        assertTrue(logText().contains("mic gain 1.60"))

        r.tap("Transfer")
        // In transfer mode, Hang up only leaves transfer mode. The call stays up (state 4).
        r.tap("Hang up")
        assertFalse(PhoneCore.transferMode)
        assertEquals(4, PhoneCore.lines[0]?.state)
        r.tap("Transfer")
        "1003".forEach { r.tap(it.toString()) }
        // The typed target is shown after an arrow while transfer mode lasts.
        assertTrue(r.shows("\u21921003"))
        r.tap("Transfer")
        assertTrue(logText().contains("transfer $id to 1003"))
        // A completed transfer frees the line, and the audio mode goes back to normal.
        assertNull(PhoneCore.lines[0])
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
