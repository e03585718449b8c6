// Stand-in for the network behind the engine stand-in (gtsoftphone_jni.c): not part of the app.
// Tests and runs play the caller with it.
package gtsoftphone

object FarEnd {
    init { System.loadLibrary("gtsoftphone_jni") }

    /**
     * Reports an event to the engine's listener with onEvent's fields; a new incoming call
     * (type 2 with callId 0) takes the next call id. Returns the id used.
     */
    external fun event(type: Int, callId: Int = 0, state: Int = 0, code: Int = 0, flags: Int = 0,
                       digit: Char = '\u0000', text: String = "", text2: String = "",
                       text3: String = ""): Int
}
