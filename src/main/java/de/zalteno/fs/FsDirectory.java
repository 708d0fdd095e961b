package de.zalteno.fs;

import java.io.IOException;
import java.util.Iterator;

/**
 * A directory: its entries, without "." and "..".
 */
public interface FsDirectory extends Iterable<FsDirectoryEntry>, FsObject {

	@Override
	public Iterator<FsDirectoryEntry> iterator();

	/**
	 * The entry of that name, or null when there is none.
	 */
	public FsDirectoryEntry getEntry(String name) throws IOException;

	public FsDirectoryEntry addFile(String name) throws IOException;

	public FsDirectoryEntry addDirectory(String name) throws IOException;

	public void remove(String name) throws IOException;

	public void flush() throws IOException;

	/**
	 * The path shown for this directory.
	 */
	public String getPath();

	public void setPath(String path);
}
