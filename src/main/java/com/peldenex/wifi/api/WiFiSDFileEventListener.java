package com.peldenex.wifi.api;

import android.graphics.Bitmap;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.nio.ByteBuffer;

/**
 *  Notify the SD event to File Listener. 
 */
public interface WiFiSDFileEventListener {

	/**
	 * WiFi SD file is loaded
	 * @param file the file
	 */
	public void onFileLoaded(FsDirectoryEntry file, Bitmap thumbnail,ByteBuffer buffer);
	
	/**
	 * WiFi SD file thumbnail is loaded
	 * @param file the file
	 */
	public void onThumbnailImageLoaded(FsDirectoryEntry file, Bitmap thumbnail);

	/**
	 * WiFi SD file is loading
	 */
	public void onFileLoading(FsDirectoryEntry file, long len, float value);

	/**
	 * WiFi SD file loading error
	 */
	public void onFileLoadingError(FsDirectoryEntry file, int error, String errorMsg);

	/**
	 * Only the directory is passed, so the listener must look the new file up in it.
	 */
	public void onScanNewFile(FsDirectory directory);
}
