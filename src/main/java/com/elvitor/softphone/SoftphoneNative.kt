/*
 * Wraps the gtsoftphone_jni library around one native instance, created with the listener; its
 * handle goes to nearly every external call. Requests flow from Kotlin through thin wrappers into
 * the external functions. Events come back through Listener.onEvent as integer codes plus text
 * fields, and the constant tables name those codes. Most wrappers turn the native Int result into
 * a Boolean by testing for 1, while a few pass the Int through unchanged.
 */
package com.elvitor.softphone

/** JNI wrapper around the gtsoftphone native library. */
class SoftphoneNative(listener: Listener) {
    fun interface Listener {
        /**
         * All nine fields arrive with every event, whatever its type.
         */
        fun onEvent(type: Int, callId: Int, state: Int, code: Int, flags: Int, digit: Char,
                    text: String, text2: String, text3: String)
    }

    // Event types
    companion object {
        const val EV_REGISTRATION = 1
        const val EV_INCOMING_CALL = 2
        const val EV_CALL_STATE = 3
        const val EV_CALL_UPDATED = 4
        const val EV_DTMF = 5
        const val EV_MESSAGE = 6
        const val EV_MESSAGE_STATUS = 7
        const val EV_PRESENCE = 8
        const val EV_TRANSFER = 9
        const val EV_AUDIO = 10
        const val EV_AUDIO_ERROR = 11
        const val EV_MWI = 12
        const val EV_RECORDING = 13
        // Registration states
        const val REG_UNREGISTERED = 0
        const val REG_REGISTERING = 1
        const val REG_REGISTERED = 2
        const val REG_UNREGISTERING = 3
        const val REG_FAILED = 4
        // Call states
        const val CALL_CALLING = 0
        const val CALL_PROCEEDING = 1
        const val CALL_RINGING = 2
        const val CALL_INCOMING = 3
        const val CALL_CONNECTED = 4
        const val CALL_DISCONNECTING = 5
        const val CALL_TERMINATED = 6

        /**
         * Indexed by the REG_ constants, whose values 0 to 4 line up with these labels; a state
         * outside that range throws on lookup.
         */
        val REG_STATES = arrayOf("Unregistered", "Registering", "Registered", "Unregistering", "Failed")
        /**
         * The CALL_ values 0 to 6 line up with these labels in the same way.
         */
        val CALL_STATES = arrayOf("Calling", "Proceeding", "Ringing", "Incoming", "Connected", "Disconnecting", "Terminated")

        /**
         * The companion's init runs when the class is first initialized, so the library is loaded
         * before the handle property below calls nativeCreate.
         */
        init { System.loadLibrary("gtsoftphone_jni") }
    }

    /**
     * Native instance value created with the listener at construction; destroy resets it to 0.
     */
    private var handle: Long = nativeCreate(listener)

    fun setDnsServers(servers: List<String>) {
        // Unlike most calls here, this passes no handle; the list is handed over as a String
        // array.
        nativeSetDnsServers(servers.toTypedArray())
    }

    // "" means "not set" for the optional string parameters
    fun start(user: String, password: String, domain: String, authUsername: String = "",
              proxy: String = "", transport: String = "", stunServer: String = "",
              userAgent: String = "", register: Boolean = true, srtp: Int = 0,
              speaker: Boolean = false) =
        nativeStart(handle, user, password, authUsername, domain, proxy, transport, stunServer, userAgent, register, srtp, speaker) == 1

    fun stop() { nativeStop(handle) }

    fun suspend() { nativeSuspend(handle) }

    /**
     * True only when the native call returns exactly 1; every wrapper ending in == 1 derives its
     * Boolean the same way.
     */
    fun reregister() = nativeReregister(handle) == 1

    /** Push configuration: provider, prid and param binding. */
    fun setPush(provider: String, prid: String, param: String, bindingRefresh: Boolean) =
        nativeSetPush(handle, provider, prid, param, bindingRefresh) == 1

    /** Stable sip.instance urn. */
    fun setInstanceId(urn: String) { nativeSetInstanceId(handle, urn) }

