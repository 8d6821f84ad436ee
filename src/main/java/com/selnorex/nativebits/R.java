package com.selnorex.nativebits;

public final class R {
  private R() {}
}
