package com.peldenex.wificloud;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads a file from the SD card and opens it in a video player or another viewer.
 */
public class VideoPlayer extends Activity implements WiFiSDConfiguration {
	private int showType = TYPE_SD_BROWSE;
	private String path;
	private FileOutputStream fileOutputStream = null;
	// 10 when the file's length does not fit a ProgressBar's int maximum: the bars count KiB
	private int progressShift = 0;
	/**
	 * Must be set before this activity starts with type TYPE_SD_BROWSE or TYPE_OPEN_MISC. If it is
	 * null, the download thread throws, no viewer opens, and the screen closes saying the download
	 * failed.
	 */
	public static FsDirectoryEntry processingFile;
	private Handler videoHandler;

	static final int TYPE_SD_BROWSE = 0;
	static final int TYPE_LOCAL_FILE = 1;
	static final int TYPE_SHOOT_AND_VIEW = 2;
	static final int TYPE_OPEN_MISC = 3;

	/**
	 * This is the most recently created instance. The static VideoEventHandler reaches the views
	 * through it.
	 */
	private static VideoPlayer workingActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		workingActivity = this;
		MainMenu.runningActivity = this;

		Intent intent = getIntent();
		// A missing extra means TYPE_SD_BROWSE. TYPE_SHOOT_AND_VIEW builds a path and title but
		// starts no download here.
		showType = intent.getIntExtra("type", TYPE_SD_BROWSE);
		String title = null;
		if (showType == TYPE_LOCAL_FILE) {
			path = intent.getStringExtra("filename");
		} else {
			if (showType == TYPE_OPEN_MISC) {
				title = getString(R.string.download);
			} else {
				title = getString(R.string.title_activity_video_player);
			}
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String localDir = sp.getString(WiFiSDConfiguration.PREF_LOCAL_PATH, "WSD");
			String external_dir = Environment.getExternalStorageDirectory().toString();
			String local_path = external_dir + "/" + localDir;
			// For example, storage "/sdcard", preference "WSD" and filename "a.mp4" give
			// "/sdcard/WSD/a.mp4".
			path = local_path + "/" + intent.getStringExtra("filename");
			setTitle(title + " " + intent.getStringExtra("filename"));
		}
		if ((showType == TYPE_SD_BROWSE) || (showType == TYPE_OPEN_MISC)) {
			// try to get this file
			videoHandler = new VideoEventHandler();

			// The handler is created on the UI thread, so its messages run there even when they
			// are sent from the download thread.
			DXTWiFiSD.sdCard.addFileHandler(videoHandler);
			Thread thread = new Thread() {
				@Override
				public void run() {
					// set once the whole file is here
					boolean loaded = false;
					try {
						long length = processingFile.getFile().getLength();
						progressShift = length > Integer.MAX_VALUE ? 10 : 0;
						int size = (int) (length >> progressShift);
						// message 100 reports the file length
						Message msgLen = videoHandler.obtainMessage(100, size, 0);
						// This is sent before the download starts, so the progress bars get their
						// maximum ahead of progress messages queued on this handler.
						videoHandler.sendMessage(msgLen);

						// start read file
						File file = new File(path);
						// This creates the file, or empties an existing file with the same name.
						fileOutputStream = new FileOutputStream(file);
						// the user left before the stream was here for onDestroy to close
						if (isFinishing())
							abortVideoLoading();
						// This blocks until the whole file, from offset 0, is written. The viewer
						// opens only after this returns normally.
						DXTWiFiSD.sdCard.writeFileTo(fileOutputStream, processingFile, 0L, processingFile.getFile().getLength());
						loaded = true;
						if (showType == TYPE_SD_BROWSE) {
							startVideoPlayer();
						} else {
							startOpenFile();
						}
					} catch (Exception e) {
						// Any failure lands here and no viewer is started, including writes to a
						// stream that onDestroy already closed.
						DXTdebug.debug_exception("KTC: Abort video loading");
						e.printStackTrace();
						// A download that broke off leaves no partial copy. Unless the user left, the
						// screen says so and closes.
						if (!loaded) {
							new File(path).delete();
							if (!isFinishing()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(VideoPlayer.this, R.string.download_failed, Toast.LENGTH_LONG).show();
										finish();
									}
								});
							}
						}
					}
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
							fileOutputStream = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			thread.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_about:
			AboutDialog dialog = new AboutDialog(this);
			dialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		// Closing the stream makes further writes by the download thread throw, which ends it.
		abortVideoLoading();
		if (videoHandler != null) {
			// Unregistering stops delivery to a handler whose workingActivity is being destroyed.
			DXTWiFiSD.sdCard.removeFileHandler(videoHandler);
		}
		super.onDestroy();
	}

	private void abortVideoLoading() {
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
				fileOutputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void startVideoPlayer() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(path);
		intent.setDataAndType(FileProvider.getUriForFile(this, "com.peldenex.wificloud.fileprovider", file), "video/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The request code is not checked, so any return from the viewer finishes this activity.
		this.startActivityForResult(intent, 0);
	}

	private void startOpenFile() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(path);
		String mime = SDBrowser.getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), mime);
		this.startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}

	/**
	 * This runs on the UI thread from message 100. Both bars share the same maximum. The cancel
	 * button only gets its listener once the length is known.
	 */
	private void setFileLength(int length) {
		final ProgressBar photoProgressBar = (ProgressBar) findViewById(R.id.photo_progressBar);
		photoProgressBar.setMax(length);
		final ProgressBar videoProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		videoProgressBar.setMax(length);
		final Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Static, so it holds no reference to an activity of its own. Every message acts on
	 * workingActivity.
	 */
	static class VideoEventHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.FILE_MSG_LOADING_COMPLETE:
				// loading finished: hide progress
				final ProgressBar photoProgressBar = (ProgressBar) workingActivity.findViewById(R.id.photo_progressBar);
				photoProgressBar.setVisibility(View.INVISIBLE);
				final ProgressBar pb = (ProgressBar) workingActivity.findViewById(R.id.progressBar1);
				pb.setVisibility(ProgressBar.INVISIBLE);
				final TextView textProgressIndicator = (TextView) workingActivity.findViewById(R.id.textProgressIndicator);
				textProgressIndicator.setVisibility(TextView.INVISIBLE);
				break;
			// The entry's byte count (arg1 wraps past 2 GiB), scaled as the maximum set by message
			// 100, is measured against it. arg2 is shown directly as a percentage.
			case DXTWiFiSD.FILE_MSG_LOADING_PROGRESS:
				// loading progress
				DXTdebug.debug_trace("KTC: VideoPlayer,VideoEventHandler,FILE_MSG_LOADING_PROGRESS,msg.arg1=" + msg.arg1 + ",arg2=" + msg.arg2);
				int progress = (int) (((FsDirectoryEntry) msg.obj).getProgress() >> workingActivity.progressShift);
				final ProgressBar photoProgressBar1 = (ProgressBar) workingActivity.findViewById(R.id.photo_progressBar);
				photoProgressBar1.setProgress(progress);
				final ProgressBar pb1 = (ProgressBar) workingActivity.findViewById(R.id.progressBar1);
				pb1.setProgress(progress);
				final TextView textProgressIndicator1 = (TextView) workingActivity.findViewById(R.id.textProgressIndicator);
				textProgressIndicator1.setText(msg.arg2 + "%");
				break;
			case 100:
				// file length
				workingActivity.setFileLength(msg.arg1);
				break;
			}
		}

	}

}
