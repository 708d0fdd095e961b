/*
 * Copies a chosen list of local files and folders onto the card reached through DXTWiFiSD.sdCard
 * and shows the progress in a dialog; in backup mode it copies the contents of a source folder
 * plus a vCard of the phone's contacts instead. onCreate starts a scan thread (autoBackupSetup)
 * that flattens the source tree into the CopyFileInfo list totalCpyInf, checks free space, and
 * then starts the copy thread through setTotalLength and uploadFiles. The copy thread walks that
 * list with copyAllFileInFolder, createFolder and createFile, writing 128 KiB chunks and waiting
 * on addFileCondition until DirectoryEventHandler reports each write done or failed. The worker
 * threads mostly reach the views by posting to UploadEventHandler and SetTextHandler, which act on
 * the static workingDialog, and they block on waitDisplayHandler or waitModifyFilenameDone when
 * they need a reply from the UI.
 */
package com.peldenex.wificloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.FileSizeInfo;
import com.peldenex.wifi.api.ImageHelper;
import com.peldenex.wificloud.LocalFileListViewAdapter.ThumbnailInfo;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Show the progress of file uploading.
 **/
public class UploadingDialog extends Dialog implements DialogInterface.OnDismissListener, WiFiSDConfiguration {
	/**
	 * Message codes for uploadHandler, sent from the copy thread and handled by
	 * UploadEventHandler; each of the 2xx codes opens an alert whose button closes the upload
	 * dialog.
	 */
	private static final int MSG_UPLOADING_FILE = 100;
	private static final int MSG_UPLOADING_PROGRESS = 101;
	private static final int MSG_UPLOAD_COMPLETE = 102;
	private static final int MSG_UPLOAD_FAILED_NOT_WRITTEN = 201;
	private static final int MSG_UPLOAD_FAILED_DISC_FULL = 202;
	private static final int MSG_UPLOAD_FAILED_BUSY = 203;
	/**
	 * Contact backup codes: 300 carries the progress maximum in arg1, 301 carries the rows done so
	 * far, and 302 fills the bar.
	 */
	private static final int MSG_UPLOAD_CONTACT = 300;
	private static final int MSG_UPLOAD_CONTACT_PROGRESS = 301;
	private static final int MSG_UPLOAD_CONTACT_COMPLETE = 302;
	private Context context;
	private Handler uploadHandler;
	/**
	 * Last error code reported by writeFileError. createFile and backupContact treat 1 as disk
	 * full and any other value, including the initial -1 after a timeout, as a plain write
	 * failure.
	 */
	private int errorCode = -1;
	private final String TAG = "shun_UploadingDialog";
	/**
	 * Source paths given to the constructor; left empty in backup mode, where srcDirectory is
	 * listed instead.
	 */
	private ArrayList<String> files = new ArrayList<String>();
	/**
	 * Count of files handled so far, skipped ones included; the label shows it as a 1-based
	 * position.
	 */
	private int loadingIndex;
	/**
	 * Destination folder on the card; in backup mode createBackupFolder replaces it with
	 * BACKUP/<model>/DCIM.
	 */
	private FsDirectory directory;
	/**
	 * Length of the file being copied, added to accumulativeData once that file is handled.
	 */
	private long loadingLength;
	private long accumulativeData = 0;
	/**
	 * Byte offset of the next chunk in the file being written; it is static, so every instance
	 * shares it.
	 */
	private static long offset;
	/**
	 * Set once copying stops for good (finish, write failure, busy card, full card or dismiss).
	 * copyAllFileInFolder ends its loop on it, and the close button and back key switch from the
	 * cancel prompt to closing once it is true.
	 */
	private boolean completed = false;
	private Handler directoryHandler;
	/**
	 * Thumbnail decoded on the UI thread by uploadingFile for the current file; createFile stores
	 * it in the card's thumbnail cache after the file is written.
	 */
	private Bitmap inputBitmap;
	/**
	 * Number of plain files across every CopyFileInfo; uploadFiles compares the copied count with
	 * it to decide whether the upload fully succeeded.
	 */
	private int realTotalCnt;
	/**
	 * Name of the file being written on the card. It stays set while a write is in progress so
	 * that a cancel or failure can remove the partial entry, and it is cleared to an empty string
	 * after success.
	 */
	private String uploadingFileName = null;
    /**
     * Held by the copy thread for the whole upload; addFileCondition.await releases it so the
     * write callbacks can take it, set the result and signal.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition addFileCondition = lock.newCondition();
	/**
	 * Set to false before each chunk write and to true by writeFileDataDone; if it is still false
	 * after the wait, the chunk failed or timed out.
	 */
	private boolean isWritten;
	private boolean isPhotoViewer = false;
	/**
	 * Serves as both the monitor and the answer for the rename prompt: the copy thread waits on
	 * it, and the rename dialog's buttons set it true (use the new name) or false (skip) and then
	 * notify.
	 */
	private static AtomicBoolean waitModifyFilenameDone = new AtomicBoolean(true);
	private long totalLength = 0;
	private boolean canceled = false;
	/**
	 * The dialog that the static handlers route messages to; each new instance replaces it.
	 */
	private static UploadingDialog workingDialog;
	/**
	 * Maximum that setTotalLength sets on the progress bar; progressIndicator later resets the
	 * maximum for each file.
	 */
	private final int MAXPROGRESS = 1000;
	private final int PROGRESS_MULTIPLE = 10;
	private boolean isCameraShoot = false;
	/**
	 * Source folder listed in backup mode.
	 */
	private File srcDirectory;
	private String internalStoragePath;
	private boolean isAutoBackup = false;
	private ArrayList<File> allEntry = new ArrayList<File>();
	/**
	 * Flattened source tree. Index 0 describes the top-level selection, and each later entry
	 * describes one source folder, added depth first by createFolderInfo and looked up by its
	 * absolute path.
	 */
	private ArrayList<CopyFileInfo> totalCpyInf = new ArrayList<CopyFileInfo>();
	/**
	 * Set when a write fails with error code 1; it stops copyAllFileInFolder and skips that
	 * method's flush.
	 */
	private boolean diskFull = false;
	/**
	 * When true, createFile uses the numbered name for a duplicate without asking; it is static,
	 * so the choice lasts beyond this dialog.
	 */
	private static boolean skipAskAgain = false;
	/**
	 * Local app folder (the storage path plus the localPath preference, default WSD); a subfolder
	 * named log directly under it is left out of the copy.
	 */
	private String uDiskPath;
	private Handler setTextHandler;
	/**
	 * Set when a failed write has already unlocked lock and stopped the write session, so
	 * uploadFiles does not unlock a second time.
	 */
	private boolean alreadyUnlock = false;
	/**
	 * Guards the removal of a partially written file after a cancel so that the removal happens
	 * only once.
	 */
	private boolean alreadyRemove = false;
	/**
	 * Monitor that a worker waits on after posting a name to SetTextHandler; the handler notifies
	 * it once the label shows the name.
	 */
	final Object waitDisplayHandler = new Object();
	/**
	 * Card folder BACKUP/<model>/contact, set by createBackupFolder; backupContact writes the
	 * vCard file there.
	 */
	private FsDirectoryEntry contactEntry = null;
	private FsDirectory contactDir = null;
	/**
	 * vCard strings read in this run; getContactandWriteToTempFile fills the list and copyContact
	 * clears it at its start.
	 */
	private ArrayList<String> vCard = new ArrayList<String>();
	/**
	 * Local temporary vCard path and the file's name on the card; copyContact sets both.
	 */
	private String vcf_path;
	private String vcf_file;
	private Cursor cursor;
	/**
	 * Hex digits indexed by a 4-bit value, used by bytesToHex.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Registers this instance as workingDialog and registers its DirectoryEventHandler with the
	 * card, so that write callbacks reach it. The handlers are created here without a looper
	 * argument, so they run on the looper of the thread that constructs the dialog. In backup mode
	 * the files array is ignored.
	 */
	public UploadingDialog(Context context, String[] files, FsDirectory dir, boolean isBackupMode, final File srcDir) {
		super(context);
		this.context = context;
		if (!isBackupMode) {
			for (int i = 0; i < files.length; i++) {
				this.files.add(files[i]);
			}
		}
		directory = dir;
		srcDirectory = srcDir;
		isAutoBackup = isBackupMode;
		workingDialog = this;
		directoryHandler = new DirectoryEventHandler();
		DXTWiFiSD.sdCard.addDirectoryHandler(directoryHandler);
		setOnDismissListener(this);
		uploadHandler = new UploadEventHandler();
	}

