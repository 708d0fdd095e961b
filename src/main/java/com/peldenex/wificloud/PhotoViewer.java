package com.peldenex.wificloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peldenex.wifi.api.DXTWiFiSD;

import de.zalteno.fs.FsDirectoryEntry;

/**
 * Shows one photo of the card, loaded through DXTWiFiSD.loadImage. Previous and next ask
 * SDBrowser through changePhotoHandler (what 1 and 2); SDBrowser then sets processingFile and calls
 * ChangePhoto, and what 3 tells it the change is done.
 */
public class PhotoViewer extends Activity implements View.OnClickListener {
	public static FsDirectoryEntry processingFile;
	public static Handler changePhotoHandler;
	/**
	 * Set in onCreate. The static handler and ChangePhoto act on the most recent instance.
	 */
	private static PhotoViewer workingActivity;
	private static Handler imageHandler;
	private Handler udiskEventHandler;
	private ImageView photo;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_viewer);
		workingActivity = this;
		photo = (ImageView) findViewById(R.id.photo_view);
		progressBar = (ProgressBar) findViewById(R.id.photo_progress);
		findViewById(R.id.photo_previous).setOnClickListener(this);
		findViewById(R.id.photo_next).setOnClickListener(this);
		imageHandler = new ImageHandler();
		udiskEventHandler = new UdiskEventHandlers();
		DXTWiFiSD.sdCard.setUdiskEventHandlers(udiskEventHandler);
		loadPhoto(getIntent().getStringExtra("filename"));
	}

	/**
	 * Shows the photo SDBrowser has just put in processingFile.
	 */
	public static void ChangePhoto(String filename) {
		if (workingActivity == null || workingActivity.isFinishing()) {
			changePhotoHandler.sendEmptyMessage(3);
			return;
		}
		workingActivity.loadPhoto(filename);
	}

	private void loadPhoto(String filename) {
		setTitle(filename);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		DXTWiFiSD.sdCard.loadImage(processingFile, imageHandler,
				Math.max(metrics.widthPixels, metrics.heightPixels), 0);
	}

	@Override
	protected void onDestroy() {
		DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.photo_previous)
			changePhotoHandler.sendEmptyMessage(1);
		else
			changePhotoHandler.sendEmptyMessage(2);
	}

	/**
	 * Card gone (disconnect 2, SD removed 7): the viewer closes, as SDBrowser does.
	 */
	static class UdiskEventHandlers extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT || msg.what == DXTWiFiSD.UDISK_MSG_SD_REMOVE)
				workingActivity.finish();
		}
	}

	/**
	 * The loading messages of DXTWiFiSD's file group for the photo being shown.
	 */
	static class ImageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.FILE_MSG_LOADING_PROGRESS:
				workingActivity.progressBar.setProgress(msg.arg2);
				break;
			case DXTWiFiSD.FILE_MSG_LOADING_COMPLETE:
				workingActivity.photo.setImageBitmap((Bitmap) msg.obj);
				workingActivity.progressBar.setVisibility(View.INVISIBLE);
				if (changePhotoHandler != null)
					changePhotoHandler.sendEmptyMessage(3);
				break;
			case DXTWiFiSD.FILE_MSG_LOADING_ERROR:
				workingActivity.photo.setImageDrawable(null);
				workingActivity.progressBar.setVisibility(View.INVISIBLE);
				if (changePhotoHandler != null)
					changePhotoHandler.sendEmptyMessage(3);
				break;
			}
		}
	}
}
