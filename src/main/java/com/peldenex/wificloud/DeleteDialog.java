/*
 * Deletes a list of card entries through DXTWiFiSD.sdCard while showing progress in a dialog. The
 * constructor registers a FileEventHandler and a DirectoryHandler with the card. onCreate posts a
 * task that puts plain entries into selected and starts listing directories one at a time, and
 * DirectoryHandler walks that queue until every directory is listed. Either path then sends
 * MSG_DELETE_FILE to fileHandler, whose handling calls setTotalLength; that method starts a thread
 * running deleteFiles, which reports each entry and the end through DeleteEventHandler. The static
 * handlers reach the dialog only through workingDialog, and onDismiss unregisters both card
 * handlers.
 */
package com.peldenex.wificloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeleteDialog extends Dialog implements DialogInterface.OnDismissListener, WiFiSDConfiguration {
	
	private static final String TAG = "shun_DeleteDialog";
	/**
	 * Top-level entries, copied from the caller's list by the constructor; only the first pass in
	 * onCreate reads them.
	 */
	private ArrayList<FsDirectoryEntry> files = new ArrayList<FsDirectoryEntry>();
	private long loadingLength;
	/**
	 * Grows by loadingLength on each FILE_MSG_LOADING_COMPLETE and is added to an entry's own
	 * progress when progress is reported.
	 */
	private long accumulativeData = 0;

	private Handler fileHandler;
	private boolean completed = false;
	private Context context;
	private boolean download_fail = false;
	/**
	 * Set only by the cancel button; deleteFiles checks it after each removal, so the entry in
	 * progress still finishes.
	 */
	private boolean canceled = false;
	private String Error_str = "";

	private FsDirectory directory;

	
	/**
	 * Everything to delete, in discovery order: a directory is added when its listing arrives,
	 * before any of its contents, so walking it backwards removes children before parents.
	 */
	private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();
	/**
	 * Directories still to be listed, in first-in first-out order; index 0 is requested next.
	 */
	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	
	/**
	 * Only the onCreate task sets this true; deleteEntry clears it on the first directory, so
	 * every later directory is queued instead of requested at once.
	 */
	private boolean DirSearchDone;
	// the directory whose listing this dialog asked for; other listings (the browser's) are not ours
	private FsDirectoryEntry requested;
	
	/**
	 * The most recently constructed dialog; all three static handler classes read and change the
	 * dialog only through this field.
	 */
	public static DeleteDialog workingDialog;
	private Handler deleteHandler;
	private final DirectoryHandler directoryHandler;
	
	/**
	 * To fileHandler this code means "all entries gathered, start deleting"; to deleteHandler it
	 * means "now deleting the entry counted by arg1".
	 */
	private static final int MSG_DELETE_FILE 		= 100;
	private static final int MSG_DELETE_PROGRESS	= 101;
	private static final int MSG_DELETE_COMPLETE	= 102;
	
	private static final int MSG_DELETE_FAILED_BUSY	= 203;
	
	/**
	 * How many entries deleteFiles has reported so far; it also becomes arg1 of each progress
	 * message.
	 */
	private int deleteIndex;

	/**
	 * The handlers bind to the Looper of the constructing thread, so the dialog must be built on
	 * the UI thread for their views to be touched safely.
	 */
	public DeleteDialog(Context context, List<FsDirectoryEntry> files) {
		super(context);
		this.context = context;
		this.files.addAll(files);
		workingDialog = this;
		fileHandler = new FileEventHandler();
		DXTWiFiSD.sdCard.addFileHandler(fileHandler);
		setOnDismissListener(this);
		deleteHandler = new DeleteEventHandler();
		directoryHandler = new DirectoryHandler();
		DXTWiFiSD.sdCard.addDirectoryHandler(directoryHandler);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		Window wnd = getWindow();
		// Keeps the screen on during the deletion; onDismiss clears the flag again.
		wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
		setContentView(inflater.inflate(R.layout.dialog_loading, null));
		setTitle(context.getString(R.string.delete_file));
		setCanceledOnTouchOutside(false);
		TextView title = (TextView) findViewById(R.id.textLoadingFile);
		title.setText(R.string.search_delete_count);
		
		// Runs on the UI thread, after onCreate: it changes a view, and it shares selected,
		// waitingEntries and DirSearchDone with DirectoryHandler, which runs there too.
		Runnable worker = new Runnable(){
			@Override
			public void run()
			{
				// Resetting this lets the first directory found below be requested at once.
				DirSearchDone = true;
				try{
					// listing file
					for(FsDirectoryEntry entry:files)
						deleteEntry(entry);
					DXTdebug.debugUdisk(TAG,"dirSearchDone:"+DirSearchDone+", waitingEntries.size():"+waitingEntries.size());
					// dir search done, total deleting count had been get
					if(DirSearchDone && waitingEntries.size()==0)
					{
						DXTdebug.debugUdisk(TAG, "ready to delete!!");
						// Reached only when no top-level entry was a directory; otherwise
						// DirectoryHandler sends the start message once the last listing arrives.
						ProgressBar indeterminate = (ProgressBar) workingDialog.findViewById(R.id.progressBar1);
						indeterminate.setVisibility(View.GONE);
						DXTdebug.debugUdisk(TAG, "send 100 message");
						fileHandler.sendEmptyMessage(MSG_DELETE_FILE); // to delete selected folder
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		fileHandler.post(worker);
		
		// The loading layout is reused, so its thumbnail, text indicator and data bar are hidden,
		// leaving the spinner and the file text.
		ImageView thumb = (ImageView) workingDialog.findViewById(R.id.thumb);
		thumb.setVisibility(View.INVISIBLE);
		TextView indicator = (TextView) findViewById(R.id.textLoadingIndicator);
		indicator.setVisibility(View.GONE);
		ProgressBar dataBar = (ProgressBar) findViewById(R.id.total_progressing);
		dataBar.setVisibility(View.GONE);
	}

	private StatFs getStatFs(String path)
	{
		StatFs StatF = null;
		try {
			StatF = new StatFs(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return StatF;		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only dismisses: canceled stays false, so a running deleteFiles thread keeps
		// deleting.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The alert is built on the activity context, so it stays on screen after this dialog is
	 * dismissed at the end.
	 */
	private void showBusyDialog()
	{
		Resources res = context.getResources();
		String title, message;
		title = res.getString(R.string.shared_disc_connection_title);
		message = res.getString(R.string.write_busy);
		new AlertDialog.Builder(context)
		.setTitle(title)	
		.setMessage(message)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		})
		.create()
		.show();
		workingDialog.dismiss();
	}
	
    /**
     * Removes the local thumbnail cached for an entry, if one exists, from the cache folder under
     * the app's storage root.
     */
    private void deleteThumbnailCacheFile(FsDirectoryEntry _entry){   	
		String fileSourcePath = _entry.getName();
		int fileType = SDBrowser.getFileType(fileSourcePath);
		// Only file types 1 and 3 from SDBrowser.getFileType have a cached thumbnail to remove.
		if(fileType != 1 && fileType != 3) return;
		
		int sepa = _entry.getName().lastIndexOf('.');
		String type = _entry.getName().substring(sepa+1);
		String _fileSourceName = "";
		try{
			_fileSourceName = _entry.getName().substring(0,sepa);
			// For example "IMG.JPG" with a creation value of 12345 gives ".IMG_JPG_12345.jpg".
			_fileSourceName = "." + _fileSourceName + "_" + type + "_" +_entry.getCreated() + ".jpg";
		}catch(IOException e){
			e.printStackTrace();
			_fileSourceName = "";
		}
		
		String storagePath = "";
		// API 23 and later ask DXTWiFiSD for the storage path; older releases use the
		// EXTERNAL_STORAGE environment variable.
		if (Build.VERSION.SDK_INT >= 23) 
			storagePath = DXTWiFiSD.getStoragePath(context, false);
		else
			storagePath = System.getenv("EXTERNAL_STORAGE");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String subDir = preferences.getString("localPath", "WSD");
		// The subfolder comes from the "localPath" preference, "WSD" when unset, giving e.g.
		// storagePath + "/WSD/cache/".
		String mLocalRootPath = storagePath + "/" + subDir;
		
		String file_path = mLocalRootPath + "/cache/" + _fileSourceName; 
		File _file = new File(file_path);
		if(_file.exists()) {
			_file.delete();
		}
	}
        
	/**
	 * Runs on the thread started by setTotalLength; a successful writeDataStart opens the write
	 * session that writeDataStop closes after the loop and clearBuffer.
	 */
	private void deleteFiles()
	{
		DXTdebug.debugUdisk(TAG, "deleteFiles()");
		if(!DXTWiFiSD.sdCard.writeDataStart())
		{
			// runs on a worker thread, so the dialog is shown through the UI handler
			deleteHandler.post(new Runnable() {
				@Override
				public void run() {
					showBusyDialog();
				}
			});
			return;
		}
		
		DXTdebug.debugUdisk(TAG, "--1--, selected.size:"+selected.size());
		// entries are deleted from the end, so directories go after their contents
		deleteIndex=0;
		for(int i=selected.size()-1; i>=0; i--) 
		{
			FsDirectoryEntry entry = selected.get(i);
			deleteThumbnailCacheFile(entry);
			// send delete message to update UI thread
			Message m = deleteHandler.obtainMessage(MSG_DELETE_FILE, deleteIndex, 0);
			deleteHandler.sendMessage(m);
			deleteIndex++;
			
			try {
				DXTWiFiSD.sdCard.removeEntry(entry);		
				// Each removal is flushed at once, so entries already deleted stay deleted if a
				// later one fails or the user cancels.
				DXTWiFiSD.sdCard.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// the card did not take it: the dialog ends "failed" and deletes no further
				download_fail = true;
				break;
			}
			if(canceled)
				break;
		}
		DXTWiFiSD.sdCard.clearBuffer();
		// A failed removal still reaches here, so MSG_DELETE_COMPLETE is sent and uploadComplete
		// shows the failure text; only a cancel skips it.
		if(!canceled)
		{
			completed = true;
			deleteHandler.sendEmptyMessage(MSG_DELETE_COMPLETE);
		}
		DXTWiFiSD.sdCard.writeDataStop();
	}
	
	/**
	 * Marks the failure and switches the dialog text and button to the failed state.
	 */
	private void loadFail() {
		DXTdebug.debug_brian("loadFail");
		download_fail = true;
		TextView text = (TextView) findViewById(R.id.textLoadingFile);
		text.setText(R.string.download_failed);
		Button btn_confirm = (Button) findViewById(R.id.buttonDismiss);
		btn_confirm.setText(R.string.confirm);
	}

	private void progressIndicator(long progress, int proceed) {
		TextView indicator = (TextView) findViewById(R.id.textLoadingIndicator);
	}

	/**
	 * Shows the status text that FileEventHandler receives in message 900.
	 */
	private void progressIndicator(String message) {
		TextView indicator = (TextView) findViewById(R.id.textLoadingIndicator);
		indicator.setText(message);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!completed)
			completed = true;
		DXTWiFiSD.sdCard.removeFileHandler(fileHandler);	
		DXTWiFiSD.sdCard.removeDirectoryHandler(directoryHandler);
		Window wnd = getWindow();
		wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);					
	}

	/**
	 * Handles both card file events and this dialog's own start message, all on the Looper it was
	 * created on.
	 */
	static class FileEventHandler extends Handler {
		@Override
		public void handleMessage(Message message) {

			switch (message.what) {
			case MSG_DELETE_FILE: // start
				// The start messages are sent empty, so arg1 is 0, and setTotalLength does not use
				// it.
				workingDialog.setTotalLength(message.arg1);
				break;
			case DXTWiFiSD.FILE_MSG_LOADING_COMPLETE: // got file length
				workingDialog.accumulativeData += workingDialog.loadingLength;
				break;
			case DXTWiFiSD.FILE_MSG_LOADING_PROGRESS: // data loading
				ProgressBar dataProgress = (ProgressBar) workingDialog.findViewById(R.id.total_progressing);

				// obj is the entry being transferred; its progress is added to the total already
				// completed.
				long p = ((FsDirectoryEntry) message.obj).getProgress();
				workingDialog.progressIndicator(workingDialog.accumulativeData
						+ p, message.arg2);
				break;
			case DXTWiFiSD.FILE_MSG_LOADING_ERROR: // failed
				// Code 1002 carries text in obj and only records the error; other codes also
				// switch the dialog to its failure text.
				if(message.arg1 == 1002) // error code == 1002
					workingDialog.loadFail((String)message.obj);
				else
					workingDialog.loadFail();
				break;
			case 900: // status text
				workingDialog.progressIndicator((String) message.obj);
				break;
			}
		}
	}

	/**
	 * Unlike loadFail(), this changes no view: it marks the failure and joins the failure text
	 * with the card's message in Error_str.
	 */
	public void loadFail(String string_error) {
		download_fail = true;
		Error_str = context.getString(R.string.download_failed)+ " " + string_error;
		DXTdebug.debug_brian("loadFail:"+Error_str);
	}
	
	/**
	 * Called on the UI thread once all entries are gathered; the dismiss button acts as cancel
	 * until uploadComplete relabels it.
	 */
	private void setTotalLength(int arg1) {
		DXTdebug.debugUdisk(TAG, "setTotalLength()");

		ProgressBar dataBar = (ProgressBar) findViewById(R.id.total_progressing);
		dataBar.setMax(100);
		dataBar.setProgress(0);
		
		Button btn_confirm = (Button) findViewById(R.id.buttonDismiss);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				canceled = true;
				dismiss();
				// Deleter makes itself MainMenu.runningActivity, so cancelling also closes the
				// selection screen.
				MainMenu.runningActivity.finish();
			}
		});
		
		Thread worker = new Thread(){
			@Override
			public void run()
			{
				deleteFiles();
			}
		};
		worker.start();		
	}

	private void deletingFile(int proceed) {
		// deleteFiles walks selected from its end: the proceed-th one deleted is counted from there
		String path = selected.get(selected.size() - 1 - proceed).getName();
		int sepa = path.lastIndexOf("/");
		
		String name = path.substring(sepa + 1);
		TextView title = (TextView) findViewById(R.id.textLoadingFile);
		// E.g. "DCIM/A.JPG" with proceed 0 of 3 entries shows "A.JPG (1/3)".
		title.setText(name+ " (" + (proceed+1) + "/" + selected.size() + ")");
	}

	/**
	 * The result text depends on download_fail, which FileEventHandler case 3 and a failed removal
	 * in deleteFiles set.
	 */
	private void uploadComplete() {
		TextView title = (TextView) findViewById(R.id.textLoadingFile);
		if (download_fail) {
			title.setText(R.string.delete_file_failed);
		}
		else{
			title.setText(R.string.delete_file_complete);
		}
		ProgressBar indeterminate = (ProgressBar) findViewById(R.id.progressBar1);
		indeterminate.setVisibility(View.GONE);
		Button btn_confirm = (Button) findViewById(R.id.buttonDismiss);
		btn_confirm.setText(R.string.confirm);
	}
	
	// search is finished , put to source accordingly
	static class DirectoryHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			switch(message.what)
			{
			// Each directory listing delivered by the card arrives here, including listings this
			// dialog did not ask for.
			case DXTWiFiSD.DIRECTORY_MSG_READY:
				try{
					DXTdebug.debug_brian("directory ready");
					FsDirectoryEntry directory = (FsDirectoryEntry) message.obj;
					// The check is by identity, so only the exact object passed to getDirectory is
					// accepted.
					if (directory != workingDialog.requested)
						break;
					if(directory.isDirectory())
					{
						// the directory itself is deleted after its contents
						workingDialog.selected.add(directory);
						// DirSearchDone is false here, so subdirectories join waitingEntries and
						// files join selected.
						for (FsDirectoryEntry entry : directory.getDirectory())
							workingDialog.deleteEntry(entry);
					}
					if(workingDialog.waitingEntries.size() > 0)
					{
						// Taking index 0 lists directories breadth-first, in the order they were
						// found.
						FsDirectoryEntry newSource = workingDialog.waitingEntries.get(0);
						workingDialog.waitingEntries.remove(0);
						
						DXTdebug.debug_brian("get dir:"+newSource.getName());
						workingDialog.requested = newSource;
						DXTWiFiSD.sdCard.getDirectory(newSource); // get next sub-directory
					}
					else
					{
						//it is last sub-directory 
						DXTdebug.debug_brian("DXT: start delete "+workingDialog.selected.size()+" files");
						// The walk starts only after the final listing, so selected is complete
						// before deleteFiles reads it.
						workingDialog.fileHandler.sendEmptyMessage(MSG_DELETE_FILE);
					}
				}
				catch(Exception e)
				{
					// An exception ends the walk: no further listing is requested and no start
					// message is sent.
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	// update deleting information to UI thread
	static class DeleteEventHandler extends Handler{
		@Override
        public void handleMessage(Message message) {
            switch(message.what) {
            
            case MSG_DELETE_FILE:
            {
            	workingDialog.deletingFile(message.arg1);
            	break;
            }
            case MSG_DELETE_COMPLETE:
            {
            	workingDialog.uploadComplete();
            	break;
            }            
            }
        }
	}
	
	/**
	 * A folder's "." and ".." entries are skipped; hidden (dot-named) entries are deleted with the
	 * folder that holds them. Files go straight into selected. A directory is listed now if no
	 * listing is running, else queued.
	 */
	private void deleteEntry(FsDirectoryEntry entry) 
	{
		String entryName =entry.getName();
		DXTdebug.debugUdisk(TAG, "delete Entry:"+entryName);
		if(entryName.equals(".") || entryName.equals(".."))
			return;
		if (entry.isDirectory()) 
		{
			DXTdebug.debug_brian("directory:"+waitingEntries.size());
			if (DirSearchDone) 
			{
				// get sub-directory if doing nothing
				DirSearchDone = false;
				// requested is set before the call so DirectoryHandler accepts the reply for this
				// entry.
				requested = entry;
				DXTWiFiSD.sdCard.getDirectory(entry);
			} else {
				// add to waiting list
				waitingEntries.add(entry);
			}
		
		} else 
		{
			selected.add(entry);
		}
	}

	private String getExternalMemoryPath() {
		return "/mnt/sdcard";
	}
}
