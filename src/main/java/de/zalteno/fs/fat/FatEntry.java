/*
 * Wraps one fat32-lib long-name entry as an FsDirectoryEntry, passing most calls straight through.
 * Parent, directory and file objects come from FatFileSystem, so each is one shared wrapper; the
 * file wrapper keeps this entry as its owner, which gives it the creation time. Progress is a
 * plain value held only in this object.
 */
package de.zalteno.fs.fat;

import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;
import de.zalteno.fs.FsFile;

import java.io.IOException;

/**
 * Directory entry backed by a fat32-lib entry.
 */
final class FatEntry extends AbstractFsObject implements FsDirectoryEntry {

	private final FatFileSystem fs;
	private final FatLfnDirectoryEntry entry;
	/**
	 * Set and read only through setProgress and getProgress; it is never written to the entry on
	 * disk.
	 */
	private long progress;

	FatEntry(FatFileSystem fs, FatLfnDirectoryEntry entry) {
		super(entry.isReadOnly());
		this.fs = fs;
		this.entry = entry;
	}

	@Override
	public String getName() {
		return this.entry.getName();
	}

	@Override
	public FsDirectory getParent() {
		return this.fs.directory((FatLfnDirectory) this.entry.getParent());
	}

	@Override
	public long getLastModified() throws IOException {
		return this.entry.getLastModified();
	}

	@Override
	public long getCreated() throws IOException {
		return this.entry.getCreated();
	}

	@Override
	public long getLastAccessed() throws IOException {
		return this.entry.getLastAccessed();
	}

	@Override
	public boolean isFile() {
		return this.entry.isFile();
	}

	@Override
	public boolean isDirectory() {
		return this.entry.isDirectory();
	}

	@Override
	public void setName(String newName) throws IOException {
		this.entry.setName(newName);
	}

	@Override
	public void setLastModified(long lastModified) throws IOException {
		this.entry.setLastModified(lastModified);
	}

	@Override
	public FsFile getFile() throws IOException {
		// FatFileSystem.file keeps the first wrapper made for a library file, so the owner given
		// here counts only on the first call.
		return this.fs.file(this.entry.getFile(), this);
	}

	@Override
	public FsDirectory getDirectory() throws IOException {
		return this.fs.directory(this.entry.getDirectory());
	}

	@Override
	public boolean isDirty() {
		return this.entry.isDirty();
	}

	@Override
	public long getStartCluster() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isHidden() {
		return this.entry.isHiddenFlag();
	}

	@Override
	public void setHiddenFlag(boolean hidden) throws IOException {
		// The flag changes the entry only in memory; flushing the parent directory at once writes
		// it to the device.
		this.entry.setHiddenFlag(hidden);
		// A failed flush is printed and thrown to the caller.
		try {
			this.entry.getParent().flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void setProgress(long progress) {
		this.progress = progress;
	}

	@Override
	public long getProgress() {
		return this.progress;
	}
}
