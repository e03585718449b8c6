/*
 * Keeps the phone's settings in the private "phone" SharedPreferences file, with one property per
 * key. Each getter reads the file on every access and each setter writes through at once, so the
 * object holds no state of its own and several instances over one context see the same values. The
 * instance id is the only value the class creates itself, on its first read.
 */
package com.elvitor.softphone

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Persisted phone settings.
 */
class PhoneSettings(ctx: Context) {
    /**
     * Every property reads and writes this one file; apply() makes a new value readable at once
     * while the disk write finishes later.
     */
    private val p = ctx.getSharedPreferences("phone", Context.MODE_PRIVATE)

    var autoAnswer: Boolean
        get() = p.getBoolean("autoAnswer", false)
        set(v) = p.edit().putBoolean("autoAnswer", v).apply()

    /**
     * Stored under the key "dnd", not under the property name.
     */
    var doNotDisturb: Boolean
        get() = p.getBoolean("dnd", false)
        set(v) = p.edit().putBoolean("dnd", v).apply()

    var logToFile: Boolean
        get() = p.getBoolean("logToFile", false)
        set(v) = p.edit().putBoolean("logToFile", v).apply()

    /** Microphone level, 50 by default. */
    var micLevel: Int
        get() = p.getInt("micLevel", 50)
        set(v) = p.edit().putInt("micLevel", v).apply()

    var lastDialed: String
        get() = p.getString("lastDialed", "") ?: ""
        set(v) = p.edit().putString("lastDialed", v).apply()

    /** Use push for inbound calls. */
    var usePush: Boolean
        get() = p.getBoolean("usePush", false)
        set(v) = p.edit().putBoolean("usePush", v).apply()

    /** Whether the phone should be registered (ON) at all. */
    var phoneOn: Boolean
        get() = p.getBoolean("phoneOn", false)
        set(v) = p.edit().putBoolean("phoneOn", v).apply()

    /** Current FCM registration token. */
    var pushToken: String
        get() = p.getString("pushToken", "") ?: ""
        set(v) = p.edit().putString("pushToken", v).apply()

    /** Firebase project id. */
    var pushProject: String
        get() = p.getString("pushProject", "") ?: ""
        set(v) = p.edit().putString("pushProject", v).apply()

    /** Stable SIP instance id, generated once. */
    val instanceId: String
        get() {
            // Only a missing key triggers creation; once stored, every later read returns the same
            // urn.
            var v = p.getString("instanceId", null)
            if (v == null) {
                v = "urn:uuid:" + UUID.randomUUID()
                p.edit().putString("instanceId", v).apply()
            }
            return v
        }
}
