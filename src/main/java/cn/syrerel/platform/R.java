package cn.syrerel.platform;

public final class R {
	public static final class drawable {
		public static final int _98_background = 0x7f020000;
		public static final int _98_navigation_back = 0x7f020001;
		public static final int _98_navigation_back_normal = 0x7f020002;
		public static final int _98_navigation_back_pressed = 0x7f020003;
		public static final int _98_navigation_bar = 0x7f020004;
		public static final int _98_webview_back = 0x7f020005;
		public static final int _98_webview_back_n = 0x7f020006;
		public static final int _98_webview_back_s = 0x7f020007;
		public static final int _98_webview_forward = 0x7f020008;
		public static final int _98_webview_forward_n = 0x7f020009;
		public static final int _98_webview_forward_s = 0x7f02000a;
		public static final int _98_webview_refresh = 0x7f02000b;
		public static final int _98_webview_refresh_n = 0x7f02000c;
		public static final int _98_webview_refresh_s = 0x7f02000d;
		public static final int _98_webview_stop = 0x7f02000e;
		public static final int _98_webview_stop_n = 0x7f02000f;
		public static final int _98_webview_stop_s = 0x7f020010;
		public static final int ic_action_search = 0x7f020018;
	}

	public static final class id {
		public static final int navigation_back = 0x7f0a0001;
		public static final int navigation_bar = 0x7f0a0000;
		public static final int title = 0x7f0a0002;
		public static final int waiting = 0x7f0a0008;
		public static final int web = 0x7f0a0007;
		public static final int webview_back = 0x7f0a0003;
		public static final int webview_forward = 0x7f0a0006;
		public static final int webview_refresh = 0x7f0a0004;
		public static final int webview_stop = 0x7f0a0005;
	}

	public static final class layout {
		public static final int _98_webview = 0x7f030000;
	}

	public static final class string {
		public static final int _98_app_info = 0x7f070056;
		public static final int _98_btn_ok = 0x7f070055;
		public static final int _98_error_exception = 0x7f070053;
		public static final int _98_toast_login_first = 0x7f070054;
		public static final int _98_toast_network_error = 0x7f070052;
		public static final int _98_toast_network_timeout = 0x7f070051;
	}
}
