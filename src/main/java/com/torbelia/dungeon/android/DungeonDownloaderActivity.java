/*
 * Starts the download service when the library says one is needed, then connects to it through a
 * client stub while the activity is visible. Once the service connects, its proxy lets the buttons
 * pause, resume or allow cellular data. State and progress callbacks drive the dashboard, and the
 * completed state hands control back to DungeonActivity.
 */
package com.torbelia.dungeon.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/** Downloads the expansion file through DungeonDownloaderService and shows the download dashboard. */
public class DungeonDownloaderActivity extends Activity implements IDownloaderClient {

	private IStub downloaderClientStub;
	private IDownloaderService remoteService;
	/**
	 * Mirrors the last state: true for any state other than STATE_DOWNLOADING, so the one button
	 * either resumes or pauses.
	 */
	private boolean paused;

	private TextView statusText;
	private View dashboard;
	private View cellularPanel;
	private ProgressBar progressBar;
	private TextView progressAsFraction;
	private TextView progressAsPercentage;
	private TextView progressAverageSpeed;
	private TextView progressTimeRemaining;
	private Button pauseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pending intent lets the service's notification bring the user back to this activity.
		Intent back = new Intent(this, getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
				PendingIntent.getActivity(this, 0, back, PendingIntent.FLAG_UPDATE_CURRENT), DungeonDownloaderService.class);
		} catch (NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		// The stub must exist before onStart connects it; it routes the service's callbacks to
		// this client.
		downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DungeonDownloaderService.class);

		setContentView(R.layout.main);
		statusText = (TextView) findViewById(R.id.statusText);
		dashboard = findViewById(R.id.downloaderDashboard);
		cellularPanel = findViewById(R.id.approveCellular);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressAsFraction = (TextView) findViewById(R.id.progressAsFraction);
		progressAsPercentage = (TextView) findViewById(R.id.progressAsPercentage);
		progressAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
		progressTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
		pauseButton = (Button) findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks before onServiceConnected are ignored, as there is no proxy yet.
				if (remoteService == null) return;
				if (paused) {
					remoteService.requestContinueDownload();
				} else {
					remoteService.requestPauseDownload();
				}
			}
		});
		findViewById(R.id.wifiSettingsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		findViewById(R.id.resumeOverCellular).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (remoteService == null) return;
				// Allows cellular data, then resumes; the next state change sets the panels again.
				remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				remoteService.requestContinueDownload();
				cellularPanel.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		downloaderClientStub.connect(this);
	}

	@Override
	protected void onStop() {
		// Disconnects before super.onStop, pairing with the connect in onStart.
		downloaderClientStub.disconnect(this);
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Registers this client's messenger so the service sends state and progress callbacks
		// here.
		remoteService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		if (newState == STATE_COMPLETED) {
			// DungeonActivity now finds the file and starts the game; finish removes this activity
			// from the back stack.
			startActivity(new Intent(this, DungeonActivity.class));
			finish();
			return;
		}
		statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		// In both states that need cellular permission, the approval panel replaces the dashboard.
		boolean cellular = newState == STATE_PAUSED_NEED_CELLULAR_PERMISSION
			|| newState == STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION;
		paused = newState != STATE_DOWNLOADING;
		pauseButton.setText(paused ? R.string.text_button_resume : R.string.text_button_pause);
		dashboard.setVisibility(cellular ? View.GONE : View.VISIBLE);
		cellularPanel.setVisibility(cellular ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Shifting both counts right by 8 keeps large byte counts within int while keeping their
		// ratio. For example, a total of 3,000,000,000 bytes exceeds Integer.MAX_VALUE but becomes
		// 11,718,750.
		progressBar.setMax((int) (progress.mOverallTotal >> 8));
		progressBar.setProgress((int) (progress.mOverallProgress >> 8));
		progressAsFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
		progressAsPercentage.setText(Helpers.getDownloadProgressPercent(progress.mOverallProgress, progress.mOverallTotal));
		progressAverageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
		progressTimeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));
	}

}
