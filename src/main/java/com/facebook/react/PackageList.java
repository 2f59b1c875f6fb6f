/*
 * Gives the host its packages: a single Expo modules package built from the two printer module
 * classes, so those two are the only modules the host offers.
 */
package com.facebook.react;

import android.app.Application;
import com.quavotia.pos.iminprinter.IminPrinterModule;
import com.quavotia.pos.usbprinter.UsbPrinterModule;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

/** The app's linked packages: the Expo package hands the two printer modules to the host. */
public class PackageList {
  /**
   * The application passed in is not used.
   */
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new ExpoModulesPackage(Arrays.asList(IminPrinterModule.class, UsbPrinterModule.class))
    ));
  }
}
