/*
 * Shows the current card directory listing as a checkable list and starts a download of the ticked
 * files. onCreate builds a selectable FileListViewAdapter over SDBrowser.currentEntries, stores
 * itself in a static field and registers two static Handler subclasses with DXTWiFiSD.sdCard.
 * Those handlers reach the activity through that static field. One puts incoming thumbnails into
 * the matching row, and the other closes the screen when the device or card goes away. onDestroy
 * unregisters both handlers. The Download button gathers checked indices into selected and hands
 * them to a LoadingDialog.
 */
package com.peldenex.wificloud;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.ReadRAW;

import de.zalteno.fs.FsDirectoryEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class Downloader extends Activity implements View.OnClickListener{
	/**
	 * Set in onCreate and read by the static handler classes to reach the list view and adapter,
	 * so they rely on onCreate having run before any message arrives.
	 */
	private static Downloader downloader;
	private FileListViewAdapter adapter;
	private static final String TAG = "shun_Downloader";
	/**
	 * Rebuilt from adapter.checked on every Download press, and emptied by Back.
	 */
	private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();
	/**
	 * Static so the static handler class and onDestroy share one instance; it is registered with
	 * the card in onCreate and removed and cleared in onDestroy.
	 */
	private static Handler thumbnailHandler;
	private Handler udiskEventHandler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloader);
		downloader = this;
		MainMenu.runningActivity = this;
		
		setTitle(getString(R.string.title_activity_downloader) + " " + 
							DXTWiFiSD.sdCard.getFolder());
		
		// The page extra picks the adapter's thumbnail and icon rules; it is 0 when the intent
		// carries none.
		int page = getIntent().getIntExtra("page", 0);
		
		((ImageButton)findViewById(R.id.button_download)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.button_back)).setOnClickListener(this);

		ListView list = (ListView)findViewById(R.id.fileListView1);
		// A selectable value of 1 gives checkbox rows, hides checkboxes on folders, and sizes
		// adapter.checked to the entry list as it is now.
		adapter = new FileListViewAdapter(this, SDBrowser.currentEntries,1);
		adapter.updatePage(page);
		list.setAdapter(adapter);	
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		
		});
		
		// Both handlers are built on the main thread, so their messages run there and may touch
		// views.
		thumbnailHandler = new ThumbnailHandler();
		DXTWiFiSD.sdCard.addDirectoryHandler(thumbnailHandler);
		
		udiskEventHandler = new UdiskEventHandlers();
		DXTWiFiSD.sdCard.setUdiskEventHandlers(udiskEventHandler);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.downloader, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()){
			case R.id.action_about:
				AboutDialog about = new AboutDialog(this);
				about.show();	
				return true;	        
	        case R.id.action_menu:
	        	finish();
				return true;
	        // checkAll marks only file entries in the array. Rows already on screen are then
	        // ticked directly because they won't re-read the array until redrawn. Folder
	        // checkboxes are INVISIBLE and are skipped.
	        case R.id.action_select_all:
	        	adapter.checkAll();
				ListView list = (ListView)findViewById(R.id.fileListView1);
				for(int i=0;i<list.getChildCount();i++){
					CheckBox checked = (CheckBox)list.getChildAt(i).findViewById(R.id.file_selected);
					if(checked.getVisibility() == View.VISIBLE){
						checked.setChecked(true);
					}
				}
	        	return true;
			default:
	        	return super.onOptionsItemSelected(item);
	    }	    
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy() {
		
		// Unregistering before super.onDestroy stops the card from delivering messages to a
		// finished activity.
		if (thumbnailHandler != null)
		{
			DXTWiFiSD.sdCard.removeDirectoryHandler(thumbnailHandler);
			thumbnailHandler = null;
		}
		if (udiskEventHandler != null)
		{
			DXTWiFiSD.sdCard.removeUdiskEventHandlers(udiskEventHandler);
			udiskEventHandler = null;
		}
		
		super.onDestroy();
	}	

    static class ThumbnailHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is expected to be a HashMap with "file" and "image" keys.
			if(msg.what == DXTWiFiSD.DIRECTORY_MSG_THUMBNAIL){
				FsDirectoryEntry file = (FsDirectoryEntry) ((HashMap) msg.obj).get("file");
				Bitmap tb = (Bitmap) ((HashMap) msg.obj).get("image");
				
				// The lookup uses the entry tag set in getView. A null result means the row is not
				// on screen, and then the bitmap is not cached either.
				ImageView thumb = 
						(ImageView) ((ListView)downloader.findViewById(R.id.fileListView1)).findViewWithTag(file);
				
				if(thumb != null){
					DXTdebug.debug_brian("Dana: file.getName:"+file.getName());
					
					if(ReadRAW.isSupportedRAWType(file.getName())){
						// RAW files get a fixed icon instead of a thumbnail
						thumb.setImageResource(R.drawable.browse_btn_raw);
					}else{
						if(tb != null){
							// The full-size bitmap goes to the shared cache and only the displayed
							// copy is scaled to the thumb_width and thumb_height resources.
							downloader.adapter.putBitmap(file, tb);
							thumb.setImageBitmap(Bitmap.createScaledBitmap(tb,
									downloader.getResources().getInteger(R.integer.thumb_width), 
									downloader.getResources().getInteger(R.integer.thumb_height),
									false));
						}else{
							thumb.setImageResource(R.drawable.browse_btn4);
						}						
					}
				}
			}
		}    	
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.button_back:
			// Back clears the selection instead of leaving the screen. It resets the whole array
			// and then the visible checkboxes, whose listeners write false again.
			selected.clear();
			for(int i=0;i<adapter.checked.length;i++){
				adapter.checked[i] = false;
			}
			ListView list = (ListView)findViewById(R.id.fileListView1);
			for(int i=0;i<list.getChildCount();i++){
				CheckBox checked = (CheckBox)list.getChildAt(i).findViewById(R.id.file_selected);
				checked.setChecked(false);
			}			
			break;
		case R.id.button_download:
			selected.clear();
			// Index i of adapter.checked is taken to be index i of SDBrowser.currentEntries, so
			// the list must keep the order and length it had when the adapter was built.
			for(int i=0;i<adapter.checked.length;i++){
				if(adapter.checked[i]){
					selected.add(SDBrowser.currentEntries.get(i));
				}
			}
			// With nothing ticked, only a prompt is shown.
			if(selected.size() > 0){
				DXTdebug.debug_read("JMP: start download " + selected.size() + " files");

				new LoadingDialog(this, selected).show();
			}else{
				Toast.makeText(this, getString(R.string.prompt_select), 
								Toast.LENGTH_LONG).show();
			}
			break;
			
		
		}
	}

	/**
	 * Finishing the activity leads to onDestroy, which unregisters both handlers from the card.
	 */
	private void udiskProcessDisconnect(){
	
		DXTdebug.debugUdisk(TAG, "disconnect ");
		this.finish();
	}
	
	static class UdiskEventHandlers extends Handler {
		@Override
		public void handleMessage (Message msg) {
			// Leave the screen when the device connection goes away
			if (msg.what == DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT || msg.what == DXTWiFiSD.UDISK_MSG_SD_REMOVE) {
				downloader.udiskProcessDisconnect();
			}
		}
	};
}
