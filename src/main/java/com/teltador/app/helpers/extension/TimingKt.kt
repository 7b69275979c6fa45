/*
 * Each wrapper forwards to its plain counterpart, which is a direct block call, withContext,
 * launch or suspendCancellableCoroutine. Callers get that call's value, Job or resumed result
 * unchanged.
 */
package com.teltador.app.helpers.extension

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Since it is inline, block runs once in the caller's frame and may return non-locally from the
 * caller.
 */
inline fun <T> measure(total: Boolean = true, tag: String? = "blank", stackTrace: Array<StackTraceElement>? = null, block: () -> T): T {

    return block()
}

val timings = mutableMapOf<String, MutableList<Float>>()

/**
 * block is noinline because it is passed as a value to withContext, which runs it in context and
 * returns its result.
 */
suspend inline fun <T> measureWithContext(context: CoroutineContext, noinline block: suspend CoroutineScope.() -> T): T {

    return withContext(context, block)
}

fun CoroutineScope.measureLaunch(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit
): Job {

    val stackTrace = Thread.currentThread().stackTrace
    // The context given here is merged with the receiver scope's context, and start decides
    // whether the coroutine begins at once.
    return launch(context, start) {
        block()
    }
}

/**
 * block must resume or cancel the continuation, or the caller stays suspended until its job is
 * cancelled.
 */
suspend inline fun <T> measureSuspendCancellableCoroutine(crossinline block: (CancellableContinuation<T>) -> Unit): T {
    return suspendCancellableCoroutine { block(it) }
}
