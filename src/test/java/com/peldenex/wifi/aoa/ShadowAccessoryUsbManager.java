package com.peldenex.wifi.aoa;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.UdiskStandIn;

/**
 * The host's part of the USB accessory under Robolectric (tests and the start command only): a card
 * reader is attached, the permission request is answered as the system would, and openAccessory gives
 * the app one end of a Unix socket pair whose other end is served by a standin.UdiskStandIn.
 * Needs {@code @Config(shadows = ShadowAccessoryUsbManager.class)} and the --add-opens of pom's argLine.
 */
@Implements(UsbManager.class)
public class ShadowAccessoryUsbManager extends ShadowUsbManager {
	// custom-shadow statics are not reset by Robolectric: detach() in @After
	private static SocketChannel appEnd, deviceEnd;
	private static Thread standInThread;
	private static final List<PendingIntent> permissionRequests = new ArrayList<>();
	private static UsbAccessory accessory;
	private static boolean openFails;

	/** Attaches a reader whose stand-in serves image; the stand-in runs on its own thread. */
	public static UdiskStandIn attach(File image, String password) throws IOException {
		Path dir = Files.createTempDirectory("usbacc"), sock = dir.resolve("s");
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(UnixDomainSocketAddress.of(sock));
			appEnd = SocketChannel.open(UnixDomainSocketAddress.of(sock));
			deviceEnd = server.accept();
		} finally {
			Files.deleteIfExists(sock);
			Files.deleteIfExists(dir);
		}
		// plain fd streams: Channels' streams would make a write wait for a pending read
		UdiskStandIn standIn = new UdiskStandIn(image, password,
				new FileInputStream(fd(deviceEnd)), new FileOutputStream(fd(deviceEnd)));
		standInThread = new Thread(standIn, "Udisk stand-in");
		standInThread.start();
		accessory = new UsbAccessory("Peldenex", "Udisk", "SD card reader", "1.0", "https://example.invalid", "SER1");
		self().setAttachedUsbAccessory(accessory);
		return standIn;
	}

	/** Whether the app's permission request waits for the system's answer. */
	public static boolean permissionAsked() {
		return !permissionRequests.isEmpty();
	}

	/** Plays the system's answer to the app's pending permission request. */
	public static void answerPermission(boolean granted) throws PendingIntent.CanceledException {
		PendingIntent pi = permissionRequests.remove(0);
		if (granted)
			self().grantPermission(accessory);
		pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
				.putExtra(UsbManager.EXTRA_ACCESSORY, accessory).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	/** The reader hangs up: the app reads EOF, the stand-in ends. */
	public static void hangUp() throws IOException {
		deviceEnd.shutdownOutput();
		deviceEnd.shutdownInput();
	}

	/** The system cannot open the accessory the next time: openAccessory gives null. */
	public static void failNextOpen() {
		openFails = true;
	}

	/** The reader sends these bytes in one write (while no request is being answered). */
	public static void deviceSends(byte[] bytes) throws IOException {
		deviceEnd.write(ByteBuffer.wrap(bytes));
	}

	/** Hangs up, waits for the app's reader thread and the stand-in to end, closes and forgets the reader. */
	public static void detach() throws InterruptedException {
		if (deviceEnd != null) {
			try {
				hangUp();
			} catch (IOException ignored) { // the stand-in has ended and closed its end already
			}
			standInThread.join(5000);
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("Reader Thread"))
					t.join(5000);
			// a descriptor closed already through its streams is marked so; closing again does nothing
			for (SocketChannel end : new SocketChannel[] { appEnd, deviceEnd })
				try {
					end.close();
				} catch (IOException ignored) {
				}
		}
		appEnd = deviceEnd = null;
		accessory = null;
		openFails = false;
		permissionRequests.clear();
	}

	@Implementation
	protected void requestPermission(UsbAccessory accessory, PendingIntent pi) {
		permissionRequests.add(pi);
	}

	@Implementation
	@Override
	protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
		if (!hasPermission(accessory))
			throw new SecurityException("no permission for " + accessory);
		if (openFails) {
			openFails = false;
			return null;
		}
		try {
			return new ParcelFileDescriptor(fd(appEnd)) {
				private boolean closed;

				@Override
				public synchronized void close() throws IOException {
					// Android's close wakes the threads blocked on the descriptor; a plain close(2)
					// does not, so the reader's side stops sending and the app's read ends with EOF.
					if (!closed)
						deviceEnd.shutdownOutput();
					closed = true;
					super.close();
				}
			};
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ShadowAccessoryUsbManager self() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
	}

	private static FileDescriptor fd(SocketChannel channel) throws IOException {
		try {
			Field f = channel.getClass().getDeclaredField("fd"); // needs --add-opens java.base/sun.nio.ch
			f.setAccessible(true);
			return (FileDescriptor) f.get(channel);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}
}
