/*
 * Hosts the softphone's single activity. It stacks the account, phone and phone-book pages in one
 * FrameLayout, shows one of them at a time, and routes the PhonePage.Actions callbacks to the
 * shared PhoneCore object and its native phone. Changes come back through the core's listener and
 * a half-second ticker, and both call render. render rebuilds the whole phone page from core
 * fields each time instead of patching it. Per-line actions read and write core.lines at
 * core.selected, with the other line at 1 - selected. onCreate must build the pages before it
 * hooks up the listener, the ticker and call intents, and onDestroy unhooks them again.
 */
package com.elvitor.softphone

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_CALLING
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_CONNECTED
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_DISCONNECTING
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_INCOMING
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_RINGING
import com.elvitor.softphone.SoftphoneNative.Companion.REG_REGISTERED
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * UI host: switches pages (account, softphone, contacts and call history)
 * and forwards user actions to [PhoneCore]. Actions address the selected
 * line (0 or 1).
 */
class MainActivity : Activity(), PhonePage.Actions {

    /**
     * PhoneCore is used as a value, so it is a singleton object: its lines, dial string and
     * settings outlive this activity and are shared with any recreated successor.
     */
    private val core = PhoneCore

    private lateinit var accountPage: AccountPage
    private lateinit var phonePage: PhonePage
    private lateinit var bookPage: PhoneBookPage
    private lateinit var frame: FrameLayout
    private lateinit var audio: AudioManager

    /**
     * Root view of the visible page, compared by identity in showPage, goBack and onStop; null
     * until the first showPage call.
     */
    private var page: View? = null
    /**
     * Flipped on every tick, so blinking lamps and the recording marker change every 500 ms, a
     * full on/off cycle each second.
     */
    private var blink = false
    /** Half-second ticker: drives call timers, blinking and log rotation. */
    private val ticker = object : Runnable {
        // Counts ticker runs; every 120th run, that is about once a minute, the core checks
        // whether the log needs rotating.
        private var ticks = 0
        override fun run() {
            blink = !blink
            render()
            if (++ticks % 120 == 0) core.rotateLogIfFull()
            // The ticker reposts itself, so it runs until onDestroy removes it from the same
            // core.handler.
            core.handler.postDelayed(this, 500)
        }
    }

    /**
     * Kept in a field so onDestroy can compare it by identity and clear only its own registration.
     */
    private val onCoreChanged: () -> Unit = {
        render()
        updateLockScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)

        // The core is initialised before any core.settings read below.
        core.init(this)
        audio = getSystemService(AUDIO_SERVICE) as AudioManager
        // These lambdas capture phonePage before it is assigned, which is harmless because they
        // only run on later user actions.
        accountPage = AccountPage(this, onStart = { startPhone(it) }, onCancel = { showPage(phonePage.root) })
        phonePage = PhonePage(this, this)
        bookPage = PhoneBookPage(
            this, core.callLog, core.contacts,
            onPick = { number ->
                // Contacts and call history only *select* the number.
                core.dial = number
                core.transferMode = false
                showPage(phonePage.root)
            },
            onBack = { showPage(phonePage.root) },
        )

        // All three pages are added up front; showPage decides which one is visible by setting the
        // others to GONE.
        frame = FrameLayout(this)
        frame.addView(accountPage.root)
        frame.addView(phonePage.root)
        frame.addView(bookPage.root)
        setContentView(frame)
        edgeToEdge()

        // The listener is set only after the pages exist, because it calls render, which touches
        // phonePage.
        core.listener = onCoreChanged

        val account = Account.load(this)
        // With push enabled, the push token is refreshed on every launch.
        if (core.settings.usePush) PushService.refreshToken(this)
        // The phone starts by itself only if it is not running, was switched on, uses push and has
        // a stored user name, so the user need not open the account page first.
        if (core.running == null && core.settings.phoneOn && core.settings.usePush
            && account.user.isNotEmpty()) {
            core.start(account)
        }
        if (core.running != null) {
            showPage(phonePage.root)
        } else {
            // The logo start screen shows on a fresh launch only -- not when
            // the activity is recreated, and not when a call intent started it.
            if (savedInstanceState == null && !isCallIntent(intent)) {
                showStartScreen()
            }
            // A non-cancelable account page makes Back finish the activity rather than fall
            // through to a phone page that has not been started.
            accountPage.show(account, cancelable = false)
            showPage(accountPage.root)
        }

