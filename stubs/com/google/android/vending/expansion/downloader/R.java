// Stand-in for the R class an app build generates for this library's package (aapt --extra-packages):
// the library's strings keep the ids they have in the app's resource table, as in the app's R.java.
package com.google.android.vending.expansion.downloader;

public final class R {

	public static final class string {
		public static final int state_unknown = 0x7f040002;
		public static final int state_idle = 0x7f040003;
		public static final int state_downloading = 0x7f040006;
		public static final int state_completed = 0x7f040007;
		public static final int state_paused_by_request = 0x7f04000a;
		public static final int state_paused_wifi_unavailable = 0x7f04000b;
		public static final int state_paused_wifi_disabled = 0x7f04000c;
		public static final int state_failed_unlicensed = 0x7f04000f;
	}

}
