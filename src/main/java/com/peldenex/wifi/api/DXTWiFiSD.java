/*
 * Connects app UI code to the card manager, as one shared instance made by startSDCard, which
 * registers it as the manager's device, file, video and USB-disk listener and then starts the USB
 * accessory link. Each manager callback becomes an Android Message with a fixed what code, sent to
 * the Handlers registered for that event group (login, directory, file, device, disk, info,
 * delete, file-system init), so receivers handle it on their own looper thread. UI requests such
 * as login, directory reads, loads, writes and Wi-Fi settings are passed to the manager, mostly
 * unchanged. File load callbacks go to the Handler that asked for that entry, or to every file
 * handler when none did. Static helpers classify names by extension and find a storage volume path
 * by reflection.
 */
package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;

import com.peldenex.wifi.aoa.UdiskEventListener;
import com.peldenex.wifi.protocol.WiFiInfo;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.fat.FatFileSystem;
import de.zalteno.fs.fat.FatType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One object receives every callback group from the manager; the private constructor registers it,
 * so instances exist only through startSDCard.
 */
public class DXTWiFiSD implements WiFiSDEventListener, WiFiSDFileEventListener, WiFiSDManager.VideoFileListener, UdiskEventListener {
	
	
    private static final String TAG = "shun_DXTWiFi";
	
	private WiFiSDManager manager;
	/**
	 * Set only by startSDCard and null before its first call; each later call replaces it with a
	 * new instance, and code such as getNewFile reaches the card through this field.
	 */
	public static DXTWiFiSD sdCard;
	
	/**
	 * What codes repeat across groups (0 is LOGIN_RESULT, DIRECTORY_MSG_READY,
	 * FILE_MSG_LOADING_COMPLETE, INFO_MSG_READY and UDISK_MSG_GET_READ_PARAMETER), so a Handler
	 * can read a message only by knowing which group it was registered in. LOGIN_RESULT goes to
	 * login handlers, OP_MODE_CHANGED to the info handler.
	 */
	public static final int LOGIN_RESULT = 0;
	public static final int OP_MODE_CHANGED = 1;
	/**
	 * Cache state for getLastWriteDateTime: the flag is true once a nonzero first write time has
	 * been read from the manager.
	 */
	private boolean getFirstWriteTime = false;
	private long firstWriteTime = 0;
	
	/**
	 * Handlers are added and removed on the UI thread while the card's threads dispatch through
	 * the for-each loops, so the lists are copy-on-write.
	 */
	private CopyOnWriteArrayList<Handler> directoryHandlers = new CopyOnWriteArrayList<Handler>();
	private CopyOnWriteArrayList<Handler> fileHandlers = new CopyOnWriteArrayList<Handler>();
	private CopyOnWriteArrayList<Handler> devHandlers = new CopyOnWriteArrayList<Handler>();
	private Handler infoHandler = null;
	private CopyOnWriteArrayList<Handler> loginHandler = new CopyOnWriteArrayList<Handler>();
	
	private Handler deleteHandler = null;
	private Handler fsInitialHandler = null;

	public CopyOnWriteArrayList<Handler> udiskEventHandlers = new CopyOnWriteArrayList<Handler>();

	public static final int DIRECTORY_MSG_READY = 0;
	public static final int DIRECTORY_MSG_THUMBNAIL = 1;
	public static final int DIRECTORY_MSG_ROOT_READY = 2;
	public static final int DIRECTORY_MSG_ADDFILE_RESULT = 3;
	public static final int DIRECTORY_MSG_WRITE_FILE_DONE = 4;
	public static final int DIRECTORY_MSG_DIRECTORY_ADDED = 5;
	public static final int DIRECTORY_MSG_FILE_UPLOADED = 6;
	public static final int DIRECTORY_MSG_WRITE_FILE_ERROR = 7 ;

	public static final int FILE_MSG_LOADING_COMPLETE = 0;
	public static final int FILE_MSG_LOADING_PROGRESS = 1;
	public static final int FILE_MSG_DATA_UPDATED = 2;
	public static final int FILE_MSG_LOADING_ERROR = 3;
	public static final int FILE_MSG_VIDEO_STREAMING_CAPABILITY = 4;
	public static final int FILE_MSG_FILE_SCAN = 5 ;
	public static final int FILE_MSG_LOADING_FAIL = 6 ;
	
	public static final int INFO_MSG_READY = 0;
	public static final int DEVICE_FOUND = 1;
	public static final int DEVICE_ERROR = 2;
	public static final int UNFORMATTED_ERROR = 3;
	
