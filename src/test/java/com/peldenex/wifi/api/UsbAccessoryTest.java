package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.peldenex.wifi.aoa.ShadowAccessoryUsbManager;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import standin.UdiskStandIn;

/**
 * Issue 7: the card through the USB accessory (the stand-in reader on a socket pair), started as
 * Splash does with DXTWiFiSD.startSDCard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class UsbAccessoryTest {

	private final CardFixture.Recorder udisk = new CardFixture.Recorder(), directory = new CardFixture.Recorder(),
			login = new CardFixture.Recorder();
	private File image;
	private UdiskStandIn reader;
	private DXTWiFiSD sd;

	@After
	public void tearDown() throws Exception {
		if (DXTWiFiSD.sdCard != null) DXTWiFiSD.sdCard.closeDevice();
		ShadowAccessoryUsbManager.detach();
	}

	/**
	 * A reader holding a FAT32 image with DCIM/A.BIN; the app started and granted the permission.
	 */
	private FsDirectory start(String password, byte[] data) throws Exception {
		image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "DCIM/A.BIN", data);
		reader = ShadowAccessoryUsbManager.attach(image, password);
		DXTWiFiSD.startSDCard(CardFixture.context(), udisk);
		sd = DXTWiFiSD.sdCard;
		sd.addDirectoryHandler(directory);
		sd.addLoginHandler(login);
		udisk.await(DXTWiFiSD.UDISK_MSG_PERMISSION_STATE);
		ShadowAccessoryUsbManager.answerPermission(true);
		udisk.await(DXTWiFiSD.UDISK_MSG_PERMISSION_END);
		return (FsDirectory) directory.await(DXTWiFiSD.DIRECTORY_MSG_ROOT_READY).obj;
	}

	@Test
	public void permissionThenMountsTheCard() throws Exception {
		FsDirectory root = start("", new byte[10]);
		assertTrue(root.getEntry("DCIM").isDirectory());
		WiFiSDDevice device = (WiFiSDDevice) login.await(DXTWiFiSD.DEVICE_FOUND).obj;
		assertEquals(image.length() / 512, device.getCapacity());
		assertEquals("FAT32", sd.getFatType());
		assertEquals("UD 1.0", sd.getUdiskFirmwareVersion());
		assertTrue(sd.isUdiskSupportPassword());
		assertEquals("", sd.getUdiskPassword());
	}

	@Test
	public void downloadsAndUploads() throws Exception {
		byte[] data = CardFixture.bytes(300000, 3);
		start("", data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FsDirectoryEntry a = sd.getRootDirectory().getEntry("DCIM").getDirectory().getEntry("A.BIN");
		sd.writeFileTo(out, a, 0, data.length);
		assertArrayEquals(data, out.toByteArray());

		byte[] up = CardFixture.bytes(70001, 9);
		assertTrue(sd.writeDataStart());
		FsDirectory dcim = sd.getRootDirectory().getEntry("DCIM").getDirectory();
		FsDirectoryEntry b = sd.addFile(dcim, "B.BIN", new File("B.BIN"));
		sd.WriteDataToFile(b.getFile(), 0, ByteBuffer.wrap(up));
		sd.flush();
		sd.writeDataStop();
		assertArrayEquals(up, CardFixture.get(image, false, "DCIM/B.BIN"));
		assertArrayEquals(data, CardFixture.get(image, false, "DCIM/A.BIN"));
	}

	@Test
	public void setsTheReaderPassword() throws Exception {
		start("old", new byte[10]);
		assertEquals("old", sd.getUdiskPassword());
		sd.setPassword("new1");
		udisk.await(DXTWiFiSD.UDISK_MSG_WRITE_PARAMETER_DONE);
		assertEquals("new1", sd.getUdiskPassword());
		sd.setPassword("");
		udisk.await(DXTWiFiSD.UDISK_MSG_WRITE_PARAMETER_DONE);
		assertEquals("", sd.getUdiskPassword());
	}

	@Test
	public void cardRemovedInsertedReaderDetached() throws Exception {
		start("", new byte[10]);
		reader.setCardPresent(false);
		udisk.await(DXTWiFiSD.UDISK_MSG_SD_REMOVE);
		assertFalse(sd.isCardConnected());
		reader.setCardPresent(true);
		udisk.await(DXTWiFiSD.UDISK_MSG_SD_INSERT);
		assertTrue(((FsDirectory) directory.await(DXTWiFiSD.DIRECTORY_MSG_ROOT_READY).obj).getEntry("DCIM").isDirectory());
		CardFixture.context().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		udisk.await(DXTWiFiSD.UDISK_MSG_DEVICE_DISCONNECT);
		assertFalse(sd.isCardConnected());
		ShadowAccessoryUsbManager.hangUp();
		udisk.await(DXTWiFiSD.UDISK_MSG_DEVICE_LINK_CLOSE);
	}
}