	/**
	 * The scan starts only when directory is non-null. In backup mode createBackupFolder may
	 * return early and leave directory as the caller passed it. The non-backup branch reads
	 * files.get(0), so it needs at least one source path.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity parent = (Activity) context;
		LayoutInflater inflater = parent.getLayoutInflater();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(inflater.inflate(R.layout.dialog_uploading, null));
		setTitle(R.string.upload);
		setCanceledOnTouchOutside(false);

		Button dismiss = (Button) findViewById(R.id.buttonDismiss);
		dismiss.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Until the copy is completed the button only asks whether to cancel. After that
				// it closes the dialog and tells the browser or main menu, except in photo-viewer
				// mode.
				if (!completed) {
					promptCancelFiles();
				} else {
					// Dropping uploadHandler turns most later sends from the copy thread into
					// no-ops, because they check for null first.
					uploadHandler = null;
					dismiss();
					if (!isPhotoViewer) {
						if (!isAutoBackup) {
							((SDBrowser) MainMenu.runningActivity).uploadComplete();
						} else {
							MainMenu.mainMenu.showSpaceThread(false);
						}
					}
				}
			}
		});
		TextView path = (TextView) findViewById(R.id.textLoadingPath);
		if (!isAutoBackup) {
			path.setText(directory.getPath());
			TextView file = (TextView) findViewById(R.id.textLoadingFile);
			DXTdebug.debug_write("KTC: first file:" + files.get(0));
			// The label shows the first name and its position: '/sdcard/a/IMG.jpg' with three
			// files gives 'IMG.jpg (1/3)'.
			file.setText(files.get(0).substring(files.get(0).lastIndexOf("/") + 1) + " (1/" + files.size() + ")");
			// The scan thread posts to setTextHandler, so that handler must exist before
			// autoBackupSetup starts the thread.
			if (directory != null) {
				setTextHandler = new SetTextHandler();
				autoBackupSetup();
			}
		} else {
			path.setText("DCIM");
			// Sets directory to the card's BACKUP/<model>/DCIM folder and contactDir to
			// BACKUP/<model>/contact, creating them when they are missing.
			createBackupFolder();
			if (directory != null) {
				setTextHandler = new SetTextHandler();
				autoBackupSetup();
			}
		}
	}

	/**
	 * Each folder level is looked up first and created only when missing, inside its own
	 * writeDataStart/writeDataStop pair. If the card refuses a write session, or the BACKUP or
	 * model level cannot be made, the method returns and directory keeps its previous value. An
	 * IOException at any step is swallowed.
	 */
	private void createBackupFolder() {
		String saveLocation = Environment.getExternalStorageDirectory().toString();
		try {
			FsDirectory root =
				DXTWiFiSD.sdCard.getRootDirectory();
			FsDirectoryEntry newBackupFolder = null;
			FsDirectory backupFsDirectory = null;
			if (root != null) {
				newBackupFolder = root.getEntry("BACKUP");
				if (newBackupFolder != null) {
					backupFsDirectory = newBackupFolder.getDirectory();
					backupFsDirectory.setPath("BACKUP");
				}
			}

			if (backupFsDirectory == null) {
				// The write session is opened only to create the folder and is closed again right
				// away; the copy later opens its own session in uploadFiles.
				boolean canWrite = DXTWiFiSD.sdCard.writeDataStart();
				if (canWrite) {
					newBackupFolder = DXTWiFiSD.sdCard.addDirectory(DXTWiFiSD.sdCard.getRootDirectory(), "BACKUP");
					if (newBackupFolder != null) {
						backupFsDirectory = newBackupFolder.getDirectory();
						backupFsDirectory.setPath("BACKUP");
					}
					DXTWiFiSD.sdCard.writeDataStop();
				} else {
					DXTdebug.debug_write("KTC: writeTest,calling DXTWiFiSD.sdCard.writeDataStart() return false");
					return;
				}
			}

			if (backupFsDirectory == null) return;

			// Build.MODEL names the per-device folder, so backups from different phone models land
			// in separate folders on one card.
			final String model = Build.MODEL; // get device model, ex:ONE M8, APPA
			newBackupFolder =  null;
			FsDirectory backupModelFsDirectory = null;
			newBackupFolder = backupFsDirectory.getEntry(model);
			if (newBackupFolder != null) {
				backupModelFsDirectory = newBackupFolder.getDirectory();
				backupModelFsDirectory.setPath(model);
			}

			if (newBackupFolder == null) {
				boolean canWrite = DXTWiFiSD.sdCard.writeDataStart();
				if (canWrite) {
					newBackupFolder = DXTWiFiSD.sdCard.addDirectory(backupFsDirectory, model);
					if (newBackupFolder != null) {
						backupModelFsDirectory = newBackupFolder.getDirectory();
						backupModelFsDirectory.setPath(model);
					}
					DXTWiFiSD.sdCard.writeDataStop();
				} else {
					DXTdebug.debug_write("KTC: writeTest,calling DXTWiFiSD.sdCard.writeDataStart() return false");
					return;
				}
			}

			if (backupModelFsDirectory == null) {
				return;
			}

			newBackupFolder =  null;
			FsDirectory backupDcimFsDirectory = null;
			newBackupFolder = backupModelFsDirectory.getEntry("DCIM");
			if(newBackupFolder != null){
				backupDcimFsDirectory = newBackupFolder.getDirectory();
				backupDcimFsDirectory.setPath("DCIM");
			}

			if (newBackupFolder == null) {
				boolean canWrite = DXTWiFiSD.sdCard.writeDataStart();
				if (canWrite) {
					newBackupFolder = DXTWiFiSD.sdCard.addDirectory(backupModelFsDirectory, "DCIM");
					if (newBackupFolder != null) {
						backupDcimFsDirectory = newBackupFolder.getDirectory();
						backupDcimFsDirectory.setPath("DCIM");
					}
					DXTWiFiSD.sdCard.writeDataStop();
				} else {
					DXTdebug.debug_write("KTC: writeTest,calling DXTWiFiSD.sdCard.writeDataStart() return false");
					return;
				}
			}

			contactEntry =  null;
			// The contact folder sits beside DCIM under the model folder.
			contactEntry = backupModelFsDirectory.getEntry("contact");
			if(contactEntry != null){
				contactDir = contactEntry.getDirectory(); // BACKUP/<device model>/contact
				contactDir.setPath("contact");
			}

			if (contactEntry == null) {
				boolean canWrite = DXTWiFiSD.sdCard.writeDataStart();
				if (canWrite) {
					contactEntry = DXTWiFiSD.sdCard.addDirectory(backupModelFsDirectory, "contact");
					if (contactEntry != null) {
						contactDir = contactEntry.getDirectory();
						contactDir.setPath("contact");
					}
					DXTWiFiSD.sdCard.writeDataStop();
				} else {
					DXTdebug.debug_write("KTC: writeTest,calling DXTWiFiSD.sdCard.writeDataStart() return false");
					return;
				}
			}

			// This line is reached only when no early return happened; the backup copy then
			// targets this DCIM folder.
			directory = backupDcimFsDirectory; // BACKUP/<device model>/DCIM

		} catch (IOException e) {

		}
	}

	/**
	 * Runs on a new thread. It lists the sources, builds totalCpyInf, checks free space for a
	 * normal upload, and sums the file count and byte length. It then posts message 4 to show the
	 * progress views and calls setTotalLength, which starts the copy thread. It exits early with
	 * message 5 when canceled during the space check, or with message 3 when the card lacks room.
	 */
	private void autoBackupSetup(){
		new Thread() {
			@Override
			public void run() {
				int firstTotalentry;
				File[] fileLst;
				String firstFolder;
				if (isAutoBackup) {
					File[] originFileLst = srcDirectory.listFiles();
					// In backup mode the top-level count excludes hidden names (those with a
					// leading dot), which the loop below also skips, so the arrays in firstSrcInf
					// are filled exactly.
					int cnt = 0;
					for (File f : originFileLst) {
						if (!f.getName().startsWith(".")) {
							cnt++;
						}
					}
					firstTotalentry = cnt;
					fileLst = originFileLst;
					firstFolder = "DCIM";
				} else {
					DXTdebug.debugUdisk(TAG, "files size : " + files.size());
					File[] originFileLst = new File[files.size()];
					int i = 0;
					for (String f : files) {
						DXTdebug.debugUdisk(TAG, "*** file : " + f);
						originFileLst[i] = new File(f);
						i++;
					}
					// For a normal upload the top-level size is the number of given paths.
					firstTotalentry = files.size();
					firstFolder = "root";
					fileLst = originFileLst;
				}

				DXTdebug.debugUdisk(TAG, "firstTotalentry:" + firstTotalentry);
				
				CopyFileInfo firstSrcInf = new CopyFileInfo(firstTotalentry, null, firstFolder);
				int fileCount = 0;

				// Local storage root: the EXTERNAL_STORAGE variable before API 23, and
				// DXTWiFiSD.getStoragePath from then on. uDiskPath then names the app folder that
				// createFolderInfo checks for the log subfolder.
				if (Build.VERSION.SDK_INT < 23) {
					internalStoragePath = System.getenv("EXTERNAL_STORAGE");
				} else {
					internalStoragePath = DXTWiFiSD.getStoragePath(context, false);
				}

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String folder = prefs.getString("localPath", "WSD");
				uDiskPath = internalStoragePath + "/" + folder;
				
				// Every non-hidden entry is recorded; fileFlag selects it and isFolder marks
				// directories. For the list [IMG.jpg, .nomedia, Trip/], IMG.jpg is recorded at
				// index 0 as a file and Trip at index 1 as a folder.
				for (File f : fileLst) {
					int fileFlag;
					boolean isFolder = false;
					String path = f.getAbsolutePath();
					if (f.isDirectory()) {
						fileFlag = 0;

						if (!f.getName().startsWith(".")) {
							fileFlag = 1;
							isFolder = true;
						} else {
							fileFlag = 0;
							isFolder = false;
						}
					} else {
						fileFlag = 0;
						isFolder = false;

						if (!f.getName().startsWith(".")) {
							fileFlag = 1;
						} else {
							fileFlag = 0;
						}
					}

					if (fileFlag == 1) {
						DXTdebug.debugUdisk(TAG, "record copyIdx:" + fileCount + ", isFolder:" + isFolder + ", path:" + path);
						firstSrcInf.addFileInf(fileCount, isFolder, path, f);
						fileCount++;
					}
				}

				totalCpyInf.add(firstSrcInf);

				// Each top-level folder is expanded recursively; createFolderInfo appends one
				// CopyFileInfo per folder, depth first.
				if (firstSrcInf.folderCnt >0) {
					for (int i = 0; i < firstSrcInf.totalCnt; i++) {
						if (firstSrcInf.isFolder[i]) {

							File folderEntry = firstSrcInf.entry[i];
							createFolderInfo(folderEntry.listFiles().length, folderEntry, folderEntry.getAbsolutePath());
						}
					}
				}

				realTotalCnt = 0;
				totalLength = 0;
				
				// The space check runs only for a normal upload; backup mode skips it.
				if (!isAutoBackup) {
					DXTdebug.debugUdisk(TAG, "totalCpyInf.size:" + totalCpyInf.size());
					CopyFileInfo srcFolderInf = totalCpyInf.get(0);

					int totalCluster = getAllFileNeedClusterInFolder(srcFolderInf);
					// One more cluster is counted for the destination root. A selection needing 99
					// clusters therefore becomes 100 and is refused when getFreeSize returns 100
					// or less.
					totalCluster = totalCluster + 1; // calc root cluster

					// canceled can be set while the scan waits on the UI; message 5 then closes
					// the dialog through uploadComplete.
					if (canceled){
						Message msg = setTextHandler.obtainMessage(5);
						setTextHandler.sendMessage(msg);
						return;
					} else if (totalCluster >= DXTWiFiSD.sdCard.getFreeSize()){
						Message msg = setTextHandler.obtainMessage(3);
						setTextHandler.sendMessage(msg);
						return;
					}
				}


				// realTotalCnt counts plain files only, excluding folders; totalLength sums their
				// sizes as read from the local file system.
				for (CopyFileInfo folderInf : totalCpyInf) {
					realTotalCnt = realTotalCnt + folderInf.fileCnt;

					for (int i = 0; i < folderInf.totalCnt; i++) {
						if (!folderInf.isFolder[i]) {
							totalLength += new File(folderInf.path[i]).length();
						}
					}
				}
				DXTdebug.debugUdisk(TAG, "real Total Count:" + realTotalCnt);
				// Message 4 shows the bar; setTotalLength then runs on this scan thread and starts
				// the copy thread.
				Message msg = setTextHandler.obtainMessage(4);
				setTextHandler.sendMessage(msg);
				setTotalLength(totalLength);
			}
		}.start();
	}

