package de.zalteno.fs;

import java.io.IOException;

/**
 * A mounted file system.
 */
public interface FileSystem {

	public FsDirectory getRoot() throws IOException;

	/**
	 * The free space in bytes.
	 */
	public long getFreeSpace() throws IOException;

	public void flush() throws IOException;

	/**
	 * Drops what is held in memory for the device; the file system is not used afterwards.
	 */
	public void reset();

	/**
	 * The number of free clusters.
	 */
	public long getFreeClusterCnt() throws IOException;

	/**
	 * The cluster where the search for a free cluster starts.
	 */
	public long getNextFreeCluster() throws IOException;
}
