package de.zalteno.fs.exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Reads directories into Nodes: each entry set of a file entry (0x85), its stream extension
 * (0xC0) and file-name entries (0xC1). In the root it also finds the allocation bitmap (0x81)
 * and loads the up-case table (0x82), which hashName needs.
 */
final class DirectoryParser {

	private static final int ENTRY_SIZE = 32;
	private static final int EOD = 0x00;
	private static final int BITMAP = 0x81;
	private static final int UPCASE = 0x82;
	private static final int FILE = 0x85;
	private static final int STREAM = 0xC0;
	private static final int FILE_NAME = 0xC1;
	/**
	 * GeneralSecondaryFlags bit 1 of the stream extension: the clusters are contiguous and the
	 * FAT is not used.
	 */
	private static final int NO_FAT_CHAIN = 0x02;

	private final ExFatSuperBlock sb;
	/**
	 * The up-case table expanded to one char per char; null until the root was parsed.
	 */
	private char[] upcase;
	long bitmapCluster;
	long bitmapSize;

	public DirectoryParser(ExFatSuperBlock sb) {
		this.sb = sb;
	}

	/**
	 * Adds a Node for every file and directory of dir to nodes and returns the index of the
	 * first unused entry, where the next entry set goes.
	 */
	public int parse(Node dir, List<Node> nodes) throws IOException {
		final ByteBuffer b = this.readData(dir, dir.getClusterCount() * this.sb.getBytesPerCluster());
		final int count = b.capacity() / ENTRY_SIZE;

		int i = 0;
		while (i < count) {
			final int off = i * ENTRY_SIZE;
			final int type = b.get(off) & 0xFF;

			if (type == EOD) {
				break;
			} else if (type == BITMAP && this.bitmapSize == 0) {
				this.bitmapCluster = b.getInt(off + 20) & 0xFFFFFFFFL;
				this.bitmapSize = b.getLong(off + 24);
			} else if (type == UPCASE && this.upcase == null) {
				this.readUpcaseTable(b.getInt(off + 20) & 0xFFFFFFFFL, b.getLong(off + 24));
			} else if (type == FILE) {
				final int secondaries = b.get(off + 1) & 0xFF;
				if (secondaries >= 2 && i + secondaries < count) {
					final Node node = this.parseFile(dir, b, off, secondaries);
					if (node != null) {
						node.entryIndex = i;
						node.entrySize = secondaries + 1;
						nodes.add(node);
					}
				}
				i += secondaries + 1;
				continue;
			}
			i++;
		}
		return i;
	}

	private Node parseFile(Node dir, ByteBuffer b, int off, int secondaries) {
		final int stream = off + ENTRY_SIZE;
		if ((b.get(stream) & 0xFF) != STREAM) {
			return null;
		}

		final int nameLength = b.get(stream + 3) & 0xFF;
		final StringBuilder name = new StringBuilder(nameLength);
		for (int e = 2; e <= secondaries && name.length() < nameLength; e++) {
			final int n = off + e * ENTRY_SIZE;
			if ((b.get(n) & 0xFF) != FILE_NAME) {
				return null;
			}
			for (int c = 0; c < 15 && name.length() < nameLength; c++) {
				name.append(b.getChar(n + 2 + c * 2));
			}
		}

		return new Node(this.sb, dir, name.toString(), b.getShort(off + 4) & 0xFFFF, EntryTimes.read(b, off),
				b.getInt(stream + 20) & 0xFFFFFFFFL, b.getLong(stream + 24), (b.get(stream + 1) & NO_FAT_CHAIN) != 0);
	}

	/**
	 * The first length bytes of the node's clusters: one read when contiguous, else one per
	 * cluster along the FAT chain.
	 */
	private ByteBuffer readData(Node node, long length) throws IOException {
		final ByteBuffer b = ByteBuffer.allocate((int) length);
		b.order(ByteOrder.LITTLE_ENDIAN);
		final int bpc = this.sb.getBytesPerCluster();

		long cluster = node.getStartCluster();
		while (b.hasRemaining()) {
			if (!node.isContiguous) {
				b.limit(Math.min(b.position() + bpc, b.capacity()));
			}
			this.sb.readCluster(b, 0, cluster);
			b.limit(b.capacity());
			if (b.hasRemaining()) {
				cluster = node.nextCluster(cluster);
			}
		}
		b.rewind();
		return b;
	}

	/**
	 * Expands the compressed table: 0xFFFF followed by n leaves the next n chars as they are.
	 */
	private void readUpcaseTable(long cluster, long size) throws IOException {
		final ByteBuffer b = this.readData(new Node(this.sb, null, "", 0, null, cluster, size, false), size);
		final char[] table = new char[0x10000];
		int c = 0;
		while (b.remaining() >= 2 && c < table.length) {
			final char v = b.getChar();
			if (v == 0xFFFF && b.remaining() >= 2) {
				for (int n = b.getChar(); n > 0 && c < table.length; n--, c++) {
					table[c] = (char) c;
				}
			} else {
				table[c++] = v;
			}
		}
		for (; c < table.length; c++) {
			table[c] = (char) c;
		}
		this.upcase = table;
	}

	public char[] getUpcaseTable() {
		return this.upcase;
	}

	/**
	 * The up-case form of a name, as exFAT compares names.
	 */
	public String toUpperCase(String name) {
		final char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = this.upcase[chars[i]];
		}
		return new String(chars);
	}

	/**
	 * The NameHash of the stream extension: over the up-cased name, each char's low byte and then
	 * its high byte are added to the 16-bit sum rotated right by one.
	 */
	public int hashName(String name) {
		int hash = 0;
		for (char ch : this.toUpperCase(name).toCharArray()) {
			hash = (((hash << 15) | (hash >> 1)) + (ch & 0xFF)) & 0xFFFF;
			hash = (((hash << 15) | (hash >> 1)) + (ch >> 8)) & 0xFFFF;
		}
		return hash;
	}
}
