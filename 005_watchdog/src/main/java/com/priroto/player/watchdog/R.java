package com.priroto.player.watchdog;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int scala_watchdog_logo_48=0x7f020000;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int loading=0x7f030001;
    }
}
