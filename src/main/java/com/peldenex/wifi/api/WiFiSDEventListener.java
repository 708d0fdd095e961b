package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.WiFiInfo;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

/**
 *  Notify the SD event to User. 
 */
public interface WiFiSDEventListener {

	/**
	 * WiFi SD device is found
	 * @param device the device
	 */
	public void onDeviceFound(WiFiSDDevice device);
	
	/**
	 * WiFi SD device creates a error
	 * @param errorCode the code of the device error
	 * @param errorMsg the message of the device error
	 */
	public void onDeviceError(int errorCode, String errorMsg);

	/**
	 * WiFi SD no any packet received
	 */
	public void onNoReceivePacket();

	/**
	 * WiFi SD file system is constructed.
	 * @param file the file system.
	 */
	public void onFileSystemConstructed(WiFiSDFileSystem file) ;
	
	/**
	 * This method is called when the root directory is ready. Use the provided {@link FsDirectory} 
	 * to navigate around the file system.
	 * @param rootDirectory the contents of the root directory
	 */
	public void onRootDirectoryReady(FsDirectory rootDirectory);

	/**
	 * This method is called when a directory is ready.
	 * @param directory the directory entry
	 */
	public void onDirectoryReady(FsDirectoryEntry directory);

	/**
	 * Notify sd content change
	 */
	public void onSDDataUpdated();
	
	/**
	 * Return the file write thread is done
	 * @param file the file written
	 */
	public void onFileWriteDone(FsFile file);
	
	/**
	 * Return the file write error
	 * @param errorCode the error code
	 * @param fileName the file name
	 */
	public void onFileWriteError(int errorCode, String fileName);

	/**
	 * Return the file delete result
	 */
	public void onDeleteFileResult(int errorCode, int fileIndex, int status);

	/**
	 * Return the new add file 
	 * @param file the file added 
	 */
	public void onAddFileResult(FsDirectoryEntry file);
	

	/**
	 * Both callbacks take no arguments, so the listener gets no detail about the inserted or
	 * removed medium.
	 */
	public void onUdiskInsert();
	public void onUdiskRemove();
	/**
	 * The value is passed as given by the caller; this interface sets no range for it.
	 */
	public void onFsInitialProgress(int percentageIndex);
	/**
	 * Notify the authentication result
	 */
	public void onAutehenticateResult(int result);

	/**
	 * WiFi SD module AP/STA mode is changed
	 */
	public void onWiFiOPModeChanged();
	
	/**
	 * WiFi SD module informations are received, including module version
	 * @param wifiInfo wifi and device info 
	 */
	public void onWiFiInfoReceived(WiFiInfo wifiInfo) ;
}
