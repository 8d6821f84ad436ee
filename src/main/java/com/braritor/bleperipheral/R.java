package com.braritor.bleperipheral;

public final class R {
  private R() {}
}
