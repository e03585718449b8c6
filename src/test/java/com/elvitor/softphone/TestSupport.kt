package com.elvitor.softphone

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Helpers shared by the tests: start the app as Android does and work its views.

fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    .setClassName("com.elvitor.softphone", MainActivity::class.java.name)

/**
 * setup() takes the activity through create, start, resume and visible.
 */
fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [cond] holds; the engine answers the core's worker thread. */
fun waitFor(what: String, cond: () -> Boolean) {
    // Up to 300 tries, 10 ms apart, with the looper idled each time, so the engine's worker thread
    // has about 3 s to answer.
    repeat(300) { idle(); if (cond()) return; Thread.sleep(10) }
    fail("timed out waiting for $what")
}

/**
 * Depth first, each parent before its children.
 */
fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

/** The shown view whose text is [label], else the first whose text or description starts with it. */
fun View.find(label: String): View = all().filter { it.isShown }.let { shown ->
    shown.firstOrNull { (it as? TextView)?.text?.toString() == label } ?: shown.firstOrNull {
        (it as? TextView)?.text?.startsWith(label) == true || it.contentDescription?.startsWith(label) == true
    }
} ?: throw AssertionError("no view '$label'")

fun View.shows(label: String) = runCatching { find(label) }.isSuccess

/**
 * Idles after the click so work posted by the click runs before the next check.
 */
fun View.tap(label: String) { find(label).performClick(); idle() }

fun MainActivity.root(): View = window.decorView

/** Fills the account page (user, password, domain, ..., voicemail) and taps Start. */
fun MainActivity.startAccount(user: String, domain: String = "pbx.test", voicemail: String = "") {
    val fields = root().all().filterIsInstance<EditText>()
    // Fields follow the account page order: 0 user, 1 password, 2 domain, 6 voicemail.
    fields[0].setText(user); fields[1].setText("secret"); fields[2].setText(domain)
    fields[6].setText(voicemail)
    root().tap("Start")
}

fun MainActivity.dial(number: String) { number.forEach { root().tap(it.toString()) }; root().tap("Dial") }

/** Launches the app and starts an account that registers. */
fun started(user: String = "1001", voicemail: String = ""): MainActivity = launch().get().apply {
    startAccount(user, voicemail = voicemail)
    waitFor("registration") { PhoneCore.regState == 2 }
}

/**
 * Needs logToFile set and applyLogFile called first.
 */
fun logText() = PhoneCore.logFile().readText()
