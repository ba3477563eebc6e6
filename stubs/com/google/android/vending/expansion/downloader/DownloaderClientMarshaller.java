// Stand-in for the APK-expansion downloader library (com.google.android.vending.expansion.downloader),
// written from the app's calls: starts the download service and carries its reports to the client
// through Messengers (all in the app's own process).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderClientMarshaller {

	private static final int MSG_STATE_CHANGED = 1;
	private static final int MSG_PROGRESS = 2;

	/**
	 * Starts serviceClass. The stand-in keeps no record of finished downloads, so a download is always
	 * required, and it shows no notification, so notificationClient is not used.
	 * @throws NameNotFoundException if the manifest does not declare serviceClass
	 */
	public static void startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
		Class<?> serviceClass) throws NameNotFoundException {
		ComponentName service = new ComponentName(context, serviceClass);
		context.getPackageManager().getServiceInfo(service, 0);
		context.startService(new Intent().setComponent(service));
	}

	/** The same, from the intent of the service's alarm. */
	public static void startDownloadServiceIfRequired(Context context, Intent notificationClient,
		Class<?> serviceClass) throws NameNotFoundException {
		startDownloadServiceIfRequired(context, (PendingIntent) null, serviceClass);
	}

	/** The client's end: binds to serviceClass on connect and hands the service's reports to client. */
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_STATE_CHANGED) {
						client.onDownloadStateChanged(msg.arg1);
					} else if (msg.what == MSG_PROGRESS) {
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
					}
				}
			});
			private final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			private boolean bound;

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c) {
				if (bound) c.unbindService(connection);
				bound = false;
			}
		};
	}

	/** The service's end: sends its reports to the client stub's messenger. */
	public static IDownloaderClient CreateProxy(final Messenger clientMessenger) {
		return new IDownloaderClient() {
			@Override
			public void onServiceConnected(Messenger m) {
			}

			@Override
			public void onDownloadStateChanged(int newState) {
				send(Message.obtain(null, MSG_STATE_CHANGED, newState, 0));
			}

			@Override
			public void onDownloadProgress(DownloadProgressInfo progress) {
				send(Message.obtain(null, MSG_PROGRESS, progress));
			}

			private void send(Message msg) {
				try {
					clientMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}

}
