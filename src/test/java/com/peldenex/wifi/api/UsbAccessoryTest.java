package com.peldenex.wifi.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldenex.wifi.aoa.AccessoryEngine;
import com.peldenex.wifi.aoa.ShadowAccessoryUsbManager;
import com.peldenex.wifi.aoa.UdiskAbstraction;
import com.peldenex.wificloud.MainMenu;
import com.peldenex.wificloud.ScreensTest;

import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The card through the USB accessory (the stand-in reader on a socket pair), started as
 * the app starts: Splash, the permission the host answers, MainMenu showing the mounted card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAccessoryUsbManager.class)
public class UsbAccessoryTest {

	@After
	public void tearDown() throws Exception {
		if (MainMenu.mainMenu != null) MainMenu.exit();
		if (DXTWiFiSD.sdCard != null) DXTWiFiSD.sdCard.closeDevice();
		// Robolectric does not reset the shadow's statics, so detach has to run after every test.
		// It also clears the accessory, the failed-open flag and any permission requests still
		// waiting.
		ShadowAccessoryUsbManager.detach();
	}

	@Test
	public void startsFromSplashThenDownloadsUploadsAndTellsTheLinkClosed() throws Exception {
		// The i>>9 term shifts the pattern every 512 bytes, so data read from the wrong sector
		// would not match.
		byte[] data = CardFixture.bytes(300000, 3);
		File image = CardFixture.fat32Image(false);
		CardFixture.put(image, false, "DCIM/A.BIN", data);
		ScreensTest.startUsb(image, "");
		DXTWiFiSD sd = DXTWiFiSD.sdCard;
		// The image is a superfloppy with no MBR, so the card's capacity is the whole file length.
		assertEquals(image.length(), sd.getCapacity());
		assertEquals("FAT32", sd.getFatType());
		assertEquals("UD 1.0", sd.getUdiskFirmwareVersion());
		assertTrue(sd.isUdiskSupportPassword());
		assertEquals("", sd.getUdiskPassword());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FsDirectory dcim = sd.getRootDirectory().getEntry("DCIM").getDirectory();
		sd.writeFileTo(out, dcim.getEntry("A.BIN"), 0, data.length);
		assertArrayEquals(data, out.toByteArray());

		// 70001 bytes is 136 full sectors plus 369 bytes, so the last sector of the upload is only
		// partly filled.
		byte[] up = CardFixture.bytes(70001, 9);
		assertTrue(sd.writeDataStart());
		FsDirectoryEntry b = sd.addFile(dcim, "B.BIN", new File("B.BIN"));
		sd.WriteDataToFile(b.getFile(), 0, ByteBuffer.wrap(up));
		sd.flush();
		sd.writeDataStop();
		assertArrayEquals(up, CardFixture.get(image, false, "DCIM/B.BIN"));
		// Reading A.BIN again checks that writing B.BIN left the first file unchanged.
		assertArrayEquals(data, CardFixture.get(image, false, "DCIM/A.BIN"));

		// the reader hangs up
		CardFixture.Recorder udisk = new CardFixture.Recorder();
		// The handler has to be set before hangUp, or the link-close message has nowhere to go.
		sd.setUdiskEventHandlers(udisk);
		ShadowAccessoryUsbManager.hangUp();
		udisk.await(DXTWiFiSD.UDISK_MSG_DEVICE_LINK_CLOSE);
	}

	@Test
	public void theEngineAsksOnceOpensAgainAndTakesEveryFrameOfARead() throws Exception {
		ShadowAccessoryUsbManager.attach(CardFixture.fat32Image(false), "");
		LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		AccessoryEngine engine = new AccessoryEngine(RuntimeEnvironment.getApplication(),
				(AccessoryEngine.EngineCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { AccessoryEngine.EngineCallback.class }, (p, m, a) -> {
							// Records the method name, plus the first byte of the second argument
							// when there is one; a KEY frame whose payload is 0 shows as
							// onReceiveCmdKey0.
							calls.add(m.getName() + (a != null && a[1] != null ? ((byte[]) a[1])[0] : ""));
							return null;
						}));
		// the user denies the permission: it is not asked again
		engine.onStart();
		ShadowAccessoryUsbManager.answerPermission(false);
		CardFixture.until(() -> "onPermissionFinish".equals(calls.poll()));
		// No request is pending after the denial, so onStart did not ask again.
		assertFalse(ShadowAccessoryUsbManager.permissionAsked());

		// granted, but the system cannot open the accessory once: the next start opens it
		ShadowAccessoryUsbManager.failNextOpen();
		// The permission granted here stays in the shadow, so the onStart at 666 opens the
		// accessory without asking again.
		engine.onStart();
		ShadowAccessoryUsbManager.answerPermission(true);
		CardFixture.until(() -> "onConnectionClosed".equals(calls.poll()));
		engine.onStart();
		CardFixture.until(() -> "onConnectionEstablished".equals(calls.poll()));

		// closed, then started again with the reader plugged in anew
		engine.setInputStreamClose();
		engine.onClose();
		CardFixture.until(() -> "onConnectionClosed".equals(calls.poll()));
		ShadowAccessoryUsbManager.detach();
		ShadowAccessoryUsbManager.attach(CardFixture.fat32Image(false), "");
		engine.onStart();
		CardFixture.until(() -> "onConnectionEstablished".equals(calls.poll()));

		// a header-only frame and two KEY frames (card out, card in) arrive in one read
		ByteBuffer frames = ByteBuffer.allocate(3 * 24 + 2).order(ByteOrder.LITTLE_ENDIAN);
		// Each frame has a 24-byte header of six little-endian ints, and its fifth int is the
		// payload length. Here it is 0 for the first frame and 1 for each KEY frame, whose single
		// byte is 0 and then 1, for 74 bytes in all.
		for (int i = 0; i < 3; i++) {
			frames.putInt(0xccddeeff).putInt(0).putInt(i == 0 ? UdiskAbstraction.UDISK_CMD_WRITE_PARA : UdiskAbstraction.UDISK_CMD_KEY)
					.putInt(0).putInt(i == 0 ? 0 : 1).putInt(0);
			if (i > 0) frames.put((byte) (i - 1));
		}
		// Sending all three frames in one write makes the engine split a single read into separate
		// frames.
		ShadowAccessoryUsbManager.deviceSends(frames.array());
		for (String c : new String[] { "onReceiveCmdWritePara", "onReceiveCmdKey0", "onReceiveCmdKey1" })
			CardFixture.until(() -> c.equals(calls.poll()));
	}
}