    /** Registration expiry in seconds. */
    fun setRegisterExpires(seconds: Int) { nativeSetRegisterExpires(handle, seconds) }
    /**
     * Zeroing the handle after the first destroy keeps a second destroy from calling nativeDestroy
     * again.
     */
    fun destroy() { if (handle != 0L) nativeDestroy(handle); handle = 0 }
    /**
     * Returns the raw native Int rather than a Boolean, as do activeCall, sendMessage and
     * watchPresence.
     */
    fun call(target: String) = nativeCall(handle, target)
    /**
     * callId defaults to 0 for answer, reject, hangup, hold, dtmf and transfer, while resume
     * requires one.
     */
    fun answer(callId: Int = 0) = nativeAnswer(handle, callId) == 1
    fun reject(callId: Int = 0) = nativeReject(handle, callId) == 1
    fun hangup(callId: Int = 0) = nativeHangup(handle, callId) == 1
    fun hold(callId: Int = 0) = nativeHold(handle, callId) == 1
    fun resume(callId: Int) = nativeResume(handle, callId) == 1
    fun activeCall() = nativeActiveCall(handle)
    /**
     * The argument order is swapped: the native function takes callId before digits, and
     * nativeTransfer does the same with target.
     */
    fun dtmf(digits: String, callId: Int = 0) = nativeDtmf(handle, callId, digits) == 1
    fun transfer(target: String, callId: Int = 0) = nativeTransfer(handle, callId, target) == 1
    fun setMute(mute: Boolean) { nativeSetMute(handle, mute) }
    /**
     * Like setDnsServers, this passes no handle.
     */
    fun setLogFile(path: String) = nativeSetLogFile(path) == 1
    fun setSpeakerMute(mute: Boolean) { nativeSetSpeakerMute(handle, mute) }
    fun setSpeakerphone(on: Boolean) { nativeSetSpeakerphone(handle, on) }
    fun sendMessage(target: String, text: String) = nativeSendMessage(handle, target, text)
    fun watchPresence(target: String) = nativeWatchPresence(handle, target)
    fun setPresence(online: Boolean, note: String) = nativeSetPresence(handle, online, note) == 1
    /** Audio loopback test with the given delay. */
    fun audioTest(enable: Boolean, delayMs: Int = 300) = nativeAudioTest(handle, enable, delayMs) == 1
    fun setMicGain(gain: Float) { nativeSetMicGain(handle, gain) }
    /** Record call audio to a .wav file. */
    fun startRecording(wavPath: String) = nativeStartRecording(handle, wavPath) == 1
    fun stopRecording() { nativeStopRecording(handle) }

    private external fun nativeSetLogFile(path: String): Int
    private external fun nativeCreate(listener: Listener): Long
    /**
     * nativeStart takes authUser before domain while start takes domain first, and the wrapper
     * reorders them, so both lists must change together.
     */
    private external fun nativeStart(handle: Long, user: String, password: String, authUser: String?,
                                     domain: String, proxy: String?, transport: String?, stun: String?,
                                     userAgent: String?, register: Boolean, srtp: Int, speaker: Boolean): Int
    private external fun nativeStop(handle: Long)
    private external fun nativeSuspend(handle: Long)
    private external fun nativeReregister(handle: Long): Int
    /**
     * param is declared nullable here, but setPush always passes a non-null String.
     */
    private external fun nativeSetPush(handle: Long, provider: String, prid: String, param: String?, refresh: Boolean): Int
    private external fun nativeSetInstanceId(handle: Long, urn: String)
    private external fun nativeSetRegisterExpires(handle: Long, seconds: Int)
    private external fun nativeDestroy(handle: Long)
    private external fun nativeSetDnsServers(servers: Array<String>?)
    private external fun nativeCall(handle: Long, target: String): Int
    private external fun nativeAnswer(handle: Long, callId: Int): Int
    private external fun nativeReject(handle: Long, callId: Int): Int
    private external fun nativeHangup(handle: Long, callId: Int): Int
    private external fun nativeHold(handle: Long, callId: Int): Int
    private external fun nativeResume(handle: Long, callId: Int): Int
    private external fun nativeActiveCall(handle: Long): Int
    private external fun nativeDtmf(handle: Long, callId: Int, digits: String): Int
    private external fun nativeTransfer(handle: Long, callId: Int, target: String): Int
    private external fun nativeSetMute(handle: Long, mute: Boolean)
    private external fun nativeSetSpeakerMute(handle: Long, mute: Boolean)
    private external fun nativeSetSpeakerphone(handle: Long, on: Boolean)
    private external fun nativeAudioTest(handle: Long, enable: Boolean, delayMs: Int): Int
    private external fun nativeSetMicGain(handle: Long, gain: Float)
    private external fun nativeStartRecording(handle: Long, path: String): Int
    private external fun nativeStopRecording(handle: Long)
    private external fun nativeSendMessage(handle: Long, target: String, text: String): Int
    private external fun nativeWatchPresence(handle: Long, target: String): Int
    private external fun nativeSetPresence(handle: Long, open: Boolean, note: String): Int
}
