package com.priroto.player.configui;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int scala_logo=0x7f020001;
    }
    public static final class id {
        public static final int imageView1=0x7f060000;
    }
    public static final class layout {
        public static final int install=0x7f030000;
    }
    public static final class raw {
        public static final int configic=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int config_title=0x7f050001;
    }
}
