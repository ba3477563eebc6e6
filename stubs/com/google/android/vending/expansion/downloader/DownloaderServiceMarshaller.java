// Stand-in for the APK-expansion downloader library (com.google.android.vending.expansion.downloader),
// written from the app's calls: carries a client's requests to the download service through Messengers.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {

	private static final int MSG_PAUSE = 1;
	private static final int MSG_CONTINUE = 2;
	private static final int MSG_SET_FLAGS = 3;
	private static final int MSG_CLIENT_UPDATED = 4;

	/** The client's end: sends its requests to the service's messenger. */
	public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
		return new IDownloaderService() {
			@Override
			public void requestPauseDownload() {
				send(MSG_PAUSE, 0, null);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_CONTINUE, 0, null);
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_SET_FLAGS, flags, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT_UPDATED, 0, clientMessenger);
			}

			private void send(int what, int arg, Messenger replyTo) {
				Message msg = Message.obtain(null, what, arg, 0);
				msg.replyTo = replyTo;
				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/** The service's end: hands the requests that reach its messenger to service. */
	public static IStub CreateStub(final IDownloaderService service) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_PAUSE:
						service.requestPauseDownload();
						break;
					case MSG_CONTINUE:
						service.requestContinueDownload();
						break;
					case MSG_SET_FLAGS:
						service.setDownloadFlags(msg.arg1);
						break;
					case MSG_CLIENT_UPDATED:
						service.onClientUpdated(msg.replyTo);
						break;
					}
				}
			});

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
			}

			@Override
			public void disconnect(Context c) {
			}
		};
	}

}
