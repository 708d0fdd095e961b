/*
 * Downloads a batch of card entries into the phone's download folder one file at a time, inside a
 * dialog. onCreate sums the entry sizes on a worker thread and posts either a space-full message
 * or message 100, which starts loadNextFile. Each loadNextFile call scans the previous result,
 * updates the thumbnail, label and progress bar, and starts a thread that streams the next entry
 * through DXTWiFiSD.sdCard.writeFileTo. Progress, completion and error messages come back through
 * FileEventHandler, which reaches the dialog through the static workingDialog, so only the most
 * recently constructed dialog gets them. Dismissal or Back unregisters both handlers, and
 * dismissal also removes an unfinished file.
 */
package com.peldenex.wificloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ReadRAW;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener, WiFiSDConfiguration {
	private static final String TAG = "shun_LoadingDialog";
	/**
	 * Set by every constructor call; both static handlers dispatch to it, so a newer dialog takes
	 * over message delivery from an older one.
	 */
	private static LoadingDialog workingDialog;
	private Context context;
	private WifiManager wifiManager;
	private Handler fileHandler;
	private ArrayList<FsDirectoryEntry> files = new ArrayList<FsDirectoryEntry>();
	/**
	 * Number of entries already started; once one has started, files.get(loadingIndex - 1) is the
	 * entry in transfer or just finished.
	 */
	private int loadingIndex = 0;
	/**
	 * Sum of the lengths of entries whose completion message has arrived.
	 */
	private long accumulativeData = 0;
	private static long totalLength;
	private long loadingLength;
	private FileOutputStream fileOutputStream;
	/**
	 * Set when the last entry is done or the dialog is dismissed; a failing worker thread then
	 * posts no completion message, and onDismiss skips its partial-file cleanup.
	 */
	private boolean completed = false;
	private File loadingFile = null;
	/**
	 * The name the last download was given (name_1.ext on a clash), for the media scanner.
	 */
	private File loadedFile;
	private boolean download_fail = false;
	private Handler udiskEventHandler;

	/**
	 * True when the current entry is longer than Integer.MAX_VALUE; overProgressValue is then the
	 * divisor, a power of ten of at least 10, that fits lengths and positions into the int
	 * progress bar.
	 */
	private boolean overProgressSize=false;
	private int overProgressValue;
	

	/**
	 * Copies the list, so later changes to the caller's list do not affect it; the list must be
	 * non-empty, because onCreate reads files.get(0). Both handlers are created on the
	 * constructing thread's Looper.
	 */
	public LoadingDialog(Context context, List<FsDirectoryEntry> files) {
		super(context);

		this.context = context;
		this.files.addAll(files);

		workingDialog = this;

		fileHandler = new FileEventHandler();
		DXTWiFiSD.sdCard.addFileHandler(fileHandler);
		udiskEventHandler = new UdiskEventHandlers();
		DXTWiFiSD.sdCard.setUdiskEventHandlers(udiskEventHandler);
		
		setOnDismissListener(this);
		
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(layoutInflater.inflate(R.layout.dialog_loading, null));

		setTitle(context.getString(R.string.title_activity_batch_download) + "/" + DXTWiFiSD.sdCard.getFolder());

		setCanceledOnTouchOutside(false);

		((TextView) findViewById(R.id.textLoadingFile)).setText(files.get(0).getName() + " (1/" + files.size() + ")");
		((ProgressBar) workingDialog.findViewById(R.id.progressBar1)).setVisibility(View.GONE);

		// The sizes are summed off the UI thread and only the outcome is posted back: 101 when the
		// total exceeds free space at /mnt/sdcard, else 100, which starts the first transfer.
		new Thread() {
			public void run() {
				totalLength = 0;
				try {
					for (FsDirectoryEntry fs : files) {
						totalLength += fs.getFile().getLength();
					}

					Message msg;
					// If the free-space query fails it yields 0, so any batch with a positive
					// total size is reported as phone full.
					if (totalLength > getAvailableExternalMemorySize()) {
						msg = fileHandler.obtainMessage(101);// phone memory
														// full
					} else {
						msg = fileHandler.obtainMessage(100);// load next
					}

					fileHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// the dialog says the download failed instead of waiting on
					Handler h = fileHandler;
					if (h != null)
						h.sendEmptyMessage(DXTWiFiSD.FILE_MSG_LOADING_ERROR);
				}
			}
		}.start();
	}

	private StatFs getStatFs(String path) {
		try {
			return new StatFs(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private long calculateAvailableBytes(StatFs statFs) {
		if (statFs != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				return statFs.getAvailableBytes();
			} else {
				// Casting to long before multiplying keeps, e.g., 3,000,000 blocks × 4096 bytes
				// from overflowing int.
				return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
			}
		} else {
			return 0;
		}
	}

	private long getAvailableExternalMemorySize() {
		return calculateAvailableBytes(getStatFs(getExternalMemoryPath()));
	}

	private String getExternalMemoryPath() {
		return "/mnt/sdcard";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back unregisters the handlers before dismissing, so onDismiss then finds them null and
		// skips that step.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fileHandler != null) {
				DXTWiFiSD.sdCard.removeFileHandler(fileHandler);
				fileHandler = null;
			}

			if (udiskEventHandler != null) {
				DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
				udiskEventHandler = null;
			}
			
			dismiss();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void loadNextFile() {
		// The entry before loadingIndex has just finished; loadedFile, set by its worker thread,
		// holds the name actually written (with any _n suffix), and the scan makes it visible to
		// media apps.
		if (loadingIndex > 0) {
			FsDirectoryEntry entry = files.get(loadingIndex - 1);

			String directoryName = WifiCloud.getDownloadPath();
			String path = Environment.getExternalStorageDirectory().toString() + "/" + directoryName;

			File directory = new File(path);
			if (!directory.exists()) {
				directory.mkdirs();
			}

			String fileName = entry.getName();
			if (ReadRAW.isSupportedRAWType(fileName)) {

				fileName = ReadRAW.RAWtoJPG(fileName);
			}

			final File f = loadedFile != null ? loadedFile : new File(directory, fileName);
			if (f.exists()) {
				try {
					MediaScannerConnection.scanFile(context, new String[] { f.toString() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// All entries are done. The bar still holds the last entry's length, so a bar short of its
		// max marks the batch failed even when no error message came.
		if (loadingIndex >= files.size()) {
			completed = true;

			TextView textView = (TextView) findViewById(R.id.textLoadingFile);
			ProgressBar progressBar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
			if (progressBar.getProgress() != progressBar.getMax()) {
				download_fail = true;
			}
			if (download_fail) {
				textView.setText(R.string.download_failed);
			} else {
				textView.setText(R.string.download_complete);
			}

			Button button = (Button) findViewById(R.id.buttonDismiss);
			button.setText(R.string.confirm);
			return;
		}

		// show thumb here
		final FsDirectoryEntry f = files.get(loadingIndex++);
		ImageView imageView = (ImageView) findViewById(R.id.thumb);

		// jpg, png and bmp entries use a cached or adapter thumbnail when one exists; RAW and
		// other image types get a fixed icon.
		if (DXTWiFiSD.isSupportedImageType(f.getName())) {
			int lastIndex = f.getName().lastIndexOf(".");
			boolean useBottomBmp= false;
			String suffix = null;
			if (lastIndex > 0) {
				suffix = f.getName().substring(lastIndex + 1);
				if (suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("png") || suffix.equalsIgnoreCase("bmp")) {
					useBottomBmp = true;
				}
			}

			if (useBottomBmp == false) {// RAW or other image type
				
				if (DXTWiFiSD.isSupportedRAWType(f.getName())) {
					imageView.setImageResource(R.drawable.browse_btn_raw);
				} else {
					imageView.setImageResource(R.drawable.browse_btn4);
				}
			} else {
				Bitmap cached = FileListViewAdapter.getCacheThumb(f);
				if (cached == null) {
					if (FileListViewAdapter.fsToBmp.get(f) != null) {
						imageView.setImageBitmap(FileListViewAdapter.fsToBmp.get(f));
					} else {
						imageView.setImageResource(R.drawable.browse_btn4);
					}
				} else {
					// set image bitmap here.
					imageView.setImageBitmap(cached);
				}
			}

		} else if (DXTWiFiSD.isSupportedMusicType(f.getName())) {
			imageView.setImageResource(R.drawable.browse_btn2);
		} else if (DXTWiFiSD.isSupportedVideoType(f.getName())) {
			Bitmap cached = FileListViewAdapter.getCacheThumb(f);
			if (cached == null) {
				imageView.setImageResource(R.drawable.browse_btn3);
			} else {
				// set image bitmap here.
				imageView.setImageBitmap(cached);
			}
		} else {
			imageView.setImageResource(R.drawable.browse_btn5);
		}

		((TextView) findViewById(R.id.textLoadingFile))
				.setText(f.getName() + " (" + loadingIndex + "/" + files.size() + ")");

		try {
			loadingLength = f.getFile().getLength();
			ProgressBar bar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
			
			// a ProgressBar max is an int, so scale down lengths that do not fit
			if(loadingLength>Integer.MAX_VALUE){
				this.overProgressSize=true;
				long value=loadingLength;
				overProgressValue=10;
				while(true){
					value/=10;
					if(value>Integer.MAX_VALUE){
						overProgressValue*=10;
					}else{
						break;
					}
				}
				DXTdebug.debugUdisk(TAG, "set Progress max:"+value);
				bar.setMax((int)value);
			}else{
				this.overProgressSize=false;
				bar.setMax((int) loadingLength);
			}
			bar.setProgress(0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Only the error path below posts a completion message. After a successful writeFileTo,
		// moving to the next entry depends on FILE_MSG_LOADING_COMPLETE reaching the handler
		// registered with DXTWiFiSD.sdCard.
		new Thread() {
			public void run() {
				try {
					String directoryName = WifiCloud.getDownloadPath();
					String path = Environment.getExternalStorageDirectory().toString() + "/" + directoryName;

					File directory = new File(path);
					if (!directory.exists()) {
						directory.mkdirs();
					}

					String fileName = f.getName();
					if (ReadRAW.isSupportedRAWType(fileName)) {
						fileName = ReadRAW.RAWtoJPG(fileName);
					}

					loadingFile = new File(directory, fileName);

					// pick a free name: name_1.ext, name_2.ext, ...
					if (loadingFile.exists()) {
						String prefixName = "";
						String suffixName = "";

						int lastIndex = fileName.lastIndexOf(".");
						if (lastIndex != -1) {
							prefixName = fileName.substring(0, lastIndex);
						} else {
							prefixName = fileName;
						}

						if (lastIndex != -1) {
							suffixName = fileName.substring(lastIndex);
						} else {
							suffixName = "";
						}

						int count = 1;
						fileName = prefixName + "_" + count + suffixName;
						loadingFile = new File(directory, fileName);

						while (loadingFile.exists()) {
							fileName = prefixName + "_" + (++count) + suffixName;
							loadingFile = new File(directory, fileName);
						}
					}

					// Stored before writing, so the next loadNextFile call scans this name rather
					// than the plain one.
					loadedFile = loadingFile;
					DXTdebug.debug_trace("KTC: loadNextFile:"+f.getName());
					
					fileOutputStream = new FileOutputStream(loadingFile);
					DXTWiFiSD.sdCard.writeFileTo(fileOutputStream, f, 0, f.getFile().getLength());

					fileOutputStream.close();
					fileOutputStream = null;

					loadingFile = null;
				} catch (Exception e) {
					e.printStackTrace();
					try {
						// A file whose size differs from the entry's length is removed; a
						// full-length one is kept even though the call threw.
						if (loadingFile != null) {
							long fileLength = loadingFile.length();
							if (fileLength != f.getFile().getLength()) {
								loadingFile.delete();
								loadingFile = null;
							}
						}

						fileOutputStream.close();
						fileOutputStream = null;
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					// The failed entry is passed over with the same message a finished one gets,
					// unless the dialog has been dismissed.
					if (!completed)// normal end
					{
						Message msg = fileHandler.obtainMessage(DXTWiFiSD.FILE_MSG_LOADING_COMPLETE);
						fileHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Only a device disconnect is handled; it closes the dialog, and onDismiss does the cleanup.
	 */
	static class UdiskEventHandlers extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT) {
				workingDialog.udiskProcessDisconnect();
			}
		}
	}

	private void udiskProcessDisconnect() {
		this.dismiss();
	}
	
	/**
	 * Runs on the constructing thread's Looper, so the view updates below happen there; every case
	 * acts on workingDialog.
	 */
	static class FileEventHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.FILE_MSG_LOADING_COMPLETE:// load next file
				
				workingDialog.accumulativeData += workingDialog.loadingLength;
				
				workingDialog.loadNextFile();
				break;

			case DXTWiFiSD.FILE_MSG_LOADING_PROGRESS:// observe progress
				ProgressBar totalProgressing = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
				FsDirectoryEntry fs=(FsDirectoryEntry)msg.obj;
				long position=fs.getProgress();
				
				double progressLength=position;
				if(workingDialog.overProgressSize){
					// Example: with divisor 10, position 2,500,000,001 becomes 250,000,000,
					// because the integer division happens before the double conversion.
					progressLength=position/workingDialog.overProgressValue;
				}
				DXTdebug.debugUdisk(TAG, "receive Loading Progress, posion:"+position+", progress:"+progressLength+", bar max :"+totalProgressing.getMax());
				totalProgressing.setProgress((int)(progressLength));

				workingDialog.progressIndicator(position, msg.arg2);
				break;

			case DXTWiFiSD.FILE_MSG_LOADING_ERROR: // load failed
				workingDialog.loadFail();
				break;

			// obtainMessage(100) sets no arg1, so the length passed on is 0, and setTotalLength
			// ignores it anyway.
			case 100:// get total length
				workingDialog.setTotalLength(msg.arg1);
				break;

			case 101:// phone memory full
				workingDialog.phoneFull();
				break;

			case 900:// show indicator text
				workingDialog.progressIndicator((String) msg.obj);
				break;
			}
		}
	}

	/**
	 * Marks the batch failed and relabels the button; no further file is started from here.
	 */
	private void loadFail() {
		DXTdebug.debug_brian("loadFail");
		download_fail = true;
		TextView textView = (TextView) findViewById(R.id.textLoadingFile);
		textView.setText(R.string.download_failed);

		Button button = (Button) findViewById(R.id.buttonDismiss);
		button.setText(R.string.confirm);
	}

	private void phoneFull() {
		TextView textView = (TextView) findViewById(R.id.textLoadingFile);
		textView.setText(R.string.phone_full);

		Button button = (Button) findViewById(R.id.buttonDismiss);
		button.setText(R.string.confirm);
		// Unlike the normal path, loadNextFile is never called, so nothing is downloaded.
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoadingDialog.this.dismiss();
			}
		});
	}

	/**
	 * Multiplies a scaled bar max back to bytes and clamps the position, so the text never exceeds
	 * 100%. For example, max 500,000,000 × 10 with position 2,500,000,000 shows 50%. The int
	 * argument is not used.
	 */
	private void progressIndicator(long progressLength, int arg) {
		TextView textView = (TextView) findViewById(R.id.textLoadingIndicator);
		ProgressBar progressBar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
		long max=progressBar.getMax();
		if(overProgressSize){
			max*=overProgressValue;
		}
		
		if(progressLength>max){
			progressLength=max;
		}
		
		int value=(int)((((float)progressLength)/max)*100);
		
		textView.setText(value+"%");
	}

	private void progressIndicator(String path) {
		TextView textView = (TextView) findViewById(R.id.textLoadingIndicator);
		textView.setText(path);
	}

	public void onDismiss(DialogInterface dialog) {
		// Only an unfinished batch can have a partial file. An open stream means a transfer is
		// running, and loadingFile is its target.
		if (completed == false) {
			completed = true;

			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
					fileOutputStream = null;

					loadingFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (fileHandler != null) {
			DXTWiFiSD.sdCard.removeFileHandler(fileHandler);
			fileHandler = null;
		}

		if (udiskEventHandler != null) {
			DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
			udiskEventHandler = null;
		}

		// Undoes the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The button closes the dialog only once the space check has passed; after that, the first
	 * transfer starts.
	 */
	private void setTotalLength(int length) {
		Button button = (Button) findViewById(R.id.buttonDismiss);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoadingDialog.this.dismiss();
			}
		});

		loadNextFile();

	}
}
