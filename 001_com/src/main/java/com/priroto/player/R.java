package com.priroto.player;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int check_inet_con = 0x7f020000;
		public static final int scala_logo = 0x7f020001;
		public static final int scala_logo_48 = 0x7f020002;
	}

	public static final class id {
		public static final int imageView1 = 0x7f060000;
		public static final int installPathLabel = 0x7f060001;
		public static final int installPathLayout = 0x7f060002;
		public static final int installPathSpinner = 0x7f060003;
		public static final int installPathTest = 0x7f060004;
		public static final int startinstall = 0x7f060005;
		public static final int installLogsText = 0x7f060006;
		public static final int installLogsCheckbox = 0x7f060007;
		public static final int top_layout_container = 0x7f060008;
	}

	public static final class layout {
		public static final int install = 0x7f030000;
		public static final int main = 0x7f030001;
	}

	public static final class raw {
		public static final int armeabi = 0x7f040000;
		public static final int armeabi_v7a = 0x7f040001;
		public static final int build_info = 0x7f040002;
		public static final int config = 0x7f040003;
		public static final int player_android = 0x7f040004;
		public static final int python = 0x7f040005;
		public static final int python_extras = 0x7f040006;
		public static final int uninstaller = 0x7f040007;
		public static final int updater = 0x7f040008;
		public static final int watchdog = 0x7f040009;
	}

	public static final class string {
		public static final int app_name = 0x7f050000;
		public static final int loading = 0x7f050001;
		public static final int install_path_label = 0x7f050002;
		public static final int installLogsText = 0x7f050003;
		public static final int default_custom_install_path = 0x7f050004;
	}

}
