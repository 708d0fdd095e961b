package de.zalteno.fs.fat;

import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Directory backed by a fat32-lib directory; lists its entries without "." and "..".
 */
final class FatDirectory extends AbstractFsObject implements FsDirectory {

	private final FatFileSystem fs;
	private final FatLfnDirectory dir;
	private String path;

	FatDirectory(FatFileSystem fs, FatLfnDirectory dir) {
		super(dir.isReadOnly());
		this.fs = fs;
		this.dir = dir;
	}

	@Override
	public Iterator<FsDirectoryEntry> iterator() {
		final List<FsDirectoryEntry> entries = new ArrayList<FsDirectoryEntry>();
		for (de.waldheinz.fs.FsDirectoryEntry e : this.dir) {
			if (!e.getName().equals(".") && !e.getName().equals("..")) {
				entries.add(this.fs.entry((FatLfnDirectoryEntry) e));
			}
		}
		return entries.iterator();
	}

	@Override
	public FsDirectoryEntry getEntry(String name) throws IOException {
		return this.fs.entry(this.dir.getEntry(name));
	}

	@Override
	public FsDirectoryEntry addFile(String name) throws IOException {
		return this.fs.entry(this.dir.addFile(name));
	}

	@Override
	public FsDirectoryEntry addDirectory(String name) throws IOException {
		return this.fs.entry(this.dir.addDirectory(name));
	}

	@Override
	public void remove(String name) throws IOException {
		final FatLfnDirectoryEntry e = this.dir.getEntry(name);
		this.dir.remove(name);
		this.fs.forget(e);
	}

	@Override
	public void flush() throws IOException {
		this.dir.flush();
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}
}
