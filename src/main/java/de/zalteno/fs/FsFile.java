package de.zalteno.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The data of a file.
 */
public interface FsFile extends FsObject {

	public long getLength();

	public long getCreated();

	public void setLength(long length) throws IOException;

	public void read(long offset, ByteBuffer dest) throws IOException;

	/**
	 * Writes the buffer at offset; with sync the file is flushed afterwards.
	 */
	public void write(long offset, ByteBuffer src, boolean sync) throws ReadOnlyException, IOException;

	/**
	 * Streams len bytes from offset into the output stream.
	 */
	public void readTo(OutputStream dest, long offset, long len) throws IOException;

	public void flush() throws IOException;
}
