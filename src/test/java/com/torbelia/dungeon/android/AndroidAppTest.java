/*
 * Runs the Android launcher under Robolectric, with a shadow that passes the backend's OpenGL ES
 * 2.0 check. Without an expansion file, the launcher activity finishes and opens the downloader
 * dashboard. A service that records its requests is bound in place of the real one, so the
 * dashboard's buttons can be checked by the order of calls they cause. A second test writes a main
 * expansion zip first and expects the game to start with no service and no further activity. A
 * third test checks that the alarm receiver starts the download service.
 */
package com.torbelia.dungeon.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.cs.dungeon.DungeonGame;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/** The Android app with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidAppTest.ShadowAndroidGraphics.class)
public class AndroidAppTest {

	/** DungeonDownloaderService that also notes the requests reaching it. */
	public static class RecordingService extends DungeonDownloaderService {
		/**
		 * Holds the requests in the order they arrived, compared as one string by the first test.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void requestPauseDownload() {
			// Records the request and then hands it to the real service, so the download state
			// still changes.
			calls.add("pause");
			super.requestPauseDownload();
		}

		@Override
		public void requestContinueDownload() {
			calls.add("continue");
			super.requestContinueDownload();
		}

		@Override
		public void setDownloadFlags(int flags) {
			calls.add("flags " + flags);
			super.setDownloadFlags(flags);
		}
	}

	/** Robolectric has no EGL: the backend's check for OpenGL ES 2.0 passes without asking it. */
	@Implements(AndroidGraphics.class)
	public static class ShadowAndroidGraphics {
		@Implementation
		protected boolean checkGL20() {
			return true;
		}
	}

	private Application app;
	private ShadowApplication shadowApp;

	@Before
	public void setUp() {
		GdxNativesLoader.disableNativesLoading = true; // the backend's natives are not needed without GL
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
	}

	/**
	 * Runs the tasks queued on the main looper, so messages the service posts reach the activity
	 * before the next assertion.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextService(Class<?> service) {
		// Takes the next recorded service start and checks its target class. If no service was
		// started, the intent is null and the call fails.
		Intent intent = shadowApp.getNextStartedService();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private String status(DungeonDownloaderActivity activity) {
		return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
	}

	@Test
	public void firstStartDownloadsAndShowsTheDashboard() {
		RecordingService service = Robolectric.setupService(RecordingService.class);
		// Binding to DungeonDownloaderService is answered with the recording instance's binder, so
		// the dashboard talks to it.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, DungeonDownloaderService.class),
			service.onBind(null));
		// With no expansion file present, the launcher activity finishes and starts the dashboard.
		assertTrue(Robolectric.buildActivity(DungeonActivity.class).create().get().isFinishing());
		Intent dashboard = shadowApp.getNextStartedActivity();
		assertEquals(DungeonDownloaderActivity.class.getName(), dashboard.getComponent().getClassName());

		DungeonDownloaderActivity activity = Robolectric.buildActivity(DungeonDownloaderActivity.class, dashboard).setup().get();
		// Robolectric only records started services, so the start the dashboard asked for is
		// handed to the service here by hand.
		service.onStartCommand(nextService(DungeonDownloaderService.class), 0, 1);
		idle();
		assertEquals(app.getString(R.string.state_failed_unlicensed), status(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

		activity.findViewById(R.id.pauseButton).performClick(); // reads "Resume" after the failure
		idle();
		// Entering the downloading state turns the same button back into Pause, and the next click
		// pauses.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		activity.findViewById(R.id.pauseButton).performClick();
		idle();
		assertEquals(app.getString(R.string.state_paused_by_request), status(activity));

		activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.approveCellular).getVisibility());
		activity.findViewById(R.id.wifiSettingsButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowApp.getNextStartedActivity().getAction());
		activity.findViewById(R.id.resumeOverCellular).performClick();
		idle();
		// Traced in order: "continue" comes from the Resume click after the failure, then "pause"
		// from the click while downloading, then the cellular approval sets the flag and
		// continues.
		assertEquals("[continue, pause, flags " + IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR + ", continue]",
			service.calls.toString());
		// After the resume over cellular, the service ends in the unlicensed state again and the
		// approval panel is hidden.
		assertEquals(app.getString(R.string.state_failed_unlicensed), status(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
	}

	@Test
	public void startWithTheExpansionFileRunsTheGame() throws Exception {
		// This is the file name of the main expansion file, version 1. A zip with one empty entry
		// is enough for the launcher to run the game.
		File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("data/models/box.g3dj"));
		zip.close();

		DungeonActivity activity = Robolectric.buildActivity(DungeonActivity.class).setup().get();
		assertTrue(activity.getApplicationListener() instanceof DungeonGame);
		assertNull(shadowApp.getNextStartedService());
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void alarmReceiverRestartsTheDownloadService() {
		// An empty intent is enough for the receiver to restart the download service.
		new DungeonDownloaderAlarmReceiver().onReceive(app, new Intent());
		nextService(DungeonDownloaderService.class);
	}

}
