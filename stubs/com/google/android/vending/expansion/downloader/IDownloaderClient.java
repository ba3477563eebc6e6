// Stand-in for the APK-expansion downloader library (com.google.android.vending.expansion.downloader),
// written from the app's calls: what a download client hears from the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {

	int STATE_IDLE = 1;
	int STATE_DOWNLOADING = 2;
	int STATE_COMPLETED = 3;
	int STATE_PAUSED_BY_REQUEST = 4;
	int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 5;
	int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 6;
	int STATE_FAILED_UNLICENSED = 7;

	/** The service is bound: m reaches it (see {@link DownloaderServiceMarshaller#CreateProxy}). */
	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);

}
