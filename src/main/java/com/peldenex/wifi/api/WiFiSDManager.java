package com.peldenex.wifi.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.preference.PreferenceManager;

import com.peldenex.wifi.aoa.AccessoryEngine;
import com.peldenex.wifi.aoa.UdiskAbstraction;
import com.peldenex.wifi.aoa.UdiskEventListener;
import com.peldenex.wifi.aoa.UdiskReceiveHeaderPacket;
import com.peldenex.wifi.aoa.UdiskReceiveReadPacket;
import com.peldenex.wifi.aoa.UdiskSendPacket;
import com.peldenex.wifi.protocol.AuthenticatePacket;
import com.peldenex.wifi.protocol.CardInfoPacket;
import com.peldenex.wifi.protocol.DXTPacket;
import com.peldenex.wifi.protocol.DXTProtocolAbstraction;
import com.peldenex.wifi.protocol.DataPacket;
import com.peldenex.wifi.protocol.GetCardInfoPacket;
import com.peldenex.wifi.protocol.PasswordTypePacket;
import com.peldenex.wifi.protocol.PowerControlPacket;
import com.peldenex.wifi.protocol.QueryWiFiInfoPacket;
import com.peldenex.wifi.protocol.ReadDataPacket;
import com.peldenex.wifi.protocol.SetWiFiInfoPacket;
import com.peldenex.wifi.protocol.SwapWiFiOPModePacket;
import com.peldenex.wifi.protocol.Utility;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoPacket;
import com.peldenex.wifi.protocol.WiFiOPModeChangedPacket;
import com.peldenex.wifi.protocol.WriteDataAckPacket;
import com.peldenex.wifi.protocol.WriteDataPacket;
import com.peldenex.wifi.protocol.WriteDataStartAckPacket;
import com.peldenex.wifi.protocol.WriteDataStartPacket;
import com.peldenex.wifi.protocol.WriteDataStatusPacket;
import com.peldenex.wifi.protocol.WriteDataStatusResponsePacket;
import com.peldenex.wifi.protocol.WriteDataStopAckPacket;
import com.peldenex.wifi.protocol.WriteDataStopPacket;
import com.peldenex.wificloud.WiFiSDConfiguration;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.exfat.ExFatFileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The core of the app behind DXTWiFiSD: one card (WiFiSDDevice) at a time, reached over Wi-Fi
 * (UDPReceiver and the protocol packets) or over the USB accessory. The static readData,
 * readDataTo and writeData go to whichever transport holds the device.
 */
