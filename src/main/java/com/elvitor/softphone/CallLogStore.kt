/*
 * Keeps call records newest first in memory and loads them once from a JSON array stored under
 * "entries" in a private SharedPreferences file. Every add, remove or clear rewrites the whole
 * array.
 */
package com.elvitor.softphone

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class CallLogStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("calllog", Context.MODE_PRIVATE)
    private val list = mutableListOf<CallRecord>()

    init {
        val arr = JSONArray(prefs.getString("entries", "[]"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The opt getters return empty strings or 0 for missing fields instead of throwing.
            list.add(CallRecord(o.optString("number"), o.optString("name"),
                o.optInt("type"), o.optLong("time"), o.optInt("duration"),
                o.optString("recording")))
        }
    }

    /**
     * Returns the backing list itself as a read-only view, so holders see later changes.
     */
    val entries: List<CallRecord> get() = list

    fun add(record: CallRecord) {
        list.add(0, record)
        // When a 201st record arrives, the oldest one at the end is dropped, so the list never
        // holds more than MAX records.
        while (list.size > MAX) list.removeAt(list.size - 1)
        save()
    }

    fun remove(record: CallRecord) {
        list.remove(record)
        save()
    }

    fun clear() { list.clear(); save() }

    private fun save() {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("number", it.number).put("name", it.name)
                .put("type", it.type).put("time", it.time)
                .put("duration", it.durationSec).put("recording", it.recording))
        }
        prefs.edit().putString("entries", arr.toString()).apply()
    }

    companion object { const val MAX = 200 }
}
