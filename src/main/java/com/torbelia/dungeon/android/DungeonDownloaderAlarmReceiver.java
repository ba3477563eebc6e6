/*
 * Passes the alarm's intent to the downloader library, which starts DungeonDownloaderService only
 * if the download still needs it.
 */
package com.torbelia.dungeon.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/** Restarts the expansion file download when the download service's alarm fires. */
public class DungeonDownloaderAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, DungeonDownloaderService.class);
		} catch (NameNotFoundException e) {
			// The failure is only logged, so this broadcast ends without restarting anything.
			e.printStackTrace();
		}
	}

}
