package de.zalteno.fs;

import java.io.IOException;

/**
 * An entry of a directory: a file or a sub-directory.
 */
public interface FsDirectoryEntry extends FsObject {

	public String getName();

	public FsDirectory getParent();

	public long getLastModified() throws IOException;

	public long getCreated() throws IOException;

	public long getLastAccessed() throws IOException;

	public boolean isFile();

	public boolean isDirectory();

	public void setName(String newName) throws IOException;

	public void setLastModified(long lastModified) throws IOException;

	public FsFile getFile() throws IOException;

	public FsDirectory getDirectory() throws IOException;

	public boolean isDirty();

	public long getStartCluster();

	public boolean isHidden();

	public void setHiddenFlag(boolean hidden) throws IOException;

	/**
	 * The bytes of this entry loaded so far, kept for the screens that show a progress.
	 */
	public void setProgress(long progress);

	public long getProgress();
}
