/*
 * Lets the user tick entries of SDBrowser.currentEntries and delete them on the card. The list
 * adapter is built over that shared list, and its checked array is read by index against it, so
 * the two must stay in step. Confirming the warning hands the ticked entries, directories
 * included, to DeleteDialog, which expands and deletes them. While the activity lives,
 * ThumbnailHandler fills in row thumbnails and UdiskEventHandlers closes the screen when storage
 * goes away; onDestroy unregisters both. The static deleter field lets those static handlers reach
 * the current instance.
 */
package com.peldenex.wificloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;

import de.zalteno.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class Deleter extends Activity implements View.OnClickListener {

	private Handler udiskEventHandler;
	private static Handler thumbnailHandler;
	private FileListViewAdapter adapter;
	/**
	 * Rebuilt from scratch on each button press from the adapter's checked flags.
	 */
	private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();
	private boolean DirSearchDone;
	private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();
	/**
	 * Set in onCreate; the static handlers and the warning dialog reach the activity through it.
	 */
	private static Deleter deleter;
	private static final String TAG = "shun_Deleter";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deleter);
		deleter = this;
		// DeleteDialog's cancel button finishes whatever activity is stored here.
		MainMenu.runningActivity = this;
		Intent intent = getIntent();
		int page = intent.getIntExtra("page", 0);
		// The path is used only in the title; the page extra defaults to 0.
		String path = intent.getStringExtra("path");
		setTitle(getString(R.string.title_activity_deleter)+" "+path);
		Button btn_delete = (Button)findViewById(R.id.button_delete);
		btn_delete.setOnClickListener(this);
		Button btn_cancel = (Button)findViewById(R.id.button_cancel);
		btn_cancel.setOnClickListener(this);
		// get list view
		ListView fileList = (ListView)findViewById(R.id.fileListView1);
		// create adapter
		adapter = new FileListViewAdapter(
				this, SDBrowser.currentEntries, 2);
		adapter.updatePage(page);
		fileList.setAdapter(adapter);
		// set listener callback
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View row,
					int position, long id) {
			}
		});
		
		// Registered as a directory handler so thumbnail events from the card reach this screen.
		thumbnailHandler = new ThumbnailHandler();
		DXTWiFiSD.sdCard.addDirectoryHandler(thumbnailHandler);
		
		udiskEventHandler = new UdiskEventHandlers();
		DXTWiFiSD.sdCard.setUdiskEventHandlers(udiskEventHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.downloader, menu);
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_select_all: {
			// checkAll marks the adapter's state; the loop below ticks only rows currently
			// attached to the list that show a checkbox.
			adapter.checkAll();

			ListView fileList = (ListView) findViewById(R.id.fileListView1);
			for (int j = 0; j < fileList.getChildCount(); j++) {
				View row = fileList.getChildAt(j);
				CheckBox check_selected = (CheckBox) row
						.findViewById(R.id.file_selected);
				if (check_selected.getVisibility() == View.VISIBLE)
					check_selected.setChecked(true);
			}
			return true;
		}
		case R.id.action_menu:
			finish();
			return true;
		case R.id.action_about:
			AboutDialog dialog = new AboutDialog(this);
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	@Override
	public void onDestroy() {
		// Null checks and resetting make a second onDestroy skip the unregister calls.
		if (thumbnailHandler != null) {
			DXTWiFiSD.sdCard.removeDirectoryHandler(thumbnailHandler);
			thumbnailHandler = null;
		}
		if (udiskEventHandler != null) {
			DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
			udiskEventHandler = null;
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
		case R.id.button_cancel:
			selected.clear();
			
			for(int j=0;j<adapter.checked.length;j++)
				adapter.checked[j]=false;
			ListView fileList = (ListView) findViewById(R.id.fileListView1);
			for (int j = 0; j < fileList.getChildCount(); j++) 
			{
				View row = fileList.getChildAt(j);
				CheckBox check_selected = (CheckBox) row
						.findViewById(R.id.file_selected);			
				check_selected.setChecked(false);
			}
			break;
		case R.id.button_delete:
			selected.clear();
			// Set true just before the test below, so the warning depends only on waitingEntries
			// being empty and on the selection.
			DirSearchDone = true;
			for(int j=0;j<adapter.checked.length;j++)
			{
				DXTdebug.debugUdisk(TAG, "check["+j+"] is "+adapter.checked[j]);
				if(adapter.checked[j])
				{
					DXTdebug.debugUdisk(TAG, "add to select");
					// checked[j] belongs to currentEntries.get(j), because the adapter shows that
					// same list.
					FsDirectoryEntry file = SDBrowser.currentEntries.get(j);
					selected.add(file);
				}
			}
			
	      // search subDirs in advance if dir search done
            if(DirSearchDone)
            {
              if(waitingEntries.size()==0) // dir search done, and waiting entry is empty
              {
                              
                // show warning dialog if selected size > 0
          		if (selected.size() > 0)
          		{
          			showWarnningDialog();
          		}
          		else
          		{
          			Toast.makeText(this, getString(R.string.prompt_select), Toast.LENGTH_LONG).show();
          		}
              }
            }
			break;
		case R.id.button_download:
			// add selected files into data source
			selected.clear();
			for (int j = 0; j < adapter.checked.length; j++) 
			{
				if(adapter.checked[j])
				{
					FsDirectoryEntry file = SDBrowser.currentEntries.get(j);
					// Only plain files are passed to LoadingDialog.
					if(file.isFile()) // folders are not downloaded
						selected.add(file);
				}
			}
			// if selected size > 0 , then show download dialog
			if(selected.size()>0)
			{
				DXTdebug.debug_read("DXT: start download "+selected.size()+" files");
				new LoadingDialog(this, selected).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.prompt_select), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
	/**
	 * Only the confirm button starts deletion; DeleteDialog copies selected into its own list, so
	 * later clears here do not change a running delete.
	 */
	private void showWarnningDialog() {
		// show warnning dialog for deleting files
		new AlertDialog.Builder(this)
		.setMessage(R.string.warnning_delete)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				DXTdebug.debug_brian("DXT: start delete "+selected.size()+" files");
				new DeleteDialog(deleter, selected).show();
			}

		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}

		}).create().show();
	}	
	/**
	 * Unlike DeleteDialog's version, every dot-named entry is skipped, not just "." and ".."; the
	 * first directory is requested and the rest are queued.
	 */
	private void deleteEntry(FsDirectoryEntry entry) 
	{
		if(entry.getName().startsWith("."))
			return;
		if (entry.isDirectory()) 
		{
			DXTdebug.debug_brian("directory:"+waitingEntries.size());
			if (DirSearchDone) 
			{
				// get sub-directory if doing nothing
				DirSearchDone = false;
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

	
	/**
	 * thumbnail handler catch the thumbnail event
	 */
	static class ThumbnailHandler extends Handler {
		@Override
        public void handleMessage(Message message) {
            HashMap<?, ?> map;
            switch(message.what) {
                case DXTWiFiSD.DIRECTORY_MSG_THUMBNAIL:
                    map = (HashMap<?, ?>)message.obj;
                    FsDirectoryEntry file = (FsDirectoryEntry)map.get("file");
                    Bitmap result = (Bitmap)map.get("image");

                    ListView fileList = (ListView) deleter.findViewById(R.id.fileListView1);
                    ImageView thumb = (ImageView) fileList.findViewWithTag(file);
                    
                    if(thumb != null)
                    {
                    	DXTdebug.debug_brian("Brian: file.getName:"+file.getName());
                    	// RAW files always get the fixed RAW icon, even when a bitmap arrived.
                    	if (DXTWiFiSD.isSupportedRAWType(file.getName()))
                    		thumb.setImageResource(R.drawable.browse_btn_raw);
                    	else if(result!=null)
                    	{
                    		// The bitmap is kept in the adapter at full size and shown scaled to
                    		// the thumb_width and thumb_height resources.
                    		deleter.adapter.putBitmap(file, result);
                    		thumb.setImageBitmap(Bitmap.createScaledBitmap(result, 
                    				deleter.getResources().getInteger(R.integer.thumb_width),
                    				deleter.getResources().getInteger(R.integer.thumb_height), false));
                    	}
                    	else
                    		thumb.setImageResource(R.drawable.browse_btn4);                    	
                    }
                    break;
            }
		}
	}	
	
	private void udiskProcessDisconnect() {
		finish();
	}

	static class UdiskEventHandlers extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Both device disconnect and card removal close this screen.
			case DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT:
			case DXTWiFiSD.UDISK_MSG_SD_REMOVE:
				// storage disconnected
				deleter.udiskProcessDisconnect();
				break;
			}
		}
	}

	/**
	 * directory handler catch the directory listing event
	 */
    static class DirectoryHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
        }
    }    
    
}
