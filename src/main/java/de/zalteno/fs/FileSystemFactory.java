package de.zalteno.fs;

import de.zalteno.fs.fat.FatFileSystem;

import java.io.IOException;

/**
 * Opens the file system on a device.
 */
public final class FileSystemFactory {

	private FileSystemFactory() {
	}

	/**
	 * Opens the FAT12/16/32 file system on the device; a device without one throws an IOException.
	 */
	public static FileSystem create(BlockDevice device, boolean readOnly) throws IOException {
		return new FatFileSystem(device, readOnly);
	}
}
