package com.priroto.player.updater;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
