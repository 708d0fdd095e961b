package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldenex.wifi.aoa.ShadowAccessoryUsbManager;
import com.peldenex.wificloud.MainMenu;
import com.peldenex.wificloud.ScreensTest;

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

/**
 * Issue 7: the card through the USB accessory (the stand-in reader on a socket pair), started as
 * the app starts: Splash, the permission the host answers, MainMenu showing the mounted card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class UsbAccessoryTest {

	@After
	public void tearDown() throws Exception {
		if (MainMenu.mainMenu != null) MainMenu.exit();
		if (DXTWiFiSD.sdCard != null) DXTWiFiSD.sdCard.closeDevice();
		ShadowAccessoryUsbManager.detach();
	}

	@Test
	public void startsFromSplashThenDownloadsUploadsAndTellsTheLinkClosed() throws Exception {
		byte[] data = CardFixture.bytes(300000, 3);
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "DCIM/A.BIN", data);
		ScreensTest.startUsb(image, "");
		DXTWiFiSD sd = DXTWiFiSD.sdCard;
		assertEquals(image.length(), sd.getCapacity());
		assertEquals("FAT32", sd.getFatType());
		assertEquals("UD 1.0", sd.getUdiskFirmwareVersion());
		assertTrue(sd.isUdiskSupportPassword());
		assertEquals("", sd.getUdiskPassword());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FsDirectory dcim = sd.getRootDirectory().getEntry("DCIM").getDirectory();
		sd.writeFileTo(out, dcim.getEntry("A.BIN"), 0, data.length);
		assertArrayEquals(data, out.toByteArray());

		byte[] up = CardFixture.bytes(70001, 9);
		assertTrue(sd.writeDataStart());
		FsDirectoryEntry b = sd.addFile(dcim, "B.BIN", new File("B.BIN"));
		sd.WriteDataToFile(b.getFile(), 0, ByteBuffer.wrap(up));
		sd.flush();
		sd.writeDataStop();
		assertArrayEquals(up, CardFixture.get(image, false, "DCIM/B.BIN"));
		assertArrayEquals(data, CardFixture.get(image, false, "DCIM/A.BIN"));

		// the reader hangs up
		CardFixture.Recorder udisk = new CardFixture.Recorder();
		sd.setUdiskEventHandlers(udisk);
		ShadowAccessoryUsbManager.hangUp();
		udisk.await(DXTWiFiSD.UDISK_MSG_DEVICE_LINK_CLOSE);
	}
}
