/*
 * Drives UsbPrinter through the host against printers attached to Robolectric's UsbManager, with
 * the device connection and the permission dialog shadowed. It covers availability from the USB
 * host feature, which devices list offers and how it names them, and when permission is asked. It
 * also covers how status reads the printer's real-time answers, and how printRaw claims the
 * printer-class interface, writes in chunks sized by the OUT endpoint's packet size, and always
 * closes the connection.
 */
package com.quavotia.pos.usbprinter

import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC
import android.hardware.usb.UsbManager
import com.quavotia.pos.application
import com.quavotia.pos.await
import expo.modules.kotlin.exception.CodedException
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ShadowUsbPermissionDialog
import standin.ShadowUsbPrinterConnection
import standin.UsbPrinterStandIn
import standin.UsbPrinterStandIn.Companion.bulkIn
import standin.UsbPrinterStandIn.Companion.bulkOut
import standin.UsbPrinterStandIn.Companion.printerInterface
import standin.UsbPrinterStandIn.Companion.usbInterface

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbPrinterConnection::class, ShadowUsbPermissionDialog::class])
class UsbPrinterModuleTest {
  private val host by lazy { application.reactHost }
  private val usb get() = application.getSystemService(UsbManager::class.java)!!

  private fun call(function: String, vararg args: Any?) = host.await("UsbPrinter", function, *args)

  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(CodedException::class.java) { call(function, *args) }

  /**
   * Attaches a printer with ids 04b8:0202; by default it has permission and one printer-class
   * interface with bulk OUT and bulk IN.
   */
  private fun printer(hasPermission: Boolean = true, vararg interfaces: android.hardware.usb.UsbInterface = arrayOf(printerInterface())) =
    UsbPrinterStandIn(0x04b8, 0x0202, interfaces = interfaces.toList()).apply { attach(application, hasPermission) }

  private fun base64(data: ByteArray) = Base64.getEncoder().encodeToString(data)

  @Test
  fun isAvailableFollowsTheUsbHostFeature() {
    assertEquals(false, call("isAvailable"))
    shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
    assertEquals(true, call("isAvailable"))
  }

  @Test
  fun listPrefersPrinterClassDevicesAndNamesThem() {
    // When manufacturer and product are equal, the name uses the text once: EPSON, not EPSON
    // EPSON.
    val epson = UsbPrinterStandIn(0x04b8, 0x0202, "EPSON", "EPSON").apply { attach(application, hasPermission = true) }
    // A blank manufacturer and a missing product give the fallback name built from the ids.
    UsbPrinterStandIn(0x0fe6, 0x811e, " ", null).attach(application)
    // This device has a vendor-specific class, and the 1111:0002 device has no bulk OUT; neither
    // is listed while printer-class devices are present.
    val vendor = UsbPrinterStandIn(0x1234, 0x0001, "Acme", "Label", listOf(usbInterface(0, USB_CLASS_VENDOR_SPEC, bulkOut())))
    vendor.attach(application)
    UsbPrinterStandIn(0x1111, 0x0002, interfaces = listOf(printerInterface(0, bulkIn()))).attach(application)
    assertEquals(
      setOf(
        mapOf("id" to "usb:04b8:0202", "name" to "EPSON", "vendorId" to 0x04b8, "productId" to 0x0202, "hasPermission" to true, "printerClass" to true),
        mapOf("id" to "usb:0fe6:811e", "name" to "USB printer 0fe6:811e", "vendorId" to 0x0fe6, "productId" to 0x811e, "hasPermission" to false, "printerClass" to true),
      ),
      (call("list") as List<*>).toSet(),
    )

    shadowOf(usb).removeUsbDevice(epson.device)
    usb.deviceList.values.filter { it.vendorId == 0x0fe6 }.forEach { shadowOf(usb).removeUsbDevice(it) }
    // With no printer-class device left, the vendor-class device is offered, named from its
    // manufacturer and product; 1111:0002 is still absent.
    assertEquals(listOf("Acme Label"), (call("list") as List<*>).map { (it as Map<*, *>)["name"] })
  }

  @Test
  fun requestPermissionAsksTheUserOnlyWhenPermissionIsNotHeld() {
    val printer = printer(hasPermission = false).apply { userAllows = false }
    // Ids match regardless of case; the user refuses here, so the answer is false.
    assertEquals(false, call("requestPermission", "USB:04B8:0202"))
    printer.userAllows = true
    assertEquals(true, call("requestPermission", "usb:04b8:0202"))
    printer.userAllows = false
    // Permission is now held, so no dialog is shown, and true comes back even though the user
    // would refuse.
    assertEquals(true, call("requestPermission", "usb:04b8:0202"))
    // An id with no attached device is rejected rather than answered with false.
    assertEquals("ERR_USB_PRINTER", rejection("requestPermission", "usb:0000:0000").code)
  }

