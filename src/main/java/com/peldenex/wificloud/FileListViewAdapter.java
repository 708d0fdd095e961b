/*
 * Builds one list row per card entry with its name, size and thumbnail, and optionally a checkbox
 * whose state is kept in checked at the same index. File sizes are read on a background thread and
 * posted back through sizeHandler. Thumbnails are looked for in order: the JPEG cache file from
 * getCacheThumb, then the static in-memory map fsToBmp. Otherwise the code asks the card to load
 * one, or it shows a fixed icon chosen by page and file type. putBitmap fills and caps the memory
 * map. The static fileListViewAdapter field holds the last-built instance, whose context
 * getCacheThumb uses.
 */
package com.peldenex.wificloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTWiFiSD;
import com.peldenex.wifi.api.DXTdebug;

import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class FileListViewAdapter extends ArrayAdapter<FsDirectoryEntry> implements WiFiSDConfiguration {

	private final Context context;
	private final List<FsDirectoryEntry> fileList;
	/**
	 * Shared by every adapter instance; insertion order makes the first entry the oldest, which
	 * putBitmap evicts.
	 */
	static final LinkedHashMap<FsDirectoryEntry, Bitmap> fsToBmp =
							new LinkedHashMap<FsDirectoryEntry, Bitmap>();
	private int page;
	private static final String TAG = "shun_fileListAdapter";
	/**
	 * Parallel to fileList and allocated only when selectable is above 0, with the size fixed at
	 * construction.
	 */
	boolean[] checked;
	/**
	 * 0 gives plain rows with the new-file marker; above 0 gives checkbox rows; exactly 1 also
	 * hides checkboxes on folders.
	 */
	private int selectable;
	private int newplayingIndex;
	private int oldplayingIndex;
	private boolean playing;
	private boolean endPlay;
	/**
	 * Overwritten by each constructor call, so getCacheThumb needs at least one adapter to have
	 * been built.
	 */
	public static FileListViewAdapter fileListViewAdapter;
	private Handler sizeHandler;
	private DisplayMetrics displaymetrics;;
	
	public FileListViewAdapter(Context context, List<FsDirectoryEntry> fileList, int selectable) {
		super(context, (selectable > 0) ? R.layout.file_list_selectable : R.layout.file_list, fileList);
		fileListViewAdapter = this;
		this.selectable = selectable;
		this.context = context;
		this.fileList = fileList;
		DXTdebug.debug_autoConnect("fileList.size:"+fileList.size());
		if(selectable>0){
			DXTdebug.debugUdisk(TAG, "fileList.size():" + fileList.size());
			checked = new boolean[fileList.size()];
		}
		displaymetrics = DXTWiFiSD.sdCard.getDisplayMetrics();
		
		// Bound to the constructing thread's looper. arg1 is the size in KB and obj the TextView;
		// for example, 1000 becomes 0.9765625 and shows as "0.98MB", while 2560 shows as "2.5MB".
		sizeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				double mb = msg.arg1/1024.0;
				TextView size = (TextView)msg.obj;
				size.setText(new DecimalFormat("#.##").format(mb)+"MB");
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DXTdebug.debug_autoConnect("fileList.size:"+fileList.size());
		final FsDirectoryEntry entry = fileList.get(position);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		// A fresh row is inflated on each call, so every row gets its own listener and size
		// thread.
		final View rowView = inflater.inflate((selectable>0) ? R.layout.file_list_selectable : R.layout.file_list, parent, false);

		TextView fileName = (TextView)rowView.findViewById(R.id.filename);
		fileName.setText(entry.getName());
		// Only the row at newplayingIndex is drawn red while playing; every other row is black.
		if(playing){
			if(newplayingIndex==position){
				fileName.setTextColor(Color.RED);
			}else if(oldplayingIndex==position && !endPlay){
				fileName.setTextColor(Color.BLACK);
			}else{
				fileName.setTextColor(Color.BLACK);
			}
		}else{
			fileName.setTextColor(Color.BLACK);
		}
		final TextView fileSize = (TextView)rowView.findViewById(R.id.filesize);
		final ImageView thumb = (ImageView)rowView.findViewById(R.id.thumb);
		final ImageView newfileImg = (ImageView)rowView.findViewById(R.id.newfileImage);
		// Read once on the calling thread; files created at or after this time get the new marker.
		final long lastWriteDateTime = DXTWiFiSD.sdCard.getLastWriteDateTime(true);
		

		if(entry.isDirectory()){
			thumb.setImageResource(R.drawable.browse_folders);
			fileSize.setText("");
			if(selectable==1){
				CheckBox box = (CheckBox)rowView.findViewById(R.id.file_selected);
				box.setVisibility(View.INVISIBLE);
			}
		}else{
			// The file length is read off the UI thread. The text and the "new" marker are set
			// through sizeHandler, which runs on the thread that built the adapter.
			new Thread(){
				@Override
				public void run() {
					try {
						FsFile file = entry.getFile();
						// The later int cast truncates, so a 1500-byte file, about 1.46 KB, is
						// sent as 1.
						final double kb = file.getLength()/1024.0;
						long created = file.getCreated();
						if(selectable==0){
							final int mark = (created >= lastWriteDateTime) ? View.VISIBLE : View.INVISIBLE;
							sizeHandler.post(new Runnable(){
								@Override
								public void run() {
									newfileImg.setVisibility(mark);
								}
							});
						}
						// The result is passed through sizeHandler because the TextView may only
						// be changed on its own thread.
						Message msg = sizeHandler.obtainMessage(0, (int)kb, 0, fileSize);
						sizeHandler.sendMessage(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}catch (IllegalArgumentException ex){
						DXTdebug.debug_exception("JMP: Corrupted file:" + entry.getName());
						ex.printStackTrace();
					}catch (Exception ex){
						ex.printStackTrace();
					}					
				}
			}.start();
			
			// The tag lets Downloader.ThumbnailHandler find this ImageView with findViewWithTag.
			thumb.setTag(entry);
			
			Bitmap cache = getCacheThumb(entry);
			if (cache == null) {
				Bitmap memCached = fsToBmp.get(entry);	
				
				if (memCached == null) {
					String filename = entry.getName();
					// On PAGE_ALL, file type 1 is handled like PAGE_PHOTO, and types 2, 3 and 4
					// get the PAGE_MUSIC, PAGE_VIDEO and PAGE_MISC icons. Other types keep the
					// layout's default image.
					switch (page) {
					case SDBrowser.PAGE_ALL:
						switch (SDBrowser.getFileType(filename)) {
						case 1:
							// RAW files get a fixed icon instead of a thumbnail
							if(DXTWiFiSD.isSupportedRAWType(filename)){
								thumb.setImageResource(R.drawable.browse_btn_raw);
							}else{
								// The row keeps its layout image until a thumbnail is set
								// elsewhere, for example by a handler matching the tag set above.
								DXTWiFiSD.sdCard.loadThumb(entry);
							}
							break;
						case 2:
							thumb.setImageResource(R.drawable.browse_btn2);
							break;
						case 3:
							thumb.setImageResource(R.drawable.browse_btn3);
							break;
						case 4:
							thumb.setImageResource(R.drawable.browse_btn5);
							break;
						default:
							break;
						}
						break;
					case SDBrowser.PAGE_PHOTO:
						if(DXTWiFiSD.isSupportedRAWType(filename)){
							thumb.setImageResource(R.drawable.browse_btn_raw);
						}else{
							DXTWiFiSD.sdCard.loadThumb(entry);
						}
						break;
					case SDBrowser.PAGE_MUSIC:
						thumb.setImageResource(R.drawable.browse_btn2);
						break;
					case SDBrowser.PAGE_VIDEO:
						thumb.setImageResource(R.drawable.browse_btn3);
						break;
					case SDBrowser.PAGE_MISC:
						thumb.setImageResource(R.drawable.browse_btn5);
						break;
					default:
						break;
					}
				} else {
					// Bitmaps are scaled to the thumb size resources only on the photo, all and
					// video pages; other pages show them as stored.
					if(page==SDBrowser.PAGE_PHOTO || page==SDBrowser.PAGE_ALL || page==SDBrowser.PAGE_VIDEO){
						thumb.setImageBitmap(Bitmap.createScaledBitmap(memCached,
								context.getResources().getInteger(R.integer.thumb_width),
								context.getResources().getInteger(R.integer.thumb_height),
								false));
					}else{
						thumb.setImageBitmap(memCached);
					}
				}
			} else {
				if(page==SDBrowser.PAGE_PHOTO || page==SDBrowser.PAGE_ALL || page==SDBrowser.PAGE_VIDEO){
					thumb.setImageBitmap(Bitmap.createScaledBitmap(cache,
							context.getResources().getInteger(R.integer.thumb_width),
							context.getResources().getInteger(R.integer.thumb_height),
							false));
				}else{
					thumb.setImageBitmap(cache);
				}						
			}

		}
		
		if(selectable>0){
			CheckBox box = (CheckBox)rowView.findViewById(R.id.file_selected);
			// The stored state is applied before the listener is attached, so restoring it writes
			// nothing back. The tag carries the index the listener updates.
			box.setChecked(checked[position]);
			box.setTag(position);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					
					int p = (Integer)button.getTag();
					checked[p] = isChecked;
					DXTdebug.debugUdisk(TAG, "checked["+p+"] : "+isChecked);
				}
			
			});	
		}		
		return rowView;
	}
	
	/**
	 * Inserting an existing key keeps its old position, because the map runs in insertion order.
	 */
	void putBitmap(FsDirectoryEntry key, Bitmap bmp) {
		fsToBmp.put(key, bmp);
		// Drop the oldest bitmap once the cache grows past 100 entries
		if (fsToBmp.size() > MAX_CACHE_THUMB) {
			Set<java.util.Map.Entry<FsDirectoryEntry, Bitmap>> sets = fsToBmp.entrySet();
			// The first entry in iteration is the eldest. The loop breaks right after removing it,
			// so the map is not iterated after being changed.
			for (java.util.Map.Entry<FsDirectoryEntry, Bitmap> set : sets) {
				fsToBmp.entrySet().remove(set);
				break;
			}
		}
	}
	
	void updatePage(int page) {
		this.page = page;
	}
	
	/**
	 * The new state only shows on rows drawn after this call.
	 */
	void startPlayMusic(boolean playing, boolean endPlay, int newIndex, int oldIndex){
		this.playing = playing;
		this.newplayingIndex = newIndex;
		this.endPlay = endPlay;
		this.oldplayingIndex = oldIndex;
	}
	
	/**
	 * Marks files only; folders and existing ticks are left as they are.
	 */
	void checkAll(){
		for(int i=0;i<fileList.size();i++){
			FsDirectoryEntry tempEntity = fileList.get(i);
			if(tempEntity.isFile()){
				checked[i] = true;
			}
		}
	}

	/**
	 * Returns null when the cache is disabled or the type is not 1 or 3. Otherwise it decodes
	 * <storage>/<localPath preference, default WSD>/cache/.<base>_<ext>_<created>.jpg; for
	 * example, "IMG_1.JPG" created at 1000 maps to ".IMG_1_JPG_1000.jpg". It creates the folders
	 * on the way and yields null when the file is missing or can't be decoded.
	 */
	public static Bitmap getCacheThumb(FsDirectoryEntry entry){
		if (!WifiCloud.getEnableThumbnailCache()){
			return null;
		}
		Bitmap thumb = null;
		int type = SDBrowser.getFileType(entry.getName());
		String fileName = "";
		switch (type) {
			case 1:
			case 3:
				break;
			default:
				return null;
		} 
		
		int dotPos = entry.getName().lastIndexOf('.');
		String extension = entry.getName().substring(dotPos + 1);
		try {
			fileName = "." + entry.getName().substring(0, dotPos) + "_" + extension + "_" + entry.getCreated() + ".jpg";
		} catch (IOException e) {
			e.printStackTrace();
		}
		String externalStoragePath = "";
		
		// Below API 23 the EXTERNAL_STORAGE environment variable gives the root; newer versions
		// ask DXTWiFiSD.getStoragePath.
		if (Build.VERSION.SDK_INT < 23)
			externalStoragePath = System.getenv("EXTERNAL_STORAGE");
		else 
			externalStoragePath = DXTWiFiSD.getStoragePath(fileListViewAdapter.context, false);		
		
		externalStoragePath += "/" + PreferenceManager.getDefaultSharedPreferences(fileListViewAdapter.context).getString("localPath", "WSD");
		File localPath = new File(externalStoragePath);
		if (!localPath.exists())
			localPath.mkdirs();
		
		externalStoragePath += "/cache";
		localPath = new File(externalStoragePath);
		
		if (!localPath.exists())
			localPath.mkdirs();		

		externalStoragePath += "/" + fileName;
		File cacheFile = new File(externalStoragePath);
				
		if(cacheFile != null)
			thumb  = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		
		return thumb;
	}	
}
