// Stand-in for Firebase messaging (Google's push service): not Firebase itself.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    // This install's token, made once.
    private val id = UUID.randomUUID().toString()

    /**
     * Already finished, unlike Firebase's token task, which completes later.
     */
    val token: Task<String> get() = Task(id, null)

    companion object {
        private val shared by lazy { FirebaseMessaging() }
        fun getInstance() = shared
    }
}