	public static final int FS_INIT_STEP_0 = 0 ;
	public static final int FS_INIT_STEP_1 = 1 ;//MBR 
	public static final int FS_INIT_STEP_2 = 2 ;//Boot Sector(BPB)
	public static final int FS_INIT_STEP_3 = 3 ;
	public static final int FS_INIT_STEP_4 = 4 ;
	/**
	 * Aliases share values with the numbered steps: READ_MBR_DONE is 1, READ_BPB_DONE is 2, and
	 * READ_ALL_DONE and MAX are both 4; onFsInitialProgress sends the step number as the message's
	 * what.
	 */
	public static final int FS_INIT_STEP_READ_BPB_DONE = FS_INIT_STEP_2 ;
	public static final int FS_INIT_STEP_READ_MBR_DONE = FS_INIT_STEP_1 ;
	public static final int FS_INIT_STEP_READ_ALL_DONE = FS_INIT_STEP_4 ;	
	public static final int FS_INIT_STEP_MAX = FS_INIT_STEP_4 ;
	
	public static final int UDISK_MSG_GET_READ_PARAMETER = 0;
	public static final int UDISK_MSG_WRITE_PARAMETER_DONE = 1;
	public static final int UDISK_MSG_DEVICE_DISCONNECT = 2;
	public static final int UDISK_MSG_DEVICE_LINK_CLOSE = 3;
	public static final int UDISK_MSG_PERMISSION_STATE = 4;
	public static final int UDISK_MSG_PERMISSION_END = 5;
	public static final int UDISK_MSG_SD_INSERT = 6;
	public static final int UDISK_MSG_SD_REMOVE = 7;
	
	
	/**
	 * Each table is matched case-insensitively against the text after the last dot of a name, so
	 * "a.Jpg" counts as an image.
	 */
	private static final String[] SUPPORTED_IMAGE_TYPE = { "JPG", "BMP", "PNG", "RAW"};
	private static final String[] SUPPORTED_MUSIC_TYPE = { "MP3", "WAV" };
	private static final String[] SUPPORTED_VIDEO_TYPE = { "AVI", "RMVB", "MKV",
			"FLV", "MOV", "MP4", "WMV", "M4V", "3GP", "3G2", "M2T",
			"MTS", "M2TS",	"M2V", "TS" };

	public static ArrayList<FsFile> images = new ArrayList<FsFile>();
	/**
	 * Emptied at the start of every loadImage call.
	 */
	public static HashMap<FsDirectoryEntry,ByteBuffer> dataMap = new HashMap<FsDirectoryEntry, ByteBuffer>();

	/**
	 * Holds the same 15 extensions as SUPPORTED_VIDEO_TYPE, so isSupportedStreamingVideo and
	 * isSupportedVideoType give the same answer for every name.
	 */
	private static final String[] SUPPORTED_STREAMING_VIDEO = { 
		"AVI", "RMVB", "MKV", "FLV", "MOV", "MP4", "WMV", "M4V", "3GP", "3G2", "M2T",
		"MTS", "M2TS", "M2V", "TS" };

	
	private static final String[] SUPPORTED_MISC_TYPE = { "DOC", "DOCX", "TXT",
			"PDF", "PPT", "PPTX", "XLS", "XLSX", "VCF" };
	
	private final boolean DISCONNECT_POST_DELAY = false;
	
	public DisplayMetrics displayMetrics;

    public final float FileListCnt = 10.0f;

   public static final int folderCount = 999 ;
    public static long startTime = 0 ;
    public boolean receiveNewData = false ;
	
	/**
	 * Must run before any use of sdCard. The optional Handler joins the disk-event list before
	 * startUsbAccessory, so it is already registered when that link begins dispatching disk
	 * events; a null Handler is skipped.
	 */
	public static void startSDCard(Context context , Handler event){
		
        sdCard = new DXTWiFiSD(context);
        
        if(event != null)
        	sdCard.setUdiskEventHandlers(event);
         
        sdCard.manager.startUsbAccessory();
	}
	
    private DXTWiFiSD(Context context) {
		
        // Listeners are attached in this order right after the manager is obtained, so callbacks
        // from it reach this object from then on.
        manager = WiFiSDManager.defaultWiFiSDManager(context, true);
        manager.setUdiskEventListeners(this);
		manager.addEventListener(this);
		manager.addFileEventListener(this);
		manager.addVideoFileListener(this);
    }
	
	@Override
	public void onDeviceFound(WiFiSDDevice device) {

		// The device travels as obj under DEVICE_FOUND; with no login handler registered the event
		// is dropped.
		for(Handler handler : loginHandler){
			Message msg = handler.obtainMessage(DEVICE_FOUND, device);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onDirectoryReady(FsDirectoryEntry currentDirectory) {
        DXTdebug.debug_GetDir("Running: size:"+directoryHandlers.size());

		// obj is the directory entry whose listing is ready; every directory handler gets its own
		// Message.
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_READY, currentDirectory);
			handler.sendMessage(msg);
		}
		
	}

