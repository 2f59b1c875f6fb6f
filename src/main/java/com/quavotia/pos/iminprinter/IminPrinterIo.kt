/*
 * Runs iMin vendor calls on one daemon worker thread, with a single permit so at most one call is
 * queued or running. Each call is bounded by a shared deadline, and printTransaction chains enter,
 * send and commit calls before waiting for the print callback.
 */
package com.quavotia.pos.iminprinter

import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

class IminPrinterIo : AutoCloseable {
    private val available = Semaphore(1)
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Quavotia-iMin-IO").apply { isDaemon = true }
    }

    fun <T> call(deadline: IminPrinterDeadline, action: () -> T): T {
        deadline.checkActive()
        // The worker releases the permit only when its task ends. A vendor call still hung after
        // its caller timed out therefore makes new calls fail at once instead of queuing.
        check(available.tryAcquire()) {
            "The iMin system print service is still unresponsive. No new print data was sent. Run the iMin printer test; a device restart may be required."
        }

        val expired = AtomicBoolean(false)
        val future = try {
            worker.submit(Callable {
                try {
                    // This flag is set once the caller stops waiting, so a task the worker reaches
                    // late sends nothing to the printer.
                    check(!expired.get()) { "The iMin operation expired before it could start." }
                    deadline.checkActive()
                    action()
                } finally {
                    available.release()
                }
            })
        } catch (error: Exception) {
            // The task never ran, so it cannot release the permit itself.
            available.release()
            throw error
        }

        try {
            return deadline.await(future)
        } finally {
            expired.set(true)
        }
    }

    fun printTransaction(
        deadline: IminPrinterDeadline,
        enter: () -> Unit,
        send: (IminPrinterResult) -> Unit,
        commit: (IminPrinterResult) -> Unit
    ) {
        val enterResult = IminPrinterResult(false)
        val printResult = IminPrinterResult(true)
        enterResult.completion.whenComplete { _, error ->
            if (error != null) printResult.completion.completeExceptionally(error)
        }

        call(deadline, enter)
        call(deadline) { send(enterResult) }
        // A failure on enterResult is forwarded to printResult, and awaiting it rethrows that
        // error before commit runs.
        if (printResult.completion.isCompletedExceptionally) deadline.await(printResult.completion)
        call(deadline) { commit(printResult) }
        deadline.await(printResult.completion)
    }

    override fun close() {
        // Does not wait for a running vendor call; a stuck worker thread may remain until process exit.
        worker.shutdown()
    }
}
