package de.zalteno.fs.fat;

import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsFile;
import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * File data backed by a fat32-lib file.
 */
final class FatFile extends AbstractFsObject implements FsFile {

	/**
	 * Bytes read from the file per step of readTo.
	 */
	private static final int CHUNK_SIZE = 131072;

	private final de.waldheinz.fs.fat.FatFile file;
	/**
	 * The entry this file belongs to; it holds the creation time.
	 */
	private final FatEntry owner;

	FatFile(de.waldheinz.fs.fat.FatFile file, FatEntry owner) {
		super(file.isReadOnly());
		this.file = file;
		this.owner = owner;
	}

	@Override
	public long getLength() {
		return this.file.getLength();
	}

	/**
	 * The owner entry's creation time; 0 if it cannot be read.
	 */
	@Override
	public long getCreated() {
		try {
			return this.owner.getCreated();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public void setLength(long length) throws IOException {
		this.file.setLength(length);
	}

	@Override
	public void read(long offset, ByteBuffer dest) throws IOException {
		this.file.read(offset, dest);
	}

	@Override
	public void write(long offset, ByteBuffer src, boolean sync) throws ReadOnlyException, IOException {
		this.file.write(offset, src);
		if (sync) {
			this.flush();
		}
	}

	@Override
	public void readTo(OutputStream dest, long offset, long len) throws IOException {
		final ByteBuffer buf = ByteBuffer.allocate((int) Math.min(CHUNK_SIZE, len));
		while (len > 0) {
			buf.clear();
			buf.limit((int) Math.min(buf.capacity(), len));
			this.file.read(offset, buf);
			dest.write(buf.array(), 0, buf.position());
			offset += buf.position();
			len -= buf.position();
		}
	}

	@Override
	public void flush() throws IOException {
		this.file.flush();
	}
}
