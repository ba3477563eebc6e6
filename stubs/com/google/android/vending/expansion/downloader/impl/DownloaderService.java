// Stand-in for the APK-expansion downloader library (com.google.android.vending.expansion.downloader.impl),
// written from the app's calls. Before a download the library asks Google Play's licence server for the
// expansion file's address; no licence server can be reached here, so that check always refuses and every
// download ends in STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public abstract class DownloaderService extends Service implements IDownloaderService {

	private final IStub serviceStub = DownloaderServiceMarshaller.CreateStub(this);
	private IDownloaderClient client;
	private int state = IDownloaderClient.STATE_IDLE;

	/** The app's base64-encoded licensing public key, which checks the licence server's answer. */
	public abstract String getPublicKey();

	/** The app's salt for caching the licence server's answer. */
	public abstract byte[] getSALT();

	/** The BroadcastReceiver that restarts this service when a retry alarm fires. */
	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return serviceStub.getMessenger().getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		download();
		return START_NOT_STICKY;
	}

	/** The licence check comes first, and it always refuses. */
	private void download() {
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
	}

	private void setState(int newState) {
		state = newState;
		if (client != null) client.onDownloadStateChanged(newState);
	}

	@Override
	public void requestPauseDownload() {
		setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
	}

	@Override
	public void requestContinueDownload() {
		download();
	}

	/** No download ever runs here, so the flags change nothing. */
	@Override
	public void setDownloadFlags(int flags) {
	}

	@Override
	public void onClientUpdated(Messenger clientMessenger) {
		client = DownloaderClientMarshaller.CreateProxy(clientMessenger);
		client.onDownloadStateChanged(state);
	}

}
