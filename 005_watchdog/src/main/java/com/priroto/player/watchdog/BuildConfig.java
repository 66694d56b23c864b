package com.priroto.player.watchdog;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