public class WiFiSDManager implements InfoPacketListener, DataPacketListener, NewDataInCardPacketListener,
		UDPReceiver.AnyPacketListener, UDPReceiver.PasswordTypePacketListener, UDPReceiver.WiFiInfoPacketListener,
		UDPReceiver.WiFiOPModeChangedPacketListener, UDPReceiver.WriteDataListener {

	public interface VideoFileListener {
		public void onStreamingModeCallback(FsDirectoryEntry file, boolean streamable);
	}

	private static final int SECTOR = WiFiSDDevice.DEFAULT_SECTOR_SIZE;
	// at most this many sectors per ReadDataPacket
	private static final int MAX_READ_SECTORS = 64;
	// a request not answered within this time is asked again, up to the retry limit
	private static final int RESEND_TIMEOUT = 300;
	private static final int RETRY_LIMIT = 10;
	// polling: WSD every 2 s, and the card counts as silent after 6 s without any packet
	private static final int POLLING_PERIOD = 2000;
	private static final int SILENCE_TIME = 6000;
	// PasswordTypePacket byte 14: 1 = the account was accepted, 0 = refused
	private static final int PASSWORD_ACCEPTED = 1;
	// WriteDataToFile errors: 1 = the card is full (UploadingDialog), 2 = any other failure
	private static final int WRITE_ERROR_DISK_FULL = 1;
	private static final int WRITE_ERROR_FAILED = 2;
	private static final int LOAD_CHUNK = 131072;

	static final int TRANSPORT_WIFI = 0;
	static final int TRANSPORT_USB = 1;

	private static WiFiSDManager manager;

	public WiFiSDDevice device;

	private Context context;
	// which transport holds the device
	int transport = TRANSPORT_WIFI;

	private CopyOnWriteArrayList<WiFiSDEventListener> eventListeners = new CopyOnWriteArrayList<WiFiSDEventListener>();
	private CopyOnWriteArrayList<WiFiSDFileEventListener> fileListeners = new CopyOnWriteArrayList<WiFiSDFileEventListener>();
	private CopyOnWriteArrayList<VideoFileListener> videoListeners = new CopyOnWriteArrayList<VideoFileListener>();

	private UDPReceiver receiver;
	private InetAddress cardAddress;
	private int cardPort;
	private String username;
	private String password;
	private String myIpAddr;
	private String folder;
	private CardInfoPacket lastCardInfo;
	private volatile boolean mounting = false;

	private ExecutorService fsExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService loadExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService thumbExecutor = Executors.newSingleThreadExecutor();
	private ScheduledExecutorService pollExecutor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> polling;
	private boolean sendGetCardInfo = true;
	private volatile long lastReceiveTime;
	private volatile boolean silenceReported = false;

	private HashSet<FsDirectoryEntry> canceledDirectories = new HashSet<FsDirectoryEntry>();
	private volatile boolean loadingCanceled = false;

	private int thumbnailWidth = 160;
	private int thumbnailHeight = 120;
	private boolean thumbnailCache = true;
	private boolean shootAndView = false;
	private int shotWidth = 640;
	private int shotHeight = 480;

	private long writeFileStartTime = 0;
	private long firstWrDateTime = 0;

	// sector reading: one request at a time (readSerial), its state guarded by readLock
	private final Object readSerial = new Object();
	private final Object readLock = new Object();
	private ReadDataPacket readPacket;
	private int readTransferID;
	private long readLba;
	private byte[] readBuf;
	private int readOff;
	private boolean[] readGot;
	private int readMissing;

	// writing: one transfer at a time, answers guarded by writeLock
	private final Object writeLock = new Object();
	private int writeTransID;
	private boolean ackArrived;
	private int ackRetryIndex;
	private int ackWriteEnable;
	private WriteDataStartAckPacket startAck;
	private WriteDataStopAckPacket stopAck;

	/**
	 * The one manager; with create false, null when none exists yet.
	 */
	public static WiFiSDManager defaultWiFiSDManager(Context context, boolean create) {
		if (manager == null && create) {
			manager = new WiFiSDManager(context);
		}
		return manager;
	}

	private WiFiSDManager(Context context) {
		this.context = context;
		folder = PreferenceManager.getDefaultSharedPreferences(context).getString(WiFiSDConfiguration.PREF_LOCAL_PATH,
				WiFiSDConfiguration.DEFAULT_LOCAL_PATH);
	}

	public void addEventListener(WiFiSDEventListener l) {
		eventListeners.add(l);
	}

	public void addFileEventListener(WiFiSDFileEventListener l) {
		fileListeners.add(l);
	}

	public void addVideoFileListener(VideoFileListener l) {
		videoListeners.add(l);
	}

	///////////////////////////////////////////////////////////////////
	// Wi-Fi session

	/**
	 * Binds the app's UDP port (preference PREF_LOCAL_PORT, default 0 = any free port) and asks the
	 * card at ip, port PREF_CARD_PORT (default 7000), for its info with "WSD" (unicast). The answer
	 * builds the device; login and mounting follow.
	 */
	public void start(String ip, String user, String password) throws IOException {
		setUserAccount(user, password);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		cardPort = Integer.parseInt(prefs.getString(WiFiSDConfiguration.PREF_CARD_PORT, "7000"));
		int localPort = Integer.parseInt(prefs.getString(WiFiSDConfiguration.PREF_LOCAL_PORT, "0"));
		cardAddress = InetAddress.getByName(ip);
		if (receiver == null) {
			receiver = new UDPReceiver(localPort);
			receiver.setMyIpAddr(myIpAddr);
			receiver.addAnyPacketListener(this);
			receiver.addInfoPacketListener(this);
			receiver.addDataPacketListener(this);
			receiver.addNewDataPacketListener(this);
			receiver.addPasswordTypePacketListener(this);
			receiver.addWiFiInfoPacketListener(this);
			receiver.addWiFiOPModeChangedPacketListener(this);
			receiver.addWriteDataListener(this);
		}
		send(new GetCardInfoPacket());
	}

	/**
	 * Replies come back to the app's port because every request leaves through the receiver's
	 * socket.
	 */
	private void send(DXTPacket p) throws IOException {
		UDPReceiver r = receiver;
		if (r == null || cardAddress == null) {
			throw new IOException("no card");
		}
		r.getSocket().send(new DatagramPacket(p.getByteArray(), p.getLength(), cardAddress, cardPort));
	}

	public void receiveAnyPacket() {
		lastReceiveTime = System.currentTimeMillis();
		silenceReported = false;
	}

	public void receiveCardInfoPacket(CardInfoPacket p) {
		lastCardInfo = p;
		if (device != null) {
			// a repeated card info (polling) only keeps the link alive
			return;
		}
		WiFiSDDevice d = new WiFiSDDevice();
		d.setIP(p.getSDCardIP());
		d.setMacAddress(p.getSDCardMacAddress());
		d.setDeviceInterface(p.getSDCardInterface());
		d.setFirmwareVersion(p.getWifiFirmwareVersion());
		d.setSubVersion(p.getSubVersion());
		d.setCapacity(p.getSDCardCapacity());
		d.setAPMode(p.getAPMode());
		d.setFragmentMode(p.isFragmentMode());
		d.setMajorVersion(p.getMajorVersion());
		d.printInfo();
		readPacket = new ReadDataPacket(d.isFragmentMode());
		transport = TRANSPORT_WIFI;
		device = d;
		for (WiFiSDEventListener l : eventListeners) {
			l.onDeviceFound(d);
		}
		authenticate(username, password);
	}

	public void authenticate(String user, String password) {
		try {
			send(new AuthenticatePacket(user, password));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void receivePasswordTypePacket(PasswordTypePacket p) {
		int type = p.getPasswordType();
		for (WiFiSDEventListener l : eventListeners) {
			l.onAutehenticateResult(type);
		}
		if (type == PASSWORD_ACCEPTED && device != null && device.fs == null && !mounting) {
			mounting = true;
			// reading needs this receiver thread, so the file system is built on another one
			fsExecutor.execute(new Runnable() {
				public void run() {
					mount(true);
					mounting = false;
				}
			});
		}
	}

	/**
	 * Finds the boot sector (at LBA 0, or the first partition of an MBR), then builds the file
	 * system. With initial false (re-reading the card) no progress or root callbacks are fired.
	 */
	private boolean mount(boolean initial) {
		WiFiSDDevice d = device;
		try {
			byte[] sector = new byte[SECTOR];
			readSectors(0, 1, sector);
			if (initial) fireFsInitialProgress(DXTWiFiSD.FS_INIT_STEP_READ_MBR_DONE);
			int bpbLBA = 0;
			WiFiSDFileSystem fileSystem = WiFiSDFileSystem.createWithBPB(sector);
			if (fileSystem == null && sector[510] == 0x55 && sector[511] == (byte) 0xAA && sector[0x1C2] != 0) {
				// MBR: the first partition's start LBA
				bpbLBA = (int) Utility.byteArrayToUInt_4_LittleEndien(sector, 0x1C6);
				readSectors(bpbLBA, 1, sector);
				fileSystem = WiFiSDFileSystem.createWithBPB(sector);
			}
			if (initial) fireFsInitialProgress(DXTWiFiSD.FS_INIT_STEP_READ_BPB_DONE);
			if (fileSystem == null) {
				fireDeviceError(WiFiSDDevice.DEVICE_UNFORMATTED_ERROR, WiFiSDDevice.DEVICE_UNFORMATTED_ERROR_MSG);
				return false;
			}
			// from here on readData and writeData are relative to the boot sector
			d.bpbLBA = bpbLBA;
			d.bpb.clear();
			d.bpb.put(sector);
			d.fileSystem = fileSystem;
			try {
				if (fileSystem.isExFAT()) {
					d.isExFat = true;
					d.constructExFileSystem();
				} else {
					d.constructFileSystem();
				}
				if (d.fs == null) {
					throw new IOException("unknown file format");
				}
			} catch (IOException e) {
				fireDeviceError(WiFiSDDevice.DEVICE_FILESYSTEM_ERROR, WiFiSDDevice.DEVICE_FILESYSTEM_ERROR_MSG);
				return false;
			}
			if (initial) {
				for (WiFiSDEventListener l : eventListeners) {
					l.onFileSystemConstructed(fileSystem);
				}
				fireFsInitialProgress(DXTWiFiSD.FS_INIT_STEP_READ_ALL_DONE);
				FsDirectory root = d.fs.getRoot();
				for (WiFiSDEventListener l : eventListeners) {
					l.onRootDirectoryReady(root);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			fireDeviceError(WiFiSDDevice.DEVICE_READ_DATA_ERROR, WiFiSDDevice.DEVICE_READ_DATA_ERROR_MSG);
			return false;
		}
	}

	private void fireFsInitialProgress(int step) {
		for (WiFiSDEventListener l : eventListeners) {
			l.onFsInitialProgress(step);
		}
	}

	private void fireDeviceError(int code, String msg) {
		for (WiFiSDEventListener l : eventListeners) {
			l.onDeviceError(code, msg);
		}
	}

	public void closeDevice() {
		enablePollingWSD(false);
		if (receiver != null) {
			receiver.close();
			receiver = null;
		}
		if (device != null) {
			try {
				device.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			device = null;
		}
		closeAccessory();
		fsExecutor.shutdownNow();
		loadExecutor.shutdownNow();
		thumbExecutor.shutdownNow();
		pollExecutor.shutdownNow();
		// the next defaultWiFiSDManager starts afresh
		if (manager == this) {
			manager = null;
		}
	}

	public void setUserAccount(String user, String password) {
		this.username = user;
		this.password = password;
		try {
			DXTProtocolAbstraction.setUsername(user);
			DXTProtocolAbstraction.setPassword(password);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setMyIpAddr(String ip) {
		myIpAddr = ip;
		if (receiver != null) {
			receiver.setMyIpAddr(ip);
		}
	}

	public String getMyIpAddress() {
		return myIpAddr;
	}

	public void updateFolder(String folder) {
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isSupportVolt() {
		return lastCardInfo != null && lastCardInfo.isSupportVolt();
	}

	public int getVolt() {
		return lastCardInfo == null ? 0 : lastCardInfo.getVolt();
	}

	///////////////////////////////////////////////////////////////////
	// Sectors

	/**
	 * Fills dst (position to limit) with the card's bytes from offset, relative to the boot sector.
	 */
	static void readData(long offset, ByteBuffer dst) throws IOException {
		WiFiSDManager m = manager;
		if (m == null || m.device == null) {
			throw new IOException(WiFiSDDevice.DEVICE_READ_DATA_ERROR_MSG);
		}
		// bpbLBA is taken under the read lock, so a re-read of the card (remount) is not crossed
		synchronized (m.readSerial) {
			m.read(offset + m.device.bpbLBA * (long) SECTOR, dst);
		}
	}

	static void readDataTo(WiFiSDDevice dev, OutputStream out, long offset, long len) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate((int) Math.min(len, LOAD_CHUNK));
		while (len > 0) {
			buf.clear();
			buf.limit((int) Math.min(len, buf.capacity()));
			readData(offset, buf);
			out.write(buf.array(), 0, buf.position());
			offset += buf.position();
			len -= buf.position();
		}
	}

	static void writeData(long offset, ByteBuffer src) throws IOException {
		WiFiSDManager m = manager;
		if (m == null || m.device == null) {
			throw new IOException("no card");
		}
		offset += m.device.bpbLBA * (long) SECTOR;
		if (m.transport == TRANSPORT_USB) {
			m.udiskWrite(offset, src);
		} else {
			m.wifiWrite(offset, src);
		}
	}

	private void read(long offset, ByteBuffer dst) throws IOException {
		int len = dst.remaining();
		if (len == 0) {
			return;
		}
		int skip = (int) (offset % SECTOR);
		int count = (skip + len + SECTOR - 1) / SECTOR;
		byte[] buf = new byte[count * SECTOR];
		readSectors(offset / SECTOR, count, buf);
		dst.put(buf, skip, len);
	}

	private void readSectors(long lba, int count, byte[] buf) throws IOException {
		if (transport == TRANSPORT_USB) {
			udiskReadSectors(lba, count, buf);
			return;
		}
		if (lba + count > device.getCapacity()) {
			throw new IOException(WiFiSDDevice.DEVICE_READ_DATA_ERROR_MSG);
		}
		synchronized (readSerial) {
			for (int done = 0; done < count; done += MAX_READ_SECTORS) {
				wifiReadSectors(lba + done, Math.min(MAX_READ_SECTORS, count - done), buf, done * SECTOR);
			}
		}
	}

	/**
	 * One ReadDataPacket; the card answers with DataPackets of getSectionSize() sectors each. What
	 * has not come after RESEND_TIMEOUT is asked again, run by run, with the same transfer ID.
	 */
	private void wifiReadSectors(long lba, int count, byte[] buf, int off) throws IOException {
		synchronized (readLock) {
			readPacket.setMaxLBA(device.getCapacity() - 1);
			readPacket.incrementTransferID();
			readTransferID = readPacket.getTransferID();
			readLba = lba;
			readBuf = buf;
			readOff = off;
			readGot = new boolean[count];
			readMissing = count;
			try {
				requestSectors(lba, count);
				int retry = 0;
				while (readMissing > 0) {
					int before = readMissing;
					readLock.wait(RESEND_TIMEOUT);
					if (readMissing == 0 || readMissing < before) {
						continue;
					}
					if (++retry > RETRY_LIMIT) {
						throw new IOException(WiFiSDDevice.DEVICE_READ_DATA_ERROR_MSG);
					}
					for (int i = 0; i < count; ) {
						if (readGot[i]) {
							i++;
							continue;
						}
						int j = i;
						while (j < count && !readGot[j]) j++;
						requestSectors(lba + i, j - i);
						i = j;
					}
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			} finally {
				readGot = null;
				readBuf = null;
			}
		}
	}

	private void requestSectors(long lba, int count) throws IOException {
		readPacket.setLBA(lba);
		readPacket.setSecotrs(count);
		send(readPacket);
	}

	public void receiveDataPacket(DataPacket p) {
		synchronized (readLock) {
			if (readGot == null || p.getTransferID() != readTransferID) {
				return;
			}
			long first = (p.getLBA() & 0xFFFFFFFFL) - readLba;
			int n = Math.min(p.getCount(), p.getDataLength() / SECTOR);
			for (int i = 0; i < n; i++) {
				long index = first + i;
				int from = p.getDataOffset() + i * SECTOR;
				if (from + SECTOR > p.getLength()) {
					break;
				}
				if (index < 0 || index >= readGot.length || readGot[(int) index]) {
					continue;
				}
				System.arraycopy(p.getByteArray(), from, readBuf, readOff + (int) index * SECTOR, SECTOR);
				readGot[(int) index] = true;
				readMissing--;
			}
			if (readMissing == 0) {
				readLock.notifyAll();
			}
		}
	}

	/**
	 * Stop-and-wait: one WriteDataPacket (at most getSectionSize() sectors, carrying its own LBA and
	 * offset within the sector), then the card's ack; its retry index says which packet comes next.
	 * Without an ack the status is asked (chkPreWriteStatus) and the write goes on from there.
	 */
	private void wifiWrite(long offset, ByteBuffer src) throws IOException {
		int size = device.getSectionSize() * SECTOR;
		byte[] data = new byte[src.remaining()];
		src.get(data);
		int total = (data.length + size - 1) / size;
		synchronized (writeLock) {
			WriteDataPacket.incrementTransferId();
			writeTransID = WriteDataPacket.getTransId() & 0xFFFF;
			WriteDataPacket[] packets = new WriteDataPacket[total];
			for (int i = 0; i < total; i++) {
				long pos = offset + (long) i * size;
				packets[i] = new WriteDataPacket(ByteBuffer.wrap(data, i * size, Math.min(size, data.length - i * size)),
						pos / SECTOR, total, i, (int) (pos % SECTOR));
			}
			int next = 0;
			int retry = 0;
			while (next < total) {
				ackArrived = false;
				send(packets[next]);
				waitWriteAnswer();
				if (!ackArrived) {
					chkPreWriteStatus();
				}
				if (ackArrived && ackWriteEnable == 0) {
					throw new IOException("write refused by the card");
				}
				if (ackArrived && ackRetryIndex > next) {
					retry = 0;
					next = ackRetryIndex;
				} else if (++retry > RETRY_LIMIT) {
					throw new IOException("no write acknowledgement");
				} else if (ackArrived) {
					next = ackRetryIndex;
				}
			}
		}
	}

	private void waitWriteAnswer() throws IOException {
		try {
			long end = System.currentTimeMillis() + RESEND_TIMEOUT;
			long left;
			while (!ackArrived && (left = end - System.currentTimeMillis()) > 0) {
				writeLock.wait(left);
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	/**
	 * Asks the card how far the current write transfer has come (WriteDataStatusPacket); its answer
	 * has the layout of a write ack.
	 */
	public void chkPreWriteStatus() throws IOException {
		synchronized (writeLock) {
			ackArrived = false;
			send(new WriteDataStatusPacket());
			waitWriteAnswer();
		}
	}

	public void receiveWriteDataAckPacket(WriteDataAckPacket p) {
		writeAnswer(p.getTransID(), p.getRetryIndex(), p.getWriteEnabled());
	}

	public void receiveWriteDataStatusResponsePacket(WriteDataStatusResponsePacket p) {
		writeAnswer(p.getTransID(), p.getRetryIndex(), p.getWriteEnabled());
	}

	private void writeAnswer(int transID, int retryIndex, int writeEnable) {
		synchronized (writeLock) {
			if (transID != writeTransID) {
				return;
			}
			ackRetryIndex = retryIndex;
			ackWriteEnable = writeEnable;
			ackArrived = true;
			writeLock.notifyAll();
		}
	}

	public void receiveWriteDataStartAckPacket(WriteDataStartAckPacket p) {
		synchronized (writeLock) {
			startAck = p;
			writeLock.notifyAll();
		}
	}

	public void receiveWriteDataStopAckPacket(WriteDataStopAckPacket p) {
		synchronized (writeLock) {
			stopAck = p;
			writeLock.notifyAll();
		}
	}

	/**
	 * Opens a write session; false when the card is busy with another client (or does not answer).
	 */
	static boolean writeSDStart() {
		WiFiSDManager m = manager;
		if (m == null || m.device == null) {
			return false;
		}
		if (m.transport == TRANSPORT_USB) {
			return true;
		}
		return m.wifiWriteStart();
	}

	static void writeSDStop() {
		WiFiSDManager m = manager;
		if (m == null || m.device == null || m.transport == TRANSPORT_USB) {
			return;
		}
		m.wifiWriteStop();
	}

	private boolean wifiWriteStart() {
		synchronized (writeLock) {
			try {
				startAck = null;
				for (int i = 0; i < 3 && startAck == null; i++) {
					send(new WriteDataStartPacket());
					long end = System.currentTimeMillis() + 1000;
					long left;
					while (startAck == null && (left = end - System.currentTimeMillis()) > 0) {
						writeLock.wait(left);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (startAck == null || !startAck.isReadyForWrite()) {
				return false;
			}
			// the session's start time unless setWriteFileStartTime gives one
			writeFileStartTime = System.currentTimeMillis() / 1000 * 1000;
			return true;
		}
	}

	/**
	 * Closes the write session with its start time; the card then tells its other clients
	 * (NewDataInCardPacket).
	 */
	private void wifiWriteStop() {
		synchronized (writeLock) {
			try {
				stopAck = null;
				for (int i = 0; i < 3 && stopAck == null; i++) {
					send(new WriteDataStopPacket(writeFileStartTime));
					long end = System.currentTimeMillis() + 1000;
					long left;
					while (stopAck == null && (left = end - System.currentTimeMillis()) > 0) {
						writeLock.wait(left);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setWriteFileStartTime(long time) {
		writeFileStartTime = time;
	}

	/**
	 * The write-start time of the last NewDataInCardPacket; while none came, the time given by
	 * setFirstWrDateTimeFromAppStart (0 until then).
	 */
	public long getLastWrDateTime() {
		UDPReceiver r = receiver;
		long time = r == null ? 0 : r.getLastWrStartTime();
		return time != 0 ? time : firstWrDateTime;
	}

	public void setFirstWrDateTimeFromAppStart(long time) {
		firstWrDateTime = time;
	}

	public void clearBuffer() {
		// Nothing of the card is cached here
	}

	///////////////////////////////////////////////////////////////////
	// File system

	public FsDirectory getRoot() throws IOException {
		if (device.fs == null) {
			throw new IOException("file system not ready");
		}
		return device.fs.getRoot();
	}

	public boolean getRootDirectoryReady() {
		return device != null && device.getRootDirectoryReady();
	}

	/**
	 * Loads the listing off the caller's thread, then onDirectoryReady(directory).
	 */
	public void getDirectory(final FsDirectoryEntry directory) {
		synchronized (canceledDirectories) {
			canceledDirectories.remove(directory);
		}
		fsExecutor.execute(new Runnable() {
			public void run() {
				try {
					for (FsDirectoryEntry e : directory.getDirectory()) {
						e.getName();
					}
				} catch (Exception e) {
					e.printStackTrace();
					fireDeviceError(WiFiSDDevice.DEVICE_READ_DATA_ERROR, WiFiSDDevice.DEVICE_READ_DATA_ERROR_MSG);
					return;
				}
				synchronized (canceledDirectories) {
					if (canceledDirectories.remove(directory)) {
						return;
					}
				}
				for (WiFiSDEventListener l : eventListeners) {
					l.onDirectoryReady(directory);
				}
			}
		});
	}

	public void cancelDirectoryReading(FsDirectoryEntry directory) {
		synchronized (canceledDirectories) {
			canceledDirectories.add(directory);
		}
	}

	/**
	 * Whether the two are the same directory: the same object, or the same path.
	 */
	public boolean compareDirectory(FsDirectory oldDir, FsDirectory newDir) {
		if (oldDir == null || newDir == null) {
			return oldDir == newDir;
		}
		if (oldDir == newDir) {
			return true;
		}
		return oldDir.getPath() != null && oldDir.getPath().equals(newDir.getPath());
	}

	/**
	 * Creates the folder and writes it to the card at once.
	 */
	public FsDirectoryEntry addDirectory(FsDirectory parent, String name) throws IOException {
		FsDirectoryEntry entry = parent.addDirectory(name);
		parent.flush();
		device.fs.flush();
		return entry;
	}

	/**
	 * Creates an empty file with the source's time; its data follows with WriteDataToFile. A file
	 * of that name is replaced (the auto backup's copy of a changed file).
	 */
	public FsDirectoryEntry addFile(FsDirectory parent, String name, File source) throws IOException {
		if (parent.getEntry(name) != null) {
			parent.remove(name);
		}
		// an exFAT file takes its clusters as it is added, and keeps the time of adding
		FsDirectoryEntry entry = device.isExFat ? ((ExFatFileSystem) device.fs).addFile(parent, name, source.length())
				: parent.addFile(name);
		if (!device.isExFat && source.lastModified() > 0) {
			entry.setLastModified(source.lastModified());
		}
		parent.flush();
		for (WiFiSDEventListener l : eventListeners) {
			l.onAddFileResult(entry);
		}
		return entry;
	}

	public void removeEntry(FsDirectoryEntry entry) {
		try {
			entry.getParent().remove(entry.getName());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one chunk, then onFileWriteDone, or onFileWriteError with 1 when the card has no room.
	 */
	public void WriteDataToFile(FsFile file, long offset, ByteBuffer data) {
		try {
			long grow = clusters(offset + data.remaining()) - clusters(file.getLength());
			if (grow > 0 && grow > getFreeSize()) {
				fireFileWriteError(WRITE_ERROR_DISK_FULL, "disk full");
				return;
			}
			file.write(offset, data, false);
		} catch (Exception e) {
			e.printStackTrace();
			fireFileWriteError(WRITE_ERROR_FAILED, e.getMessage());
			return;
		}
		for (WiFiSDEventListener l : eventListeners) {
			l.onFileWriteDone(file);
		}
	}

	private void fireFileWriteError(int code, String msg) {
		for (WiFiSDEventListener l : eventListeners) {
			l.onFileWriteError(code, msg);
		}
	}

	private int bytesPerCluster() {
		return device.fileSystem.sectorsPerCluster * SECTOR;
	}

	private long clusters(long bytes) {
		return (bytes + bytesPerCluster() - 1) / bytesPerCluster();
	}

	/**
	 * Free space in clusters.
	 */
	public long getFreeSize() {
		try {
			return device.fs.getFreeClusterCnt();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * The directory entries and clusters a file (or a folder, size 0) of that name takes.
	 */
	public FileSizeInfo calculateFileUseSize(String name, long size) {
		FileSizeInfo info = new FileSizeInfo();
		if (device.isExFat) {
			// file, stream and one name entry per 15 characters
			info.entryCnt = 2 + (name.length() + 14) / 15;
		} else {
			// one long-name entry per 13 characters, plus the short entry
			info.entryCnt = 1 + (name.length() + 12) / 13;
		}
		info.entryCntPerCluster = bytesPerCluster() / 32;
		info.fileClusterCnt = (int) clusters(size);
		return info;
	}

	///////////////////////////////////////////////////////////////////
	// Loading

	/**
	 * Copies count bytes of the file from offset into the stream (count is cut at the file's end),
	 * with onFileLoading on the way and onFileLoaded at the end. A RAW photo gives its embedded
	 * JPEG, and one without throws, as readPicture does.
	 */
	public void writeFileTo(OutputStream out, FsDirectoryEntry file, long offset, long count) throws IOException {
		loadingCanceled = false;
		FsFile f = file.getFile();
		long start = 0;
		long length = f.getLength();
		if (ReadRAW.isSupportedRAWType(file.getName())) {
			ReadRAW raw = readRAW(f);
			if (raw == null) {
				throw new IOException("no JPEG in " + file.getName());
			}
			start = raw.Offset;
			length = raw.Size;
		}
		count = Math.max(0, Math.min(count, length - offset));
		long done = 0;
		while (done < count && !loadingCanceled) {
			long n = Math.min(LOAD_CHUNK, count - done);
			f.readTo(out, start + offset + done, n);
			done += n;
			// a RAW's preview is counted in bytes of the file, the length its callers show
			long progress = length == f.getLength() ? done : done * f.getLength() / count;
			for (WiFiSDFileEventListener l : fileListeners) {
				l.onFileLoading(file, progress, (float) done / count);
			}
		}
		out.flush();
		for (WiFiSDFileEventListener l : fileListeners) {
			l.onFileLoaded(file, null, null);
		}
	}

	/**
	 * The file at that path from the root ("DCIM/100/IMG.JPG").
	 */
	public void writeFileTo(OutputStream out, String fileName, long fileSize) throws IOException {
		FsDirectory dir = getRoot();
		FsDirectoryEntry entry = null;
		for (String part : fileName.split("/")) {
			if (part.length() == 0) continue;
			if (dir == null || (entry = dir.getEntry(part)) == null) {
				throw new IOException("no such file: " + fileName);
			}
			dir = entry.isDirectory() ? entry.getDirectory() : null;
		}
		if (entry == null || !entry.isFile()) {
			throw new IOException("no such file: " + fileName);
		}
		writeFileTo(out, entry, 0, fileSize);
	}

	/**
	 * Reads the file from offset, keeping nothing: onFileLoading on the way, then onFileLoaded(file, null, null).
	 */
	public void loadFile(final FsDirectoryEntry file, final long offset) {
		loadingCanceled = false;
		loadExecutor.execute(new Runnable() {
			public void run() {
				try {
					writeFileTo(new OutputStream() { public void write(int b) {} }, file, offset, Long.MAX_VALUE);
				} catch (Exception e) {
					e.printStackTrace();
					fireFileLoadingError(file, e.getMessage());
				}
			}
		});
	}

	private void fireFileLoadingError(FsDirectoryEntry file, String msg) {
		for (WiFiSDFileEventListener l : fileListeners) {
			l.onFileLoadingError(file, WiFiSDDevice.DEVICE_READ_DATA_ERROR, msg);
		}
	}

	public void cancelFileLoading(FsDirectoryEntry file) {
		// every caller cancels whatever is loading (file is null)
		loadingCanceled = true;
	}

	/**
	 * Decodes the picture off the caller's thread: its bytes go to DXTWiFiSD.dataMap, the Bitmap
	 * (sampled down while both sides keep at least imageSize pixels, 0 = full size) to
	 * onFileLoaded. imageLevel is not used.
	 */
	public void loadImage(final FsDirectoryEntry file, final int imageSize, int imageLevel) {
		loadExecutor.execute(new Runnable() {
			public void run() {
				try {
					byte[] data = readPicture(file);
					ByteBuffer buffer = ByteBuffer.wrap(data);
					DXTWiFiSD.dataMap.put(file, buffer);
					Bitmap bmp = decode(data, imageSize, imageSize);
					for (WiFiSDFileEventListener l : fileListeners) {
						l.onFileLoaded(file, bmp, buffer);
					}
				} catch (Exception e) {
					e.printStackTrace();
					fireFileLoadingError(file, e.getMessage());
				}
			}
		});
	}

	/**
	 * The whole file, or a RAW photo's embedded JPEG.
	 */
	private byte[] readPicture(FsDirectoryEntry file) throws IOException {
		FsFile f = file.getFile();
		long start = 0;
		long length = f.getLength();
		if (ReadRAW.isSupportedRAWType(file.getName())) {
			ReadRAW raw = readRAW(f);
			if (raw == null) {
				throw new IOException("no JPEG in " + file.getName());
			}
			start = raw.Offset;
			length = raw.Size;
		}
		ByteBuffer buf = ByteBuffer.allocate((int) length);
		f.read(start, buf);
		return buf.array();
	}

	/**
	 * Parses the first 256 KiB of a RAW photo (CIFF needs a second read at ReadPosition); null when
	 * it holds no JPEG.
	 */
	private ReadRAW readRAW(FsFile f) throws IOException {
		ByteBuffer buf = ByteBuffer.allocate((int) Math.min(ReadRAW.BufferSize, f.getLength()));
		f.read(0, buf);
		buf.flip();
		ReadRAW raw = new ReadRAW(buf, f);
		if (raw.NeedReadData()) {
			ByteBuffer tail = ByteBuffer.allocate((int) (f.getLength() - raw.ReadPosition));
			f.read(raw.ReadPosition, tail);
			tail.flip();
			raw.set_ciff_buffer(raw.ReadPosition, tail);
		}
		return raw.IsFindJPG() ? raw : null;
	}

	/**
	 * Decodes with the largest power-of-two sampling that keeps at least width x height.
	 */
	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (width > 0 && height > 0 && opts.outWidth / (opts.inSampleSize * 2) >= width
				&& opts.outHeight / (opts.inSampleSize * 2) >= height) {
			opts.inSampleSize *= 2;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	public void setThumbnailSize(int width, int height) {
		thumbnailWidth = width;
		thumbnailHeight = height;
	}

	public void setEnableThumbnailCache(boolean enable) {
		thumbnailCache = enable;
	}

	/**
	 * Queued, never blocking: the JPEG's embedded (EXIF) thumbnail, else a sampled decode (RAW
	 * through its embedded JPEG), then onThumbnailImageLoaded; kept in the thumbnail cache.
	 */
	public void loadThumbnail(final FsDirectoryEntry file) {
		thumbExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				try {
					bmp = thumbnail(file);
					if (bmp != null && thumbnailCache) {
						setThumbnailToCache(bmp, file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				for (WiFiSDFileEventListener l : fileListeners) {
					l.onThumbnailImageLoaded(file, bmp);
				}
			}
		});
	}

	private Bitmap thumbnail(FsDirectoryEntry file) throws IOException {
		// ExifInterface reads from a stream since API 24
		if (!ReadRAW.isSupportedRAWType(file.getName()) && Build.VERSION.SDK_INT >= 24) {
			FsFile f = file.getFile();
			// the EXIF block sits in the first 64 KiB
			ByteBuffer head = ByteBuffer.allocate((int) Math.min(65536, f.getLength()));
			f.read(0, head);
			try {
				byte[] thumb = new ExifInterface(new ByteArrayInputStream(head.array())).getThumbnail();
				if (thumb != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
					if (bmp != null) {
						return bmp;
					}
				}
			} catch (Exception e) {
				// not a JPEG with EXIF: decode the picture
			}
		}
		return decode(readPicture(file), thumbnailWidth, thumbnailHeight);
	}

	/**
	 * Writes the thumbnail where FileListViewAdapter.getCacheThumb looks for it:
	 * <storage>/<localPath, default WSD>/cache/.<name>_<ext>_<created>.jpg
	 */
	public void setThumbnailToCache(Bitmap thumbnailImage, FsDirectoryEntry file) {
		try {
			String name = file.getName();
			int dotPos = name.lastIndexOf('.');
			String storage = Build.VERSION.SDK_INT < 23 ? System.getenv("EXTERNAL_STORAGE")
					: DXTWiFiSD.getStoragePath(context, false);
			if (storage == null) {
				return;
			}
			File dir = new File(storage + "/" + PreferenceManager.getDefaultSharedPreferences(context)
					.getString(WiFiSDConfiguration.PREF_LOCAL_PATH, WiFiSDConfiguration.DEFAULT_LOCAL_PATH) + "/cache");
			dir.mkdirs();
			File cacheFile = new File(dir, "." + name.substring(0, dotPos) + "_" + name.substring(dotPos + 1) + "_"
					+ file.getCreated() + ".jpg");
			FileOutputStream out = new FileOutputStream(cacheFile);
			thumbnailImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A frame of the video, through a copy in the app's cache folder (MediaMetadataRetriever needs
	 * a file); onThumbnailImageLoaded.
	 */
	public void loadVideoThumbnail(final FsDirectoryEntry entry) {
		thumbExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bmp = null;
				File tmp = new File(context.getCacheDir(), "video_thumb");
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					FileOutputStream out = new FileOutputStream(tmp);
					FsFile f = entry.getFile();
					f.readTo(out, 0, f.getLength());
					out.close();
					retriever.setDataSource(tmp.getAbsolutePath());
					bmp = retriever.getFrameAtTime();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						retriever.release();
					} catch (Exception e) {
					}
					tmp.delete();
				}
				for (WiFiSDFileEventListener l : fileListeners) {
					l.onThumbnailImageLoaded(entry, bmp);
				}
			}
		});
	}

	/**
	 * Every video type the app lists can be streamed through the local media server.
	 */
	public void checkVideoStreamability(FsDirectoryEntry file) {
		boolean streamable = DXTWiFiSD.isSupportedStreamingVideo(file.getName());
		for (VideoFileListener l : videoListeners) {
			l.onStreamingModeCallback(file, streamable);
		}
	}

	///////////////////////////////////////////////////////////////////
	// New data, shoot and view

	public void receiveNewDataInCardPacket() {
		for (WiFiSDEventListener l : eventListeners) {
			l.onSDDataUpdated();
		}
		if (shootAndView) {
			loadNewShotImage(shotWidth, shotHeight);
		}
	}

	/**
	 * Reads the card afresh (another client wrote to it), then onScanNewFile with the new root. The
	 * old and the new root get the same path, so compareDirectory matches them.
	 */
	public void loadNewReceiveFile() {
		fsExecutor.execute(new Runnable() {
			public void run() {
				try {
					FsDirectory old = getRoot();
					String path = old.getPath() != null ? old.getPath() : "/";
					old.setPath(path);
					if (!remount()) {
						return;
					}
					FsDirectory root = device.fs.getRoot();
					root.setPath(path);
					for (WiFiSDFileEventListener l : fileListeners) {
						l.onScanNewFile(root);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private boolean remount() {
		WiFiSDDevice d = device;
		if (d == null) {
			return false;
		}
		synchronized (readSerial) {
			d.resetdevice();
			return mount(false);
		}
	}

	/**
	 * From now on every new data in the card brings its newest photo (loadNewShotImage).
	 */
	public void invokeShootAndViewFeature() {
		shootAndView = true;
	}

	/**
	 * Reads the card afresh and loads its newest photo, sampled to about width x height, through
	 * onFileLoaded.
	 */
	public void loadNewShotImage(final int width, final int height) {
		shotWidth = width;
		shotHeight = height;
		fsExecutor.execute(new Runnable() {
			public void run() {
				FsDirectoryEntry newest = null;
				try {
					if (!remount()) {
						return;
					}
					newest = newestImage(device.fs.getRoot(), null);
					if (newest == null) {
						return;
					}
					Bitmap bmp = decode(readPicture(newest), width, height);
					for (WiFiSDFileEventListener l : fileListeners) {
						l.onFileLoaded(newest, bmp, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (newest != null) {
						fireFileLoadingError(newest, e.getMessage());
					}
				}
			}
		});
	}

	private FsDirectoryEntry newestImage(FsDirectory dir, FsDirectoryEntry newest) throws IOException {
		ArrayList<FsDirectoryEntry> dirs = new ArrayList<FsDirectoryEntry>();
		for (FsDirectoryEntry e : dir) {
			if (e.isDirectory()) {
				if (!e.getName().equals(".") && !e.getName().equals("..")) {
					dirs.add(e);
				}
			} else if (DXTWiFiSD.isSupportedImageType(e.getName())
					&& (newest == null || e.getLastModified() >= newest.getLastModified())) {
				newest = e;
			}
		}
		for (FsDirectoryEntry e : dirs) {
			newest = newestImage(e.getDirectory(), newest);
		}
		return newest;
	}

	///////////////////////////////////////////////////////////////////
	// The card's settings, power and polling

	public void queryWifiInfo() {
		try {
			send(new QueryWiFiInfoPacket());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void updateWiFiInfo(WiFiInfo info) {
		try {
			SetWiFiInfoPacket p = new SetWiFiInfoPacket();
			p.setWiFiInfo(info);
			send(p);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void receiveWiFiInfoPacket(WiFiInfoPacket p) {
		for (WiFiSDEventListener l : eventListeners) {
			l.onWiFiInfoReceived(p.getWifiInfo());
		}
	}

	/**
	 * station true asks for station mode; false for AP mode with the given mode index.
	 */
	public void swapWiFiOPMode(boolean station, int id) {
		try {
			send(new SwapWiFiOPModePacket(!station, id));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void receiveWiFiOPModeChangedPacket(WiFiOPModeChangedPacket p) {
		for (WiFiSDEventListener l : eventListeners) {
			l.onWiFiOPModeChanged();
		}
	}

	public void powerOff() {
		try {
			send(new PowerControlPacket());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every POLLING_PERIOD: "WSD" (unless setSendGetCardInfo(false)), and onNoReceivePacket once
	 * when nothing at all has come for SILENCE_TIME.
	 */
	public synchronized void enablePollingWSD(boolean enable) {
		if (polling != null) {
			polling.cancel(false);
			polling = null;
		}
		if (!enable || pollExecutor.isShutdown()) {
			return;
		}
		lastReceiveTime = System.currentTimeMillis();
		silenceReported = false;
		polling = pollExecutor.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					if (sendGetCardInfo) {
						send(new GetCardInfoPacket());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!silenceReported && System.currentTimeMillis() - lastReceiveTime >= SILENCE_TIME) {
					silenceReported = true;
					for (WiFiSDEventListener l : eventListeners) {
						l.onNoReceivePacket();
					}
				}
			}
		}, 0, POLLING_PERIOD, TimeUnit.MILLISECONDS);
	}

	public void setSendGetCardInfo(boolean send) {
		sendGetCardInfo = send;
	}

	///////////////////////////////////////////////////////////////////
	// USB accessory (Udisk): AccessoryEngine carries the Udisk frames (24-byte
	// little-endian header) to the card reader, one request at a time. Payloads, the same in the
	// stand-in (stubs/standin/UdiskStandIn.java); every answer echoes the command, response code
	// 0 = done:
	//   READ: LBA, length = bytes wanted; the answer carries them. WRITE: whole sectors at LBA.
	//   INQUERY answer: 0-3 capacity in sectors, 4 card present (1/0).
	//   FIRMWARE_INFO answer: 0-15 version text (NUL-padded), 16 password support (1/0).
	//   READ_PARA / WRITE_PARA: LBA = parameter index (2 = password), value 16 bytes NUL-padded.
	//   KEY, unsolicited: 1 byte, 1 = card inserted, 0 = removed.

	private static final int UDISK_PARA_PASSWORD = 2;
	private static final int UDISK_PARA_SIZE = 16;
	// sectors per READ or WRITE frame
	private static final int UDISK_MAX_SECTORS = 128;
	private static final int UDISK_TIMEOUT = 5000;

	private UdiskEventListener udiskListener;
	private AccessoryEngine accessoryEngine;
	// the answers to the request on its way (udiskTransact)
	private final Object udiskSerial = new Object();
	private final LinkedBlockingQueue<UdiskReceiveReadPacket> udiskAnswers = new LinkedBlockingQueue<UdiskReceiveReadPacket>();
	private String udiskFwVersion = "";
	private boolean udiskSupportPassword = false;
	private String udiskPassword = "";
	private long udiskCapacity;
	private boolean udiskCardPresent;

	public void setUdiskEventListeners(UdiskEventListener l) {
		udiskListener = l;
	}

	/**
	 * Starts the accessory link (asking for the permission first when needed); with no card reader
	 * attached the card is reached over Wi-Fi.
	 */
	public void startUsbAccessory() {
		accessoryEngine = new AccessoryEngine(context, udiskCallback);
		if (!accessoryEngine.onStart()) {
			udiskCallback.onAccessoryNull();
		}
	}

	public void closeAccessory() {
		AccessoryEngine e = accessoryEngine;
		if (e != null) {
			e.setInputStreamClose();
			e.onClose();
		}
	}

	public boolean isUdiskSupportPassword() {
		return udiskSupportPassword;
	}

	public String getUdiskFwVersion() {
		return udiskFwVersion;
	}

	public String getUdiskPassword() {
		return udiskPassword;
	}

	/**
	 * Writes the parameter (index 2 = the reader's password), reads it back, then
	 * onUdiskWriteParameterDone. Runs off the caller's (UI) thread.
	 */
	public void udiskSendWriteParameterPacket(final int index, final String value) {
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] v = Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), UDISK_PARA_SIZE);
					if (udiskTransact(UdiskAbstraction.UDISK_CMD_WRITE_PARA, index, UDISK_PARA_SIZE, v)
							.getReceiveHeaderPacket().getResponse() != 0) {
						return;
					}
					udiskTransact(UdiskAbstraction.UDISK_CMD_READ_PARA, index, 0, null);
					UdiskEventListener l = udiskListener;
					if (l != null) l.onUdiskWriteParameterDone();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, "Udisk parameter").start();
	}

	private void udiskReadSectors(long lba, int count, byte[] buf) throws IOException {
		for (int done = 0; done < count; done += UDISK_MAX_SECTORS) {
			int n = Math.min(UDISK_MAX_SECTORS, count - done) * SECTOR;
			UdiskReceiveReadPacket a = udiskTransact(UdiskAbstraction.UDISK_CMD_READ, lba + done, n, null);
			if (a.getReceiveHeaderPacket().getResponse() != 0 || a.getPayload() == null || a.getPayload().length < n) {
				throw new IOException(WiFiSDDevice.DEVICE_READ_DATA_ERROR_MSG);
			}
			System.arraycopy(a.getPayload(), 0, buf, done * SECTOR, n);
		}
	}

	/**
	 * WRITE frames carry whole sectors, so a range that starts or ends inside a sector is read first.
	 */
	private void udiskWrite(long offset, ByteBuffer src) throws IOException {
		int skip = (int) (offset % SECTOR);
		int count = (skip + src.remaining() + SECTOR - 1) / SECTOR;
		byte[] buf = new byte[count * SECTOR];
		if (skip != 0 || src.remaining() % SECTOR != 0) {
			udiskReadSectors(offset / SECTOR, count, buf);
		}
		src.get(buf, skip, src.remaining());
		for (int done = 0; done < count; done += UDISK_MAX_SECTORS) {
			int n = Math.min(UDISK_MAX_SECTORS, count - done) * SECTOR;
			if (udiskTransact(UdiskAbstraction.UDISK_CMD_WRITE, offset / SECTOR + done, n,
					Arrays.copyOfRange(buf, done * SECTOR, done * SECTOR + n)).getReceiveHeaderPacket().getResponse() != 0) {
				throw new IOException("write refused by the card");
			}
		}
	}

	/**
	 * Sends one request and waits for its answer. Only one is on its way at a time.
	 */
	private UdiskReceiveReadPacket udiskTransact(int cmd, long lba, int length, byte[] payload) throws IOException {
		synchronized (udiskSerial) {
			udiskAnswers.clear();
			AccessoryEngine e = accessoryEngine;
			if (e == null || !e.write(new UdiskSendPacket(cmd, lba, length, 0, payload != null, payload), 0)) {
				throw new IOException("USB accessory not connected");
			}
			try {
				long end = System.currentTimeMillis() + UDISK_TIMEOUT;
				UdiskReceiveReadPacket a;
				while ((a = udiskAnswers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
					if (a.getReceiveHeaderPacket().getCommandCode() == cmd) {
						return a;
					}
				}
				throw new IOException("USB accessory: no answer");
			} catch (InterruptedException x) {
				throw new InterruptedIOException();
			}
		}
	}

	/**
	 * Asks the reader for what the code reads (firmware, password, card and capacity); with a card
	 * in it builds the device and mounts it as over Wi-Fi.
	 */
	private final Runnable udiskMount = new Runnable() {
		public void run() {
			try {
				udiskTransact(UdiskAbstraction.UDISK_CMD_FIRMWARE_INFO, 0, 0, null);
				udiskTransact(UdiskAbstraction.UDISK_CMD_READ_PARA, UDISK_PARA_PASSWORD, 0, null);
				udiskTransact(UdiskAbstraction.UDISK_CMD_INQUERY, 0, 0, null);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			if (!udiskCardPresent) {
				return;
			}
			WiFiSDDevice d = new WiFiSDDevice();
			d.setDeviceInterface("SD");
			d.setFirmwareVersion(udiskFwVersion);
			d.setCapacity(udiskCapacity);
			transport = TRANSPORT_USB;
			device = d;
			for (WiFiSDEventListener l : eventListeners) {
				l.onDeviceFound(d);
			}
			mount(true);
		}
	};

	private void udiskUnmount() {
		if (transport == TRANSPORT_USB) {
			device = null;
		}
	}

	private static String udiskText(byte[] p, int max) {
		int n = 0;
		while (n < max && n < p.length && p[n] != 0) n++;
		return new String(p, 0, n, StandardCharsets.US_ASCII);
	}

	private final AccessoryEngine.EngineCallback udiskCallback = new AccessoryEngine.EngineCallback() {
		public void onPermissionState() {
			UdiskEventListener l = udiskListener;
			if (l != null) l.onPermissionState();
		}

		public void onPermissionFinish() {
			UdiskEventListener l = udiskListener;
			if (l != null) l.onPermissionStateFinish();
		}

		public void onDeviceDisconnected() {
			udiskUnmount();
			UdiskEventListener l = udiskListener;
			if (l != null) l.onUdiskDisconnection();
		}

		public void onAccessoryNull() {
			// no card reader attached: the card is reached over Wi-Fi
		}

		public void onConnectionEstablished() {
			// called on the engine's reader thread, which has to go on reading the answers
			fsExecutor.execute(udiskMount);
		}

		public void onConnectionClosed() {
			udiskUnmount();
			UdiskEventListener l = udiskListener;
			if (l != null) l.onUdiskLinkClose();
		}

		public void onReceiveCmdRead(UdiskReceiveHeaderPacket h, byte[] payload) {
			udiskAnswers.add(new UdiskReceiveReadPacket(h, payload));
		}

		public void onReceiveCmdWrite(UdiskReceiveHeaderPacket h, byte[] payload) {
			udiskAnswers.add(new UdiskReceiveReadPacket(h, payload));
		}

		public void onReceiveCmdInquery(UdiskReceiveHeaderPacket h, byte[] payload) {
			if (payload != null && payload.length >= 5) {
				udiskCapacity = Utility.byteArrayToUInt_4_LittleEndien(payload, 0);
				udiskCardPresent = payload[4] != 0;
			}
			udiskAnswers.add(new UdiskReceiveReadPacket(h, payload));
		}

		public void onReceiveCmdReadPara(UdiskReceiveHeaderPacket h, byte[] payload) {
			if (h.getLba() == UDISK_PARA_PASSWORD && payload != null) {
				udiskPassword = udiskText(payload, UDISK_PARA_SIZE);
			}
			UdiskEventListener l = udiskListener;
			if (l != null) l.onUdiskReceiveReadParameter(payload);
			udiskAnswers.add(new UdiskReceiveReadPacket(h, payload));
		}

		public void onReceiveCmdWritePara(UdiskReceiveHeaderPacket h, byte[] payload) {
			udiskAnswers.add(new UdiskReceiveReadPacket(h, payload));
		}

		public void onReceiveCmdFirmwareInfo(UdiskReceiveHeaderPacket h, byte[] payload) {
			if (payload != null && payload.length > UDISK_PARA_SIZE) {
				udiskFwVersion = udiskText(payload, UDISK_PARA_SIZE);
				udiskSupportPassword = payload[UDISK_PARA_SIZE] != 0;
			}
			udiskAnswers.add(new UdiskReceiveReadPacket(h, payload));
		}

		public void onReceiveCmdKey(UdiskReceiveHeaderPacket h, byte[] payload) {
			if (payload == null || payload.length < 1) {
				return;
			}
			if (payload[0] != 0) {
				for (WiFiSDEventListener l : eventListeners) {
					l.onUdiskInsert();
				}
				fsExecutor.execute(udiskMount);
			} else {
				udiskUnmount();
				for (WiFiSDEventListener l : eventListeners) {
					l.onUdiskRemove();
				}
			}
		}
	};
}
