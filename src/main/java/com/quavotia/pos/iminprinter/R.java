package com.quavotia.pos.iminprinter;

public final class R {
  private R() {}
}
