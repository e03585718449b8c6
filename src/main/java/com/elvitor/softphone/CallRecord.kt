package com.elvitor.softphone

/** One call-log entry. type: 0 outgoing, 1 incoming, 2 missed; recording is a .wav path or "". */
data class CallRecord(
    val number: String,
    val name: String,
    val type: Int,
    val time: Long,
    val durationSec: Int,
    val recording: String,
)
