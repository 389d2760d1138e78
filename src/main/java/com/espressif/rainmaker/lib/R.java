package com.espressif.rainmaker.lib;

public final class R {
  private R() {}
}
