package com.elvitor.softphone

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_CONNECTED
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_INCOMING
import com.elvitor.softphone.SoftphoneNative.Companion.CALL_TERMINATED
import com.elvitor.softphone.SoftphoneNative.Companion.EV_AUDIO_ERROR
import com.elvitor.softphone.SoftphoneNative.Companion.EV_CALL_STATE
import com.elvitor.softphone.SoftphoneNative.Companion.EV_CALL_UPDATED
import com.elvitor.softphone.SoftphoneNative.Companion.EV_DTMF
import com.elvitor.softphone.SoftphoneNative.Companion.EV_INCOMING_CALL
import com.elvitor.softphone.SoftphoneNative.Companion.EV_MESSAGE
import com.elvitor.softphone.SoftphoneNative.Companion.EV_MWI
import com.elvitor.softphone.SoftphoneNative.Companion.EV_RECORDING
import com.elvitor.softphone.SoftphoneNative.Companion.EV_REGISTRATION
import com.elvitor.softphone.SoftphoneNative.Companion.EV_TRANSFER
import com.elvitor.softphone.SoftphoneNative.Companion.REG_FAILED
import com.elvitor.softphone.SoftphoneNative.Companion.REG_REGISTERED
import com.elvitor.softphone.SoftphoneNative.Companion.REG_UNREGISTERED
import com.elvitor.softphone.SoftphoneNative.Companion.REG_UNREGISTERING

import java.io.File
import java.util.concurrent.Executors

// The softphone: one account and up to two calls, handled here while the app is
// alive. The screen is only a view on top of it; a foreground service keeps it
// running while the account runs without push, or while a call is up.
object PhoneCore {
    // Pushed-notification-only call: a negative id, so it never clashes with a
    // real call id.
    const val PUSH_CALL = -2

    private const val TAG = "PhoneCore"
    private const val PUSH_WAIT_MS = 30_000L
    private const val PUSH_REGISTER_EXPIRES = 604_800   // seven days, while push
                                                        // is used
    private const val LOG_LIMIT = 5 * 1024 * 1024L

    lateinit var app: Context
        private set
    lateinit var settings: PhoneSettings
        private set
    lateinit var callLog: CallLogStore
        private set
    lateinit var contacts: ContactStore
        private set
    lateinit var phone: SoftphoneNative
        private set
    private lateinit var audio: AudioManager
    private val worker = Executors.newSingleThreadExecutor()
    val handler = Handler(Looper.getMainLooper())

    // The started account, or null.
    var running: Account? = null
        private set
    // Whether a view is on top. Setting it to true re-checks the service.
    var uiVisible = false
        set(v) { field = v; if (v) updateService() }

    var regState = -1
        private set
    private var regCode = 0
    private var regReason = ""

    class LineCall(val id: Int, val incoming: Boolean,
                   val number: String, val name: String) {
        var state = -1
        var held = false
        var heldByPeer = false
        var secure = false
        var connectedAt = 0L
        val started = System.currentTimeMillis()
        // The recording file, kept with the call log entry.
        var recording = ""
        // Declined from the notification: not announced as missed.
        var declined = false
    }

    val lines = arrayOfNulls<LineCall>(2)
    // The line the screen acts on.
    var selected = 0
    var dial = ""
    var transferMode = false

    var muted = false
        private set
    var speaker = false
        private set
    var recording = false
        private set
    var speakerMuted = false
        private set
    // Audio test loop: the user hears their own voice.
    var audioTest = false
        private set
    // DTMF digits sent on the selected line, for the keypad to show.
    var dtmfSent = ""

    // Voicemail as the server reports it.
    var mwiWaiting = false
        private set
    var mwiNew = 0
        private set
    var mwiAccount = ""
        private set

    private var flashText = ""
    private var flashUntil = 0L

    // An incoming push with no call behind it yet. The next incoming call takes
    // it over; `answer` and `declined` are acted on then.
    private class PushCall(val sipCallId: String, val who: String, val number: String) {
        var answer = false
        var declined = false
    }
    private var pushCall: PushCall? = null
    private val pushTimeout = Runnable { pushCallGone(missed = true) }

