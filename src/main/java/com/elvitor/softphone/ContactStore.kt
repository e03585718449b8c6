package com.elvitor.softphone

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** The saved contacts, kept sorted by name; the Contacts tab shows them in this order. */
class ContactStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("contacts", Context.MODE_PRIVATE)
    private val list = mutableListOf<Contact>()

    init {
        val arr = JSONArray(prefs.getString("entries", "[]"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(Contact(o.optString("name"), o.optString("number")))
        }
    }

    val entries: List<Contact> get() = list

    /** Replaces [existing] when it is in the list, otherwise adds the contact. */
    fun put(contact: Contact, existing: Contact?) {
        val i = if (existing == null) -1 else list.indexOf(existing)
        if (i >= 0) list[i] = contact else list.add(contact)
        list.sortBy { it.name.lowercase() }
        save()
    }

    fun remove(contact: Contact) {
        list.remove(contact)
        save()
    }

    /** The name saved for this number, or "" when no contact has it. */
    fun nameFor(number: String): String = list.firstOrNull { it.number == number }?.name ?: ""

    private fun save() {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("name", it.name).put("number", it.number)) }
        prefs.edit().putString("entries", arr.toString()).apply()
    }
}
