// Stand-in for the APK-expansion downloader library (com.google.android.vending.expansion.downloader),
// written from the app's calls: expansion file names and the texts of the download dashboard.
package com.google.android.vending.expansion.downloader;

import java.io.File;
import java.util.Locale;

import android.content.Context;
import android.os.Environment;

public class Helpers {

	/** Google's name of an expansion file: main.&lt;versionCode&gt;.&lt;package&gt;.obb (or patch.…). */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** Where the expansion file lives: &lt;external storage&gt;/Android/obb/&lt;package&gt;/fileName. */
	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
		case IDownloaderClient.STATE_IDLE:
			return R.string.state_idle;
		case IDownloaderClient.STATE_DOWNLOADING:
			return R.string.state_downloading;
		case IDownloaderClient.STATE_COMPLETED:
			return R.string.state_completed;
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			return R.string.state_paused_by_request;
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			return R.string.state_paused_wifi_unavailable;
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			return R.string.state_paused_wifi_disabled;
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			return R.string.state_failed_unlicensed;
		default:
			return R.string.state_unknown;
		}
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}

	public static String getDownloadProgressPercent(long overallProgress, long overallTotal) {
		return overallTotal == 0 ? "" : overallProgress * 100 / overallTotal + "%";
	}

	/** bytesPerMillisecond as KB/s. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/**
	 * This stub gives minutes:seconds with the minutes uncapped, so 3725000 ms shows as 62:05. The
	 * library formats with SimpleDateFormat instead, as HH:mm above one hour and mm:ss below.
	 */
	public static String getTimeRemaining(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

}
