package app.garsavan;

public final class R {
	private R() {}

	public static final class color {
		public static int garsavan_accent = 2131034177;
		public static int garsavan_canvas = 2131034178;
		public static int garsavan_ink = 2131034179;
		public static int ic_launcher_background = 2131034186;

		private color() {}
	}

	public static final class drawable {
		public static int ic_stat_garsavan = 2131165300;

		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131492864;
		public static int ic_launcher_foreground = 2131492865;
		public static int ic_launcher_monochrome = 2131492866;
		public static int ic_launcher_round = 2131492867;

		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 2131623964;
		public static int com_google_firebase_crashlytics_mapping_file_id = 2131623972;
		public static int custom_url_scheme = 2131623992;
		public static int gcm_defaultSenderId = 2131623997;
		public static int google_api_key = 2131623998;
		public static int google_app_id = 2131623999;
		public static int google_crash_reporting_api_key = 2131624000;
		public static int google_storage_bucket = 2131624001;
		public static int no_app_for_link = 2131624002;
		public static int no_browser = 2131624003;
		public static int package_name = 2131624005;
		public static int press_back_again = 2131624006;
		public static int project_id = 2131624007;
		public static int title_activity_main = 2131624010;

		private string() {}
	}

	public static final class style {
		public static int AppTheme = 2131689477;
		public static int AppTheme_NoActionBar = 2131689478;
		public static int AppTheme_NoActionBarLaunch = 2131689479;

		private style() {}
	}

	public static final class xml {
		public static int config = 2131820544;
		public static int file_paths = 2131820545;

		private xml() {}
	}
}
