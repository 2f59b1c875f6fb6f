/*
 * Unit tests, run without Robolectric, of the iMin I/O helpers. A deadline is one time budget for
 * every check and wait in a job, and it passes an action's own error through unchanged. Vendor
 * calls run on one worker, and while a call hangs past its deadline, every new call fails at once.
 * A print transaction commits only after sending succeeded and still reports a send failure that
 * arrives late. A print result accepts code 0, rejects other codes and leaves code 2 pending.
 */
package com.quavotia.pos.iminprinter

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class IminPrinterIoTest {
  @Test
  fun deadlineSharesOneBudgetAndUnwrapsTheActionsError() {
    val deadline = IminPrinterDeadline(30)
    deadline.checkActive()
    // This sleeps past the 30 ms budget, so both the check and the wait on an unfinished future
    // now fail.
    Thread.sleep(40)
    assertThrows(IllegalStateException::class.java) { deadline.checkActive() }
    val timeout = assertThrows(IllegalStateException::class.java) { deadline.await(CompletableFuture<Unit>()) }
    assertTrue(timeout.message!!.contains("did not answer in time"))

    val own = IllegalArgumentException("own")
    val failed = CompletableFuture<Unit>().apply { completeExceptionally(own) }
    // The future's own exception comes out, not an ExecutionException wrapped around it.
    assertSame(own, assertThrows(IllegalArgumentException::class.java) { IminPrinterDeadline(1_000).await(failed) })
  }

  @Test
  fun callWhileAVendorCallIsStuckFailsAtOnceUntilThatCallEnds() {
    val io = IminPrinterIo()
    val stuck = CountDownLatch(1)
    // This call times out after 50 ms while its action stays blocked on the latch, which keeps the
    // worker occupied.
    assertThrows(IllegalStateException::class.java) { io.call(IminPrinterDeadline(50)) { stuck.await() } }
    var ran = false
    val busy = assertThrows(IllegalStateException::class.java) { io.call(IminPrinterDeadline(1_000)) { ran = true } }
    assertTrue(busy.message!!.contains("still unresponsive"))
    assertFalse(ran)

    stuck.countDown()
    val end = System.currentTimeMillis() + 2_000
    // After the latch is released, the worker may take a moment to free up, so this retries for up
    // to 2 seconds until a call returns 42.
    while (true) {
      try {
        assertEquals(42, io.call(IminPrinterDeadline(1_000)) { 42 })
        break
      } catch (error: IllegalStateException) {
        if (System.currentTimeMillis() > end) throw error
      }
    }
    io.close()
  }

  @Test
  fun printTransactionStopsBeforeCommitWhenSendingFailedAndSurfacesALateSendFailure() {
    val io = IminPrinterIo()
    var committed = false
    val rejected = assertThrows(IllegalStateException::class.java) {
      io.printTransaction(IminPrinterDeadline(1_000), enter = {}, send = { it.onRunResult(false) }, commit = { committed = true })
    }
    assertEquals("The iMin printer rejected the command.", rejected.message)
    assertFalse(committed)

    lateinit var send: IminPrinterResult
    val late = assertThrows(IllegalStateException::class.java) {
      // The send callback is kept and failed only during commit, after the print result would have
      // succeeded; the send failure must still be what is thrown.
      io.printTransaction(IminPrinterDeadline(1_000), enter = {}, send = { send = it }, commit = {
        send.fail("late send failure")
        it.onPrintResult(0, null)
      })
    }
    assertEquals("late send failure", late.message)
    io.close()
  }

  @Test
  fun resultCodesAndRunResults() {
    val printing = IminPrinterResult(true)
    printing.onRunResult(true)
    printing.onPrintResult(2, null)
    assertFalse(printing.completion.isDone)
    printing.onPrintResult(0, null)
    assertTrue(printing.completion.isDone && !printing.completion.isCompletedExceptionally)

    val failed = IminPrinterResult(true).apply { onPrintResult(5, "paper jam") }
    val error = assertThrows(Exception::class.java) { failed.completion.join() }
    assertEquals("The iMin printer reported print failure (code 5: paper jam).", error.cause!!.message)

    assertTrue(IminPrinterResult(false).apply { onRunResult(false) }.completion.isCompletedExceptionally)
    val run = IminPrinterResult(false).apply { onRunResult(true) }
    assertTrue(run.completion.isDone && !run.completion.isCompletedExceptionally)
  }
}
