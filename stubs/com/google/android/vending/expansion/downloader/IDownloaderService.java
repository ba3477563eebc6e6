// Stand-in for the APK-expansion downloader library (com.google.android.vending.expansion.downloader),
// written from the app's calls: the requests a client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	/** Tells the service where to send its state (the client stub's messenger). */
	void onClientUpdated(Messenger clientMessenger);

}
