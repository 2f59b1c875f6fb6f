/*
 * Holds one end time, fixed at construction, that every step of an iMin operation shares, so
 * checks and waits use up one budget instead of each restarting the timeout.
 */
package com.quavotia.pos.iminprinter

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class IminPrinterDeadline(timeoutMs: Long) {
    private val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)

    fun checkActive() {
        check(System.nanoTime() < end) {
            "The iMin operation timed out before the next printer command could start."
        }
    }

    fun <T> await(future: Future<T>): T {
        return try {
            // Waits only for the time left, which is clamped to zero once the end has passed, so
            // get does not block.
            future.get((end - System.nanoTime()).coerceAtLeast(0), TimeUnit.NANOSECONDS)
        } catch (error: TimeoutException) {
            throw IllegalStateException(
                "The iMin print service did not answer in time. Use Reconnect printer; if it still fails, run the iMin printer test or restart the device.",
                error
            )
        } catch (error: ExecutionException) {
            // Rethrows the task's own exception, or the wrapper if it has no cause.
            throw error.cause ?: error
        }
    }
}
