// Stand-in for the binder interface of iMin's system print service (part of iMin devices, served by
// no registry), with the calls IminPrinterModule makes. The service runs in this process here, so
// asInterface hands back the local object; a service in another process is not reached.
package com.imin.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface INeoPrinterService extends IInterface {
  int initPrinter(String packageName, INeoPrinterCallback callback);

  int getPrinterStatus(int fd);

  void enterPrinterBuffer(int fd, boolean clean);

  void exitPrinterBuffer(int fd, boolean commit);

  void exitPrinterBufferWithCallback(int fd, boolean commit, INeoPrinterCallback callback);

  void initPrinterParams(int fd);

  void sendRAWData(int fd, byte[] data, INeoPrinterCallback callback);

  /**
   * Has no onTransact here, so incoming binder transactions never reach these methods, unlike a
   * generated AIDL stub.
   */
  abstract class Stub extends Binder implements INeoPrinterService {
    private static final String DESCRIPTOR = "com.imin.printer.INeoPrinterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static INeoPrinterService asInterface(IBinder binder) {
      return binder == null ? null : (INeoPrinterService) binder.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