  @Test
  fun statusAnswersWithoutAskingPermission() {
    val printer = printer(hasPermission = false)
    // Without permission, status sends nothing to the printer and answers unknown.
    assertEquals("unknown", call("status", "usb:04b8:0202"))
    assertEquals(emptyList<Int>(), printer.transfers)
    printer.attach(application, hasPermission = true)
    assertEquals("ok", call("status", "usb:04b8:0202"))
    // A device that is not attached still resolves, with a message instead of a rejection.
    assertEquals("USB printer usb:0000:0000 is not attached", call("status", "usb:0000:0000"))
  }

  @Test
  fun statusBitsOfflineBeforePaperAndNoPaperAnswerIsNoFault() {
    val printer = printer().apply { paperOut = true }
    assertEquals("The printer is out of paper", call("status", "usb:04b8:0202"))
    printer.online = false
    // Offline is checked first, so it hides the paper fault.
    assertEquals("The printer is offline (cover open or error)", call("status", "usb:04b8:0202"))
    printer.online = true
    printer.answersPaperQuery = false
    assertEquals("ok", call("status", "usb:04b8:0202"))
    printer.stall = -1
    // A failed write of the status query gives unknown, as does an interface without bulk IN
    // below.
    assertEquals("unknown", call("status", "usb:04b8:0202"))
    printer(true, printerInterface(0, bulkOut()))
    assertEquals("unknown", call("status", "usb:04b8:0202"))
  }

  @Test
  fun printRawAsksPermissionThenWritesTheBytesInOrderAndClosesTheConnection() {
    val printer = printer(hasPermission = false)
    // 10,000 bytes at 64-byte packets go out as 4096, 4096 and 1808, since each write is at most
    // 64 packets.
    val receipt = ByteArray(10_000) { it.toByte() }
    assertNull(call("printRaw", "usb:04b8:0202", base64(receipt)))
    assertArrayEquals(receipt, printer.printed)
    assertEquals(listOf(4096, 4096, 1808), printer.transfers)
    assertEquals(listOf("claim 0", "release 0", "close"), printer.events)
  }

  @Test
  fun printRawRejections() {
    assertTrue(rejection("printRaw", "usb:04b8:0202", "QQ==").message!!.contains("is not attached"))
    val printer = printer(hasPermission = false).apply { userAllows = false }
    assertEquals("USB permission for the printer was refused.", rejection("printRaw", "usb:04b8:0202", "QQ==").message)
    printer.attach(application, hasPermission = true)
    // Bad Base64 is rejected before a connection opens, so events hold only the entries of the
    // stalled print below.
    assertEquals("ERR_USB_PRINTER", rejection("printRaw", "usb:04b8:0202", "not base64!").code)
    printer.stall = 0
    // A write that takes nothing fails the job and puts nothing on paper, yet the interface is
    // still released and the connection closed.
    assertTrue(rejection("printRaw", "usb:04b8:0202", "QQ==").message!!.contains("reprint it from Transaction History"))
    assertEquals(0, printer.printed.size)
    assertEquals(listOf("claim 0", "release 0", "close"), printer.events)
  }

  @Test
  fun chunksFollowThePacketSizeWithALeastOf64AndShortWritesContinue() {
    // A packet size of 8 is raised to 64, giving 4096-byte chunks. The printer takes only 3000
    // bytes of the first, so the remaining 2000 go in the next write.
    val small = printer(true, printerInterface(0, bulkOut(maxPacketSize = 8))).apply { takesAtMost = 3_000 }
    val data = ByteArray(5_000) { (it * 7).toByte() }
    assertNull(call("printRaw", "usb:04b8:0202", base64(data)))
    assertEquals(listOf(4096, 2000), small.transfers)
    assertArrayEquals(data, small.printed)

    shadowOf(usb).removeUsbDevice(small.device)
    val large = printer(true, printerInterface(0, bulkOut(maxPacketSize = 512)))
    assertNull(call("printRaw", "usb:04b8:0202", base64(ByteArray(40_000))))
    // 512-byte packets give 32768-byte chunks, so 40,000 bytes go out as 32768 and 7232.
    assertEquals(listOf(32768, 7232), large.transfers)
  }

  @Test
  fun thePrinterClassInterfaceWinsOverAnEarlierOneForPrintAndStatus() {
    // A vendor interface comes first and the printer-class one second; interface 1 must be claimed
    // and used for both printing and status.
    val printer = printer(true, usbInterface(0, USB_CLASS_VENDOR_SPEC, bulkOut(), bulkIn()), printerInterface(1))
    assertNull(call("printRaw", "usb:04b8:0202", "QQ=="))
    assertArrayEquals("A".toByteArray(), printer.printed)
    printer.online = false
    assertEquals("The printer is offline (cover open or error)", call("status", "usb:04b8:0202"))
    assertEquals(listOf("claim 1", "release 1", "close"), printer.events.take(3))
  }
}
