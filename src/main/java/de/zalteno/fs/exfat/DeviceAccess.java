package de.zalteno.fs.exfat;

import de.zalteno.fs.BlockDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte-offset reads and writes on the device; both move the buffer's position to its limit.
 */
final class DeviceAccess {

	private final BlockDevice dev;
	/**
	 * The sector getUint32 read last (FAT entries are read one by one while a chain is followed,
	 * and every device read may cross Wi-Fi); a write over it drops it.
	 */
	private final ByteBuffer sector = ByteBuffer.allocate(512);
	private long sectorOffset = -1;

	public DeviceAccess(BlockDevice dev) {
		this.dev = dev;
	}

	public void read(ByteBuffer dest, long offset) throws IOException {
		this.dev.read(offset, dest);
	}

	public void write(long offset, ByteBuffer src) throws IOException {
		synchronized (this.sector) {
			if (offset < this.sectorOffset + 512 && offset + src.remaining() > this.sectorOffset) {
				this.sectorOffset = -1;
			}
			this.dev.write(offset, src);
		}
	}

	public void readTo(OutputStream dest, long offset, long len) throws IOException {
		this.dev.readTo(dest, offset, len);
	}

	/**
	 * The unsigned 32-bit little-endian value at offset, e.g. a FAT entry.
	 */
	public long getUint32(long offset) throws IOException {
		synchronized (this.sector) {
			if (this.sectorOffset < 0 || offset < this.sectorOffset || offset + 4 > this.sectorOffset + 512) {
				this.sectorOffset = -1;
				this.sector.clear();
				this.dev.read(offset & ~511L, this.sector);
				this.sectorOffset = offset & ~511L;
			}
			return this.sector.order(ByteOrder.LITTLE_ENDIAN).getInt((int) (offset - this.sectorOffset)) & 0xFFFFFFFFL;
		}
	}
}
