// The README's start: Robolectric creates the application and launches MainActivity as Android would
// from the manifest; then this does the JavaScript app's part, calling IminPrinter and UsbPrinter
// through the React host against the iMin print service and USB printer stand-ins (stubs/devices).
package com.quavotia.pos

import android.content.pm.PackageManager
import expo.modules.kotlin.exception.CodedException
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import standin.IminPrintServiceStandIn
import standin.ShadowUsbPermissionDialog
import standin.ShadowUsbPrinterConnection
import standin.UsbPrinterStandIn

/**
 * The two shadow classes stand in for the USB connection and the permission dialog throughout this
 * test, so the UsbPrinter calls reach UsbPrinterStandIn instead of hardware.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbPrinterConnection::class, ShadowUsbPermissionDialog::class])
class StartExample {
  /**
   * Lazy, so the application's React host is looked up on first use inside the test rather than
   * when the test object is built.
   */
  private val host by lazy { application.reactHost }

  @Test
  fun start() {
    // setup() takes the activity through create, start and resume, so whatever MainActivity does
    // in those steps has run before the lines below print.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("Theme: " + activity.resources.getResourceEntryName(shadowOf(activity).callGetThemeResId()))
    println("Started on the React host: " + host.startedSurfaces)
    host.modules.values.forEach { println("Module ${it.name}: ${it.functions.keys.sorted()}") }

    // Running with -Dreceipt=... replaces the default three-line receipt text.
    val text = System.getProperty("receipt", "Quavotia POS\nCoffee  3.50\nTotal   3.50")
    // toByteArray() uses the platform default charset, so non-ASCII receipt text is encoded
    // according to it.
    val escpos = byteArrayOf(0x1b, 0x40) + "$text\n\n\n".toByteArray() + byteArrayOf(0x1d, 0x56, 0x00)
    // printRaw receives the bytes as this Base64 string.
    val receipt = Base64.getEncoder().encodeToString(escpos)

    ShadowBuild.setManufacturer("iMin")
    val service = IminPrintServiceStandIn().apply { install(application) }
    show("IminPrinter", "isAvailable")
    show("IminPrinter", "status")
    show("IminPrinter", "printRaw", receipt)
    println("The iMin printer printed:\n" + readable(service.printed))

    shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
    val printer = UsbPrinterStandIn(0x04b8, 0x0202, "EPSON", "TM-T20").apply { attach(application) }
    show("UsbPrinter", "isAvailable")
    show("UsbPrinter", "list")
    show("UsbPrinter", "requestPermission", "usb:04b8:0202")
    show("UsbPrinter", "status", "usb:04b8:0202")
    show("UsbPrinter", "printRaw", "usb:04b8:0202", receipt)
    println("The USB printer printed:\n" + readable(printer.printed))
  }

  /**
   * Only CodedException is caught, so a rejected call prints a line and the later steps still run;
   * any other exception fails the test.
   */
  private fun show(module: String, function: String, vararg args: Any?) {
    val outcome = try {
      "resolved " + host.await(module, function, *args)
    } catch (error: CodedException) {
      "rejected ${error.code}: ${error.message}"
    }
    println("$module.$function -> $outcome")
  }

  /** Text as it is; control bytes other than line feeds as <hex>. */
  private fun readable(data: ByteArray) =
    data.joinToString("") { if (it in 0x20..0x7e || it.toInt() == 0x0a) it.toInt().toChar().toString() else "<%02x>".format(it) }
}
