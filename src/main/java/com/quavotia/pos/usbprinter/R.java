package com.quavotia.pos.usbprinter;

public final class R {
  private R() {}
}
