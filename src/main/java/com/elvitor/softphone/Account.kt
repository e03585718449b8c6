/*
 * Holds SIP account settings as one immutable value and persists it in a private SharedPreferences
 * file named "account", with one string key per property. load reads every key back and falls back
 * to empty strings, or "auto" for transport, so a fresh install yields a blank account. save
 * writes all eight keys in a single edit.
 */
package com.elvitor.softphone

import android.content.Context
import android.content.SharedPreferences

/** Persisted SIP account settings. */
data class Account(
    val user: String = "",
    val password: String = "",
    val domain: String = "",
    val authUser: String = "",
    val proxy: String = "",
    val stun: String = "",
    val transport: String = "auto",
    val voicemail: String = "",
) {
    companion object {
        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences("account", Context.MODE_PRIVATE)

        /**
         * The Elvis fallbacks only satisfy the nullable return type of getString; a missing key
         * already yields the same default.
         */
        fun load(ctx: Context): Account {
            val p = prefs(ctx)
            return Account(
                user = p.getString("user", "") ?: "",
                password = p.getString("password", "") ?: "",
                domain = p.getString("domain", "") ?: "",
                authUser = p.getString("authUser", "") ?: "",
                proxy = p.getString("proxy", "") ?: "",
                stun = p.getString("stun", "") ?: "",
                transport = p.getString("transport", "auto") ?: "auto",
                voicemail = p.getString("voicemail", "") ?: "",
            )
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * load straight after save sees the new values.
     */
    fun save(ctx: Context) {
        prefs(ctx).edit()
            .putString("user", user)
            .putString("password", password)
            .putString("domain", domain)
            .putString("authUser", authUser)
            .putString("proxy", proxy)
            .putString("stun", stun)
            .putString("transport", transport)
            .putString("voicemail", voicemail)
            .apply()
    }
}