    private var recordingPath = ""
    var pushAnnounced = false
        private set
    // What the service last displayed, so an unchanged string is not re-posted.
    private var serviceText = ""
    private var serviceOn = false
    // After a failed service start, when to try again while off screen.
    private var serviceRetryAt = 0L
    // Whether the running service has the microphone type.
    private var serviceMic = false

    val pushMode get() = settings.usePush &&
        settings.pushToken.isNotEmpty() && settings.pushProject.isNotEmpty()

    fun init(ctx: Context) {
        if (::app.isInitialized) return
        app = ctx.applicationContext
        Notifications.createChannels(app)
        audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        settings = PhoneSettings(app)
        callLog = CallLogStore(app)
        contacts = ContactStore(app)
        phone = SoftphoneNative { type, callId, state, code, flags, digit, text, text2, text3 ->
            handler.post { onPhoneEvent(type, callId, state, code, flags, digit, text, text2, text3) }
        }
        phone.setMicGain(settings.micLevel / 50f)
        applyLogFile()
    }

    // Called on every change of the state, on the main thread.
    var listener: (() -> Unit)? = null

    private fun changed() { listener?.invoke() }

    // --- Lifecycle

    // Start (or restart) the account. Calls in progress are logged and dropped.
    fun start(a: Account) {
        settings.phoneOn = true
        val restart = running != null
        // The restart flag is read before the equality check, so calling again with the same
        // account returns early after only marking the phone on.
        if (running == a) return
        running = a
        regState = -1
        pushAnnounced = false
        mwiWaiting = false
        mwiNew = 0
        // The calls on the old account are logged before the lines are cleared; nothing hangs them
        // up here, and the restart stops the stack on the worker.
        lines.forEach { it?.let { c -> logCall(c) } }
        lines.fill(null)
        // The native stack gets the system's DNS servers.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        phone.setDnsServers(cm.getLinkProperties(cm.activeNetwork)
            ?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList())
        val tp = if (a.transport == "auto") "" else a.transport
        flash(if (restart) "Restarting with the new account..." else "Starting...")
        val push = pushMode
        val token = settings.pushToken
        val project = settings.pushProject
        val instance = settings.instanceId
        // This runs before the start finishes, so the service can come up while the native start
        // is still pending on the worker.
        updateService()
        worker.execute {
            // The stop runs on the same single-thread worker as the start below, so the old stack
            // is stopped before the new one starts.
            if (restart) phone.stop()
            if (push) {
                phone.setInstanceId(instance)
                phone.setRegisterExpires(PUSH_REGISTER_EXPIRES)
                phone.setPush("fcm", token, project, true)
            } else {
                phone.setRegisterExpires(3600)
                phone.setPush("", "", "", false)
            }
            val ok = phone.start(a.user, a.password, a.domain, a.authUser,
                a.proxy, tp, a.stun, "", a.domain.isNotEmpty(), 0, speaker)
            handler.post {
                // The account is checked again because another start or a stop may have replaced
                // it while the worker ran.
                if (!ok && running == a) {
                    running = null
                    flash("Start failed: check the account under Options")
                } else if (ok) flash("")
                updateService()
                changed()
            }
        }
    }

    // Switch the phone off: unregister and remember it as off.
    fun exit() {
        settings.phoneOn = false
        stopPhone(true)
    }

    // Stop without unregistering.
    fun suspend() {
        stopPhone(false)
    }

    private fun stopPhone(unregister: Boolean) {
        if (running == null) return
        running = null
        lines.forEach { it?.let { c -> logCall(c) } }
        lines.fill(null)
        pushCallGone(missed = false)
        worker.execute { if (unregister) phone.stop() else phone.suspend() }
        Notifications.cancelIncoming(app)
        updateService()
        updateAudioMode()
        changed()
    }

    // The token or the choice changed; the running account should know.
    fun applyPush() {
        if (running == null) return
        val push = pushMode
        val token = settings.pushToken
        val project = settings.pushProject
        worker.execute {
            if (push) phone.setPush("fcm", token, project, true)
            else phone.setPush("", "", "", false)
        }
        updateService()
    }

    // Stores a new push token and passes it on.
    fun onPushToken(token: String, project: String) {
        if (token == settings.pushToken && project == settings.pushProject) return
        settings.pushToken = token
        settings.pushProject = project
        Log.i(TAG, "push token updated")
        applyPush()
    }

    // --- Push arrivals
    // type "call" is an incoming call (ring); "refresh" asks for a registration;
    // "cancel" takes a pushed call back.
    fun onPush(type: String, sipCallId: String, from: String, displayName: String) {
        Log.i(TAG, "push: $type $sipCallId from $from")
        if (!settings.phoneOn || !settings.usePush) return
        val a = Account.load(app)
        if (a.user.isEmpty() || a.domain.isEmpty()) return
        when (type) {
            "call" -> {
                val number = userPart(from)
                val who = displayName.ifEmpty { contacts.nameFor(number) }
                    .ifEmpty { number }.ifEmpty { "Incoming call" }
                // A line already ringing owns the call; the push adds nothing.
                if (lines.any { it?.state == CALL_INCOMING }) return
                pushCall = PushCall(sipCallId, who, number)
                // The timer is removed before it is posted, so a second push restarts the 30
                // second wait instead of adding another.
                handler.removeCallbacks(pushTimeout)
                handler.postDelayed(pushTimeout, PUSH_WAIT_MS)
                if (!uiVisible) Notifications.showIncoming(app, PUSH_CALL, who)
                flash("Incoming call from $who, connecting...")
                wakeUp(a)
            }
            "refresh" -> wakeUp(a)
            "cancel" -> if (pushCall != null) pushCallGone(missed = true)
        }
        changed()
    }

    private fun wakeUp(a: Account) {
        if (running == null) start(a) else worker.execute { phone.reregister() }
        updateService()
    }

    // A pushed call with no call behind it: cancelled, or not arrived in time.
    // When missed and not declined, it goes into the log as a missed call.
    private fun pushCallGone(missed: Boolean) {
        val p = pushCall ?: return
        pushCall = null
        handler.removeCallbacks(pushTimeout)
        // Another call's ringing keeps the notification up.
        if (lines.none { it?.state == CALL_INCOMING })
            Notifications.cancelIncoming(app)
        if (missed && !p.declined) {
            callLog.add(CallRecord(p.number, contacts.nameFor(p.number),
                2, System.currentTimeMillis(), 0, ""))
            if (!uiVisible) Notifications.showMissed(app, p.who)
            flash("Missed call from ${p.who}")
        }
        updateService()
        changed()
    }

    // --- Call actions (from the view or a notification)

    fun answerFromNotification(callId: Int) {
        val p = pushCall
        if (callId == PUSH_CALL && p != null) {
            p.answer = true
            Notifications.cancelIncoming(app)
            flash("Connecting...")
        } else {
            indexOf(callId).takeIf { it >= 0 }?.let {
                selected = it
                // Only a ringing incoming line is answered, so a late tap on a stale notification does
                // nothing to a connected call.
                if (lines[it]?.state == CALL_INCOMING) phone.answer(callId)
            }
        }
        dial = ""
        transferMode = false
        changed()
    }

    fun declineFromNotification(callId: Int) {
        Notifications.cancelIncoming(app)
        val p = pushCall
        // This returns without cancelling anything on the native side; the flag is read when the
        // pushed call arrives in onIncoming.
        if (callId == PUSH_CALL && p != null) { p.declined = true; return }
        lineOf(callId)?.let {
            if (it.state == CALL_INCOMING) {
                it.declined = true
                phone.reject(it.id)
            }
        }
    }

    fun selectCall(callId: Int) { indexOf(callId).takeIf { it >= 0 }?.let { selected = it } }

    // --- Phone events, on the main thread

    private fun onPhoneEvent(type: Int, callId: Int, state: Int, code: Int, flags: Int,
                             digit: Char, text: String, text2: String, text3: String) {
        when (type) {
            EV_REGISTRATION -> {  // registration state
                regState = state; regCode = code; regReason = text
                // Bit 1 of the flags tells whether the push was accepted, and it is read only on
                // REG_REGISTERED, shown as registered.
                if (state == REG_REGISTERED) pushAnnounced = flags and 1 != 0
            }
            EV_INCOMING_CALL -> onIncoming(callId, text, text2, text3)
            EV_CALL_STATE -> onCallState(callId, state, code, text, text2)
            EV_CALL_UPDATED -> lineOf(callId)?.let {  // call media
                it.held = flags and 1 != 0
                it.heldByPeer = flags and 2 != 0
                it.secure = flags and 4 != 0
            }
            EV_DTMF -> flash("DTMF received: $digit")
            EV_MESSAGE -> {
                Toast.makeText(app, "Message from ${userPart(text)}: $text2", Toast.LENGTH_LONG).show()
            }
            EV_TRANSFER -> flash(when {  // transfer progress
                code in 200..299 -> "Transfer completed"
                code >= 300 -> "Transfer failed ($code)"
                else -> "Transferring... ($code)"
            })
            EV_AUDIO_ERROR -> flash("Audio error: $text")
            EV_MWI -> {  // voicemail
                mwiWaiting = flags and 1 != 0
                mwiNew = code
                mwiAccount = text
                if (mwiWaiting) flash("Voicemail: $code new, $state old")
            }
            EV_RECORDING -> {  // recording
                recording = state == 1
                recordingPath = if (recording) text else ""
                if (recording) {
                    // The calls on the lines now are recorded to this file.
                    for (call in lines) call?.recording = text
                } else flash("Recording saved")
            }
        }
        // The incoming notification stays only while a line rings or a push call waits.
        if (pushCall == null &&
            lines.none { it?.state == CALL_INCOMING })
            Notifications.cancelIncoming(app)
        updateAudioMode()
        updateService()
        changed()
    }

    private fun onIncoming(id: Int, uri: String, displayName: String, sipCallId: String) {
        val number = userPart(uri)
        val name = displayName.ifEmpty { contacts.nameFor(number) }
        val who = name.ifEmpty { number }
        val pushed = pushCall
        if (pushed != null) {
            // Pushes and calls pair by arrival order; a different Call-ID is only
            // logged.
            if (pushed.sipCallId.isNotEmpty() && pushed.sipCallId != sipCallId) {
                Log.i(TAG, "pushed call came with Call-ID $sipCallId")
            }
            // The push is consumed here whether or not the Call-IDs match, so the next incoming
            // call always takes the waiting push over.
            pushCall = null
            handler.removeCallbacks(pushTimeout)
            if (pushed.declined) {
                // Declined from the notification before the call arrived.
                phone.reject(id)
                // A call declined from the push is logged as missed (type 2) but without the
                // missed notification or a flash.
                callLog.add(CallRecord(number, name, 2,
                    System.currentTimeMillis(), 0, ""))
                return
            }
        }
        // Do not disturb: rejected and logged as missed.
        if (settings.doNotDisturb) {
            phone.reject(id)
            callLog.add(CallRecord(number, name, 2,
                System.currentTimeMillis(), 0, ""))
            flash("Do not disturb: rejected $who")
            return
        }
        // The selected line is preferred when free; otherwise the first free one, and -1 when both
        // are taken.
        val free = if (lines[selected] == null) selected else lines.indexOfFirst { it == null }
        if (free < 0) {
            phone.reject(id)
            callLog.add(CallRecord(number, name, 2,
                System.currentTimeMillis(), 0, ""))
            flash("Both lines busy: rejected $who")
            return
        }
        lines[free] = track(LineCall(id, incoming = true, number = number, name = name)
            .apply { state = CALL_INCOMING })
        val cur = lines[selected]
        // The view moves to the new call unless the selected line is connected and not
        // on hold.
        if (cur == null || cur.state != CALL_CONNECTED || cur.held) selected = free
        if (pushed != null && pushed.answer) {
            // Already answered from the notification.
            selected = free
            phone.answer(id)
            return
        }
        // The last argument is false for a pushed call, whose notification was already shown.
        if (!uiVisible) Notifications.showIncoming(app, id, who, pushed == null)
        if (settings.autoAnswer) handler.postDelayed({
            // The line is looked up again after the 1.5 second delay, because the call may have
            // ended or been answered by then.
            indexOf(id).takeIf { it >= 0 }?.let {
                if (lines[it]?.state == CALL_INCOMING) {
                    selected = it; phone.answer(id)
                }
            }
        }, 1500)
    }

    private fun onCallState(id: Int, state: Int, code: Int, reason: String, uri: String) {
        var i = indexOf(id)
        if (i < 0) {
            // An end event for an unknown call id is dropped instead of creating a line just to
            // clear it.
            if (state == CALL_TERMINATED) return
            // A state change for an unknown id makes an outgoing line; with both lines taken the
            // event is ignored.
            i = lines.indexOfFirst { it == null }.takeIf { it >= 0 } ?: return
            val number = userPart(uri)
            lines[i] = track(LineCall(id, incoming = false, number = number,
                name = contacts.nameFor(number)))
        }
        val c = lines[i] ?: return
        c.state = state
        // The connect time is taken only once, so a later CALL_CONNECTED (for example after hold) keeps
        // the original start of the talk.
        if (state == CALL_CONNECTED && c.connectedAt == 0L)
            c.connectedAt = System.currentTimeMillis()
        if (state == CALL_TERMINATED) {
            logCall(c)
            // An unanswered incoming call while off screen: notify it as missed.
            if (!uiVisible && c.incoming && c.connectedAt == 0L && !c.declined)
                Notifications.showMissed(app, c.name.ifEmpty { c.number })
            lines[i] = null
            if (i == selected) { dtmfSent = ""; transferMode = false }
            flash(if (code >= 300 && reason.isNotEmpty())
                "Call ended: $code $reason" else "Call ended")
            if (lines[selected] == null)
                // When the selected line has just emptied, the view moves to the other line if one
                // is left.
                lines.indexOfFirst { it != null }.takeIf { it >= 0 }?.let { selected = it }
        }
    }

    // The recording in progress, if any, is on the call too.
    fun track(c: LineCall): LineCall = c.apply { if (this@PhoneCore.recording) recording = recordingPath }

    private fun logCall(c: LineCall) {
        // Duration counts from connection, not from ringing; an unanswered call logs 0 seconds. A
        // call connected at 10:00:00 and ended at 10:01:05 logs 65.
        val duration = if (c.connectedAt > 0)
            ((System.currentTimeMillis() - c.connectedAt) / 1000).toInt() else 0
        // A rung-out call (no answer) stays outgoing; only an incoming one that
        // was never answered is a miss.
        val type = when {
            !c.incoming -> 0   // outgoing
            c.connectedAt > 0 -> 1   // incoming
            else -> 2   // missed
        }
        callLog.add(CallRecord(c.number, c.name, type, c.started, duration, c.recording))
    }

    // --- Foreground service

    // The service runs while an account runs and either push is off or a call
    // is up.
    private fun updateService() {
        // A waiting push counts as a call, so the service also runs during the push wait.
        val calls = lines.any { it != null } || pushCall != null
        // With push on and no call, the service is not needed; the push wakes the account instead.
        val needed = running != null && (!pushMode || calls)
        // The microphone type needs the permission and a view on screen.
        val mic = uiVisible && app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        val text = statusText()
        // A running service without the microphone type is restarted once the type can be had; it
        // is never downgraded while on.
        val typeUpgrade = mic && !serviceMic
        // Off screen, a failed start is retried only after 10 seconds; on screen every update may
        // try again.
        val mayTry = uiVisible || System.currentTimeMillis() >= serviceRetryAt
        if (needed && (!serviceOn || typeUpgrade) && mayTry) {
            serviceOn = PhoneService.start(app, text, mic || serviceMic)
            // Once granted, the microphone type stays until the service stops, even if the view
            // leaves the screen.
            serviceMic = serviceOn && (mic || serviceMic)
            serviceText = text
            // The text is also stored on failure, so the retry posts the newest text rather than
            // an old one.
            serviceRetryAt = if (serviceOn) 0L else System.currentTimeMillis() + 10_000
        } else if (!needed && serviceOn) {
            PhoneService.stop(app)
            serviceOn = false
            serviceMic = false
        } else if (serviceOn && text != serviceText) {
            serviceText = text
            PhoneService.update(app, text)
        }
    }

    fun onPermissionsChanged() { updateService() }

    // null = not started or peer to peer, true = registered, false = trying or failed
    fun statusDot(): Boolean? {
        val a = running ?: return null
        // Without a domain there is no registration, so the dot stays neutral.
        return if (a.domain.isEmpty()) null else regState == REG_REGISTERED
    }

    fun statusText(): String {
        val a = running ?: return "Not started: tap \u2699 Options"
        if (a.domain.isEmpty()) return "Ready (peer to peer): ${a.user}"
        return when (regState) {
            REG_REGISTERED -> "Registered ${a.user}@${a.domain}" +
                when { !pushMode -> ""; pushAnnounced -> " (push)"; else -> " (push?)" }
            REG_FAILED -> "Registration failed: $regCode $regReason"
            REG_UNREGISTERED -> "Not registered"
            REG_UNREGISTERING -> "Un-registering..."
            else -> "Registering ${a.user}@${a.domain}..."
        }
    }

    // --- Audio, loudspeaker, mute, the test
    // The communication mode is set while there is a call or an audio test.
    fun setMute(on: Boolean) { muted = on; phone.setMute(on) }
    fun setSpeakerMute(on: Boolean) { speakerMuted = on; phone.setSpeakerMute(on) }

    fun setLoudspeaker(on: Boolean) {
        speaker = on
        applySpeaker()
    }

    fun toggleAudioTest() {
        audioTest = !audioTest
        phone.audioTest(audioTest)
        flash(if (audioTest) "Audio test: speak to hear yourself" else "Audio test off")
        updateAudioMode()
    }

    private fun updateAudioMode() {
        val incall = lines.any { it != null } || audioTest
        val mode = if (incall) AudioManager.MODE_IN_COMMUNICATION
            else AudioManager.MODE_NORMAL
        // The mode is written only on a change, to avoid resetting the audio route on every event.
        if (audio.mode != mode) audio.mode = mode
        // Outside a call the speaker choice is only stored; it is applied when the next call or
        // test sets the mode.
        if (incall) applySpeaker()
    }

    // From API 31 on, the loudspeaker is chosen as the communication device.
    private fun applySpeaker() {
        if (Build.VERSION.SDK_INT >= 31) {
            if (speaker) {
                audio.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { audio.setCommunicationDevice(it) }
            } else audio.clearCommunicationDevice()
        } else audio.isSpeakerphoneOn = speaker
        // The native side is told too, on every API level, so its own audio path matches the
        // system route.
        phone.setSpeakerphone(speaker)
    }

    // --- Logging and the log file

    // One old file beside the live one bounds the space.

    fun logFile() = File(LogProvider.logDir(app), "sip-log.txt")

    // Opens or closes the SIP log file as the setting says.
    fun applyLogFile() {
        if (settings.logToFile) {
            // The old file is rotated before opening, so a file that grew past the limit in an
            // earlier run is not appended to.
            rotateLog()
            if (!phone.setLogFile(logFile().path))
                flash("Cannot write the SIP log")
        } else phone.setLogFile("")
    }

    // Rotates the log once it passes the limit, then reopens it.
    fun rotateLogIfFull() {
        if (settings.logToFile && logFile().length() > LOG_LIMIT) {
            // The native side lets go of the file before the rename and reopens a new one at the
            // same path.
            phone.setLogFile("")
            rotateLog()
            phone.setLogFile(logFile().path)
        }
    }

    private fun rotateLog() {
        val f = logFile()
        // The rename replaces any earlier sip-log.1.txt, so at most one old file of about 5 MB is
        // kept beside the live one.
        if (f.length() > LOG_LIMIT) f.renameTo(File(f.parentFile, "sip-log.1.txt"))
    }

    // --- UI feedback

    fun flash(text: String) { flashText = text; flashUntil = System.currentTimeMillis() + 4000 }
    /**
     * A flash shows for four seconds; a new flash replaces the text and restarts the time.
     */
    fun currentFlash() = if (System.currentTimeMillis() < flashUntil) flashText else ""

    fun indexOf(callId: Int) = lines.indexOfFirst { it != null && it.id == callId }
    fun lineOf(callId: Int) = lines.firstOrNull { it != null && it.id == callId }

    // "sip:1003@domain;tag=x" -> "1003"; anything without a user part comes back
    // verbatim.
    fun userPart(uri: String): String {
        // Text outside angle brackets (a display name) is dropped; without brackets the whole
        // string is used.
        var s = uri.substringAfter('<').substringBefore('>')
        if (s.startsWith("sip:") || s.startsWith("sips:")) s = s.substringAfter(':')
        // An input with nothing before the @ or the ; returns the original string, so the caller
        // always has something to show.
        return s.substringBefore('@').substringBefore(';')
            .ifEmpty { uri }
    }
}
