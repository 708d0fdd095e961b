package com.peldenex.wifi.api;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.FileSystem;
import de.zalteno.fs.FileSystemFactory;
import de.zalteno.fs.exfat.ExFatFileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * 
 * Represents the WiFi SD device connected via Wi-Fi
 *
 */
public class WiFiSDDevice implements BlockDevice {
	
	public static final String DEVICE_READ_DATA_ERROR_MSG = "error on reading SD data";
	public static final int DEVICE_READ_DATA_ERROR = 100;
	/**
	 * Codes 101 and 102 share the same message text; only the code tells them apart.
	 */
	public static final String DEVICE_FILESYSTEM_ERROR_MSG = "unformated SD card";
	public static final int DEVICE_FILESYSTEM_ERROR = 101;
	public static final String DEVICE_UNFORMATTED_ERROR_MSG = "unformated SD card";
	public static final int DEVICE_UNFORMATTED_ERROR = 102;	
	private static final String TAG = "shun_WiFiSDDevice";
	
	// ip address of the device
	private String ip;
	// mac address
	private String macAddress;
	// firmware version 
	private String firmwareVersion;
	// Sub version
	private String subVersion;
	/**
	 * Assumed to be 4 until setMajorVersion is called.
	 */
	private int majorVersion = 4;
	// device interface ("SD" or "CF")
	private String deviceInterface;
	// card capacity in sectors
	private long capacity;
	// AP/STA mode
	private boolean isAPMode = true; 
	
	public boolean isExFat;
	private boolean isFragmentMode = false;

	private boolean loadFsiInfo = false;
	private int sectorSize = WiFiSDDevice.DEFAULT_SECTOR_SIZE;
	
	public FileSystem fs;
	private boolean closed;
	private boolean getRootDirectory = false;
	
	
	public ByteBuffer bpb = ByteBuffer.allocate(1024);
	int bpbLBA;
	
	public WiFiSDFileSystem fileSystem = new WiFiSDFileSystem();
	
	/**
	 * Sets the IP address. The IP address is used as identification. 
	 */
	public void setIP(String ip) {
		this.ip = ip;
	}
	
	public String getIPString() {
		return this.ip;
	}
	
