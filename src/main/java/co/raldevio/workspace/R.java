package co.raldevio.workspace;

public final class R {
	private R() {}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f080000;
	}

	public static final class drawable {
		private drawable() {}
		/** The notification glyph. */
		public static int ic_stat = 0x7f040016;
		/** The adaptive icon's foreground. */
		public static int ic_fg   = 0x7f040015;
	}

	public static final class color {
		private color() {}
		/** The adaptive icon's background. */
		public static int ic_bg = 0x7f02000b;
		public static int navy  = 0x7f02000c;
	}

	public static final class string {
		private string() {}
		public static int offline_title = 0x7f0a0019;
		public static int app_name   = 0x7f0a0000;

		// Firebase init values.
		public static int google_app_id                    = 0x7f0a0016;
		public static int google_api_key                   = 0x7f0a0015;
		public static int google_crash_reporting_api_key   = 0x7f0a0017;
		public static int gcm_defaultSenderId              = 0x7f0a0014;
		public static int google_storage_bucket            = 0x7f0a0018;
		public static int project_id                       = 0x7f0a001a;
	}

	public static final class style {
		private style() {}
		public static int Theme_Raldevio = 0x7f0b0005;
	}

	public static final class xml {
		private xml() {}
		public static int network_security = 0x7f0d0000;
	}
}
