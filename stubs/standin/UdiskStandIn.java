/*
 * Stand-in for the card reader on the USB accessory ("Udisk"): a plain Java program without Android
 * that serves a disk-image file through the Udisk frames on a byte stream (tests join it to the app's
 * UsbManager.openAccessory). Every answer is computed from the request and the image.
 *
 * Frame: 24-byte little-endian header (0 magic FF EE DD CC, 4 wTag, 8 command, 12 LBA, 16 payload
 * length, 20 LUN, 22 response code) and a payload. A request carries a payload only for WRITE and
 * WRITE_PARA. An answer echoes wTag, command and LBA; response 0 = done, 1 = refused (no card,
 * out of range, unknown index). The payload formats (the app's WiFiSDManager reads the same):
 *   READ 0x01        request: LBA = first sector, length = bytes wanted. Answer: the bytes from
 *                    LBA*512, clamped to the image (length = bytes sent).
 *   WRITE 0x82       request: LBA, payload (whole sectors) written at LBA*512. Answer: header only,
 *                    length = bytes written.
 *   INQUERY 0x03     answer 8 bytes: 0-3 capacity in sectors, 4 card present (1/0), 5-7 zero.
 *   FIRMWARE_INFO 0x1E  answer 17 bytes: 0-15 version text, NUL-padded; 16 password support (1/0).
 *   READ_PARA 0x40   request: LBA = parameter index (2 = password). Answer 16 bytes: the value,
 *                    NUL-padded.
 *   WRITE_PARA 0x41  request: LBA = index, payload 16 bytes as READ_PARA's. Answer: header only.
 *   KEY 0x1F         sent unsolicited (wTag 0) when the card is inserted or removed: 1 byte, 1 = in.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.StandInCard.Disk;

public class UdiskStandIn implements Runnable {
	private static final int READ = 0x01, WRITE = 0x82, INQUERY = 0x03, FIRMWARE_INFO = 0x1e, KEY = 0x1f,
			READ_PARA = 0x40, WRITE_PARA = 0x41;
	private static final int PARA_PASSWORD = 2;
	private static final String VERSION = "UD 1.0";

	private final Disk image;
	private final DataInputStream in;
	private final OutputStream out;
	private String password;
	private volatile boolean cardPresent = true;

	public UdiskStandIn(File image, String password, InputStream in, OutputStream out) throws IOException {
		this.image = new Disk(image);
		this.password = password;
		this.in = new DataInputStream(in);
		this.out = out;
	}

	/** Serves requests until the app closes its end. */
	@Override
	public void run() {
		byte[] h = new byte[24];
		try {
			while (true) {
				try {
					in.readFully(h);
				} catch (EOFException e) {
					break;
				}
				ByteBuffer req = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
				if (req.getInt(0) != 0xccddeeff)
					throw new IOException("bad frame magic");
				int cmd = req.getInt(8);
				long lba = req.getInt(12) & 0xffffffffL;
				int len = req.getInt(16);
				byte[] payload = new byte[cmd == WRITE || cmd == WRITE_PARA ? len : 0];
				in.readFully(payload);
				answer(req.getInt(4), cmd, lba, len, payload);
			}
		} catch (IOException e) {
			System.err.println("UdiskStandIn: " + e);
		} finally {
			try {
				image.close();
				out.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void answer(int tag, int cmd, long lba, int len, byte[] payload) throws IOException {
		switch (cmd) {
		case READ: {
			long from = lba * Disk.SECTOR, n = cardPresent ? Math.max(0, Math.min(len, image.size() - from)) : 0;
			byte[] data = new byte[(int) n];
			if (n > 0)
				image.read(from, data, 0, data.length);
			send(tag, cmd, lba, n == len ? 0 : 1, data, data.length);
			break;
		}
		case WRITE: {
			boolean ok = cardPresent && lba * Disk.SECTOR + len <= image.size();
			if (ok)
				image.write(lba * Disk.SECTOR, payload, 0, len);
			send(tag, cmd, lba, ok ? 0 : 1, new byte[0], ok ? len : 0);
			break;
		}
		case INQUERY:
			send(tag, cmd, lba, 0, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
					.putInt((int) (cardPresent ? image.sectors() : 0)).put((byte) (cardPresent ? 1 : 0)).array(), 8);
			break;
		case FIRMWARE_INFO: {
			byte[] info = Arrays.copyOf(VERSION.getBytes(StandardCharsets.US_ASCII), 17);
			info[16] = 1;
			send(tag, cmd, lba, 0, info, info.length);
			break;
		}
		case READ_PARA:
			if (lba == PARA_PASSWORD)
				send(tag, cmd, lba, 0, Arrays.copyOf(password.getBytes(StandardCharsets.US_ASCII), 16), 16);
			else
				send(tag, cmd, lba, 1, new byte[0], 0);
			break;
		case WRITE_PARA:
			if (lba == PARA_PASSWORD)
				password = new String(payload, StandardCharsets.US_ASCII).replaceAll("\0.*", "");
			send(tag, cmd, lba, lba == PARA_PASSWORD ? 0 : 1, new byte[0], 0);
			break;
		default: // commands the app never sends here (TEST, READ_CAPACITY, ...) are refused
			send(tag, cmd, lba, 1, new byte[0], 0);
		}
	}

	/** Test hook: takes the card out of the reader or puts it back, and tells the app with KEY. */
	public void setCardPresent(boolean present) throws IOException {
		cardPresent = present;
		send(0, KEY, 0, 0, new byte[] { (byte) (present ? 1 : 0) }, 1);
	}

	/**
	 * One frame per write.
	 */
	private synchronized void send(int tag, int cmd, long lba, int response, byte[] payload, int length)
			throws IOException {
		ByteBuffer f = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
		f.putInt(0xccddeeff).putInt(tag).putInt(cmd).putInt((int) lba).putInt(length).putShort((short) 0)
				.putShort((short) response).put(payload);
		out.write(f.array());
		out.flush();
	}
}
