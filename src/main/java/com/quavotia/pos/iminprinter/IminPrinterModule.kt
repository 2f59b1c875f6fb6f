/*
 * Exposes the iMin printer service to JavaScript as an Expo module by binding to the vendor's
 * Android print service and forwarding raw print data over its binder interface. Every async JS
 * call is queued on one worker thread, so `session` and `printUnconfirmed` are only touched there,
 * while binder callbacks use the volatile `connection` and `destroyed`. Each call first gets a
 * session from `ensureConnected`, which binds, waits for the service, runs `initPrinter` and
 * caches the result. Any failure on the worker drops that session, so the next call rebinds. A
 * print that fails after checks pass blocks further printing until `reconnect` succeeds.
 */
package com.quavotia.pos.iminprinter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.util.Log
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.INeoPrinterService
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class IminPrinterModule : Module() {
    private companion object {
        const val TAG = "QuavotiaIminPrinter"
        /**
         * Despite the name, this limit also covers initialization, each status read and the buffer
         * calls in `reconnect`.
         */
        const val BIND_TIMEOUT_MS = 8_000L
        /**
         * One deadline of this length is shared by the whole print transaction and the status read
         * that follows it.
         */
        const val PRINT_TIMEOUT_MS = 30_000L
    }

    private val io = IminPrinterIo()
    /** Runs the JS calls one at a time, in the order they arrive. */
    private val requests = Executors.newSingleThreadExecutor()
    private var session: PrinterSession? = null
    /**
     * Volatile because `onServiceConnected` reads it on the main thread to ignore callbacks for
     * replaced connections.
     */
    @Volatile private var connection: PrinterConnection? = null
    /**
     * Written only under the `requests` lock but read without it on the worker, hence volatile.
     */
    @Volatile private var destroyed = false
    /** Set when a print job was not confirmed; printing stays blocked until a reconnect. */
    private var printUnconfirmed = false

    override fun definition() = ModuleDefinition {
        Name("IminPrinter")

        // Runs synchronously without touching the service; a manufacturer or brand such as "iMin
        // Tech" matches because the check is a case-insensitive substring test.
        Function("isAvailable") {
            Build.MANUFACTURER.contains("imin", ignoreCase = true) ||
                Build.BRAND.contains("imin", ignoreCase = true)
        }

        AsyncFunction("status") { promise: Promise ->
            execute(promise) { readStatus(ensureConnected()).toString() }
        }

        AsyncFunction("reconnect") { promise: Promise ->
            execute(promise) {
                // Dropping the session first forces a fresh bind even when the cached session
                // still looks alive.
                disconnect()
                val current = ensureConnected()
                // Leave any open printer buffer without printing its contents.
                io.call(IminPrinterDeadline(BIND_TIMEOUT_MS)) {
                    // The buffer must be left before `initPrinterParams`, so the order of these
                    // two calls matters.
                    current.service.exitPrinterBuffer(current.fd, false)
                }
                // Reset the printer parameters once the buffer has been cleared.
                io.call(IminPrinterDeadline(BIND_TIMEOUT_MS)) {
                    current.service.initPrinterParams(current.fd)
                }
                // A non-zero status throws here, so the block stays in place and `executeOnWorker`
                // drops the new session.
                checkStatus(readStatus(current))
                printUnconfirmed = false
                null
            }
        }

        AsyncFunction("printRaw") { base64: String, promise: Promise ->
            execute(promise) {
                // Checked before decoding, so a blocked job never reaches the service.
                if (printUnconfirmed) {
                    throw PrintUnconfirmedException(
                        "iMin printing is paused after an unconfirmed job. Check the paper output and use Reconnect printer before reprinting missing documents.",
                        null
                    )
                }
                // Malformed Base64 throws before the `try` below, so it is rejected as a plain
                // printer error and does not block printing.
                val data = Base64.decode(base64, Base64.DEFAULT)
                if (data.isEmpty()) throw IllegalArgumentException("The iMin print job is empty.")
                // Rebind once if the printer reports that it is not connected.
                var current = ensureConnected()
                var status = readStatus(current)
                // These are the two codes that `checkStatus` reports as not connected; only one
                // rebind is tried, and the second reading goes straight to `checkStatus`.
                if (status == -1 || status == 1) {
                    Log.w(TAG, "Printer disconnected before sending data; rebinding once.")
                    disconnect()
                    current = ensureConnected()
                    status = readStatus(current)
                }
                checkStatus(status)

                val deadline = IminPrinterDeadline(PRINT_TIMEOUT_MS)
                // Any failure from here on, including a bad status after the data was sent, means
                // the paper may or may not have printed, so the job is reported as unconfirmed.
                try {
                    io.printTransaction(
                        deadline,
                        enter = { current.service.enterPrinterBuffer(current.fd, true) },
                        send = { result -> current.service.sendRAWData(current.fd, data, callback(result)) },
                        commit = { result ->
                            current.service.exitPrinterBufferWithCallback(current.fd, true, callback(result))
                        }
                    )
                    checkStatus(readStatus(current, deadline))
                    null
                } catch (error: Exception) {
                    printUnconfirmed = true
                    throw PrintUnconfirmedException(
                        "Print not confirmed: ${error.message} Check the paper output, " +
                            "then use Reconnect printer. Reprint only missing documents; " +
                            "this job was not automatically resent.",
                        error
                    )
                }
            }
        }

        // Holding the same lock as `execute` means no job can be queued after `shutdown`; the
        // teardown task runs after jobs already queued, because `shutdown` lets queued tasks
        // finish.
        OnDestroy {
            synchronized(requests) {
                if (!destroyed) {
                    destroyed = true
                    requests.execute {
                        disconnect()
                        io.close()
                    }
                    requests.shutdown()
                }
            }
        }
    }

    /**
     * The lock keeps the `destroyed` check and the queueing together, so a call racing `OnDestroy`
     * is rejected instead of hitting a shut-down executor.
     */
    private fun execute(promise: Promise, action: () -> Any?) {
        synchronized(requests) {
            if (destroyed) {
                promise.reject(IminPrinterException("The printer module has stopped.", null))
            } else {
                requests.execute { executeOnWorker(promise, action) }
            }
        }
    }

    private fun executeOnWorker(promise: Promise, action: () -> Any?) {
        try {
            // A job queued just before `OnDestroy` can still run, so this rejects it rather than
            // rebinding after teardown.
            if (destroyed) throw IllegalStateException("The printer module has stopped.")
            promise.resolve(action())
        } catch (error: Exception) {
            // Dropping the session on every failure makes the next call rebind rather than reuse a
            // binder in an unknown state.
            disconnect()
            Log.e(TAG, "iMin printer operation failed", error)
            // Unconfirmed errors keep their own code so JS can tell them apart from ordinary
            // failures.
            promise.reject(if (error is PrintUnconfirmedException) {
                error
            } else {
                IminPrinterException(error.message ?: "iMin printer operation failed", error)
            })
        }
    }

    private fun readStatus(
        current: PrinterSession,
        deadline: IminPrinterDeadline = IminPrinterDeadline(BIND_TIMEOUT_MS),
    ): Int {
        // Checking the flag first avoids a binder call on a connection already reported lost.
        if (current.connection.disconnected) {
            throw IllegalStateException("The iMin print service disconnected.")
        }
        return io.call(deadline) { current.service.getPrinterStatus(current.fd) }
    }

    /**
     * Status 0 returns normally; for example, 3 throws "Cannot print: the iMin printer is out of
     * paper."
     */
    private fun checkStatus(status: Int) {
        val reason = when (status) {
            0 -> return
            -1, 1 -> "the iMin printer is not connected / powered"
            3 -> "the iMin printer is out of paper"
            4 -> "the iMin printer is overheated"
            7 -> "the iMin printer cover is open"
            8 -> "the iMin printer cutter error / paper jam"
            else -> "the iMin printer reported status $status"
        }
        throw IllegalStateException("Cannot print: $reason.")
    }

    private fun ensureConnected(): PrinterSession {
        // A cached session is reused only while its connection has not been flagged as
        // disconnected.
        session?.let { if (!it.connection.disconnected) return it }
        disconnect()

        val context = appContext.reactContext?.applicationContext
            ?: throw IllegalStateException("No application context.")
        val connection = PrinterConnection(context)
        // This is assigned before binding so the identity check in `onServiceConnected` accepts
        // this connection's callback.
        this.connection = connection
        val deadline = IminPrinterDeadline(BIND_TIMEOUT_MS)
        val intent = Intent("com.imin.printerservice.NeoPrinterService").apply {
            component = ComponentName(
                "com.imin.printerservice",
                "com.imin.printerservice.core.ApiAdapterManager.NeoPrinterService"
            )
        }
        // `registered` is recorded even when binding fails, so `disconnect` only unbinds what was
        // actually bound.
        connection.registered = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        if (!connection.registered) {
            throw IllegalStateException("The iMin print service is not available on this device.")
        }
        // Binding and initialization share one deadline, so together they cannot exceed
        // `BIND_TIMEOUT_MS`.
        val service = deadline.await(connection.connected)

        val initResult = IminPrinterResult(printing = false)
        // The handle is returned at once, but the session is not usable until the callback
        // completes `initResult`.
        val fd = io.call(deadline) { service.initPrinter(context.packageName, callback(initResult)) }
        // Wait for the initialization callback before using the session.
        deadline.await(initResult.completion)
        // The service can drop while the callback is pending, so the flag is checked again before
        // caching the session.
        if (connection.disconnected) {
            throw IllegalStateException("The iMin print service disconnected during initialization.")
        }

        return PrinterSession(connection, service, fd).also { session = it }
    }

    /**
     * Repeat calls are harmless because `connection` is cleared on the first call. Setting
     * `disconnected` makes late callbacks and `readStatus` refuse the old binding.
     */
    private fun disconnect() {
        session = null
        val current = connection ?: return
        connection = null
        current.disconnected = true
        if (current.registered) {
            try {
                current.context.unbindService(current)
            } catch (error: IllegalArgumentException) {
                // The binding may already have been released.
                Log.w(TAG, "The iMin service binding was already released.", error)
            }
        }
    }

    /**
     * A fresh callback object is made for each operation so that its events only reach that
     * operation's result.
     */
    private fun callback(result: IminPrinterResult) = object : INeoPrinterCallback() {
        override fun onRunResult(isSuccess: Boolean) = result.onRunResult(isSuccess)

        /** Only logged; this callback does not count as a print result. */
        override fun onReturnString(value: String?) {
            Log.d(TAG, "iMin returned informational data, not a print result.")
        }

        // Reported service exceptions become failures of the pending result.
        override fun onRaiseException(code: Int, msg: String?) {
            result.fail("iMin printer error $code: ${msg ?: "unknown error"}")
        }

        override fun onPrintResult(code: Int, msg: String?) {
            Log.d(TAG, "iMin print result $code: ${msg ?: ""}")
            result.onPrintResult(code, msg)
        }
    }

    /**
     * Android delivers these callbacks on the main thread, while the worker waits on `connected`.
     */
    private inner class PrinterConnection(val context: Context) : ServiceConnection {
        val connected = CompletableFuture<INeoPrinterService>()
        @Volatile var disconnected = false
        var registered = false

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Callbacks for a connection that was replaced or already flagged are dropped, so a
            // stale binder never completes the future.
            if (connection === this && !disconnected) {
                connected.complete(INeoPrinterService.Stub.asInterface(binder))
            }
        }

        override fun onServiceDisconnected(name: ComponentName) = failed("The iMin print service disconnected.")
        override fun onBindingDied(name: ComponentName) = failed("The iMin print service binding died.")
        override fun onNullBinding(name: ComponentName) = failed("The iMin print service refused the connection.")

        /**
         * If the future already completed, `completeExceptionally` has no effect, but the flag
         * still stops later use of the session.
         */
        private fun failed(message: String) {
            disconnected = true
            connected.completeExceptionally(IllegalStateException(message))
            Log.w(TAG, message)
        }
    }

    /**
     * `fd` is the handle from `initPrinter` and is passed to every service call for this binding.
     */
    private data class PrinterSession(
        val connection: PrinterConnection,
        val service: INeoPrinterService,
        val fd: Int
    )

    private class IminPrinterException(message: String, cause: Throwable?) :
        CodedException("ERR_IMIN_PRINTER", message, cause)

    /** Rejected when a print job may or may not have reached the paper. */
    private class PrintUnconfirmedException(message: String, cause: Throwable?) : CodedException(
        "ERR_IMIN_PRINT_UNCONFIRMED",
        message,
        cause,
    )
}
