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

	public DeviceAccess(BlockDevice dev) {
		this.dev = dev;
	}

	public void read(ByteBuffer dest, long offset) throws IOException {
		this.dev.read(offset, dest);
	}

	public void write(long offset, ByteBuffer src) throws IOException {
		this.dev.write(offset, src);
	}

	public void readTo(OutputStream dest, long offset, long len) throws IOException {
		this.dev.readTo(dest, offset, len);
	}

	/**
	 * The unsigned 32-bit little-endian value at offset, e.g. a FAT entry.
	 */
	public long getUint32(long offset) throws IOException {
		final ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		this.dev.read(offset, b);
		return b.getInt(0) & 0xFFFFFFFFL;
	}
}
