/*
 * Stand-in for the RuStore SDK's task (the RuStore push SDK is not served here): a result that
 * arrives later, handed to the success or failure listeners added before or after it arrives.
 */
package ru.rustore.sdk.core.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}

class Task<T> {
    private var result: Result<T>? = null
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        successListeners += listener
        deliver()
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        failureListeners += listener
        deliver()
    }

    internal fun complete(outcome: Result<T>) {
        result = outcome
        deliver()
    }

    private fun deliver() {
        val outcome = result ?: return
        outcome.fold(
            { value -> successListeners.forEach { it.onSuccess(value) } },
            { error -> failureListeners.forEach { it.onFailure(error) } },
        )
        successListeners.clear()
        failureListeners.clear()
    }
}