	/**
	 * Returns the clusters needed for the folder at path: those of its contents, from
	 * getAllFileNeedClusterInFolder, plus one for the folder itself. It finds the folder's
	 * CopyFileInfo by comparing parentFolderName with the absolute path that createFolderInfo
	 * stored, and recurses through getAllFileNeedClusterInFolder for nested folders.
	 */
	private int getFolderInfo(String path) {
		String folderName = path.substring(path.lastIndexOf("/")+1);
		CopyFileInfo srcInf = null;
		for (int i = 0; i < totalCpyInf.size(); i++) {
			srcInf = totalCpyInf.get(i);
			if (srcInf.parentFolderName.equals(path)) {
				break;
			}
		}
		int totalCluster = getAllFileNeedClusterInFolder(srcInf);
		totalCluster = totalCluster + 1;/*calc one cluster for the folder*/
		return totalCluster;
	}

	/**
	 * Estimates how many card clusters the entries of srcInf need. Each file adds the clusters its
	 * data takes plus its directory entries, and each folder adds its entries and, through
	 * getFolderInfo, its whole subtree. Directory entries are pooled in entryCnt; each time the
	 * pool reaches one cluster's worth, a cluster is added and the pool is reduced. For example,
	 * with 16 entries per cluster and three files of 6 entries each, the third file brings the
	 * pool to 18, adds one cluster and leaves 2.
	 */
	private int getAllFileNeedClusterInFolder(CopyFileInfo srcInf) {
		DXTdebug.debugUdisk(TAG, "srcInf.totalCnt:" + srcInf.totalCnt);
		int totalCluster = 0;
		int entryCnt = 0;
		for (int i = 0; (i < srcInf.totalCnt) && (!canceled); i++) {
			if (srcInf.isFolder[i]) {
				String folderName = srcInf.path[i];
				int lastSlash = folderName.lastIndexOf("/");
				String mFolderName = folderName.substring(lastSlash+1);

				// The message is posted while this thread holds the monitor, so the handler's
				// synchronized block can run only after wait() has released it, and its notify
				// cannot come before this thread waits. The label update therefore paces the scan
				// one entry at a time.
				synchronized (waitDisplayHandler) {
					Message msg = setTextHandler.obtainMessage(2, 0, 0, mFolderName);
					setTextHandler.sendMessage(msg);
					try {
						waitDisplayHandler.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// A folder is sized with length 0; only its entry count is used here.
				FileSizeInfo dtFSInfo = DXTWiFiSD.sdCard.calculateFileUseSize(mFolderName, 0);
				int oldCnt = dtFSInfo.entryCnt;

				entryCnt = entryCnt + dtFSInfo.entryCnt;
				if (entryCnt >= dtFSInfo.entryCntPerCluster){
					totalCluster++;
					entryCnt = entryCnt - dtFSInfo.entryCntPerCluster;
				}

				totalCluster = totalCluster + getFolderInfo(srcInf.path[i]);

			} else {
				long fileLength;
				DXTdebug.debugUdisk(TAG, "cpyIdx:" + i + ", path: " + srcInf.path[i]);
				fileLength = (new File(srcInf.path[i])).length();

				int lastSlash = srcInf.path[i].lastIndexOf("/");
				String shortName = srcInf.path[i].substring(lastSlash+1);

				synchronized (waitDisplayHandler) {
					Message msg = setTextHandler.obtainMessage(2, 0, 0, shortName);
					setTextHandler.sendMessage(msg);
					try {
						waitDisplayHandler.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				FileSizeInfo dtFSInfo = DXTWiFiSD.sdCard.calculateFileUseSize(shortName, fileLength);
				totalCluster = totalCluster + dtFSInfo.fileClusterCnt;
				entryCnt = entryCnt + dtFSInfo.entryCnt;

				if (entryCnt >= dtFSInfo.entryCntPerCluster){
					totalCluster++;
					entryCnt = entryCnt - dtFSInfo.entryCntPerCluster;
				}
			}
		}

		return totalCluster;
	}

	/**
	 * Records one source folder as a CopyFileInfo and recurses into its subfolders, so totalCpyInf
	 * ends up in depth-first order. fileCnt, the raw listing length, only sizes the arrays. Hidden
	 * entries, and a folder named log directly inside uDiskPath, are dropped, and totalCnt is then
	 * cut to the kept count. For a folder inside uDiskPath holding [a.jpg, .thumbs, log/], arrays
	 * of three are made and only a.jpg is kept, so totalCnt becomes 1.
	 */
	private void createFolderInfo(int fileCnt, File folderEntry, String path) {
		DXTdebug.debugUdisk(TAG, "create File info fileCnt:" + fileCnt);
		CopyFileInfo cpyInfo = new CopyFileInfo(fileCnt, folderEntry, path);
		boolean isFolder = false;
		File[] folderLst = folderEntry.listFiles();

		int index = 0;
		int fileNum = 0;
		for (int i = 0; i < folderLst.length; i ++) {
			String tmpPath = folderLst[i].getAbsolutePath();

			if (!folderLst[i].getName().startsWith(".")) {
				isFolder = false;
				if (folderLst[i].isDirectory()) {

					isFolder = true;
					// The check compares the parent path with uDiskPath, so a log folder anywhere
					// else is still copied.
					if (path.equals(uDiskPath)) {
						String fName = tmpPath.substring(tmpPath.lastIndexOf("/")+1);
						if (fName.equals("log")) {
							isFolder = false;
							continue;
						}
					}
				}
				fileNum++;
				cpyInfo.addFileInf(index, isFolder, tmpPath, folderLst[i]);
				index++;
			}
		}

		// The arrays keep their original length; every loop over this entry uses totalCnt as its
		// bound.
		cpyInfo.modifyTotalFileCnt(fileNum);
		totalCpyInf.add(cpyInfo);

		if (cpyInfo.folderCnt >0) {
			for (int i = 0; i < cpyInfo.totalCnt; i++) {
				if (cpyInfo.isFolder[i]) {
					File folderEntry2 = cpyInfo.entry[i];
					createFolderInfo(folderEntry2.listFiles().length, folderEntry2, folderEntry2.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Call this before showing the dialog. In photo-viewer mode the close button does not notify
	 * the browser or main menu.
	 */
	public void setPhotoViewer() {
		isPhotoViewer = true;
	}

	/**
	 * Marks the single source file as a camera shot; uploadComplete deletes it locally after a
	 * full copy.
	 */
	public void setCameraShoot() {
		isCameraShoot = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!workingDialog.completed) {
				promptCancelFiles();
			} else {
				uploadHandler = null;
				workingDialog.dismiss();
				if (!isAutoBackup) {
					((SDBrowser) MainMenu.runningActivity).uploadComplete();
				} else {
					MainMenu.mainMenu.showSpaceThread(false);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reuses an existing card folder of the same name or creates one, then copies the matching
	 * CopyFileInfo into it. No writeDataStart is needed here, because this runs inside the write
	 * session that uploadFiles opened. Returns the number of files counted as copied inside the
	 * folder, or 0 if the folder could not be made or an IOException occurred.
	 */
	private int createFolder(FsDirectory destDirectory, String folderPath) {
		FsDirectoryEntry folderEntry;
		int count = 0;

		try {
			String dirName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
			DXTdebug.debugUdisk(TAG, "create Folder:" + dirName + ", path:" + folderPath + ", parentDir:" + destDirectory.getPath());
			folderEntry = destDirectory.getEntry(dirName);
			if(folderEntry == null){
				DXTdebug.debugUdisk(TAG, "dir name:" + dirName + " not in " + destDirectory.getPath() + ", create new folder");
				folderEntry = DXTWiFiSD.sdCard.addDirectory(destDirectory, dirName);
			}

			if(folderEntry != null){
				FsDirectory folderFsDirectory = folderEntry.getDirectory();
				/**find locate file information by path**/
				CopyFileInfo cpy = null;
				// The lookup matches the absolute source path that createFolderInfo stored as
				// parentFolderName.
				for (int i = 0; i < totalCpyInf.size(); i++) {
					cpy = totalCpyInf.get(i);
					if (cpy.parentFolderName.equals(folderPath)) {
						break;
					}
				}
				count = copyAllFileInFolder(folderFsDirectory, cpy);
			} else{
				DXTdebug.debugUdisk(TAG, "create folder: " + folderPath + ", name:" + dirName + ", fail");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Writes the temporary vCard file at vcf_path into contactDir with the same chunked
	 * write-and-wait loop as createFile, but sends no progress messages. It runs on the copy
	 * thread while lock is held, which addFileCondition.await requires. Every path that reaches a
	 * return deletes the local file. Returns true once the data is written and flushed, and false
	 * on write failure, cancel or an I/O exception.
	 */
	private boolean backupContact() {
		File file = new File(vcf_path);
		boolean written;
		if (file != null) {
			written = false;
			try {
				// Remembered so a partial contact file can be removed after a failure or cancel.
				uploadingFileName = vcf_file;
				FsDirectoryEntry destContact = DXTWiFiSD.sdCard.addFile(contactDir, vcf_file, file);
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);

				offset = 0;
				ByteBuffer buf = ByteBuffer.allocate(131072);

				// The loop runs while bytes remain and no cancel has been requested; each pass
				// writes one chunk of at most 128 KiB at offset.
				while ((offset < file.length()) && (!canceled)) {
					byte[] data = new byte[131072];
					Arrays.fill(data, (byte) 0);
					int read = bis.read(data, 0, 131072);

					/**
					 * Buffer position as the Cursor. One process write only.
					 * Every time write to drive, one Async Task used. Wait for
					 * the finish, condition signal.
					 **/
					buf.position(0);
					buf.limit(read);
					/**
					 * Add data in byte[] to buffer. Compare to update, flush
					 * will do broadcast to notify read data to read.
					 **/
					buf.put(data, 0, read);
					buf.flip();

					// isWritten is cleared first so that only a done callback for this chunk can
					// set it.
					workingDialog.isWritten = false;
					DXTWiFiSD.sdCard.WriteDataToFile(destContact.getFile(), offset, buf);
					try {
						// await releases lock until it is signalled or 30 seconds pass; a timeout
						// leaves isWritten false and leads to the failure branch.
						addFileCondition.await(30L, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						DXTdebug.debug_exception(e.getMessage());
						e.printStackTrace();
					}

					if (!isWritten) {
						// error code 1: disk full
						if (workingDialog.errorCode != 1) {
							if (uploadHandler != null) {
								Message msg = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_NOT_WRITTEN, loadingIndex, 0);
								uploadHandler.sendMessage(msg);
							}
						} else if (uploadHandler != null) {
							Message msg = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_DISC_FULL, loadingIndex, 0);
							uploadHandler.sendMessage(msg);
							diskFull = true;
						}
						try {
							if (DXTWiFiSD.sdCard.getFatType() != "exFAT") {
								/**
								 * Failed writing file, delete unfinished file.
								 **/
								destContact.getParent().remove(uploadingFileName);
								destContact.getParent().flush();
								DXTWiFiSD.sdCard.flush();
							}
						} catch (IOException e) {
							DXTdebug.debug_exception(e.getMessage());
							e.printStackTrace();
						}
						completed = true;
						/**
						 * Release the lock after exiting copying process.
						 **/
						lock.unlock();
						alreadyUnlock = true;
						DXTWiFiSD.sdCard.writeDataStop();

						bis.close();
						file.delete();
						return false;
					}

					offset += read;
				}

				// On exFAT the partial entry is removed here.
				if (canceled) {
					if (DXTWiFiSD.sdCard.getFatType() == "exFAT") {
						destContact.getParent().remove(uploadingFileName);
					}
					bis.close();
					file.delete();
					return false;
				}
				written = true;
				if (DXTWiFiSD.sdCard.getFatType() == "exFAT") {
					DXTWiFiSD.sdCard.flush();
				}

				bis.close();
				uploadingFileName = "";

				DXTWiFiSD.sdCard.fileUploaded(contactDir);

				if (canceled){
					DXTWiFiSD.sdCard.clearBuffer();
					if (!alreadyRemove) {
						contactDir.remove(uploadingFileName);
						alreadyRemove = true;
					}
				}

				contactDir.flush();
				if (DXTWiFiSD.sdCard.getFatType() != "exFAT") {
					DXTWiFiSD.sdCard.flush();
				}
				written = true;
			} catch (FileNotFoundException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			}
		} else {
			written = false;
		}
		file.delete();
		return written;
	}

	/**
	 * Copies one local file into destDirectory. Returns true when the file is written or
	 * deliberately skipped, and false on write failure, cancel or exception. A name clash is
	 * handled by mode: backup mode skips a file of equal length and otherwise passes the same name
	 * to addFile, while a normal upload picks a free numbered name and asks through the rename
	 * dialog unless skipAskAgain is set. Except after a write failure or cancel, it adds the
	 * file's length to accumulativeData and advances loadingIndex, and this holds after exceptions
	 * too.
	 */
	private boolean createFile(FsDirectory destDirectory, String src) {
		String fileName = src.substring(src.lastIndexOf("/") + 1);
		DXTdebug.debugUdisk(TAG, "copy file : " + src + ", name is :" + fileName);
		File file = new File(src);
		boolean written;
		if (file != null) {
			written = false;
			try {
				// The path is posted first so the UI thread shows the name and builds the
				// thumbnail that is cached after the write.
				if (uploadHandler != null) {
					DXTdebug.debug_write("DXT: uploadHandler != null");
					Message msg = uploadHandler.obtainMessage(MSG_UPLOADING_FILE, 0, 0, src);
					uploadHandler.sendMessage(msg);
				}

				loadingLength = file.length();
				FsDirectoryEntry existEntry = destDirectory.getEntry(fileName);
				FsDirectoryEntry destFile;

				if(existEntry != null){
					DXTdebug.debugUdisk(TAG, "find same file name!!, check len!!,  src length:" + file.length()
							+ ", dest len:" + existEntry.getFile().getLength());

					if (isAutoBackup) {
						if(existEntry.getFile().getLength() == file.length()){
							if (uploadHandler != null) {
								FileProgressInfo fPI = new FileProgressInfo(file.length(), file.length());
								Message msg = uploadHandler.obtainMessage(MSG_UPLOADING_PROGRESS, fPI);
								uploadHandler.sendMessage(msg);
							}
							DXTdebug.debugUdisk(TAG, "same file skip copy!!, file name:" + file.getName());
							accumulativeData += loadingLength;
							loadingIndex++;
							return true;
						}
					} else {
						String tempName;
						int lastdot;
						String baseName;
						String suffix;
						String newName = "";
						int i = 2;
						lastdot = fileName.lastIndexOf(".");

						if (lastdot != -1) {
							baseName = fileName.substring(0, lastdot);
						} else {
							baseName = fileName;
						}
						if (lastdot != -1) {
							suffix = fileName.substring(lastdot);
						} else {
							suffix = "";
						}

						// Numbered names start at _1 and keep the extension. For IMG.jpg, with
						// IMG_1.jpg and IMG_2.jpg present, the loop settles on IMG_3.jpg; a name
						// without a dot, such as notes, becomes notes_1.
						newName = baseName + "_1" + suffix;
						tempName = newName;
						while(destDirectory.getEntry(tempName) != null){
							tempName = baseName +"_" + String.valueOf(i) + suffix;
							i++;
						}

						DuplicateNameInfo rfInfo;
						if (!skipAskAgain){
							rfInfo = new DuplicateNameInfo(fileName, tempName);
							Message msg2 = setTextHandler.obtainMessage(1, 0, 0, rfInfo);
							setTextHandler.sendMessage(msg2);

							// Blocks the copy thread until a button in showRenameDialog (or its cancel)
							// sets the flag and calls notify. The flag is true to use the new name and
							// false to skip the file.
							synchronized (UploadingDialog.waitModifyFilenameDone) {
								try {
									UploadingDialog.waitModifyFilenameDone.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								DXTdebug.debug_brian("wait modify name done:" + UploadingDialog.waitModifyFilenameDone.get());
								// false means skip. The file then counts as handled and as copied,
								// so a full upload still reports success.
								if(!UploadingDialog.waitModifyFilenameDone.get()){ /**cancel use new name**/
									accumulativeData += loadingLength;
									loadingIndex++;
									return true;
								}
							}
						}
						// With skipAskAgain set, or after confirm, the numbered name is used
						// without a further check.
						fileName = tempName;
					}
				} else {
					DXTdebug.debugUdisk(TAG, "new file start copy!!, file name:" + file.getName());
				}

				uploadingFileName = fileName;
				DXTdebug.debugUdisk(TAG, "add file : " + uploadingFileName + ", to WiFi dir: " + destDirectory.getPath());
				// The entry is added before the data is sent, which is why a failed or canceled
				// write must remove it by uploadingFileName.
				destFile = DXTWiFiSD.sdCard.addFile(destDirectory, fileName, file);
				FileInputStream fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);

				// offset is reset for each file; a progress message of 0 makes progressIndicator
				// set the bar's maximum to this file's length.
				offset = 0;
				if (uploadHandler != null) {
					FileProgressInfo fPI = new FileProgressInfo(file.length(), offset);
					Message msg = uploadHandler.obtainMessage(MSG_UPLOADING_PROGRESS, fPI);
					uploadHandler.sendMessage(msg);
				}

				// prepare a 128 Kbyte buffer for reading from a file
				int readByte = 131072;
				DXTdebug.debug_write("DXT: bis.available()=" + bis.available());
				// One ByteBuffer is reused for every chunk; position, limit and flip reset it so
				// that it exposes exactly the bytes just read.
				ByteBuffer buf = ByteBuffer.allocate(readByte);

				while ((offset < file.length()) && (!canceled)) {
					byte[] data = new byte[readByte];
					Arrays.fill(data, (byte) 0);
					// The read count drives both limit and offset. For a 302,144-byte file, after
					// two full chunks a final short read of 40,000 bytes writes just those bytes
					// at offset 262,144.
					int read = bis.read(data, 0, readByte);

					/**
					 * Buffer position as the Cursor. One process write only.
					 * Every time write to drive, one Async Task used. Wait for
					 * the finish, condition signal.
					 **/
					buf.position(0);
					buf.limit(read);
					/**
					 * Add data in byte[] to buffer. Compare to update, flush
					 * will do broadcast to notify read data to read.
					 **/
					buf.put(data, 0, read);
					buf.flip();

					workingDialog.isWritten = false;

					// Chunks whose size is not a multiple of 512 are only logged; a full
					// 131072-byte chunk is exactly 256 sectors of 512 bytes.
					if((buf.remaining()%512) > 0){
						DXTdebug.debugUdisk(TAG, "write not align 512 bytes!!, remain:" + buf.remaining());
					}
 					DXTWiFiSD.sdCard.WriteDataToFile(destFile.getFile(), offset, buf);
					try {
						addFileCondition.await(30L, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						DXTdebug.debug_exception(e.getMessage());
						e.printStackTrace();
					}

					// The failure branch ends the whole upload. It reports disk full or a plain
					// failure and removes the partial file except on exFAT. It then sets completed
					// and releases lock and the write session itself, marking alreadyUnlock so
					// that uploadFiles does not repeat the release.
					if (!isWritten) {
						// error code 1: disk full
						if (workingDialog.errorCode != 1) {
							DXTdebug.debug_write("DXT: failed wrtiting data to file!");
							if (uploadHandler != null) {
								Message msg = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_NOT_WRITTEN, loadingIndex, 0);
								uploadHandler.sendMessage(msg);
							}
						} else if (uploadHandler != null) {
							Message msg = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_DISC_FULL, loadingIndex, 0);
							uploadHandler.sendMessage(msg);
							diskFull = true;
						}
						try {
							if (DXTWiFiSD.sdCard.getFatType() != "exFAT") {
								/**
								 * Failed writing file, delete unfinished file.
								 **/
								destDirectory.remove(uploadingFileName);
								destDirectory.flush();
								// Trigger updating of Access Flag to aware file naming is completed
								DXTWiFiSD.sdCard.flush();
							}
						} catch (IOException e) {
							DXTdebug.debug_exception(e.getMessage());
							e.printStackTrace();
						}
						completed = true;
						/**
						 * Release the lock after exiting copying process.
						 **/
						lock.unlock();
						alreadyUnlock = true;
						/**Close all write threads after uploading is complete.**/
						DXTWiFiSD.sdCard.writeDataStop();

						bis.close();
						return false;
					}

					offset += read;
					if (uploadHandler != null) {
						FileProgressInfo fPI = new FileProgressInfo(file.length(), offset);
						Message msg = uploadHandler.obtainMessage(MSG_UPLOADING_PROGRESS, fPI);
						uploadHandler.sendMessage(msg);
					}
				}

				// A cancel leaves uploadingFileName set. On exFAT the entry is removed here;
				// otherwise copyAllFileInFolder removes it once when it flushes the folder.
				if (canceled) {
					if (DXTWiFiSD.sdCard.getFatType() == "exFAT") {
						destFile.getParent().remove(uploadingFileName);
					}
					bis.close();
					return false;
				}
				written = true;
				// exFAT gets a card flush right after each file; other types get one once per
				// folder, in copyAllFileInFolder.
				if (DXTWiFiSD.sdCard.getFatType() == "exFAT") {
					DXTWiFiSD.sdCard.flush();
				}

				DXTdebug.debug_write("DXT: file been written!");

				bis.close();

				// inputBitmap comes from uploadingFile on the UI thread and is null when no
				// thumbnail was found.
				if (inputBitmap != null) {
					DXTWiFiSD.sdCard.setThumbnailToCache(inputBitmap, destFile);
				}

				uploadingFileName = "";

				DXTWiFiSD.sdCard.fileUploaded(destDirectory);
				written = true;
			} catch (FileNotFoundException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			}
		} else {
			written = false;
		}
		// Reached both after success and after a caught exception.
		accumulativeData += loadingLength;
		loadingIndex++;
		return written;
	}

	/**
	 * Copies each entry of srcInf into destDirectory in order, descending into folders through
	 * createFolder, and stops before the next entry once canceled, diskFull or completed is true.
	 * Returns the number of files counted as copied, nested folders included. Unless the disk
	 * filled, it then flushes the folder; after a cancel it first clears the card buffer and
	 * removes the partial file named by uploadingFileName, once per upload.
	 */
	private int copyAllFileInFolder(FsDirectory destDirectory, CopyFileInfo srcInf) {
		DXTdebug.fileLog("copy all file in folder : " + srcInf.parentFolderName + ", start");
		DXTdebug.debugUdisk(TAG, "copy all file in folder : " + srcInf.parentFolderName + ", start");
		int count = 0;
		for (int i = 0; (i < srcInf.totalCnt) && (!canceled) && (!diskFull) && (!completed); i++) {
			if(srcInf.isFolder[i]){
				count = count + createFolder(destDirectory, srcInf.path[i]);
			} else{
				if(createFile(destDirectory, srcInf.path[i])){
					count++;
				}
			}
		}

		// After a disk-full failure, createFile has already cleaned up and stopped the session, so
		// nothing more is done here.
		if (!diskFull) {
			if(!canceled){
				uploadingFileName = "";
				DXTdebug.fileLog("copy all file in folder done, folder is :" + srcInf.parentFolderName + ", copy cnt:" + count);
			}else{
				DXTdebug.fileLog("copy all file in folder cancel, folder is :" + srcInf.parentFolderName + ", copy cnt:" + count);
			}

			try {
				DXTdebug.debug_write("DXT: directory.flush()");
				if (canceled){
					DXTWiFiSD.sdCard.clearBuffer();
					if (!alreadyRemove) {
						DXTdebug.debug_brian("destDirectory:" + destDirectory);
						destDirectory.remove(uploadingFileName);
						alreadyRemove = true;
					}
				}

				destDirectory.flush();
				if (DXTWiFiSD.sdCard.getFatType() != "exFAT") {
					DXTdebug.debug_write("DXT: DxtWiFi.sdCard.flush()");
					DXTWiFiSD.sdCard.flush();
					DXTdebug.debug_write("DXT: sdCard flushed!");
				}
			} catch (IOException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Copy file in input stream to byte array.
	 * 
	 * @param inputStream
	 *            Input stream to be copied to byte[].
	 * @return byte[] to return.
	 * @throws IOException
	 **/
	private byte[] readBytes(InputStream inputStream) throws IOException {
		// Reads in 1 KiB steps until read returns -1, so the whole stream is held in memory; the
		// caller closes the stream.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * Reads the full vCard of the cursor's current row through its lookup key and appends it to
	 * the file at vcf_path, which copyContact sets. The file is opened in append mode so each row
	 * adds to the same file. Errors are printed and the row is skipped.
	 */
	private void getContactandWriteToTempFile(Cursor cursor) {
		String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
		Uri lookupuri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

		AssetFileDescriptor fd;
		try {
			fd = context.getContentResolver().openAssetFileDescriptor(lookupuri, "r");
			FileInputStream fis = fd.createInputStream();
			String vcard = new String(readBytes(fis));
			vCard.add(vcard);

			FileOutputStream fos = new FileOutputStream(vcf_path, true);
			fos.write(vcard.toString().getBytes());
			fos.close();
			fis.close();
			fd.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void copyContact() {
		if(vCard.size() > 0){
			vCard.clear();
		}

		// The phone query returns one row per phone number entry, so only contacts that have a
		// number are exported.
		cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

		// With no rows nothing is sent or written, and uploadFiles still marks the upload
		// completed.
		if ((cursor != null) && (cursor.getCount() > 0)) {
			int copyCount = 0;
			cursor.moveToFirst();

			Date date = Calendar.getInstance().getTime();
			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String dateString = formater.format(date);
			// The file name carries the current local time in the yyyyMMdd_HHmmss pattern, so each
			// run writes a new file.
			vcf_file = "Contact_" + dateString + ".vcf";

			String internalStoragePath;
			if (Build.VERSION.SDK_INT < 23) {
				internalStoragePath = System.getenv("EXTERNAL_STORAGE");
			} else {
				internalStoragePath = DXTWiFiSD.getStoragePath(context, false);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String folder = prefs.getString("localPath", "WSD");
			vcf_path = internalStoragePath + "/" + folder + "/Contact/" + vcf_file;

			// create file folder
			File folderPath = new File(internalStoragePath+ "/" + folder + "/Contact/");
			if( !folderPath.exists() ) {
				folderPath.mkdirs();
			}
			
			// The bar's maximum is the row count plus one, leaving the last step for
			// backupContact. With 40 rows the progress messages carry 0 to 39, and the complete
			// message fills the bar to 41.
			Message msg = uploadHandler.obtainMessage(MSG_UPLOAD_CONTACT, cursor.getCount()+1, 0);
			uploadHandler.sendMessage(msg);

			while (copyCount < cursor.getCount()) {
				getContactandWriteToTempFile(cursor);

				cursor.moveToNext();
				Message msg1 = uploadHandler.obtainMessage(MSG_UPLOAD_CONTACT_PROGRESS, copyCount, 0);
				uploadHandler.sendMessage(msg1);
				copyCount++;
			}

			backupContact();
			Message msg2 = uploadHandler.obtainMessage(MSG_UPLOAD_CONTACT_COMPLETE);
			uploadHandler.sendMessage(msg2);
		} else {
			Log.v(TAG, "No contact in phone!!");
		}
	}

	/**
	 * Uploading files thread
	 **/
	private void uploadFiles() {
		// Body of the copy thread. It opens one card write session and holds lock for the whole
		// copy, so every chunk wait in createFile and backupContact can release and regain it.
		// When the session cannot start, the busy alert is shown instead.
		boolean canWrite = DXTWiFiSD.sdCard.writeDataStart();
		if (canWrite) {
			DXTWiFiSD.sdCard.setWriteFileStartTime(System.currentTimeMillis() - 1000);
			lock.lock();
			// The counters restart for each run; createFile advances them.
			loadingIndex = 0;
			accumulativeData = 0;
			CopyFileInfo srcFolderInf = totalCpyInf.get(0);

			int count = copyAllFileInFolder(directory, srcFolderInf);

			// Folders are left out of both counts and skipped duplicates count as copied, so
			// equality means every file was handled with no failure, cancel or exception.
			if (count == realTotalCnt) {
				// copyContact runs on this thread while the lock is still held, which
				// backupContact's await requires. Till it ends, the button asks to cancel.
				if (isAutoBackup) {
					copyContact();
				}
				completed = true;
			} else if (!canceled) {
				completed = true;
			}

			if (uploadHandler != null) {
				// arg1 1: every file was copied
				Message msg = uploadHandler.obtainMessage(MSG_UPLOAD_COMPLETE, count == realTotalCnt ? 1 : 0, 0);
				uploadHandler.sendMessage(msg);
			}

			// When a failed write has already released lock and the session, they are not released
			// again.
			if (!alreadyUnlock) {
				lock.unlock();
				DXTWiFiSD.sdCard.writeDataStop();
			}
		} else {
			DXTdebug.debug_write("KTC: writeTest,calling DXTWiFiSD.sdCard.writeDataStart() return false");
			// nothing runs: the dialog's own button closes it as well as the message's
			completed = true;
			if (uploadHandler != null) {
				Message msg = uploadHandler.obtainMessage(MSG_UPLOAD_FAILED_BUSY, loadingIndex, 0);
				uploadHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Asks for confirmation; confirming only sets canceled and disables the button. The copy
	 * thread notices the flag at its next chunk or entry, and uploadComplete then closes the
	 * dialog; during the space check, message 5 does the closing.
	 */
	private void promptCancelFiles() {
		String title = context.getString(R.string.cancelUploadTitle);
		String msg = context.getString(R.string.cancelUploadFile);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								canceled = true;

								Button buttonDismiss = (Button) findViewById(R.id.buttonDismiss);
								buttonDismiss.setEnabled(false);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int arg1) {

							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Alert for a failed write other than disk full; its button closes the upload dialog and,
	 * outside backup mode, tells the browser.
	 */
	private void showUploadFailedMessage() {
		String title = context.getString(R.string.upload_failed);
		String msg = context.getString(R.string.upload_failed_maxretry);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								workingDialog.dismiss();
								if (!isAutoBackup) {
									((SDBrowser) MainMenu.runningActivity).uploadComplete();
								}
							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Alert for a full card, raised either by a failed write or by the space check. Its button
	 * closes the dialog and tells the browser, or in backup mode calls the main menu's
	 * showSpaceThread(false).
	 */
	private void showDiscFullMessage() {
		String title = context.getString(R.string.upload_failed);
		String msg = context.getString(R.string.upload_failed_discfull);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								workingDialog.dismiss();
								if (!isAutoBackup) {
									((SDBrowser) MainMenu.runningActivity).uploadComplete();
								} else {
									MainMenu.mainMenu.showSpaceThread(false);
								}
							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Alert shown when the card refused to open a write session.
	 */
	private void showWriteBusyMessage() {
		String title = context.getString(R.string.upload_failed);
		String msg = context.getString(R.string.write_busy);
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								workingDialog.dismiss();
								if (!isAutoBackup) {
									((SDBrowser) MainMenu.runningActivity).uploadComplete();
								}
							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Runs on the UI thread for each file, triggered by the MSG_UPLOADING_FILE message. It picks a
	 * thumbnail by type, stores a decoded bitmap in inputBitmap for createFile to cache, and
	 * updates the label. For JPEG it first tries the EXIF thumbnail in the head bytes; PNG and BMP
	 * are decoded whole, video gets a frame from ThumbnailUtils, and other types get a fixed icon.
	 */
	private void uploadingFile(String path) {
		String shortName = path.substring(path.lastIndexOf("/") + 1);
		File source = new File(path);

		ImageView imageView = (ImageView) findViewById(R.id.thumb);
		int thumbWidth = context.getResources().getInteger(R.integer.thumb_width);
		int thumbHeight = context.getResources().getInteger(R.integer.thumb_height);
		// Cleared first so that a bitmap from the previous file is not reused for this one.
		inputBitmap = null;

		if (DXTWiFiSD.isSupportedImageType(shortName)) { // check image format
			boolean isJpg = false;
			boolean isBmpOrPng = false;

			// check file extension
			int lastDot = shortName.lastIndexOf(".");
			// lastDot > 0 excludes names whose only dot is the first character; those fall through
			// to the RAW check and the generic icon.
			if (lastDot > 0) {
				final String type = shortName.substring(lastDot + 1);
				if (type.equalsIgnoreCase("jpg")) {
					isJpg = true;
				} else if (type.equalsIgnoreCase("png")
						|| type.equalsIgnoreCase("bmp")) {
					isBmpOrPng = true;
				}
			}

			if (isJpg) {
				// read at most the first 512 Kbyte to look for the EXIF thumbnail
				byte[] headData = new byte[Math.min(512 * 1024, (int) source.length())];

				// For a 100 KB file the head holds the whole file, so buildThumbImage can fall
				// back to decoding it directly; for a 3 MB file only 524,288 bytes are read.
				try {
					FileInputStream fis = new FileInputStream(source);
					fis.read(headData);

					ThumbnailInfo thumbailBmpSet = buildThumbImage(source,
							headData, thumbWidth, thumbHeight);
					// A missing bitmap sends the whole file through buildThumbImage, which can
					// then decode the full image as a last resort.
					if (thumbailBmpSet.getBmp() != null) {
						// Found the thumbnail bitmap. Set
						// thumbnail image to show.
						inputBitmap = thumbailBmpSet.getBmp();
						// The cached bitmap is the unscaled one; only the view gets the scaled
						// copy.
						Bitmap bmp2 = Bitmap.createScaledBitmap(thumbailBmpSet.getBmp(), thumbWidth, thumbHeight, false);
						imageView.setImageBitmap(bmp2);
					} else {
						// Cannot find thumbnail in the head data.
						// Get whole image data and resize to show.
						final byte[] imageData = new byte[(int) source
								.length()];
						FileInputStream imageFis = new FileInputStream(source);
						imageFis.read(imageData);

						ThumbnailInfo imageBmpSet = buildThumbImage(source,
								imageData, thumbWidth, thumbHeight);
						if (imageBmpSet.getBmp() != null) {
							// Full search find the image bitmap. Set
							// resized image to show.
							inputBitmap = imageBmpSet.getBmp();
							Bitmap bmp2 = Bitmap.createScaledBitmap(imageBmpSet.getBmp(), thumbWidth, thumbHeight, false);
							imageView.setImageBitmap(bmp2);
						} else {
							imageView.setImageResource(R.drawable.browse_btn4);
						}
						imageFis.close();
					}
					fis.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (isBmpOrPng) {
				Bitmap bmp = BitmapFactory.decodeFile(source.getAbsolutePath());
				Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, thumbWidth,
						thumbHeight, false);
				inputBitmap = bmp;
				imageView.setImageBitmap(bmp2);
			} else if (DXTWiFiSD.isSupportedRAWType(shortName)) {
				imageView.setImageResource(R.drawable.browse_btn_raw);

			} else {
				imageView.setImageResource(R.drawable.browse_btn4);
			}
		} else if (DXTWiFiSD.isSupportedMusicType(shortName)) {
			imageView.setImageResource(R.drawable.browse_btn2);
		} else if (DXTWiFiSD.isSupportedVideoType(shortName)) {
			Bitmap bmp = ThumbnailUtils.createVideoThumbnail(
					source.getAbsolutePath(),
					MediaStore.Video.Thumbnails.MINI_KIND);
			if(bmp != null) {
				inputBitmap = bmp;
				imageView.setImageBitmap(bmp);
			}else{
				imageView.setImageResource(R.drawable.browse_btn3);
			}
		}else {
			imageView.setImageResource(R.drawable.browse_btn5);
		}

		TextView file = (TextView) findViewById(R.id.textLoadingFile);
		// loadingIndex is 0-based, so the third file of 12 shows as (3/12).
		file.setText(shortName + " (" + (loadingIndex + 1) + "/" + realTotalCnt + ")");
	}

	/**
	 * Shows the current file's progress. The bar's maximum is set from the file length on the
	 * first message for a file (progress 0), and the bar and percentage follow each later chunk.
	 * Lengths beyond int range are divided by 10, together with progress, until they fit:
	 * 5,000,000,000 becomes 500,000,000 after one division. A zero-length file shows a full bar
	 * and 100%.
	 */
	private void progressIndicator(long fileLength, long progress) {
		TextView progressIndicator = (TextView) findViewById(R.id.textLoadingIndicator);
		ProgressBar progressbar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
		DXTdebug.debugUdisk(TAG, "progress:" + progress + ", fileLen:" + fileLength);

		if (fileLength > Integer.MAX_VALUE) {
			do{
				fileLength = fileLength / 10;
				progress = progress / 10;
			} while (fileLength >= Integer.MAX_VALUE);
		}

		// Setting the maximum only at progress 0 keeps it fixed while the file's chunks arrive.
		if(progress == 0) {
			if(fileLength == 0) {
				progressbar.setMax(1);
			} else {
				progressbar.setMax((int)fileLength);
			}
		}

		DXTdebug.debugUdisk(TAG, "progress max:" + progressbar.getMax());

		if(fileLength == 0) {
			progressbar.setProgress(1);
		} else {
			progressbar.setProgress((int)progress);
		}

		String progressText;
		if(fileLength == 0) {
			progressText = "100%";
		} else {
			// Integer percentage from the scaled values; for example, 262,144 of 1,048,576 gives
			// 25%.
			progressText = (progress * 100 / fileLength) + "%";
		}

		progressIndicator.setText(progressText);
	}

	/**
	 * Runs on the handler thread when the card reports a chunk written. lock.lock() succeeds only
	 * while the copy thread is inside addFileCondition.await, which has released the lock, so the
	 * flag is set before the copy thread resumes and reads it.
	 */
	private void writeFileDataDone(FsFile mFile) {
		DXTdebug.debug_write("KTC: writeFileDataDone");

		lock.lock();

		isWritten = true;

		addFileCondition.signal();

		lock.unlock();
	}

	/**
	 * Records the error code and wakes the copy thread without setting isWritten, so its wait ends
	 * in the failure branch; code 1 selects the disk-full alert.
	 */
	private void writeFileError(int eCode, String msg) {
		DXTdebug.debug_write("KTC: writeFileDataError, errorCode=" + eCode + ",errorMsg=" + msg);

		lock.lock();

		errorCode = eCode;

		addFileCondition.signal();

		lock.unlock();
	}

	/**
	 * Handles MSG_UPLOAD_COMPLETE and message 5 on the UI thread. Without a cancel it shows
	 * complete or failed and turns the button into a close button; for a camera shot copied in
	 * full it also deletes the local source. After a cancel it closes the dialog directly and, in
	 * backup mode, calls the main menu's showSpaceThread(false).
	 */
	private void uploadComplete(boolean copied) {
		if (!canceled) { /* delete the source file of a camera shot once it is on the card */
			if (isCameraShoot && copied){
				DXTdebug.debug_brian("done");
				(new File(files.get(0))).delete();
			}
			TextView file = (TextView) findViewById(R.id.textLoadingFile);
			file.setText(copied ? R.string.upload_complete : R.string.upload_failed);

			Button button = (Button) findViewById(R.id.buttonDismiss);
			button.setText(R.string.confirm);
			button.setEnabled(true);
		} else{
			uploadHandler = null;
			dismiss();
			if (isAutoBackup) {
				MainMenu.mainMenu.showSpaceThread(false);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		if (!completed) {
			completed = true;
		}
		DXTWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Resets the bar to 0 of MAXPROGRESS and starts the copy thread. The scan thread calls it once
	 * totalCpyInf, realTotalCnt and totalLength are ready.
	 */
	private void setTotalLength(long totalLength) {
		ProgressBar progressbar = (ProgressBar) findViewById(R.id.total_progressing);
		progressbar.setMax(MAXPROGRESS);
		progressbar.setProgress(0);

    	new Thread() {
			@Override
			public void run() {
				uploadFiles();
			}
		}.start();
	}

	/**
	 * Walks the JPEG markers looking for the EXIF thumbnail. Falls back to
	 * decoding the whole image when the buffer holds the complete file.
	 * Returns null when no marker is found at the current position.
	 **/
	private ThumbnailInfo buildThumbImage(File file, byte[] jpgData, int thumbWidth, int thumbHeight) throws IOException {
		byte[] data = jpgData;
		int curPosition = 0;
		int total = jpgData.length;
		int sectorCnt = (int) Math.ceil(file.length() / 512.0);

		// second byte of the JPEG markers
		final int SOI_MARK = 0xD8;
		final int JFIF_MARK = 0xE0;
		final int EXIF_MARK = 0xE1;
		final int SOS_MARK = 0xDA;

		int mark = 0;
		int len = 0;
		int markIndex = 0;

		final int ifdEntrySize = 12;// each tag is 12 size

		// Each pass reads a marker at curPosition: its second byte is the marker type, and the
		// next two bytes are a big-endian segment length that counts itself, so the next marker is
		// len + 2 bytes on. A segment of length 0x0010 at position 2 moves the position to 20.
		while (curPosition < total) {
			markIndex = ImageHelper.searchJpgHeaderTag(data, curPosition);

			if (markIndex < 0) {
				return null;
			}

			// Stops when fewer than four bytes remain for the marker and its length.
			if (curPosition + 3 >= total) {
				break;
			}

			mark = data[curPosition + 1] & 0xFF;
			len = ((data[curPosition + 2] & 0xFF) << 8)
					| (data[curPosition + 3] & 0xFF);

			switch (mark) {
			case SOI_MARK:
				// SOI has no length field, so the step is just the two marker bytes.
				len = 0;
				break;
			case JFIF_MARK:
				DXTdebug.debug_brian("JFIF");
				break;
			case EXIF_MARK: {
				// check sub type
				int subTag = curPosition + 4;

				// The "Exif" bytes and the TIFF header must lie within the buffer.
				if (subTag + 9 >= total) {
					break;
				}

				if (!((data[subTag] & 0xFF) == 'E'
						&& (data[subTag + 1] & 0xFF) == 'x'
						&& (data[subTag + 2] & 0xFF) == 'i' && (data[subTag + 3] & 0xFF) == 'f')) {
					break;
				}

				// tiff header follows "Exif\0\0"
				int tiff = subTag + 6;
				boolean littleEndian; // true: little endian ("II"), false: big endian ("MM")

				if ((data[tiff] & 0xFF) == 0x49
						&& (data[tiff + 1] & 0xFF) == 0x49
						&& (data[tiff + 2] & 0xFF) == 0x2a
						&& (data[tiff + 3] & 0xFF) == 0x00) {
					littleEndian = true;
				} else if ((data[tiff] & 0xFF) == 0x4d
						&& (data[tiff + 1] & 0xFF) == 0x4d
						&& (data[tiff + 2] & 0xFF) == 0x00
						&& (data[tiff + 3] & 0xFF) == 0x2a) {
					littleEndian = false;
				} else {
					break;
				}

				// The whole segment must lie in the buffer and be long enough for a TIFF header.
				if ((curPosition + len + 2) > total || len < 8) {
					break;
				}

				// tiffData starts at the TIFF header, which is where EXIF offsets count from, so
				// the offsets read below index it directly.
				byte[] tiffData = new byte[len];
				System.arraycopy(data, tiff, tiffData, 0, Math.min(len, total - tiff));

				// positions of the bytes of a 4-byte value, least significant first
				int byte0Offset;
				int byte1Offset;
				int byte2Offset;
				int byte3Offset;
				// positions of the low and high byte of a 2-byte value
				int lowOffset;
				int highOffset;

				// For the value 8, little-endian data stores 08 00 00 00 with byte0 at index 0;
				// big-endian data stores 00 00 00 08 with byte0 at index 3, and both read as 8.
				if (littleEndian) {
					byte0Offset = 0;
					byte1Offset = 1;
					byte2Offset = 2;
					byte3Offset = 3;
					lowOffset = 0;
					highOffset = 1;
				} else {
					byte0Offset = 3;
					byte1Offset = 2;
					byte2Offset = 1;
					byte3Offset = 0;
					lowOffset = 1;
					highOffset = 0;
				}

				// The offset of the first IFD sits at byte 4 of the TIFF header.
				int zeroIFDStart = tiffData[byte0Offset + 4] & 0xFF;
				zeroIFDStart |= (tiffData[byte1Offset + 4] & 0xFF) << 8;
				zeroIFDStart |= (tiffData[byte2Offset + 4] & 0xFF) << 16;
				zeroIFDStart |= (tiffData[byte3Offset + 4] & 0xFF) << 24;// 4byte

				DXTdebug.debug_brian("zeroIFDStart:" + zeroIFDStart);
				if (zeroIFDStart < 0 || zeroIFDStart + 2 > tiffData.length) {
					break;
				}
				// Each IFD starts with a 2-byte entry count.
				int zeroIFDCnt = tiffData[zeroIFDStart + lowOffset] & 0xFF;
				zeroIFDCnt |= (tiffData[zeroIFDStart + highOffset] & 0xFF) << 8;// 2byte
				DXTdebug.debug_brian("zeroIFDCnt:" + zeroIFDCnt);

				// The pointer to the next IFD follows the entries. An IFD at 8 with 10 entries
				// ends at 8 + 2 + 120 = 130, so bytes 130 to 133 hold the offset of the next IFD,
				// which carries the thumbnail tags.
				int zeroIFDLen = zeroIFDCnt * ifdEntrySize;
				DXTdebug.debug_brian("zeroIFDLen:" + zeroIFDLen);
				zeroIFDLen += zeroIFDStart + 2; // two first 2
				DXTdebug.debug_brian("zeroIFDLen:" + zeroIFDLen);
				if (zeroIFDLen + 4 > tiffData.length) {
					break;
				}

				int firstIFDStart = tiffData[zeroIFDLen + byte0Offset] & 0xFF;
				firstIFDStart |= (tiffData[zeroIFDLen + byte1Offset] & 0xFF) << 8;
				firstIFDStart |= (tiffData[zeroIFDLen + byte2Offset] & 0xFF) << 16;
				firstIFDStart |= (tiffData[zeroIFDLen + byte3Offset] & 0xFF) << 24;

				DXTdebug.debug_brian("firstIFDStart:" + firstIFDStart);

				if (firstIFDStart <= 0 || firstIFDStart + 2 > tiffData.length) {
					break;
				}

				DXTdebug.debug_brian("firstIFDStart:" + firstIFDStart);
				int firstIFDCnt = tiffData[firstIFDStart + 1] & 0xFF;
				firstIFDCnt |= (tiffData[firstIFDStart + 0] & 0xFF) << 8;
				DXTdebug.debug_brian("firstIFDCnt:" + firstIFDCnt);

				int thumbnailStart = 0;
				int thumbnailLength = 0;
				int cntIFDTemp = 0;
				// Entries are scanned 12 bytes apart, starting just after the count, and each
				// tag's value is the 4 bytes at entry + 8. The scan ends at the length tag, after
				// firstIFDCnt entries, or at the end of the data.
				for (int i = firstIFDStart + 2; i < total && i + ifdEntrySize <= tiffData.length; i += ifdEntrySize) {
					if ((tiffData[i + lowOffset] & 0xFF) == 0x01
							&& (tiffData[i + highOffset] & 0xFF) == 0x02) {
						// tag 0x0201: thumbnail offset
						DXTdebug.debug_brian("1. i:" + i + ", cntIFDTemp:" + cntIFDTemp);
						int valuePos = i + 8;
						thumbnailStart = tiffData[valuePos + byte0Offset] & 0xFF;
						thumbnailStart |= (tiffData[valuePos + byte1Offset] & 0xFF) << 8;
						thumbnailStart |= (tiffData[valuePos + byte2Offset] & 0xFF) << 16;
						thumbnailStart |= (tiffData[valuePos + byte3Offset] & 0xFF) << 24;
						DXTdebug.debug_brian("1. thumbnailStart:" + thumbnailStart);
					} else if ((tiffData[i + lowOffset] & 0xFF) == 0x02
							&& (tiffData[i + highOffset] & 0xFF) == 0x02) {
						// tag 0x0202: thumbnail length
						DXTdebug.debug_brian("2. i:" + i + ", cntIFDTemp:" + cntIFDTemp);
						int valuePos = i + 8;
						thumbnailLength = tiffData[valuePos + byte0Offset] & 0xFF;
						thumbnailLength |= (tiffData[valuePos + byte1Offset] & 0xFF) << 8;
						thumbnailLength |= (tiffData[valuePos + byte2Offset] & 0xFF) << 16;
						thumbnailLength |= (tiffData[valuePos + byte3Offset] & 0xFF) << 24;
						DXTdebug.debug_brian("2. thumbnailLength:" + thumbnailLength);
						break;
					}

					if (firstIFDCnt == ++cntIFDTemp) {
						break;
					}
				}

				// The thumbnail must lie fully inside tiffData; it is decoded from a copy of those
				// bytes.
				if (thumbnailLength > 0 && thumbnailStart >= 0
						&& thumbnailLength <= tiffData.length - thumbnailStart) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.write(tiffData, thumbnailStart, thumbnailLength);
					Bitmap thumbBmp = BitmapFactory
							.decodeByteArray(out.toByteArray(), 0,
									out.size());
					return new ThumbnailInfo(thumbBmp, true);
				}
				// When no usable thumbnail is found, the EXIF case breaks out and the walk
				// continues at the next marker.
				break;
			}
			case SOS_MARK:
				// Start of scan: image data follows, so the walk stops here.
				curPosition = total;
				break;
			default:
				break;
			}
			DXTdebug.debug_brian("mark:" + mark + ", len:" + len);
			curPosition += len + 2;
		}

		// With only part of the file in the buffer no full decode is tried, and the caller then
		// reads the whole file; with the whole file in the buffer, the full image is decoded as
		// the result.
		if (jpgData.length < file.length()) {
			return new ThumbnailInfo(null, true);
		} else {
			return new ThumbnailInfo(
					BitmapFactory.decodeByteArray(data, 0, data.length), true);
		}
	}

	/**
	 * Logs the bytes between position and limit as hex; the position is restored after reading so
	 * the buffer can still be written.
	 */
	public static void printData(ByteBuffer buffer) {
		byte[] tempdata = new byte[buffer.remaining()];
		int pos = buffer.position();
		buffer.get(tempdata);
		buffer.position(pos);
		DXTdebug.debug_trace("KTC: sprintData:" + bytesToHex(tempdata));
	}

	/**
	 * Produces two uppercase hex digits per byte, high nibble first: the bytes {0x3F, -1} give
	 * "3FFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Carries one progress update from the copy thread to progressIndicator: the file length and
	 * the bytes written so far.
	 */
	private class FileProgressInfo {
		private long fileLen;
		private long progress;

		public FileProgressInfo(long fileLen, long progress) {
			this.fileLen = fileLen;
			this.progress = progress;
		}

		public long getFileLen() {
			return fileLen;
		}

		public long getProgress() {
			return progress;
		}
	}
	
	/**
	 * Carries the clashing name and the proposed numbered name to showRenameDialog.
	 */
	private class DuplicateNameInfo {
		String orgName;
		String newName;

		public DuplicateNameInfo(String orgFName, String newFName) {
			orgName = orgFName;
			newName = newFName;
		}
	}

	/**
	 * Runs on the looper of the thread that built the dialog and forwards every message to the
	 * static workingDialog, so it acts on whichever dialog was constructed last.
	 */
	static class UploadEventHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			ProgressBar progressbar;
			switch (msg.what) {
			case MSG_UPLOADING_FILE:
				String path = (String) msg.obj;
				workingDialog.uploadingFile(path);
				break;
			case MSG_UPLOADING_PROGRESS:
				FileProgressInfo fPI = (FileProgressInfo) msg.obj;
				workingDialog.progressIndicator(fPI.getFileLen(), fPI.getProgress());
				break;
			case MSG_UPLOAD_COMPLETE:
				workingDialog.uploadComplete(msg.arg1 == 1);
				break;
			case MSG_UPLOAD_FAILED_NOT_WRITTEN:
				workingDialog.showUploadFailedMessage();
				break;
			case MSG_UPLOAD_FAILED_DISC_FULL:
				workingDialog.showDiscFullMessage();
				break;
			case MSG_UPLOAD_FAILED_BUSY:
				workingDialog.showWriteBusyMessage();
				break;
			case MSG_UPLOAD_CONTACT:
				TextView text = (TextView) workingDialog.findViewById(R.id.textLoadingPath);
				progressbar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
				text.setText(R.string.upload_contact);
				progressbar.setProgress(0);
				progressbar.setMax(msg.arg1);
				ImageView image =  (ImageView) workingDialog.findViewById(R.id.thumb);
				image.setVisibility(View.INVISIBLE);
				break;
			case MSG_UPLOAD_CONTACT_PROGRESS:
				progressbar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
				progressbar.setProgress(msg.arg1);
				break;
			case MSG_UPLOAD_CONTACT_COMPLETE:
				progressbar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
				progressbar.setProgress(progressbar.getMax());
				break;
			}
		}
	}

	/**
	 * Handles the replies the scan and copy threads need from the UI: 1 opens the rename prompt, 2
	 * shows a name and wakes the waiting thread, 3 reports a full card, 4 shows the progress
	 * views, and 5 closes the dialog after a cancel.
	 */
	static class SetTextHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: // re-name dialog
					DuplicateNameInfo rfInfo = (DuplicateNameInfo) msg.obj;
					workingDialog.showRenameDialog(rfInfo.orgName, rfInfo.newName);
					break;
				case 2: // display folder or file name
					// The notify happens inside the monitor the worker waits on; the worker holds
					// that monitor until wait(), so this block cannot run early.
					synchronized (workingDialog.waitDisplayHandler){
						String mFolderName = (String) msg.obj;
						TextView file = (TextView) workingDialog.findViewById(R.id.textLoadingFile);
						file.setText(mFolderName);
						workingDialog.waitDisplayHandler.notify();
					}
					break;
				case 3: // the space check found the card too full
					// nothing runs: the dialog's own button closes it as well as the message's
					workingDialog.completed = true;
					workingDialog.showDiscFullMessage();
					break;
				case 4: // show the progress views
					TextView file = (TextView) workingDialog.findViewById(R.id.textLoadingFile);
					file.setText("");

					ProgressBar bar = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);
					bar.setVisibility(View.VISIBLE);

					TextView persent = (TextView) workingDialog.findViewById(R.id.textLoadingIndicator);
					persent.setVisibility(View.VISIBLE);
					workingDialog.setTitle(R.string.upload);
					break;
				case 5:
					workingDialog.uploadComplete(false);
					break;
			}
		}
	}

	/**
	 * Asks whether to store a duplicate under newName. Confirm sets the flag true; cancel, back or
	 * a touch outside set it false; each of them notifies the copy thread blocked in createFile.
	 * The check box sets skipAskAgain, which then applies to later clashes and to later dialogs in
	 * the process.
	 */
	private void showRenameDialog(String orgName, String newName) {
		String title = context.getString(R.string.upload_fileExist_title);
		String msg = context.getString(R.string.single_file_delete_header) + orgName + context.getString(R.string.upload_fileExist_msg1);

		msg += "\n";
		msg += context.getString(R.string.upload_fileExist_msg2);
		msg += newName;
		msg += ",\n";
		msg += context.getString(R.string.upload_fileExist_msg3);
		View skipAskAgainView = LayoutInflater.from(context).inflate(R.layout.dialog_checkbox_skip_ask, null);
		final CheckedTextView checkedTextView = (CheckedTextView) skipAskAgainView .findViewById(R.id.checkedTextView);
		if (checkedTextView != null) {
			DXTdebug.debugUdisk(TAG, "find password text edit");
			checkedTextView.setText(context.getString(R.string.upload_fileexist_checkbox));
			checkedTextView.setChecked(false);

			checkedTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new state is computed before the toggle, so an unchecked box becomes
					// checked and skipAskAgain becomes true.
					UploadingDialog.skipAskAgain = !checkedTextView.isChecked();
					checkedTextView.setChecked(!checkedTextView.isChecked());
				}
			});
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setView(skipAskAgainView)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								synchronized (UploadingDialog.waitModifyFilenameDone){
									UploadingDialog.waitModifyFilenameDone.set(true);
									UploadingDialog.waitModifyFilenameDone.notify();
								}
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								synchronized (UploadingDialog.waitModifyFilenameDone) {
									UploadingDialog.waitModifyFilenameDone.set(false);
									UploadingDialog.waitModifyFilenameDone.notify();
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// back or a touch outside skips the file too, so the copy thread goes on
								synchronized (UploadingDialog.waitModifyFilenameDone) {
									UploadingDialog.waitModifyFilenameDone.set(false);
									UploadingDialog.waitModifyFilenameDone.notify();
								}
							}
						}).create();
		dialog.show();
	}

	/**
	 * Describes one source folder, or the top-level selection at index 0 of totalCpyInf; parallel
	 * arrays hold each kept entry's full path, folder flag and File. The arrays are sized by the
	 * constructor's count, while totalCnt may later shrink to the number actually filled.
	 * folderCnt and fileCnt count the entries added, by kind.
	 */
	private class CopyFileInfo {
		int totalCnt;
		int folderCnt;
		int fileCnt;
		File currentEntry;
		/**
		 * Absolute path of the folder, or "DCIM" or "root" for the top level; createFolder and
		 * getFolderInfo look entries up by it.
		 */
		String parentFolderName;
		boolean[] isFolder;
		String[] path;/*fullpath*/
		File[] entry;
		boolean[] isCpyDone;
		int layer;

		public CopyFileInfo(int totalFileCnt, File srcEntry, String folderName) {
			totalCnt = totalFileCnt;
			path = new String[totalCnt];
			isFolder = new boolean[totalCnt];
			entry = new File[totalCnt];
			isCpyDone = new boolean[totalCnt];
			folderCnt = 0;
			fileCnt = 0;
			currentEntry = srcEntry;
			parentFolderName = folderName;
		}

		/**
		 * index must be below the array size given to the constructor; each call counts the entry
		 * as either a folder or a file.
		 */
		public void addFileInf(int index, boolean folderFlag, String pathName, File srcEntry) {
			path[index] = pathName;
			isFolder[index] = folderFlag;
			isCpyDone[index] = false;
			if (folderFlag) {
				folderCnt++;
			} else {
				fileCnt++;
			}

			entry[index] = srcEntry;
		}

		/**
		 * Changes only the loop bound; the arrays keep their length.
		 */
		public void modifyTotalFileCnt(int cnt) {
			totalCnt = cnt;
		}
	}

	/**
	 * Receives the card's write callbacks and passes them to workingDialog: a write done wakes the
	 * copy thread with success, and a write error wakes it with the error code.
	 */
	static class DirectoryEventHandler extends Handler {
		public DirectoryEventHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_DONE: // file data written
				UploadingDialog.workingDialog.writeFileDataDone((FsFile) msg.obj);
				break;
			case DXTWiFiSD.DIRECTORY_MSG_WRITE_FILE_ERROR: // write error
				UploadingDialog.workingDialog.writeFileError(msg.arg1, (String) msg.obj);
			}
		}
	}
}
