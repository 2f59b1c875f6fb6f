/*
 * Turns iMin callbacks into a future that callers can wait on. A failed run result fails it, and a
 * successful one completes it only when not printing. When printing, print code 0 completes it,
 * code 2 is ignored and any other code fails it.
 */
package com.quavotia.pos.iminprinter

import java.util.concurrent.CompletableFuture

class IminPrinterResult(private val printing: Boolean) {
    val completion = CompletableFuture<Unit>()

    fun onRunResult(success: Boolean) {
        if (!success) {
            fail("The iMin printer rejected the command.")
        } else if (!printing) {
            completion.complete(Unit)
        }
    }

    fun onPrintResult(code: Int, message: String?) {
        if (code == 2) return
        if (code == 0) {
            completion.complete(Unit)
        } else {
            fail("The iMin printer reported print failure (code $code${if (message.isNullOrBlank()) "" else ": $message"}).")
        }
    }

    fun fail(message: String) {
        // Only the first outcome counts, because later completions of a finished future have no
        // effect.
        completion.completeExceptionally(IllegalStateException(message))
    }
}
