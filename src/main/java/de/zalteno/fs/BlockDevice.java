package de.zalteno.fs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A device of fixed-size sectors; also a fat32-lib device, so that library can open it.
 */
public interface BlockDevice extends de.waldheinz.fs.BlockDevice {

	/**
	 * Streams len bytes from offset into the output stream.
	 */
	public void readTo(OutputStream dest, long offset, long len) throws IOException;
}
