// Stand-in for the callback through which iMin's print service answers a call.
package com.imin.printer;

public abstract class INeoPrinterCallback {
  public abstract void onRunResult(boolean isSuccess);

  public abstract void onReturnString(String value);

  public abstract void onRaiseException(int code, String msg);

  public abstract void onPrintResult(int code, String msg);
}
