// Stand-in for iMin's system print service (com.imin.printerservice, part of iMin devices' system,
// served by no registry): a Binder that keeps one printer's state and answers each call through its
// callback as the service would. install() registers it with Robolectric as the service behind the
// component IminPrinterModule binds, as a device would have it installed.
package standin

import android.app.Application
import android.content.ComponentName
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.INeoPrinterService
import java.io.ByteArrayOutputStream
import java.util.Collections
import org.robolectric.Shadows.shadowOf

class IminPrintServiceStandIn : INeoPrinterService.Stub() {
  /** The printer's status code: 0 ready, 3 out of paper, 7 cover open, ... */
  @Volatile var status = 0
  /** The result code the commit's print result carries: 0 printed, 2 still printing, others failed. */
  @Volatile var printResultCode = 0
  /** When set, sending data answers a failed run result. */
  @Volatile var refuseData = false
  /** Every call received, by name, in order. */
  val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
  private val paper = ByteArrayOutputStream()
  private var buffer: ByteArrayOutputStream? = null
  private var handles = 0

  /** What reached the paper. */
  val printed: ByteArray
    @Synchronized get() = paper.toByteArray()

  fun install(application: Application) =
    shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, this)

  /** Drops the binding, as when the service process dies. */
  fun disconnect(application: Application) =
    shadowOf(application).boundServiceConnections.forEach { it.onServiceDisconnected(COMPONENT) }

  @Synchronized override fun initPrinter(packageName: String, callback: INeoPrinterCallback): Int {
    calls += "initPrinter"
    callback.onRunResult(true)
    return ++handles
  }

  @Synchronized override fun getPrinterStatus(fd: Int): Int {
    calls += "getPrinterStatus"
    return status
  }

  @Synchronized override fun enterPrinterBuffer(fd: Int, clean: Boolean) {
    calls += "enterPrinterBuffer"
    buffer = ByteArrayOutputStream()
  }

  @Synchronized override fun sendRAWData(fd: Int, data: ByteArray, callback: INeoPrinterCallback) {
    calls += "sendRAWData"
    if (refuseData) return callback.onRunResult(false)
    // Outside a buffer the data prints at once.
    (buffer ?: paper).write(data)
    callback.onRunResult(true)
  }

  @Synchronized override fun exitPrinterBuffer(fd: Int, commit: Boolean) {
    calls += "exitPrinterBuffer"
    leaveBuffer(commit)
  }

  @Synchronized override fun exitPrinterBufferWithCallback(fd: Int, commit: Boolean, callback: INeoPrinterCallback) {
    calls += "exitPrinterBufferWithCallback"
    leaveBuffer(commit && printResultCode == 0)
    callback.onRunResult(true)
    callback.onPrintResult(printResultCode, if (printResultCode == 0) "printed" else "print failed")
  }

  @Synchronized override fun initPrinterParams(fd: Int) {
    calls += "initPrinterParams"
  }

  private fun leaveBuffer(print: Boolean) {
    buffer?.takeIf { print }?.writeTo(paper)
    buffer = null
  }

  companion object {
    val COMPONENT = ComponentName("com.imin.printerservice", "com.imin.printerservice.core.ApiAdapterManager.NeoPrinterService")
  }
}
