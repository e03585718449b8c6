// Stand-in for Firebase (Google's push service, served by no registry here): not Firebase itself.
// No app exists until one is set up with initializeApp, as a build with the push settings does.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private var app: FirebaseApp? = null

        fun getApps(ctx: Context): List<FirebaseApp> = listOfNotNull(app)

        fun getInstance(): FirebaseApp =
            app ?: throw IllegalStateException("FirebaseApp is not initialized")

        /**
         * Replaces any earlier app, unlike Firebase, which throws when the default app already
         * exists.
         */
        fun initializeApp(ctx: Context, options: FirebaseOptions): FirebaseApp =
            FirebaseApp(options).also { app = it }
    }
}

/** Stand-in: the push project's settings. */
class FirebaseOptions(val projectId: String?)
