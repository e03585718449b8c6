// Stand-in for a Google Play services task (served by no registry here): an already finished one.
package com.google.android.gms.tasks

class Task<T>(private val value: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    val result: T get() = value ?: throw IllegalStateException("task failed", exception)

    /**
     * Calls the listener at once, unlike Play services, which calls it later on the main thread.
     */
    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = apply { listener(this) }
}
