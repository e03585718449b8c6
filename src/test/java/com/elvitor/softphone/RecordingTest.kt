package com.elvitor.softphone

import android.os.Environment
import android.widget.Button
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @Test
    fun callIsRecordedToWavKeptInRecentAndPlayed() {
        val a = started()
        val r = a.root()
        // Record with no call only shows a hint.
        r.tap("Record")
        assertTrue(r.shows("Line 1: idle\nRecording works during a call"))
        a.dial("1002")
        r.tap("Record")
        val wav = File(PhoneCore.lines[0]!!.recording)
        assertEquals(File(a.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Recordings"), wav.parentFile)
        // Files are named call_, then eight digits, six digits and the number, ending in .wav.
        assertTrue(wav.name.matches(Regex("call_\\d{8}_\\d{6}_1002\\.wav")))
        assertTrue(r.shows("REC"))
        r.tap("Record")
        assertTrue(r.shows("Line 1: Talking 00:00  1002\nRecording saved"))
        val bytes = wav.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        // A 44-byte RIFF/WAVE header followed by 16000 bytes of data.
        assertEquals(44 + 16000, bytes.size)
        r.tap("Hang up")
        assertEquals(wav.path, PhoneCore.callLog.entries[0].recording)

        r.tap("Phone book")
        val list = r.all().filterIsInstance<ListView>().first { it.isShown }
        // A new row view is built each time so the button's text matches the current player state.
        fun play() = list.adapter.getView(0, null, list).all().filterIsInstance<Button>().single()
        // A file the player cannot read: the failed player is released, nothing plays.
        val made = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> made += shadow }
        play().performClick()
        assertEquals(ShadowMediaPlayer.State.END, made.single().state)
        assertEquals("▶", play().text)
        // With media info registered, the shadow player can prepare this file, so playback starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        play().performClick()
        assertEquals("■", play().text)
        play().performClick()
        assertEquals("▶", play().text)
    }
}
