// Stand-in for an ESC/POS printer on Android's USB host, built from Android's own USB classes and
// attached through Robolectric's UsbManager. Its connection (ShadowUsbPrinterConnection) prints what
// reaches bulk OUT and answers the real-time status queries DLE EOT 1 and 4 on bulk IN from its state;
// ShadowUsbPermissionDialog stands in for the system's permission dialog. Tests and the example name
// both shadows in their @Config.
package standin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

class UsbPrinterStandIn(
  vendorId: Int,
  productId: Int,
  manufacturer: String? = null,
  product: String? = null,
  private val interfaces: List<UsbInterface> = listOf(printerInterface()),
) {
  val device: UsbDevice = UsbDevice.Builder(
    "/dev/bus/usb/001/%03d".format(devices.incrementAndGet()), vendorId, productId, 0, 0, 0, manufacturer, product, "1.0",
    arrayOf(UsbConfiguration(1, "printer", 0x80, 50).apply { setInterfaces(interfaces.toTypedArray()) }),
    "0001", false, false, false, false, false,
  ).build(object : IUsbSerialReader.Stub() {
    override fun getSerial(packageName: String) = "0001"
  })

  @Volatile var online = true
  @Volatile var paperOut = false
  /** A printer without a paper sensor leaves DLE EOT 4 unanswered. */
  @Volatile var answersPaperQuery = true
  /** When set, every bulk OUT transfer returns this (0 or -1), taking nothing. */
  @Volatile var stall: Int? = null
  /** The most bytes one bulk OUT transfer takes. */
  @Volatile var takesAtMost = Int.MAX_VALUE
  /** Whether the user allows access in the permission dialog. */
  @Volatile var userAllows = true
  /** The length of every bulk OUT transfer offered, and the claim, release and close of each connection. */
  val transfers: MutableList<Int> = Collections.synchronizedList(mutableListOf())
  val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
  private val paper = ByteArrayOutputStream()
  private var reply: Int? = null
  /** The printer listens on its printer-class interface, or on the first one when none has the class. */
  private val printing = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER } ?: interfaces.first()

  val printed: ByteArray
    @Synchronized get() = paper.toByteArray()

  fun attach(context: Context, hasPermission: Boolean = false) {
    attached[device.deviceName] = this
    shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, hasPermission)
  }

  @Synchronized fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int): Int {
    if ((0 until printing.endpointCount).none { printing.getEndpoint(it) === endpoint }) return -1
    if (endpoint.direction == UsbConstants.USB_DIR_IN) {
      val answer = reply ?: return -1
      reply = null
      buffer[offset] = answer.toByte()
      return 1
    }
    transfers += length
    stall?.let { return it }
    // A transfer that is just DLE EOT n is a real-time status query, answered and not printed.
    if (length == 3 && buffer[offset] == DLE && buffer[offset + 1] == EOT) {
      reply = when (buffer[offset + 2].toInt()) {
        1 -> 0x12 or (if (online) 0 else 0x08)
        4 -> if (answersPaperQuery) 0x12 or (if (paperOut) 0x60 else 0) else null
        else -> null
      }
      return 3
    }
    val taken = minOf(length, takesAtMost)
    paper.write(buffer, offset, taken)
    return taken
  }

  companion object {
    private const val DLE: Byte = 0x10
    private const val EOT: Byte = 0x04
    private val devices = AtomicInteger()
    val attached = ConcurrentHashMap<String, UsbPrinterStandIn>()

    fun bulkOut(maxPacketSize: Int = 64) = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0)

    fun bulkIn() = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)

    fun printerInterface(id: Int = 0, vararg endpoints: UsbEndpoint = arrayOf(bulkOut(), bulkIn())) =
      usbInterface(id, UsbConstants.USB_CLASS_PRINTER, *endpoints)

    fun usbInterface(id: Int, interfaceClass: Int, vararg endpoints: UsbEndpoint) =
      UsbInterface(id, 0, "interface $id", interfaceClass, 1, 2).apply { setEndpoints(endpoints) }
  }
}

/** The connection to an attached stand-in printer. */
@Implements(UsbDeviceConnection::class)
class ShadowUsbPrinterConnection {
  @RealObject private lateinit var real: UsbDeviceConnection

  private val printer: UsbPrinterStandIn
    get() = UsbPrinterStandIn.attached.getValue(ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName)

  /**
   * Here force is ignored and the result is always true, while Android's claimInterface returns
   * false when the claim fails.
   */
  @Implementation
  protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = printer.events.add("claim ${intf.id}")

  @Implementation
  protected fun releaseInterface(intf: UsbInterface): Boolean = printer.events.add("release ${intf.id}")

  @Implementation
  protected fun close() {
    printer.events += "close"
  }

  @Implementation
  protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
    printer.transfer(endpoint, buffer, 0, length)

  @Implementation
  protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
    printer.transfer(endpoint, buffer, offset, length)
}

/** The system's permission dialog: answers at once as the printer's user is set to. */
@Implements(UsbManager::class)
class ShadowUsbPermissionDialog : ShadowUsbManager() {
  @Implementation
  protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
    val allowed = UsbPrinterStandIn.attached[device.deviceName]?.userAllows ?: false
    if (allowed) grantPermission(device)
    val answer = Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allowed)
    pi.send(RuntimeEnvironment.getApplication(), 0, answer)
  }
}