	@Override
	public void onRootDirectoryReady(FsDirectory rootDirectory) {
        DXTdebug.debug_trace("KTC: onRootDirectoryReady,rootDirectory="+rootDirectory);
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_ROOT_READY, rootDirectory);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Only two error IDs are forwarded, filesystem error as DEVICE_ERROR (2) and unformatted as
	 * UNFORMATTED_ERROR (3), with the text as obj; any other errorID sends nothing.
	 */
	@Override
	public void onDeviceError(int errorID, String message) {
		for(Handler handler : loginHandler){
			if (errorID == WiFiSDDevice.DEVICE_FILESYSTEM_ERROR){
				Message msg = handler.obtainMessage(DEVICE_ERROR, message);
				handler.sendMessage(msg);
			}
			else if (errorID == WiFiSDDevice.DEVICE_UNFORMATTED_ERROR){
				Message msg = handler.obtainMessage(UNFORMATTED_ERROR, message);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onFileLoaded(FsDirectoryEntry file, Bitmap image , ByteBuffer data) {
		DXTdebug.debug_trace("KTC: \tonFileLoaded:"+file.getName());

		// A Handler registered by loadImage or loadFile for this entry gets the result alone and
		// is then removed, so the route lasts for one completion. Without a registered Handler
		// every file handler gets FILE_MSG_LOADING_COMPLETE with the bitmap as obj and both args
		// 0.
		Handler handler = fileToHandler.get(file);
		
		if (handler != null) {
			DXTdebug.debug_trace("KTC: \thandler:"+handler);

			Message msg = handler.obtainMessage(FILE_MSG_LOADING_COMPLETE, 0, 0, image);
			handler.sendMessage(msg);
			fileToHandler.remove(file);
		} else {
			
			for(Handler h : fileHandlers){
				   DXTdebug.debug_trace("KTC: \thandler:"+h.toString());
				Message msg = h.obtainMessage(FILE_MSG_LOADING_COMPLETE, 0, 0, image);
				h.sendMessage(msg);
			}		
		}
	}

	@Override
	public void onFileLoading(FsDirectoryEntry file, long byteCount, float fraction) {
		
		// Unlike completion and error, progress does not remove the route, so the same Handler
		// keeps getting updates until the load ends.
		Handler handler = fileToHandler.get(file);
		// The byte count is stored on the entry before dispatch, so the entry sent as obj already
		// carries it.
		file.setProgress(byteCount);
		
		if (handler != null) {
			
			// arg1 is byteCount cast to int, keeping only its low 32 bits; arg2 is the whole
			// percent, e.g. fraction 0.257 gives (int) 25.7 = 25.
			Message msg = handler
					.obtainMessage(FILE_MSG_LOADING_PROGRESS, (int) byteCount,
							(int) (fraction * 100f), file);
			handler.sendMessage(msg);
		} else {

			for (Handler h : fileHandlers) {
				Message msg = h
						.obtainMessage(FILE_MSG_LOADING_PROGRESS,
								(int) byteCount, (int) (fraction * 100f), file);
				h.sendMessage(msg);
			}

		}
	}

	@Override
	public void onFileLoadingError(FsDirectoryEntry file, int what, String msg) {

	    // A routed error ends the route like a completion does. The broadcast branch always sends
	    // the entry as obj, even for what 1002.
	    Handler handler = fileToHandler.get(file);
		if (handler != null) {
			Message message = handler.obtainMessage(FILE_MSG_LOADING_ERROR, what, 0, file);
			// error 1002 carries the message text instead of the entry
			if (what == 1002) {
				message = handler.obtainMessage(FILE_MSG_LOADING_ERROR, what, 0, msg);
			}

			handler.sendMessage(message);
			fileToHandler.remove(file);
		}else {

			for (Handler h : fileHandlers) {
					Message message = h.obtainMessage(FILE_MSG_LOADING_ERROR, what, 0, file);
					h.sendMessage(message);
				}

			}
	}

	@Override
	public void onThumbnailImageLoaded(FsDirectoryEntry file, Bitmap thumbnailImage) {

		DXTdebug.debug_read("KTC: thumbNailImageReady: file="+file.getName());
		// A null thumbnail is only logged and reaches no Handler.
		if(thumbnailImage == null){
			 DXTdebug.debug_read("KTC: \tthumbnailImage=null");
		}else {
			 DXTdebug.debug_read("KTC: \tthumbnailImage=("+thumbnailImage.getWidth()+"x"+thumbnailImage.getHeight()+")");
			
			// All directory handlers receive this same map object, keyed "file" and "image".
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			map.put("file", file);
			map.put("image", thumbnailImage);
			for (Handler handler : directoryHandlers) {
				Message msg = handler.obtainMessage(DIRECTORY_MSG_THUMBNAIL, map);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onSDDataUpdated() {
        DXTdebug.debug_newdataIn("KTC: onSDDataUpdated()");
		for(Handler handler:fileHandlers){
            DXTdebug.debug_newdataIn("KTC: onSDDataUpdated, handler="+handler);
			
			// Each send has its own try, so an exception for one Handler does not stop delivery to
			// the rest.
			try{
				Message msg = handler.obtainMessage(FILE_MSG_DATA_UPDATED);
				handler.sendMessage(msg);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onScanNewFile(FsDirectory lastDirectory ){
       
		for(Handler handler:fileHandlers){
            DXTdebug.debug_newdataIn("KTC: onScanNewFile, handler="+handler);
			try{
				// obj is the directory the manager scanned last.
				Message msg = handler.obtainMessage( FILE_MSG_FILE_SCAN,lastDirectory);
				handler.sendMessage(msg);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onWiFiInfoReceived(WiFiInfo info) {
		// Single info slot; events arriving while no Handler is set are lost.
		if(infoHandler != null){
			Message msg=infoHandler.obtainMessage(INFO_MSG_READY, info);
			infoHandler.sendMessage(msg);
		}
		
	}

	@Override
	public void onAutehenticateResult(int result) {

		for(Handler handler : loginHandler){
			// The authentication result travels in arg1, with arg2 0 and no obj.
			Message msg = handler.obtainMessage(LOGIN_RESULT, result ,0);
			handler.sendMessage(msg);
		}	
	}

	@Override
	public void onWiFiOPModeChanged(){
		if(infoHandler != null){
			Message msg=infoHandler.obtainMessage(OP_MODE_CHANGED);
			infoHandler.sendMessage(msg);
		}
	}

	@Override
	public void onAddFileResult(FsDirectoryEntry entry) {
		DXTdebug.debug_trace("KTC: \tonAddFileResult:"+entry.getName());
		for (Handler handler : directoryHandlers) {
			// obj is the entry the manager reports for an add-file request.
			Message msg = handler.obtainMessage(DIRECTORY_MSG_ADDFILE_RESULT, entry);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileWriteDone(FsFile file) {
		DXTdebug.debug_trace("KTC: \tonFileWriteDone:"+file);
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_WRITE_FILE_DONE, file);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFileWriteError(int errorCode, String message) {
		DXTdebug.debug_trace("KTC: \tonFileWriteError:"+message);
		for (Handler handler : directoryHandlers) {
			// arg1 is the error code and obj the text, so a receiver needs no cast for the code.
			Message msg = handler.obtainMessage(DIRECTORY_MSG_WRITE_FILE_ERROR, errorCode, 0, message);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * An IOException from the manager is printed and swallowed, so the caller gets neither an
	 * exception nor a return value.
	 */
	public void start(String ip, String user, String password) {
		try {
			manager.start( ip, user, password);
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	public void updateFolder(String folder){
		manager.updateFolder(folder);
	}
	
	public String getFolder(){
		return manager.getFolder();
	}
	 
	public void authenticate(String user, String password){
		manager.authenticate(user, password);
	}
	
	public void setMyIp(String myIp){
		manager.setMyIpAddr(myIp);
	}
	
	public String getMyIp(){
		return manager.getMyIpAddress();
	}
	
	/**
	 * Returns null when no device is attached or when getRoot throws, so callers cannot tell the
	 * two cases apart.
	 */
	public FsDirectory getRootDirectory() {
		if (manager.device != null) {
			try {
				return manager.getRoot();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * The lists allow duplicates: adding one Handler twice makes it get each event twice, and one
	 * remove call takes out only one copy.
	 */
	public void addDirectoryHandler(Handler handler){
		directoryHandlers.add(handler); 
	
	}
	public void addFileHandler(Handler handler){
        DXTdebug.debug_trace("KTC: addFileHandler:"+handler);
		
		fileHandlers.add(handler); 
	}
	public void addDevHandler(Handler handler){
		devHandlers.add(handler);
	}
	
	/**
	 * Replaces any earlier info Handler instead of adding another.
	 */
	public void setInfoHandler(Handler handler){
		infoHandler = handler;
	}
	
	public void addLoginHandler(Handler handler){
			loginHandler.add(handler);
	}
	
	public void removeLoginHandler(Handler handler){
		loginHandler.remove(handler);
	}
	
	public void removeDevHandler(Handler handler){
		devHandlers.remove(handler);
	}
	
	public void removeDirectoryHandler(Handler handler){
		directoryHandlers.remove(handler);
	}
	
	public void removeFileHandler(Handler handler){
        DXTdebug.debug_trace("KTC: removeFileHandler:"+handler);
        
		fileHandlers.remove(handler); 
	}
	
	public void removeInfoHandler(){
		infoHandler = null;
	}

	public void getDirectory(FsDirectoryEntry directory) {
		manager.getDirectory(directory);
	}
	
	public FsDirectoryEntry addDirectory(FsDirectory parent, String directoryName) throws IOException{
		return manager.addDirectory(parent, directoryName);
	}
	
	public FsDirectoryEntry addFile(FsDirectory parent, String name , File sourceFile) throws IOException{
		return manager.addFile(parent, name, sourceFile);
	}
	
	public void removeEntry(FsDirectoryEntry entry){
		manager.removeEntry(entry);
	}
	
	/**
	 * Needs an attached device whose file system is already built.
	 */
	public void flush() throws IOException{
		manager.device.fs.flush();
	}
	public void WriteDataToFile(FsFile file, long offset, ByteBuffer data) throws IOException{
		 manager.WriteDataToFile( file,  offset,  data);
	}
	
	public void cancelDirectoryReading(FsDirectoryEntry directory) {
		manager.cancelDirectoryReading(directory);
	}
	
	@Override
	public void onFileSystemConstructed(WiFiSDFileSystem fs) {
		
	}

	public void loadThumb(FsDirectoryEntry file) {
		manager.loadThumbnail(file);
	}
	
	public void loadVideoThumbnail(FsDirectoryEntry entry){
		manager.loadVideoThumbnail(entry);
	}
	
	/**
	 * One Handler per entry, looked up through the entry's equals and hashCode; a second load of
	 * the same entry before the first ends replaces the first Handler, which then hears nothing
	 * more.
	 */
	private HashMap<FsDirectoryEntry, Handler> fileToHandler = new HashMap<FsDirectoryEntry, Handler>();
	
	public void loadImage(FsDirectoryEntry file, Handler imageHandler,
			int imageSize, int imageLevel) {

        dataMap.clear();
        // Registered before the load starts, so progress, completion and error callbacks for this
        // entry find this Handler instead of being broadcast to all file handlers.
        fileToHandler.put(file, imageHandler);
		manager.loadImage(file, imageSize, imageLevel);
	}

	public void cancelFileLoading(FsDirectoryEntry file) {
		manager.cancelFileLoading(file);
	}

	public void loadFile(FsDirectoryEntry file, Handler handler, long offset) {
		
		try {
			// Registered before manager.loadFile for the same reason as in loadImage; if loadFile
			// throws, the Handler gets the loading error and is dropped.
			fileToHandler.put(file, handler);
			// offset is passed on unchanged as the position where reading starts.
			manager.loadFile(file, offset);
		} catch (Exception ex) {
			ex.printStackTrace();
			onFileLoadingError(file, WiFiSDDevice.DEVICE_READ_DATA_ERROR, ex.getMessage());
			
		}
	}

	public void loadNewShotImage(int width, int height ){

        DXTdebug.debug_trace("KTC: DXTWiFiSD:loadNewShotImage");
		
		manager.loadNewShotImage(width, height);
	}
	
	public void loadNewReceiveFile(){
		manager.loadNewReceiveFile();
	}

	public void SwapWiFiOPMode(boolean Station, int id ) {
		manager.swapWiFiOPMode(Station, id );
	}
	
	public void enablePollingWSD(boolean enable){
		manager.enablePollingWSD(enable);
	}

	public static boolean isSupportedImageType(String fileName) {
		// With no dot, lastIndexOf gives -1 and the suffix is the whole name, so a bare "png"
		// matches; "a.tar.jpg" yields "jpg". A name matching no table entry is still tested by the
		// RAW check.
		String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (int i = 0; i < SUPPORTED_IMAGE_TYPE.length; i++) {
			if (suffix.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) {
				return true;
			}
		}
		return isSupportedRAWType(fileName);
	}
	
	public static boolean isSupportedRAWType(String fileName){
		return ReadRAW.isSupportedRAWType(fileName);
	}

	public static boolean isSupportedMusicType(String fileName) {
		// Same suffix rule as the image check, but with no fallback: anything outside MP3 and WAV
		// is false.
		String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (int i = 0; i < SUPPORTED_MUSIC_TYPE.length; i++) {
			if (suffix.equalsIgnoreCase(SUPPORTED_MUSIC_TYPE[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSupportedVideoType(String fileName) {
		String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (int i = 0; i < SUPPORTED_VIDEO_TYPE.length; i++) {
			if (suffix.equalsIgnoreCase(SUPPORTED_VIDEO_TYPE[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Used when deciding per name; the separate checkVideoStreamability asks the manager and
	 * answers through onStreamingModeCallback.
	 */
	public static boolean isSupportedStreamingVideo(String fileName){

		String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);

		for (int i = 0; i < SUPPORTED_STREAMING_VIDEO.length; i++) {
			if (suffix.equalsIgnoreCase(SUPPORTED_STREAMING_VIDEO[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSupportedMiscType(String fileName) {
		String suffix = fileName.substring(fileName.lastIndexOf('.') + 1);
		for (int i = 0; i < SUPPORTED_MISC_TYPE.length; i++) {
			if (suffix.equalsIgnoreCase(SUPPORTED_MISC_TYPE[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any exception, including a file system that is not a FatFileSystem or is still null, leaves
	 * the label as "", the same value returned with no device.
	 */
	public String getVolumeLabel(){

		if (manager.device == null){
			return "";
		}
		
		String label = "" ;	
		try{
			label = ((FatFileSystem)manager.device.fs).getVolumeLabel();
		}catch (Exception e){
			e.printStackTrace();
		}
		return label;
	}
	
	public String getFatType (){

		if (manager.device == null)
			return "";
	
		String fatType = "" ;
		try{
			// The exFAT flag is checked first because that file system is not read through the FAT
			// cast below; a FatType other than the three listed yields "".
			if (manager.device.isExFat)
				fatType = "exFAT" ;
			else {
		
				FatType ft = ((FatFileSystem)manager.device.fs).getFatType();
				if (ft == FatType.FAT12)
					fatType =	"FAT12";
				else if (ft == FatType.FAT16)
					fatType =	"FAT16";
				else if (ft == FatType.FAT32)
					fatType =	"FAT32";
			}
        
		}catch(Exception e){
			e.printStackTrace();
		}
		return fatType;
	}
	
    /**
     * Returns 0 without a manager or device, or when getSize throws.
     */
    public long getCapacity() {
    	
    	if(manager == null)
    		return 0;

        if (manager.device == null) 
            return 0;
        
        long capacity =0;
        try {
        	capacity = manager.device.getSize();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return capacity;
    }
	
	public long getFreeSpace() {
		
		if(manager == null)
    		return 0;
		if (manager.device == null)
			return 0;

		long freeSpace = 0 ;

		try {
			// With no file system yet, this blocks the calling thread, polling getRootDirectory
			// once a second for at most 10 s; with no root by then, or on an interrupt, 0 is returned.
			if(manager.device.fs == null){
				// waited runs 0 to 9 with one sleep each; when it reaches 10 after about 10 s, 0
				// is returned. Since getRootDirectory returns null without a device, the wait also
				// ends early only when a root appears.
				for (int waited = 0; getRootDirectory() == null; waited++) {
					if (waited == 10)
						return 0;
					Thread.sleep(1000);
				}
			}

			// If a root was returned but fs is still null, the resulting exception is caught and 0
			// is returned.
			freeSpace = manager.device.fs.getFreeSpace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return freeSpace;
	}
	
	
    /**
     * These device getters return "" without a device, but do not check manager itself.
     */
    public String getMacAddress(){
	
    	if (manager.device == null)    		
    		return "";
    	
        return manager.device.getMacAddress();
    }
    
    public String getIP(){
        
        if (manager.device == null)
            return "";
        
        return manager.device.getIPString();
    }

    public String getFirmwareVersion(){
        if (manager.device == null)
            return "";
        return manager.device.getFirmwareVersion();
    }

    public String getSubVersion(){
        if (manager.device == null)
            return "";
        return manager.device.getSubVersion();
    }

	public void getWifiInfo(){
    	manager.queryWifiInfo();
    }	

	public void updateWiFiInfo(WiFiInfo info ){
		manager.updateWiFiInfo(info);
	}
	
	public void checkVideoStreamability(FsDirectoryEntry file){
		manager.checkVideoStreamability(file);
	}
	
	/**
	 * The boolean travels as arg1 (1 or 0) with the entry as obj, and goes to every file handler,
	 * not to the per-entry route.
	 */
	public void onStreamingModeCallback(FsDirectoryEntry file, boolean streamable){
		

		for(Handler h : fileHandlers){

			Message msg = h.obtainMessage(FILE_MSG_VIDEO_STREAMING_CAPABILITY, streamable?1:0 , 0, file);
			h.sendMessage(msg);
		}

	}

	/**
	 * True only while both the manager and its device exist; after closeDevice this is false.
	 */
	public boolean isCardConnected() {

		if(this.manager == null)
			return false;
		if(this.manager.device == null)
			return false;
		return true;
	}
	
	// 資料有沒有Ready
    public boolean isFileSystemReady() {
        // Unlike isCardConnected, this reads manager without a null check, so it may only be
        // called before closeDevice.
        if (manager.device == null)
            return false;

        if (manager.device.fs == null) {
            return false;
        }
        return true;

    }

	public void writeFileTo(OutputStream outputStream, FsDirectoryEntry file,
			long originalByteOffset, long byteCount) throws IOException {
		manager.writeFileTo(outputStream, file, originalByteOffset, byteCount);
	}


	/**
	 * Clears manager, so a second call does nothing. Afterwards only methods that check manager
	 * for null (getCapacity, getFreeSpace, isCardConnected, isAPMode, clearBuffer, closeAccessory)
	 * return defaults or skip; the rest dereference it.
	 */
	public void closeDevice() {
		if (manager != null) {
			manager.closeDevice();
			
			manager = null;
		}
	}
	
	public void setUserAccount(String username, String password) {
		manager.setUserAccount(username, password);
	}
	
	/**
	 * False both without a manager and without a device, so false does not mean station mode.
	 */
	public boolean isAPMode() {
		if(manager == null)
			return false;
		if (manager.device == null)
			return false;
		return manager.device.getAPMode();
	}
	
	public void startShootAnView() {
		manager.invokeShootAndViewFeature();
	}
	
	public void writeFileTo(OutputStream stream,
			String fileName, long fileSize) throws IOException {
		
		manager.writeFileTo(stream, fileName, fileSize);
		
	}
	
	/**
	 * Static on the manager class, so it works the same regardless of which instance sdCard holds.
	 */
	public boolean writeDataStart(){
		return WiFiSDManager.writeSDStart();
    }
	
	public void writeDataStop() {
		WiFiSDManager.writeSDStop();
	}
	
	
	/**
	 * Called from outside, not by a listener interface; obj is the parent directory that received
	 * the upload.
	 */
	public void fileUploaded(FsDirectory parent) {
		for (Handler handler : directoryHandlers) {
			Message msg = handler.obtainMessage(DIRECTORY_MSG_FILE_UPLOADED, parent);
			handler.sendMessage(msg);
		}
	}



	public void setWriteFileStartTime(long startTime) {
		// Rounds down to a whole second by integer division, e.g. 1234567 ms becomes 1234000.
		long writeTime =(startTime/1000)*1000;
		manager.setWriteFileStartTime(writeTime);
	}
	
	public long getLastWriteDateTime(boolean avoidCritical) {
		// the first write time is cached once; if none is known yet, the current time is used and retried next call

		if(!getFirstWriteTime){
			getFirstWriteTime = true;
			// Example: if the manager has no write time yet it returns 0, the current time T is
			// stored and the flag is cleared, so the next call asks the manager again.
			firstWriteTime = manager.getLastWrDateTime();

			if(firstWriteTime == 0){
				firstWriteTime = System.currentTimeMillis();
				getFirstWriteTime = false;
			}
		}

		long writeTime = 0;
		// With avoidCritical the cached first time is returned and pushed to the manager; without
		// it the manager's current last write time is returned as is, which can be 0.
		if(avoidCritical){
			writeTime = firstWriteTime;
			manager.setFirstWrDateTimeFromAppStart(writeTime);
        }else{
			writeTime = manager.getLastWrDateTime();
		}

		return writeTime;
	}

	public void setDisplayMetrics(DisplayMetrics displayMetrics) {
		this.displayMetrics = displayMetrics;
	}

	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}

	public void chkPreWriteStatus(){
		try{
			manager.chkPreWriteStatus();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

    public void getNewFile(){
        // Goes through the static sdCard rather than this. The first write time is fixed and
        // pushed to the manager before new files are requested.
        DXTWiFiSD.sdCard.getLastWriteDateTime(true);
        DXTWiFiSD.sdCard.loadNewReceiveFile();
    }


	public boolean compareDirectory( FsDirectory oldDir , FsDirectory newDir){
		return manager.compareDirectory( oldDir , newDir );
	}

	@Override
	public void onNoReceivePacket(){
		DXTdebug.debug_autoConnect("Running");
        for(Handler handler:devHandlers){ 
            DXTdebug.debug_autoConnect("Running1");         
            try{
                // A bare what 0 with no args or obj is the only signal device handlers receive
                // here.
                Message msg = handler.obtainMessage(0);
                handler.sendMessage(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
	}
	
	public boolean getRootDirectoryReady(){
		return manager.getRootDirectoryReady();
	}
	
	public boolean isSupportVolt(){
		return manager.isSupportVolt();
	}
	public int getVolt(){
		return manager.getVolt();
	}
	
	public void setSendGetCardInfo(boolean b){
		manager.setSendGetCardInfo(b);
	}

	
	public void powerOff(){
		manager.powerOff();
	}

	
	/**
	 * Adds to the list rather than replacing it, so several Handlers can receive disk events.
	 */
	public void setUdiskEventHandlers( Handler handlers ){
		udiskEventHandlers.add(handlers);
	}
	public void removeUdiskEventHandlers( Handler handlers ){
		udiskEventHandlers.remove(handlers);
	}

	public void onUdiskReceiveReadParameter(byte[] data){

		for (Handler handler : udiskEventHandlers) {
			// obj is the same byte array the manager passed in.
			Message msg = handler.obtainMessage( UDISK_MSG_GET_READ_PARAMETER , data);
			handler.sendMessage(msg);
		}
	}

	public void onUdiskDisconnection(){

		for (Handler handler : udiskEventHandlers) {
			Message msg = handler.obtainMessage( UDISK_MSG_DEVICE_DISCONNECT );
			handler.sendMessage(msg);
		}
	}

	public void onUdiskWriteParameterDone(){

		for (Handler handler : udiskEventHandlers) {
			Message msg = handler.obtainMessage( UDISK_MSG_WRITE_PARAMETER_DONE );
			handler.sendMessage(msg);
		}
	}

	public void onUdiskLinkClose(){

		for (Handler handler : udiskEventHandlers) {
			Message msg = handler.obtainMessage( UDISK_MSG_DEVICE_LINK_CLOSE );
			handler.sendMessage(msg);
		}
	}

	public void onPermissionState(){

		for (Handler handler : udiskEventHandlers) {
			Message msg = handler.obtainMessage( UDISK_MSG_PERMISSION_STATE );
			handler.sendMessage(msg);
		}
	}

	public void onPermissionStateFinish(){

		for (Handler handler : udiskEventHandlers) {
			Message msg = handler.obtainMessage( UDISK_MSG_PERMISSION_END );
			handler.sendMessage(msg);
		}
	}

	public void clearBuffer(){
    	
    	if(manager != null ){
    		manager.clearBuffer();
    	}
    	
    }
    public FileSizeInfo calculateFileUseSize(String name, long size){

        return manager.calculateFileUseSize(name,size);
    }
    
    public long getFreeSize(){
    	return manager.getFreeSize();
    }
    
	public boolean isUdiskSupportPassword(){
		return manager.isUdiskSupportPassword();
	}
	
	public String getUdiskFirmwareVersion(){
		
		if (manager.device == null)
        	return "";
        
        // Empty without a device; otherwise the version comes from the manager, not the device
        // object.
        return manager.getUdiskFwVersion();
        
	}
    
    public String getUdiskPassword(){
    	return manager.getUdiskPassword();
    }
    
    public void setPassword( String password ){  	
    	manager.udiskSendWriteParameterPacket(2 , password );    	
    }
	

    // 刪除檔案結果的接口
    public void setdeleteHandler(Handler handler){
		 this.deleteHandler = handler;
    }
    public void clrDeleteHandler(){
    	 deleteHandler = null;
    }

	@Override
	public void onDeleteFileResult(int cmd,int success,int amount){
		// Dropped when no delete Handler is set; unlike the other groups, the what code is
		// whatever the manager passes as cmd.
		if(deleteHandler != null){
			// cmd is forwarded as what, success and amount as arg1 and arg2.
			Message msg=deleteHandler.obtainMessage(cmd, success, amount);
			deleteHandler.sendMessage(msg);
		}
		
	}
	
	public void onUdiskRemove(){
		// Card removal and insertion use codes 7 and 6, after the permission codes 4 and 5.
		for (Handler handler : udiskEventHandlers) {
			Message msg = handler.obtainMessage( UDISK_MSG_SD_REMOVE );
			handler.sendMessage(msg);
		}
	}

	public void onUdiskInsert(){

		for (Handler handler : udiskEventHandlers) {
			Message msg = handler.obtainMessage( UDISK_MSG_SD_INSERT );
			handler.sendMessage(msg);
		}
	}

	public void closeAccessory(){

		// Skips when closeDevice has already cleared manager.
		if(manager != null){
			manager.closeAccessory();
		}

	}

	@Override
	public void onFsInitialProgress(int step){
		
		// Example: step 1 (MBR read) arrives as what 1, and step 4 (FS_INIT_STEP_READ_ALL_DONE)
		// marks the end; with no Handler set the step is lost.
		if(fsInitialHandler != null){
			Message msg=fsInitialHandler.obtainMessage(step);
			fsInitialHandler.sendMessage(msg);
		}
		
	}

	/**
	 * Single slot; a new Handler replaces the previous one.
	 */
	public void setFsInitHandler(Handler fsInitHandler){
		this.fsInitialHandler = fsInitHandler;
	}
	
	public void removeFsInitHandler(){
		fsInitialHandler = null;
	}

	public void setThumbnailSize(int width , int height ){
		manager.setThumbnailSize( width , height );
	}

	public void setThumbnailToCache(Bitmap thumbnailImage , FsDirectoryEntry file ){
		manager.setThumbnailToCache( thumbnailImage , file );
	}

	/**
	 * Reads StorageManager's volume list through reflection and returns the path of the first
	 * volume whose removable flag equals is_removable. Returns null when none matches or one of
	 * the caught reflection exceptions occurs; other runtime exceptions are not caught here and
	 * reach the caller.
	 */
	public static String getStoragePath(Context mContext, boolean is_removable) { 
	    StorageManager mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE); 
	    Class<?> storageVolumeClazz = null;
	    try {
	        storageVolumeClazz = Class.forName("android.os.storage.StorageVolume"); 
	        Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList"); 
	        Method getPath = storageVolumeClazz.getMethod("getPath");
	        Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
	        Object result = getVolumeList.invoke(mStorageManager);
	        final int length = Array.getLength(result);
	        for (int i = 0; i < length; i++) {
	            Object storageVolumeElement = Array.get(result, i);
	            String path = (String)getPath.invoke(storageVolumeElement);
	            boolean removable = (Boolean)isRemovable.invoke(storageVolumeElement);
	            // Example: with is_removable false and volumes listed as [internal, SD card], the
	            // first, non-removable one is chosen.
	            if (is_removable == removable) {
	                return path;
	            }
	        }
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    } catch (NoSuchMethodException e) {
	        e.printStackTrace();
	    } catch (IllegalAccessException e) {
	        e.printStackTrace();
	    } catch (IllegalArgumentException e) {
	        e.printStackTrace();
	    } catch (InvocationTargetException e) {
	        e.printStackTrace();
	    }
	    return null;
	}

	public void setEnableThumbnailCache(boolean enable){
		manager.setEnableThumbnailCache(enable);
	}
}