	public InetAddress getIP() {
		try {
			return InetAddress.getByName(this.ip);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public boolean getRootDirectoryReady() {
		return getRootDirectory;
	}
	
	/**
	 * Sets the MAC address
	 * @param macAddress the MAC address (ex. 00:11:22:33:44:55)
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public String getMacAddress() {
		return this.macAddress;
	}
	
	public void setFirmwareVersion(String version) {
		this.firmwareVersion = version;
	}
	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}
	public void setSubVersion(String version) {
		this.subVersion = version;
	}
	public String getSubVersion() {
		return this.subVersion;
	}
	public void setAPMode(boolean isAP) {
		this.isAPMode = isAP;
	}	
	public boolean getAPMode() {
		return this.isAPMode;
	}
	public void setFragmentMode(boolean fragmentMode) {
		this.isFragmentMode = fragmentMode;
	}
	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}
	public int getMajorVersion() {
		return this.majorVersion;
	}
	public void setDeviceInterface(String deviceInterface) {
		this.deviceInterface = deviceInterface;
	}
	
	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}	
	public long getCapacity() {
		return this.capacity;
	}	
	public int getWiFiVersion() {
		// Requires setDeviceInterface first; a null interface throws here. "SD" or "CF" give 2,
		// any other value 1.
		if (deviceInterface.equals("SD") || deviceInterface.equals("CF")){
			return 2;
		}else {
			return 1;
		}
	}
	
	/**
	 * Prints information of the device to debug output
	 */
	public void printInfo() {
		DXTdebug.debug_trace("*********************************");
		DXTdebug.debug_trace("Device:");
		DXTdebug.debug_trace("  ip=" + ip);
		DXTdebug.debug_trace("  mac=" + macAddress);
		DXTdebug.debug_trace("  interface=" + deviceInterface);
		DXTdebug.debug_trace("  firmware version=" + firmwareVersion);
		DXTdebug.debug_trace("  capacity=" + capacity + " (0x" + Long.toHexString(capacity) + ")" );
		DXTdebug.debug_trace("  apMode=" + isAPMode );
		DXTdebug.debug_trace("*********************************");
	}

//  ------  IMPLEMENTATION of the BlockDevice interface ------------------------------------------------------------
	
	/**
	 * Returns the capacity of the block device in bytes.
	 * @return capacity of the device in bytes
	 */
	@Override
	public long getSize() {
		this.checkClosed();
		// Sectors times sector size, in long, e.g. 7,744,512 sectors * 512 = 3,965,190,144 bytes.
		return (capacity * sectorSize);
	}

	static public final int DEFAULT_SECTOR_SIZE = 512;
	
	/**
	 * Reads data from the WiFi SD device.
	 * 
	 * @param offset the offset on the disk at which to start reading in byte.
	 * @param destination the buffer to write the read data to
	 * @throws java.io.IOException on read error
	 * @throws IllegalArgumentException if a file system exists and {@code offset > getSize()}
	 */
	@Override
	public void read(long offset, ByteBuffer destination) throws IOException {
		this.checkClosed();
		// Bounds are checked only once fs exists, so reads during FileSystemFactory.create are
		// unchecked. Only the start offset is tested, and offset == getSize() passes.
		if (fs!=null) {
			if(offset > getSize()) {
				throw new IllegalArgumentException();
			}
		}
		WiFiSDManager.readData(offset, destination);
	}
	
	/**
	 * Transfers data from the device directly to the output stream
	 */
	@Override
	public void readTo(OutputStream dest, long offset, long len) throws IOException {
		this.checkClosed();
		// The range may end exactly at getSize(); one byte past it throws.
		if (offset + len > getSize()) {
			throw new IllegalArgumentException();
		}
		WiFiSDManager.readDataTo(this, dest, offset, len);
	}

	/**
	 * Writes data to the WiFi SD device
	 * @param offset the byte-offset on the disk at which to start writing
	 * @param source the data to be written
	 * @throws java.io.IOException on write error
	 * @throws IllegalArgumentException if the data would end beyond {@code getSize()}
	 */
	@Override
	public void write(long offset, ByteBuffer source) throws IOException {
		this.checkClosed();
		// The end may equal getSize(); e.g. offset 1024 with 512 bytes remaining needs a size of
		// at least 1536.
		if (offset + source.remaining() > getSize()) {
	        throw new IllegalArgumentException(
	             "offset=" + offset
	                + ", length=" + source.remaining()
	                + ", size=" + getSize());
	    }	
	    WiFiSDManager.writeData(offset, source);
	}

	@Override
	public void flush() throws IOException {
		// Writes go straight to WiFiSDManager.writeData, so nothing is buffered here.
		this.checkClosed();
	}

	@Override
	public int getSectorSize() {
		this.checkClosed();
		return this.sectorSize;
	}

	@Override
	public boolean isReadOnly() {
		// Always writable, so constructFileSystem opens the file system read-write.
		return false;
	}

	@Override
	public void close() throws IOException {
		// Only sets a flag: afterwards getSize, read, readTo, write, flush and getSectorSize throw
		// IllegalStateException. Nothing reopens the device.
		this.closed = true;
	}

	@Override
	public boolean isClosed() {
		return this.closed;
	}
	
	private void checkClosed() {
		if (this.closed) {
			throw new IllegalStateException("device already closed");
		}
	}
	
	/**
	 * fs.reset() must run before fs is nulled. An IOException there is printed and the reset
	 * continues. fileSystem gets a new instance, so holders of the old one keep a stale object.
	 */
	public void resetdevice() {
		bpbLBA = 0;
		loadFsiInfo = false;
		try {
			if(fs!=null)resetFileSystem();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//reset the file system
		fs = null;
		isExFat=false;
		getRootDirectory = false;
		fileSystem = null;
		
		fileSystem = new WiFiSDFileSystem() ;
	}
	void resetFileSystem() throws IOException{
		DXTdebug.debug_trace("running...");
		fs.reset();
	}
	
	public void constructExFileSystem() throws IOException {
		fs = new ExFatFileSystem(this, this.isReadOnly());
		getRootDirectory = true;
	}
	
	/**
	 * This method creates a file system on the WiFi SD device.
	 * 
	 */
	public void constructFileSystem() throws IOException {
		DXTdebug.debug_trace("DXT: constructFileSystem start!");
		try{
			// fs is still null while create reads the boot data, so read() skips its bound check
			// during this call.
			fs = FileSystemFactory.create(this, this.isReadOnly());
			// Free-cluster info is read once; later constructions skip it until resetdevice clears
			// loadFsiInfo.
			if (!loadFsiInfo) {
				DXTdebug.debug_brian("Get FSI Info");
				fs.getFreeClusterCnt();
				fs.getNextFreeCluster();
				loadFsiInfo = true;
				DXTdebug.debug_brian("Get FSI Info Done");
			}
			getRootDirectory = true;
		} catch(Exception ex) {
			DXTdebug.debug_exception("DXT: constructFileSystem failed!");
			// Every failure becomes an IOException without the cause. Only "file already exists"
			// keeps its message; anything else reads "unknown file format".
			if ("file already exists".equals(ex.getMessage())) {				
				throw new IOException(ex.getMessage());
			}else{
				throw new IOException("unknown file format");
			}
			
		}
		DXTdebug.debug_trace("DXT: constructFileSystem completed!");
	}
	
	public int getSectionSize() {
		return isFragmentMode?14:2;
	}
	public boolean isFragmentMode() {
		return isFragmentMode;
	}

}
