package com.torbelia.dungeon.android;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.cs.dungeon.DungeonGame;
import com.google.android.vending.expansion.downloader.Helpers;

/**
 * The launcher: runs the game on the main expansion file or, while that file is missing, hands over to
 * DungeonDownloaderActivity, which downloads it and then comes back here. The download dashboard has an
 * activity of its own because AndroidApplication's onPause and onResume need an initialized game.
 */
public class DungeonActivity extends AndroidApplication {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			File file = new File(Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, true, versionCode)));
			if (file.isFile()) {
				initialize(new DungeonGame(new ZipFile(file)), new AndroidApplicationConfiguration());
				return;
			}
		} catch (NameNotFoundException | IOException e) {
			throw new RuntimeException(e);
		}
		startActivity(new Intent(this, DungeonDownloaderActivity.class));
		finish();
	}

}
