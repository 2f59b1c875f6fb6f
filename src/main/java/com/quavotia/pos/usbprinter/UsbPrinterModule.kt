package com.quavotia.pos.usbprinter

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * On-device printing over the Android USB host: it talks straight to the printer's bulk-out endpoint,
 * writing raw ESC/POS bytes.
 *
 * Contract:
 *  - `list()`       resolves the attached USB devices with a bulk-out endpoint, preferring printer-class ones.
 *  - `printRaw(id, base64Escpos)` claims the device and streams the bytes.
 *  - `status(id)`   returns "ok", "unknown" or a printable reason (offline / out of paper).
 *
 * The first `printRaw` to a device without permission triggers the OS permission dialog (a `PendingIntent`
 * broadcast tied to our package), received by a context-registered receiver.
 */
class UsbPrinterModule : Module() {

  private val context: Context
    get() = appContext.reactContext ?: throw UsbPrinterException("No Android context.", null)

  private val usb: UsbManager
    get() = context.getSystemService(Context.USB_SERVICE) as? UsbManager
      ?: throw UsbPrinterException("USB host is not available on this device.", null)

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("UsbPrinter")

    // Capability flag: whether this device supports USB host mode.
    Function("isAvailable") {
      try { context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST) } catch (e: Exception) { false }
    }

    AsyncFunction("list") { promise: Promise ->
      try {
        val devices = usb.deviceList.values.filter { findBulkOut(it) != null }
        // Prefer printer-class devices; fall back to every device with a bulk-out endpoint when none reports the class.
        val printers = devices.filter { isPrinterClass(it) }.ifEmpty { devices }
        promise.resolve(printers.map { d ->
          mapOf(
            "id" to idOf(d),
            "name" to displayName(d),
            "vendorId" to d.vendorId,
            "productId" to d.productId,
            "hasPermission" to usb.hasPermission(d),
            "printerClass" to isPrinterClass(d)
          )
        })
      } catch (e: Exception) {
        promise.reject(UsbPrinterException(e.message ?: "USB device list failed", e))
      }
    }

    AsyncFunction("requestPermission") { id: String, promise: Promise ->
      try {
        val device = find(id) ?: throw UsbPrinterException("USB printer $id is not attached.", null)
        promise.resolve(ensurePermission(device))
      } catch (e: Exception) {
        promise.reject(UsbPrinterException(e.message ?: "USB permission failed", e))
      }
    }

    AsyncFunction("status") { id: String, promise: Promise ->
      try {
        val device = find(id)
        promise.resolve(
          when {
            device == null -> "USB printer $id is not attached"
            // Status never triggers the permission dialog; without permission it reports
            // "unknown".
            !usb.hasPermission(device) -> "unknown"
            else -> readStatus(device)
          }
        )
      } catch (e: Exception) {
        // Status never rejects; any failure resolves to "unknown".
        promise.resolve("unknown")
      }
    }

    AsyncFunction("printRaw") { id: String, data: String, promise: Promise ->
      try {
        val device = find(id) ?: throw UsbPrinterException("USB printer $id is not attached. Plug it in and try again.", null)
        if (!ensurePermission(device)) throw UsbPrinterException("USB permission for the printer was refused.", null)
        // Malformed Base64 throws here and is rejected through the catch below.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        write(device, bytes)
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject(UsbPrinterException(e.message ?: "USB print failed", e))
      }
    }
  }

  private fun find(id: String): UsbDevice? {
    // Matching is case-insensitive because idOf always yields lowercase hex. Two attached devices
    // with the same vendor and product ids share one id, and the first one listed wins.
    val key = id.lowercase()
    return usb.deviceList.values.firstOrNull { idOf(it) == key }
  }

  /**
   * For example, vendorId 0x04b8 and productId 0x0202 give "usb:04b8:0202".
   */
  private fun idOf(d: UsbDevice): String =
    String.format(Locale.ROOT, "usb:%04x:%04x", d.vendorId, d.productId)

  private fun displayName(d: UsbDevice): String {
    // distinct() prevents "X X" when manufacturer and product names are equal. Blank names are
    // dropped, and with neither present the result is, for example, "USB printer 04b8:0202".
    val fromDesc = listOfNotNull(d.manufacturerName?.trim()?.takeIf { it.isNotEmpty() },
      d.productName?.trim()?.takeIf { it.isNotEmpty() })
      .distinct().joinToString(" ")
    return fromDesc.ifEmpty { "USB printer " + idOf(d).removePrefix("usb:") }
  }

  private fun isPrinterClass(d: UsbDevice): Boolean {
    if (d.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true
    for (i in 0 until d.interfaceCount) {
      if (d.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
    }
    return false
  }

  /** Returns the printer interface + its bulk-OUT endpoint, preferring the printer-class interface. */
  private fun findBulkOut(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    var first: Pair<UsbInterface, UsbEndpoint>? = null
    for (i in 0 until d.interfaceCount) {
      val iface = d.getInterface(i)
      for (e in 0 until iface.endpointCount) {
        val ep = iface.getEndpoint(e)
        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
          if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return iface to ep
          if (first == null) first = iface to ep
        }
      }
    }
    return first
  }

  /** Requests the OS permission dialog and blocks until the user answers (or times out). */
  private fun ensurePermission(device: UsbDevice): Boolean {
    if (usb.hasPermission(device)) return true
    val action = "${context.packageName}.USB_PRINTER_PERMISSION"
    // The receiver is registered before requestPermission so an immediate answer is not missed.
    // The latch's countDown/await ordering makes the write to granted visible to the waiting
    // thread.
    val latch = CountDownLatch(1)
    var granted = false
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != action) return
        granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        latch.countDown()
      }
    }
    val filter = IntentFilter(action)
    // From API 33 a flag is required on context-registered receivers; NOT_EXPORTED keeps other
    // apps from delivering a forged grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
    try {
      // From API 31 a PendingIntent must declare its mutability, and the USB service has to add
      // extras to this one.
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
      // Explicit + setPackage routes straight to this package's receiver; mutable so the OS can fill
      // EXTRA_DEVICE/EXTRA_PERMISSION_GRANTED.
      val intent = Intent(action).setPackage(context.packageName)
      val pi = PendingIntent.getBroadcast(context, 0, intent, flags)
      usb.requestPermission(device, pi)
      // Blocks the calling thread for up to 60 s while the dialog is open.
      val responded = latch.await(PERMISSION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      // A timeout is ambiguous (the user may still grant via the dialog); report actual state then.
      return if (responded) granted || usb.hasPermission(device) else usb.hasPermission(device)
    } finally {
      // Unregistering is best-effort so a failure here never masks the result or exception from
      // the try block.
      try { context.unregisterReceiver(receiver) } catch (_: Exception) { }
    }
  }

  /**
   * Streams the bytes to the bulk-out endpoint in chunks of 64 max-size packets. A failed transfer is
   * surfaced as a printable error.
   */
  private fun write(device: UsbDevice, bytes: ByteArray) {
    val (iface, ep) = findBulkOut(device) ?: throw UsbPrinterException("The USB device has no printer output endpoint.", null)
    val conn = usb.openDevice(device) ?: throw UsbPrinterException("The USB printer could not be opened.", null)
    try {
      // force = true detaches any kernel driver bound to the interface.
      if (!conn.claimInterface(iface, true)) {
        throw UsbPrinterException("The USB printer interface is busy (claimed by another app).", null)
      }
      try {
        // For example, 512-byte packets give 32768 bytes per transfer; anything under 64 is raised
        // to 64, giving 4096.
        val chunk = (ep.maxPacketSize.coerceAtLeast(64)) * 64
        var offset = 0
        while (offset < bytes.size) {
          val len = minOf(chunk, bytes.size - offset)
          val sent = conn.bulkTransfer(ep, bytes, offset, len, WRITE_TIMEOUT_MS)
          // A short positive count is a partial write: offset advances by what was sent and the
          // rest is retried. Zero or negative is treated as a stall. Empty input skips the loop
          // but still opens and claims the device.
          if (sent <= 0) {
            throw UsbPrinterException(
              "The USB printer stopped accepting data (offline, out of paper or unplugged). " +
                "If nothing was printed, reprint it from Transaction History.",
              null
            )
          }
          offset += sent
        }
      } finally {
        // The interface is released before close() in the outer finally, on success and on
        // failure.
        conn.releaseInterface(iface)
      }
    } finally {
      conn.close()
    }
  }

  private companion object {
    const val WRITE_TIMEOUT_MS = 10_000
    const val PERMISSION_TIMEOUT_MS = 60_000L
    const val STATUS_TIMEOUT_MS = 1_500
  }

  /**
   * Live printer status over the reverse channel. Uses the ESC/POS real-time status commands
   * `DLE EOT n`: n=1 transmit printer status (bit 3 = offline/cover/error), n=4 transmit roll-paper sensor
   * status (bits 5–6 = paper near-end / end). Reads best-effort from the bulk-IN endpoint; no IN endpoint or
   * no answer to the printer-status query yields "unknown", and a missing paper answer counts as "ok".
   */
  private fun readStatus(device: UsbDevice): String {
    val (iface, outEp) = findBulkOut(device) ?: return "unknown"
    var inEp: UsbEndpoint? = null
    // Only the interface that owns the bulk-out endpoint is searched, so replies come back on the
    // same claimed interface.
    for (e in 0 until iface.endpointCount) {
      val ep = iface.getEndpoint(e)
      if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_IN) {
        inEp = ep
        break
      }
    }
    if (inEp == null) return "unknown"
    val conn = usb.openDevice(device) ?: return "The USB printer could not be opened"
    try {
      if (!conn.claimInterface(iface, true)) return "The USB printer interface is busy"
      try {
        val printer = query(conn, outEp, inEp, 1) ?: return "unknown"
        // Bit 3 of the n=1 reply, per the header comment.
        if ((printer and 0x08) != 0) return "The printer is offline (cover open or error)"
        val paper = query(conn, outEp, inEp, 4)
        // Bits 5–6 of the n=4 reply; no reply is not treated as a paper fault.
        if (paper != null && (paper and 0x60) != 0) return "The printer is out of paper"
        return "ok"
      } finally {
        conn.releaseInterface(iface)
      }
    } finally {
      conn.close()
    }
  }

  /** Sends one ESC/POS `DLE EOT n` query and reads the single status byte it returns (null on no answer). */
  private fun query(conn: UsbDeviceConnection, out: UsbEndpoint, input: UsbEndpoint, n: Int): Int? {
    if (conn.bulkTransfer(out, byteArrayOf(0x10, 0x04, n.toByte()), 3, STATUS_TIMEOUT_MS) != 3) return null
    // At least 8 bytes, so a device reporting a tiny or zero packet size still gets a usable
    // buffer.
    val buf = ByteArray(input.maxPacketSize.coerceAtLeast(8))
    val got = conn.bulkTransfer(input, buf, buf.size, STATUS_TIMEOUT_MS)
    // Only the last byte received is used, so earlier bytes left in the read are ignored.
    return if (got > 0) buf[got - 1].toInt() and 0xFF else null
  }

  private class UsbPrinterException(message: String, cause: Throwable?) :
    CodedException("ERR_USB_PRINTER", message, cause)
}