        // Only permissions still missing are requested; POST_NOTIFICATIONS is a runtime permission
        // only from API 33, so older versions ask for RECORD_AUDIO alone.
        val perms = listOfNotNull(
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (perms.isNotEmpty()) requestPermissions(perms.toTypedArray(), 1)

        askFullScreenIntent()
        // From API 33 the back gesture comes through this callback; older versions reach goBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT) { goBack() }
        }
        // The launch intent is handled after the pages exist, because handleCallIntent switches to
        // the phone page.
        handleCallIntent(intent)
        updateLockScreen()
        // The first tick runs at once and then every 500 ms.
        core.handler.post(ticker)
    }

    /**
     * The logo start screen: the banner centred on the brand colour,
     * full screen. It vanishes on the first tap or after [SPLASH_MS],
     * whichever comes first.
     */
    private fun showStartScreen() {
        val pad = dp(16)
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.brand_logo)
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Northwind Telephony"
        }
        val splash = FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.brand_blue))
            // Being clickable lets the splash take every tap, so nothing reaches the pages beneath
            // it until it has faded.
            isClickable = true
            addView(logo, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                    setMargins(pad, 0, pad, 0)
                })
        }
        // The splash is added last, so it draws above all three pages.
        frame.addView(splash, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // done makes dismiss run once: whichever of the tap and the timeout comes second does
        // nothing.
        var done = false
        val dismiss = {
            if (!done) {
                done = true
                // The splash fades out over 300 ms and is then removed from the frame.
                splash.animate().alpha(0f).setDuration(300).withEndAction {
                    frame.removeView(splash)
                }.start()
            }
        }
        splash.setOnClickListener { dismiss() }
        splash.isFocusable = false
        // The timeout is scheduled only once the splash view gets to run its posted action, and
        // then fires SPLASH_MS later on the core handler.
        splash.post { core.handler.postDelayed({ dismiss() }, SPLASH_MS) }
    }

    /** Draw behind the status and navigation bars, with dark bar icons. */
    private fun edgeToEdge() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // The same flags go in as value and mask, so only these two appearance bits are set and
        // the others stay as they are.
        val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        // API 30 and later use the insets controller; earlier versions fall back to the legacy
        // system UI flags with the same effect.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.setSystemBarsAppearance(lightBars, lightBars)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    @Deprecated("Android 12 and older; newer versions use the OnBackInvokedCallback")
    override fun onBackPressed() = goBack()

    /**
     * The phone-book page returns to the phone; the phone page sends the task to the background,
     * so calls keep running; the account page returns to the phone only when it is cancelable, and
     * otherwise finishes the activity.
     */
    private fun goBack() {
        when (page) {
            bookPage.root -> showPage(phonePage.root)
            phonePage.root -> moveTaskToBack(true)
            else -> if (accountPage.cancelable) showPage(phonePage.root) else finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The volume is re-read on every resume, since the hardware keys may have changed it while
        // the activity was away.
        refreshSpeakerVolume()
    }

    override fun onStart() {
        super.onStart()
        // uiVisible is true from onStart to onStop.
        core.uiVisible = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is ignored; any permission result makes the core re-check what it has.
        core.onPermissionsChanged()
    }

    /**
     * Incoming calls open the full-screen call UI only when this is
     * allowed; without it the notification is a heads-up banner that
     * needs a tap. On Android 14+ the setting lives in system
     * preferences and must be granted by hand.
     */
    private fun askFullScreenIntent() {
        // Below API 34 the method returns without asking.
        if (Build.VERSION.SDK_INT < 34) return
        val nm = getSystemService(NotificationManager::class.java)
        // No dialog when full-screen intents are already allowed.
        if (nm.canUseFullScreenIntent()) return
        AlertDialog.Builder(this)
            .setTitle("Incoming calls on the lock screen")
            .setMessage("Allow " + getString(R.string.app_name) + " to show incoming calls in full screen?")
            .setPositiveButton("Settings") { _, _ ->
                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:$packageName")))
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent, whose action handleCallIntent then
        // rewrites.
        setIntent(intent)
        handleCallIntent(intent)
    }

    /**
     * Notification actions: Answer picks up the ringing call; a plain tap
     * shows whatever line it names and leaves the decision to the user.
     * The action is consumed on first delivery.
     */
    private fun isCallIntent(i: Intent?) = i?.action == "com.elvitor.softphone.ANSWER" ||
        i?.action == "com.elvitor.softphone.SHOW_CALL"

    /**
     * The call id comes from the "call" extra; without it, -1 is passed on to the core unchanged.
     */
    private fun handleCallIntent(intent: Intent?) {
        if (!isCallIntent(intent)) return
        val id = intent!!.getIntExtra("call", -1)
        if (intent.action == "com.elvitor.softphone.ANSWER") {
            core.answerFromNotification(id)
        } else {
            core.selectCall(id)
        }
        // Rewriting the action is what consumes it: a recreated activity that sees this intent
        // again will not answer or select a second time.
        intent.action = Intent.ACTION_MAIN
        showPage(phonePage.root)
    }

    private fun exitApp() {
        // The core is shut down before the task is removed.
        core.exit()
        finishAndRemoveTask()
    }

    override fun onStop() {
        // uiVisible is cleared before any saving.
        core.uiVisible = false
        // On the first-run account page, keep what has been typed so far.
        if (page == accountPage.root && !accountPage.cancelable) {
            // Edits on the cancelable Options sheet are not saved here.
            accountPage.current().save(this)
        }
        super.onStop()
    }

    override fun onDestroy() {
        // The ticker is removed from the same handler it was posted on.
        core.handler.removeCallbacks(ticker)
        bookPage.stopPlayback()
        // The listener is cleared only if it is still this activity's, since a newer activity may
        // have replaced it in its own onCreate.
        if (core.listener === onCoreChanged) core.listener = null
        // Only the activity that registered may clear the handle: a recreated
        // successor may already have registered itself.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        /**
         * The splash stays up for 2.5 s unless it is tapped sooner.
         */
        private const val SPLASH_MS = 2500L

        /** The live activity, held weakly. */
        var current: WeakReference<MainActivity>? = null
    }

    private fun showPage(v: View) {
        // Book playback stops whenever the book page is left for another page.
        if (page === bookPage.root && v !== bookPage.root) bookPage.stopPlayback()
        // The keyboard is hidden only on a real page change, not when the same page is shown
        // again.
        if (page !== v) hideKeyboard()
        for (p in listOf(accountPage.root, phonePage.root, bookPage.root)) {
            p.visibility = if (p === v) View.VISIBLE else View.GONE
        }
        page = v
        // Entering the phone page refreshes the volume and mic slider and redraws; the book page
        // reloads its lists; the account page needs nothing here.
        when (v) {
            phonePage.root -> {
                refreshSpeakerVolume()
                phonePage.setMicLevel(core.settings.micLevel)
                render()
            }
            bookPage.root -> bookPage.show()
        }
    }

    /** Close the soft keyboard and drop focus when the page changes. */
    private fun hideKeyboard() {
        val imm = getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        currentFocus?.clearFocus()
    }

    private fun startPhone(a: Account) {
        // The account is saved before the core starts, so it is stored even if starting fails.
        a.save(this)
        showPage(phonePage.root)
        core.start(a)
        render()
    }

    /**
     * Let the activity show (and wake the screen) over the lock screen
     * -- but only while a call is up, so the lock is not weakened for
     * the rest of the time.
     */
    private var overLock = false

    private fun updateLockScreen() {
        // Any occupied line counts as being in a call, whatever its state.
        val inCall = core.lines.any { it != null }
        // Window flags change only when the in-call status flips, not on every core change: the
        // first call sets them, and emptying both lines clears them.
        if (inCall == overLock) return
        overLock = inCall
        // API 27 and later have activity methods for this; older versions toggle the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(inCall)
            setTurnScreenOn(inCall)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (inCall) window.addFlags(flags) else window.clearFlags(flags)
        }
    }

    // ---- page actions --------------------------------------------------

    override fun onDigit(c: Char) {
        // A digit goes into the dial string in transfer mode, with no call, with a call not yet
        // connected, or with a held call. For example, '5' on a live connected call sends DTMF "5"
        // and appends it to dtmfSent.
        val shown = core.lines[core.selected]
        when {
            core.transferMode || shown == null || shown.state != CALL_CONNECTED || shown.held ->
                core.dial = core.dial + c
            // Keypad entry on a live call is DTMF; '+' has no tone.
            c == '+' -> Unit
            else -> {
                core.phone.dtmf(c.toString(), shown.id)
                // dtmfSent is what render shows in the number field while the call is connected.
                core.dtmfSent += c
            }
        }
        render()
    }

    override fun onBackspace() {
        // dropLast on an empty string gives an empty string, so backspace on an empty field does
        // nothing.
        core.dial = core.dial.dropLast(1)
        render()
    }

    override fun onClearNumber() {
        core.dial = ""
        render()
    }

    override fun onDial() {
        // With no call on the selected line, the key dials; with an incoming call, it answers; in
        // any other state it only redraws.
        val shown = core.lines[core.selected]
        if (shown == null) {
            // An empty field redials: with dial "" and lastDialed "100", the number called is
            // "100".
            val number = core.dial.ifEmpty { core.settings.lastDialed }
            if (number.isEmpty()) core.flash("Type a number first") else placeCall(number)
        } else if (shown.state == CALL_INCOMING) {
            core.phone.answer(shown.id)
        }
        render()
    }

    private fun placeCall(number: String) {
        // The phone must be running; the core's running field is null until it starts.
        if (core.running == null) {
            core.flash("Not started: tap Options and Start")
            return
        }
        val id = core.phone.call(number)
        // An id of zero or less means the native layer did not place the call.
        if (id <= 0) {
            core.flash("Cannot call $number")
            return
        }
        // The new call overwrites the selected slot; both callers call only when that slot is
        // empty.
        core.lines[core.selected] = core.track(
            PhoneCore.LineCall(id, false, core.userPart(number), core.contacts.nameFor(number)).apply {
                state = CALL_CALLING
            })
        // A successful call is remembered for redial, and the dial and DTMF strings are cleared.
        core.settings.lastDialed = number
        core.dial = ""
        core.dtmfSent = ""
    }

    override fun onHangup() {
        // In transfer mode, Hang up only cancels the transfer; with no call it clears the number;
        // an incoming call is rejected, and any other call is hung up.
        when {
            core.transferMode -> {
                core.transferMode = false
                core.dial = ""
            }
            else -> when (val shown = core.lines[core.selected]) {
                null -> core.dial = ""
                else -> if (shown.state == CALL_INCOMING)
                    core.phone.reject(shown.id)
                        else core.phone.hangup(shown.id)
            }
        }
        render()
    }

    override fun onHold() {
        val shown = core.lines[core.selected]
        // Hold needs a connected call on the selected line; pressing it again on a held call
        // resumes it.
        if (shown == null || shown.state != CALL_CONNECTED) {
            core.flash("Hold works during a call")
        } else if (shown.held) {
            core.phone.resume(shown.id)
        } else {
            core.phone.hold(shown.id)
        }
        render()
    }

    override fun onTransfer() {
        val shown = core.lines[core.selected]
        // Transfer takes two presses. The first enters transfer mode and clears the number, so
        // digits collect through onDigit's transfer branch; the second sends the call to that
        // number and leaves the mode.
        when {
            shown == null || shown.state != CALL_CONNECTED ->
                core.flash("Transfer works during a call")
            !core.transferMode -> {
                core.transferMode = true
                core.dial = ""
                core.flash("Type the number, then press Transfer again (Hang up cancels)")
            }
            core.dial.isEmpty() -> core.flash("Type the number to transfer to")
            else -> {
                core.phone.transfer(core.dial, shown.id)
                core.flash("Transferring to ${core.dial}...")
                core.dial = ""
                core.transferMode = false
            }
        }
        render()
    }

    override fun onLine(index: Int) {
        // Switching lines cancels transfer mode and clears the DTMF echo; pressing the line that
        // is already selected keeps them.
        if (index != core.selected) {
            core.selected = index
            core.transferMode = false
            core.dtmfSent = ""
        }
        val c = core.lines[index]
        // Selecting a held line takes it off hold.
        if (c != null && c.state == CALL_CONNECTED && c.held) {
            core.phone.resume(c.id)
        }
        render()
    }

    override fun onBook() = showPage(bookPage.root)

    // ---- Options sheet -------------------------------------------------

    override fun onOptions() {
        // The Options sheet reloads the stored account each time and can be cancelled.
        accountPage.show(Account.load(this), cancelable = true)
        showPage(accountPage.root)
    }

    override fun onRecord() {
        // While recording, the button stops it, whichever line is shown.
        if (core.recording) {
            core.phone.stopRecording()
            return
        }
        // Recording needs a connected call on some line, not necessarily the selected one.
        val c = core.lines.firstOrNull { it?.state == CALL_CONNECTED }
        if (c == null) {
            core.flash("Recording works during a call")
        } else {
            // Recordings live in a folder under the music directory.
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                ?: filesDir, "Recordings")
            dir.mkdirs()
            // The file name uses the selected line's number, or the connected call's number if the
            // selected line is empty. Characters outside the allowed set become '_', so "+49
            // 30/123" turns into "+49_30_123".
            val who = (core.lines[core.selected] ?: c).number.replace(Regex("""[^A-Za-z0-9+*#._-]"""), "_")
            // Locale.US keeps the timestamp digits ASCII.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(Date())
            // startRecording reports failure by returning false, which only shows a flash.
            if (!core.phone.startRecording(File(dir, "call_${stamp}_$who.wav").path)) {
                core.flash("Cannot start recording")
            }
        }
        render()
    }

    /**
     * Call the voicemail number (or the MWI account). If the shown line is
     * busy, the call goes out on a free line.
     */
    override fun onVoicemail() {
        // The account's voicemail number wins; the MWI account is used only when it is empty.
        val number = Account.load(this).voicemail.ifEmpty { core.mwiAccount }
        when {
            number.isEmpty() -> core.flash("Set the voicemail number under Options")
            core.lines[core.selected] != null -> {
                // If the selected line is busy, selection moves to the first free line, so the
                // voicemail call becomes the line shown.
                val free = core.lines.indexOfFirst { it == null }
                if (free < 0) {
                    core.flash("Both lines are busy")
                    render()
                    // This early return redraws itself, because it skips the render at the end.
                    return
                }
                core.selected = free
                placeCall(number)
            }
            else -> placeCall(number)
        }
        render()
    }

    override fun onAdvanced() {
        val s = core.settings
        // Checkbox states take effect only on OK; the action buttons act at once and close the
        // dialog.
        fun box(label: String, on: Boolean) = CheckBox(this).apply {
            text = label
            textSize = 16f
            isChecked = on
            setPadding(dp(8), dp(10), 0, dp(10))
        }
        val autoAnswer = box("Auto answer (after 1.5 s)", s.autoAnswer)
        val dnd = box("Do not disturb (reject incoming calls)", s.doNotDisturb)
        val sipLog = box("Save SIP log to a file", s.logToFile)
        // Also usable with a stored token, so push can still be switched off.
        val pushAvailable = PushService.available(this) || s.pushToken.isNotEmpty()
        val push = box("Wake by push notification (RFC 8599)", s.usePush).apply { isEnabled = pushAvailable }
        // The first matching case wins: with push on and registered, but not announced by the
        // server, the last message shows.
        val pushNote = when {
            !pushAvailable -> "Not in this build: it needs Firebase (app/google-services.json)."
            !s.usePush -> "The server must support RFC 8599 push (e.g. through the Northwind push gateway). The app then need not stay running."
            core.regState != REG_REGISTERED -> "Push is on; not registered right now."
            core.pushAnnounced -> "Push is on and the server announced push support."
            else -> "Push is on, but the server did not announce push support: calls may not reach a sleeping app."
        }

        // The dialog itself, so the action buttons can close it.
        lateinit var dialog: AlertDialog
        // dialog is assigned below before show, so it is set by the time any button can be
        // clicked.
        fun action(label: String, enabled: Boolean, run: () -> Unit) =
            Button(this).apply {
                text = label
                isAllCaps = false
                isEnabled = enabled
                setOnClickListener { dialog.dismiss(); run() }
            }

        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(autoAnswer)
            addView(dnd)
            addView(push)
            addView(note(pushNote))
            addView(sipLog)
            addView(note("Android/data/" + packageName +
                "/files/Logs/sip-log.txt\nAll SIP messages; up to 2 x 5 MB."))
            addView(LinearLayout(context).apply {
                // The label is fixed when the dialog is built; clicking closes the dialog, so the
                // label is never stale.
                addView(action(if (core.audioTest) "Stop audio test" else "Audio test", true) {
                    core.toggleAudioTest()
                    render()
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Sharing is enabled only when the log file is not empty.
                addView(action("Share SIP log",
                    core.logFile().length() > 0) { shareLog() },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
            addView(action("Exit (un-register and quit)", true) { exitApp() })
        }
        val scroll = ScrollView(this).apply { addView(body) }
        dialog = AlertDialog.Builder(this)
            .setTitle("Advanced call features")
            .setView(scroll)
            .setPositiveButton("OK") { _, _ ->
                s.autoAnswer = autoAnswer.isChecked
                s.doNotDisturb = dnd.isChecked
                // Only a changed setting is applied and flashed; an unchanged box leaves the core
                // alone.
                if (s.logToFile != sipLog.isChecked) {
                    s.logToFile = sipLog.isChecked
                    core.applyLogFile()
                    core.flash(if (sipLog.isChecked)
                        "SIP log: saving to Logs/sip-log.txt" else "SIP log: stopped")
                }
                if (s.usePush != push.isChecked) {
                    s.usePush = push.isChecked
                    // When push is switched on, the token is refreshed before the core applies the
                    // change.
                    if (push.isChecked) PushService.refreshToken(this)
                    core.applyPush()
                    core.flash(if (push.isChecked) "Push on: registering again"
                        else "Push off: registering again")
                }
                render()
            }
            .setNegativeButton("Cancel", null)
            .create()
        dialog.show()
    }

    /**
     * Small indented help text shown beneath an option.
     */
    private fun note(text: String) = TextView(this).apply {
        this.text = text
        textSize = 12f
        setPadding(dp(40), 0, 0, dp(8))
    }

    private fun shareLog() {
        // LogProvider supplies the content URI for the log file.
        val uri = LogProvider.uri(this)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} SIP log")
            // ClipData carries the read grant for the target app; the
            // extra alone does not reliably on all share targets.
            clipData = ClipData.newRawUri("sip-log.txt", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser lets the user pick the app that receives the log.
        startActivity(Intent.createChooser(send, "Share SIP log"))
    }

    // ---- speaker volume ------------------------------------------------

    override fun onSpeakerMuteToggle() {
        // The core holds the mute state; the button only asks for the opposite of the current
        // value.
        core.setSpeakerMute(!core.speakerMuted)
        render()
    }

    override fun onSpeakerToggle() {
        core.setLoudspeaker(!core.speaker)
        // core.speaker is read after setLoudspeaker, so the message states the new setting.
        core.flash(if (core.speaker) "Loudspeaker on" else "Loudspeaker off")
        render()
    }

    override fun onMuteToggle() {
        core.setMute(!core.muted)
        render()
    }

    override fun onSpeakerVolume(value: Int) {
        // A SecurityException from the volume change becomes a flash instead of crashing the
        // activity.
        try {
            audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, 0)
        } catch (e: SecurityException) {
            core.flash("Cannot change the volume now")
        }
    }

    override fun onMicLevel(value: Int) {
        // The slider value is stored, then turned into a gain factor: 100 gives 2.0, 25 gives 0.5.
        core.settings.micLevel = value
        // 50 is unity gain.
        core.phone.setMicGain(value / 50f)
    }

    private fun refreshSpeakerVolume() {
        // Returns early if the phone page has not been built yet.
        if (!::phonePage.isInitialized) return
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val now = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        phonePage.setSpeakerVolume(max, now)
    }

    // ---- rendering -----------------------------------------------------

    private fun render() {
        // Every call recomputes the whole phone page from core state; it runs on each tick and on
        // each core change.
        val s = core.settings

        phonePage.setStatus(core.statusText(), core.statusDot())

        // Active modes, shown as short tags.
        phonePage.setIndicators(listOfNotNull(
            if (s.doNotDisturb) "DND" else null,
            if (s.autoAnswer) "AA" else null,
            if (core.recording) "REC" else null,
            if (core.muted) "MIC OFF" else null,
            if (core.speakerMuted) "SPK OFF" else null,
            if (core.speaker) "LOUD" else null,
        ).joinToString(" "))

        // The selected line first, then the other one.
        val shown = core.lines[core.selected]
        var info = "Line ${core.selected + 1}: " +
            (shown?.let { "${stateText(it)}  ${it.name.ifEmpty { it.number }}" } ?: "idle")
        val other = 1 - core.selected
        core.lines[other]?.let { call ->
            info += "\nLine ${other + 1}: ${stateText(call)}  ${call.name.ifEmpty { call.number }}"
            if (call.state == CALL_INCOMING) info += "  (tap ${other + 1})"
        }
        // A flash message takes the place of the redial hint; the hint shows only when the
        // selected line is idle and nothing is typed.
        val flash = core.currentFlash()
        if (flash.isNotEmpty()) {
            info += "\n$flash"
        } else if (shown == null && core.dial.isEmpty() && s.lastDialed.isNotEmpty()) {
            info += "\nDial key redials ${s.lastDialed}"
        }
        phonePage.setLineInfo(info)

        // In transfer mode the field shows an arrow before the typed number; otherwise the typed
        // number, then the DTMF echo on a connected call, else nothing.
        phonePage.setNumber(when {
            core.transferMode -> "\u2192${core.dial}"
            core.dial.isNotEmpty() -> core.dial
            shown?.state == CALL_CONNECTED -> core.dtmfSent
            else -> ""
        })
        val connected = shown?.state == CALL_CONNECTED
        // The dial key is active when idle or ringing in, since it answers then; hang up whenever
        // there is a call; hold and transfer only when connected.
        phonePage.setCallKeys(
            dialing = shown == null || shown.state == CALL_INCOMING,
            hangup = shown != null,
            held = connected,
            transfer = connected,
        )

        // Both lamps share the same blink phase, so they flash in step.
        core.lines.forEachIndexed { i, c ->
            phonePage.setLine(i, lamp(c), i == core.selected, blink)
        }
        phonePage.setRecording(core.recording, blink)
        phonePage.setVoicemail(core.mwiWaiting, core.mwiNew)
        phonePage.setAdvancedActive(s.autoAnswer || s.doNotDisturb)
        phonePage.setMuted(core.muted)
        phonePage.setSpeaker(core.speakerMuted, core.speaker)
    }

    /**
     * A connected call shows the time since connectedAt, formatted as MM:SS or H:MM:SS, so 3725 s
     * reads "1:02:05". Own hold outranks hold by the peer, and " SRTP" is added for a secure call.
     * Any state not listed, CALL_CALLING included, reads "Calling".
     */
    private fun stateText(c: PhoneCore.LineCall): String = when (c.state) {
        CALL_RINGING -> "Ringing"
        CALL_INCOMING -> "Incoming call from"
        CALL_CONNECTED -> {
            val e = DateUtils.formatElapsedTime((System.currentTimeMillis() - c.connectedAt) / 1000)
            val s = when {
                c.held -> "On hold"
                c.heldByPeer -> "Held by peer"
                else -> "Talking"
            } + " $e"
            s + if (c.secure) " SRTP" else ""
        }
        CALL_DISCONNECTING -> "Ending"
        else -> "Calling"
    }

    /**
     * A call being torn down already shows an idle lamp; own hold outranks hold by the peer, and
     * any state not listed shows as calling.
     */
    private fun lamp(c: PhoneCore.LineCall?): PhonePage.Lamp = when {
        c == null -> PhonePage.Lamp.IDLE
        c.state == CALL_INCOMING -> PhonePage.Lamp.RINGING
        c.state == CALL_CONNECTED ->
            if (c.held) PhonePage.Lamp.HELD
            else if (c.heldByPeer) PhonePage.Lamp.HELD_BY_PEER
            else PhonePage.Lamp.TALKING
        c.state == CALL_DISCONNECTING -> PhonePage.Lamp.IDLE
        else -> PhonePage.Lamp.CALLING
    }
}
