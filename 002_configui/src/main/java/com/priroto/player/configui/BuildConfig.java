package com.priroto.player.configui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
