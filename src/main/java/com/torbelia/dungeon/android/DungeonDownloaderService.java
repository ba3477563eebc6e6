package com.torbelia.dungeon.android;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DungeonDownloaderService extends DownloaderService {

	// Placeholder: the app's base64-encoded licensing public key.
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Placeholder: replace with the app's own 20 salt bytes.
	public static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6,
		7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return DungeonDownloaderAlarmReceiver.class.getName();
	}

}
