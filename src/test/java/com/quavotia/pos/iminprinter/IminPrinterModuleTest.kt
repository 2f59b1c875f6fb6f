/*
 * Drives IminPrinter through the host against a print service registered for each test, checking
 * both the answers and the calls the service received. It covers when the module counts as
 * available, how one bound session is reused and rebuilt, the order of a print job's calls, the
 * checks that stop a job before its buffer opens, the status reasons in rejections, and how an
 * unconfirmed job blocks printing until a reconnect succeeds.
 */
package com.quavotia.pos.iminprinter

import android.os.Looper
import com.quavotia.pos.application
import com.quavotia.pos.await
import expo.modules.kotlin.exception.CodedException
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import standin.IminPrintServiceStandIn

@RunWith(RobolectricTestRunner::class)
class IminPrinterModuleTest {
  /**
   * A new service is made for each test, so calls and printed hold only what this test sent.
   */
  private val service = IminPrintServiceStandIn()
  private val host by lazy { application.reactHost }

  @Before
  fun installService() = service.install(application)

  private fun call(function: String, vararg args: Any?) = host.await("IminPrinter", function, *args)

  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { call(function, *args) }

  private fun printRaw(text: String) = call("printRaw", Base64.getEncoder().encodeToString(text.toByteArray()))

  private fun count(call: String) = service.calls.count { it == call }

  @Test
  fun isAvailableOnlyWhereManufacturerOrBrandNamesImin() {
    ShadowBuild.setManufacturer("Google")
    ShadowBuild.setBrand("google")
    assertEquals(false, call("isAvailable"))
    ShadowBuild.setManufacturer("IMIN")
    assertEquals(true, call("isAvailable"))
    ShadowBuild.setManufacturer("Google")
    ShadowBuild.setBrand("iMin")
    assertEquals(true, call("isAvailable"))
  }

  @Test
  fun statusBindsOnceAndReusesTheSessionUntilItDisconnects() {
    // Both answers come from one session: initPrinter runs once, until the disconnect forces a
    // second binding.
    assertEquals("0", call("status"))
    service.status = 3
    assertEquals("3", call("status"))
    assertEquals(1, count("initPrinter"))
    service.disconnect(application)
    assertEquals("3", call("status"))
    assertEquals(2, count("initPrinter"))
  }

  @Test
  fun statusWithoutThePrintServiceIsRejected() {
    // Binding to the service's component now fails, as it would on a device without the service.
    shadowOf(application).declareComponentUnbindable(IminPrintServiceStandIn.COMPONENT)
    val error = rejection("status")
    assertEquals("ERR_IMIN_PRINTER", error.code)
    assertEquals("The iMin print service is not available on this device.", error.message)
  }

  @Test
  fun printRawPrintsTheJobOnceThroughBufferSendAndCommit() {
    assertNull(printRaw("Total 9.99\n"))
    assertArrayEquals("Total 9.99\n".toByteArray(), service.printed)
    // The status is read before the buffer opens and again after the commit's print result.
    val job = listOf("getPrinterStatus", "enterPrinterBuffer", "sendRAWData", "exitPrinterBufferWithCallback", "getPrinterStatus")
    assertEquals(listOf("initPrinter") + job, service.calls)
  }

  @Test
  fun printRawRejectsEmptyAndNotReadyJobsBeforePrinting() {
    assertEquals("The iMin print job is empty.", rejection("printRaw", "").message)
    // An empty job is refused before any service call, including the binding.
    assertEquals(emptyList<String>(), service.calls)

    service.status = 7
    assertEquals("Cannot print: the iMin printer cover is open.", rejection("printRaw", "QQ==").message)
    service.status = 1
    assertEquals("ERR_IMIN_PRINTER", rejection("printRaw", "QQ==").code)
    // Status 1 rebinds once: one session for the cover check, two for the not-connected job.
    assertEquals(3, count("initPrinter"))
    assertEquals(0, count("enterPrinterBuffer"))
    assertEquals(0, service.printed.size)
  }

  @Test
  fun statusReasonsOfCheckStatus() {
    val reasons = mapOf(
      1 to "not connected / powered", 3 to "out of paper", 4 to "overheated",
      7 to "cover is open", 8 to "cutter error / paper jam", 5 to "reported status 5",
    )
    for ((status, reason) in reasons) {
      service.status = status
      // Each code's reason ends the reconnect rejection; code 5 has no reason of its own and falls
      // back to the raw number.
      assertTrue(rejection("reconnect").message!!.endsWith("$reason."))
    }
  }

  @Test
  fun unconfirmedJobPausesPrintingUntilReconnectSucceeds() {
    service.printResultCode = 1
    // A non-zero print result leaves the job unconfirmed.
    assertEquals("ERR_IMIN_PRINT_UNCONFIRMED", rejection("printRaw", "QQ==").code)
    service.printResultCode = 0
    val calls = service.calls.size
    assertEquals("ERR_IMIN_PRINT_UNCONFIRMED", rejection("printRaw", "QQ==").code)
    // The call count is unchanged: while a job is unconfirmed, printRaw is refused before it
    // reaches the service, even though the printer would now print.
    assertEquals(calls, service.calls.size)

    service.status = 3
    // A reconnect that finds a fault leaves printing blocked.
    assertEquals("Cannot print: the iMin printer is out of paper.", rejection("reconnect").message)
    assertEquals("ERR_IMIN_PRINT_UNCONFIRMED", rejection("printRaw", "QQ==").code)
    service.status = 0
    // Only a successful reconnect lifts the block, and the next job then prints.
    assertNull(call("reconnect"))
    assertNull(printRaw("B"))
    assertArrayEquals("B".toByteArray(), service.printed)
  }

  @Test
  fun reconnectDropsTheOpenBufferUnprintedAndResetsTheParameters() {
    service.refuseData = true
    // With the data refused, the job ends unconfirmed and its buffer is never committed.
    assertEquals("ERR_IMIN_PRINT_UNCONFIRMED", rejection("printRaw", "QQ==").code)
    assertEquals(0, count("exitPrinterBufferWithCallback"))
    service.refuseData = false
    val before = count("initPrinter")
    assertNull(call("reconnect"))
    assertEquals(before + 1, count("initPrinter"))
    // Reconnect binds a new session, drops the open buffer without printing it, resets the
    // parameters and reads the status, in that order.
    assertEquals(listOf("exitPrinterBuffer", "initPrinterParams", "getPrinterStatus"), service.calls.takeLast(3))
    assertEquals(0, service.printed.size)
  }

  @Test
  fun destroyingTheHostUnbindsTheServiceAndStopsTheModule() {
    assertEquals("0", call("status"))
    host.destroy()
    // Destroying the host stops the module at once, but the unbind arrives later on the main
    // looper, hence the wait of up to 5 seconds.
    assertEquals("The printer module has stopped.", rejection("status").message)
    val end = System.currentTimeMillis() + 5_000
    while (shadowOf(application).unboundServiceConnections.isEmpty() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertEquals(1, shadowOf(application).unboundServiceConnections.size)
  }
}
