package com.espressif.rainmaker.proto;

public final class R {
  private R() {}
}
