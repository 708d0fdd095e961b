/*
 * Stand-in for the Wi-Fi SD card device (not part of the app): a plain Java program, without Android, for the
 * tests and the start command. It serves a disk-image file over the card's UDP protocol on 127.0.0.1:<port>:
 * card info ("WSD"), login (17), sector reads (4), the write session and writes (22, 5, 24, 23), new data for the
 * other clients (9), the Wi-Fi settings block (11, 10), the op mode (15) and power off (32). Every answer is
 * computed from the request, the image and the settings block. Start it with
 *   java -cp target/classes standin.StandInCard <image> <port> <user> <password>
 * (port 0 = any free port; it prints "LISTENING <port>"). Tests use the constructor, start(), close() and the
 * test hooks at the end.
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StandInCard {

	/** The disk image as the card's storage: byte reads and writes inside the image, never past its end.
	 *  Kept apart so that the USB (Udisk) stand-in can serve the same kind of image. */
	public static class Disk implements Closeable {
		public static final int SECTOR = 512;
		private final RandomAccessFile file;

		public Disk(File image) throws IOException {
			if (!image.isFile())
				throw new FileNotFoundException(image.getPath());
			file = new RandomAccessFile(image, "rw");
		}
		public synchronized long size() throws IOException {
			return file.length();
		}
		public long sectors() throws IOException {
			return size() / SECTOR;
		}
		public synchronized void read(long offset, byte[] dst, int off, int len) throws IOException {
			check(offset, len);
			file.seek(offset);
			file.readFully(dst, off, len);
		}
		public synchronized void write(long offset, byte[] src, int off, int len) throws IOException {
			check(offset, len);
			file.seek(offset);
			file.write(src, off, len);
		}
		public synchronized void flush() throws IOException {
			file.getFD().sync();
		}
		@Override
		public synchronized void close() throws IOException {
			file.close();
		}
		private void check(long offset, int len) throws IOException {
			if (offset < 0 || len < 0 || offset + len > file.length())
				throw new IOException("outside the image: " + offset + "+" + len);
		}
	}

	private static final int SECTORS_PER_PACKET = 2;	// firmware "ver 3.0" (major 3): 2 sectors per DataPacket
	private static final int DATA_OFFSET = 48;		// where a DataPacket's payload starts
	private static final int INFO_LENGTH = 464;		// the WiFiInfo block
	private static final byte[] MAC = {0x02, 0x53, 0x44, 0x00, 0x00, 0x01};	// a locally administered MAC

	private final File image;
	private int port;
	private final byte[] info = new byte[INFO_LENGTH];

	private Disk disk;
	private DatagramSocket socket;
	private Thread thread;
	private final Set<SocketAddress> loggedIn = new LinkedHashSet<>();
	private SocketAddress writer;			// the client holding the write session
	private int transId, transTotal;		// the transfer being written
	private final BitSet received = new BitSet();	// its packets received
	private volatile boolean poweredOff;

	// test hooks' state
	private volatile int dropData, dropAcks;
	private volatile boolean held, silent;

	/** The settings block starts like WiFiInfo.createNew() plus this card's account, IP, AP SSID and key, channel
	 *  and max users; user and password are cut to 16 bytes as in the block. */
	public StandInCard(File image, int port, String user, String password) {
		this.image = image;
		this.port = port;
		info[0x00] = 1;				// mode AP
		field(0x02, 0x40, "WiFiSD", 32);		// AP SSID
		field(0x06, 0x60, "12345678", 64);	// AP key
		info[0x0A] = 127;				// IP 127.0.0.1
		info[0x0D] = 1;
		field(0x0E, 0x20, user, 16);
		field(0x0F, 0x30, password, 16);
		info[0x10] = 6;				// channel
		info[0x11] = 5;				// max users
		System.arraycopy("KTC".getBytes(StandardCharsets.US_ASCII), 0, info, 0x13, 3);
		info[0x16] = 1;				// struct version
	}

	private void field(int lenAt, int at, String s, int max) {
		byte[] b = s.getBytes();
		int n = Math.min(b.length, max);
		info[lenAt] = (byte) n;
		System.arraycopy(b, 0, info, at, n);
	}

	/** Opens the image and binds 127.0.0.1:port; a restart after close() (or a power off) keeps the port. */
	public synchronized void start() throws IOException {
		if (socket != null)
			return;
		disk = new Disk(image);
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			disk.close();
			throw e;
		}
		port = socket.getLocalPort();
		loggedIn.clear();
		writer = null;
		transTotal = 0;
		received.clear();
		poweredOff = false;
		final DatagramSocket s = socket;
		thread = new Thread(() -> serve(s), "StandInCard");
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes the socket and the image, and waits for the serving thread, so the port is free again. */
	public void close() throws IOException {
		Thread t;
		synchronized (this) {
			if (socket == null)
				return;
			socket.close();
			socket = null;
			disk.close();
			t = thread;
		}
		try {
			t.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int getPort() {
		return port;
	}

	private void serve(DatagramSocket s) {
		byte[] buf = new byte[65536];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (IOException e) {
				break;		// closed
			}
			if (silent || poweredOff)
				continue;
			try {
				handle(s, Arrays.copyOf(buf, p.getLength()), p.getSocketAddress());
			} catch (Exception e) {
				if (!s.isClosed())
					e.printStackTrace();
			}
		}
	}

	private synchronized void handle(DatagramSocket s, byte[] q, SocketAddress from) throws IOException {
		if (s != socket)
			return;
		if (q.length >= 3 && q[0] == 'W' && q[1] == 'S' && q[2] == 'D') {
			send(cardInfo(), from);
			return;
		}
		if (q.length < 8 || !"FC1307".equals(new String(q, 0, 6, StandardCharsets.US_ASCII)))
			return;
		int cmd = q[7] & 0xFF;
		if ((cmd == 4 || cmd == 22 || cmd == 5 || cmd == 24 || cmd == 23) && !loggedIn.contains(from))
			return;		// reads and writes only for a client (address:port) that logged in
		switch (cmd) {
		case 17:
			login(q, from);
			break;
		case 4:
			read(q, from);
			break;
		case 22:
			writeStart(from);
			break;
		case 5:
			write(q, from);
			break;
		case 24:
			send(ack(24, transId, from.equals(writer)), from);
			break;
		case 23:
			writeStop(q, from);
			break;
		case 11:
			send(wifiInfo(), from);
			break;
		case 10:
			if (q.length >= DATA_OFFSET + INFO_LENGTH) {
				System.arraycopy(q, DATA_OFFSET, info, 0, INFO_LENGTH);
				send(wifiInfo(), from);
			}
			break;
		case 15:
			info[0x00] = (byte) (q.length >= 10 && q[8] == 'A' && q[9] == 'P' ? 1 : 0);
			send(header(15, 16), from);
			break;
		case 32:
			poweredOff = true;	// no answer; silent until restarted
			break;
		default:
			break;
		}
	}

	/** CardInfo (cmd 1): this card's IP, MAC, "SD", firmware "ver 3.0", capacity in sectors (LE), AP mode (0 = AP),
	 *  no sub-version, no options. */
	private byte[] cardInfo() throws IOException {
		byte[] r = header(1, 48);
		System.arraycopy(socket.getLocalAddress().getAddress(), 0, r, 14, 4);
		System.arraycopy(MAC, 0, r, 18, 6);
		r[24] = 'S';
		r[25] = 'D';
		byte[] ver = "ver 3.0".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(ver, 0, r, 26, ver.length);
		long n = disk.sectors();
		for (int i = 0; i < 4; i++)
			r[37 + i] = (byte) (n >>> (8 * i));
		r[41] = (byte) (info[0x00] == 1 ? 0 : 1);
		return r;
	}

	/** Login (cmd 17): user and password against the account in the settings block; 1 = accepted, 0 = refused. */
	private void login(byte[] q, SocketAddress from) throws IOException {
		boolean ok = q.length >= 48
				&& same(q, 16, q[14], 0x20, info[0x0E]) && same(q, 32, q[15], 0x30, info[0x0F]);
		if (ok)
			loggedIn.add(from);
		else
			loggedIn.remove(from);
		byte[] r = header(17, 16);
		r[14] = (byte) (ok ? 1 : 0);
		send(r, from);
	}

	private boolean same(byte[] q, int at, byte len, int infoAt, byte infoLen) {
		int n = Math.min(len & 0xFF, 16), m = Math.min(infoLen & 0xFF, 16);
		return Arrays.equals(q, at, at + n, info, infoAt, infoAt + m);
	}

	/** Read (cmd 4): the asked sectors, clamped to the image, in DataPackets of 2 sectors with the transfer ID. */
	private void read(byte[] q, SocketAddress from) throws IOException {
		if (q.length < 52)
			return;
		long lba = get(q, 8, 4), total = disk.sectors();
		long id = get(q, 48, 4);
		if (lba >= total)
			return;
		int count = (int) Math.min(get(q, 12, 2), total - lba);
		for (int i = 0; i < count; i += SECTORS_PER_PACKET) {
			int n = Math.min(SECTORS_PER_PACKET, count - i), len = n * Disk.SECTOR;
			byte[] r = header(4, DATA_OFFSET + len);
			put(r, 8, lba + i, 4);
			put(r, 12, n, 2);
			put(r, 14, DATA_OFFSET, 2);
			put(r, 16, len, 2);
			put(r, 18, id, 4);
			disk.read((lba + i) * Disk.SECTOR, r, DATA_OFFSET, len);
			if (dropData > 0)
				dropData--;
			else
				send(r, from);
		}
	}

	/** Write start (cmd 22): 0 = ready (the session is this client's), 1 = busy (another client holds it). */
	private void writeStart(SocketAddress from) throws IOException {
		boolean busy = held || (writer != null && !writer.equals(from));
		if (!busy) {
			writer = from;
			transTotal = 0;
			received.clear();
		}
		byte[] r = header(22, 16);
		put(r, 12, busy ? 1 : 0, 2);
		send(r, from);
	}

	/** Write data (cmd 5): the payload goes to LBA*512 + offset in sector; the ack tells the first packet of
	 *  this transfer not yet received (retry index) and how many were. Refused without the session. */
	private void write(byte[] q, SocketAddress from) throws IOException {
		if (q.length < 24)
			return;
		int total = (int) get(q, 12, 2), dataAt = (int) get(q, 14, 2), size = (int) get(q, 16, 2);
		int index = (int) get(q, 18, 2), id = (int) get(q, 20, 2);
		long at = get(q, 8, 4) * Disk.SECTOR + get(q, 22, 2);
		boolean ok = from.equals(writer) && dataAt >= 24 && dataAt + size <= q.length && at + size <= disk.size();
		if (ok) {
			// a new transfer ID or count, or packet 0 again after a complete transfer, starts a new transfer
			if (id != transId || total != transTotal || (index == 0 && received.cardinality() >= total)) {
				transId = id;
				transTotal = total;
				received.clear();
			}
			disk.write(at, q, dataAt, size);
			received.set(index);
		}
		byte[] r = ack(5, id, ok);
		if (dropAcks > 0)
			dropAcks--;
		else
			send(r, from);
	}

	/** The write ack (cmd 5) and the status answer (cmd 24): 8 transfer ID, 10 retry index, 12 packets received,
	 *  14 write enable (1 = written, 0 = refused). */
	private byte[] ack(int cmd, int id, boolean ok) {
		byte[] r = header(cmd, 16);
		put(r, 8, id, 2);
		if (ok) {
			put(r, 10, received.nextClearBit(0), 2);
			put(r, 12, received.cardinality(), 2);
			put(r, 14, 1, 2);
		}
		return r;
	}

	/** Write stop (cmd 23): flush the image, release the session, ack 0, then NewDataInCard to the other clients. */
	private void writeStop(byte[] q, SocketAddress from) throws IOException {
		boolean mine = from.equals(writer);
		if (mine) {
			disk.flush();
			writer = null;
		}
		send(header(23, 16), from);
		if (mine && q.length >= 16)
			newData(((InetSocketAddress) from).getAddress().getAddress(), get(q, 8, 8), from);
	}

	/** NewDataInCard (cmd 9): the writer's IPv4 at 8, the write-start time at 12, to every logged-in client
	 *  but the writer. */
	private void newData(byte[] ip, long time, SocketAddress except) throws IOException {
		byte[] r = header(9, 20);
		System.arraycopy(ip, 0, r, 8, 4);
		put(r, 12, time, 8);
		List<SocketAddress> to = new ArrayList<>(loggedIn);
		to.remove(except);
		for (SocketAddress a : to)
			send(r, a);
	}

	private byte[] wifiInfo() {
		byte[] r = header(11, 14 + INFO_LENGTH);
		System.arraycopy(info, 0, r, 14, INFO_LENGTH);
		return r;
	}

	private static byte[] header(int cmd, int len) {
		byte[] r = new byte[len];
		System.arraycopy("FC1307".getBytes(StandardCharsets.US_ASCII), 0, r, 0, 6);
		r[6] = 2;		// card -> app
		r[7] = (byte) cmd;
		return r;
	}

	private static long get(byte[] b, int at, int n) {
		long v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 8) | (b[at + i] & 0xFF);
		return v;
	}

	private static void put(byte[] b, int at, long v, int n) {
		for (int i = n - 1; i >= 0; i--, v >>>= 8)
			b[at + i] = (byte) v;
	}

	private void send(byte[] r, SocketAddress to) throws IOException {
		DatagramSocket s = socket;
		if (s != null)
			s.send(new DatagramPacket(r, r.length, to));
	}

	// ---- test hooks ----

	/** Drop the next n DataPackets it would send. */
	public void dropDataPackets(int n) {
		dropData = n;
	}

	/** Drop the next n write acks (cmd 5); the writes themselves still happen. */
	public void dropWriteAcks(int n) {
		dropAcks = n;
	}

	/** Pretend another client holds the write session: a write start answers busy. */
	public void holdWriteSession(boolean hold) {
		held = hold;
	}

	/** Send NewDataInCard (cmd 9) to every logged-in client now. */
	public synchronized void sendNewData(String writerIp, long time) throws IOException {
		newData(InetAddress.getByName(writerIp).getAddress(), time, null);
	}

	/** Stop (true) or resume (false) answering anything. */
	public void silence(boolean quiet) {
		silent = quiet;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: java standin.StandInCard <image> <port> <user> <password>");
			System.exit(2);
		}
		StandInCard card = new StandInCard(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		card.start();
		System.out.println("LISTENING " + card.getPort());
		System.out.flush();
		card.thread.join();
	}
}
