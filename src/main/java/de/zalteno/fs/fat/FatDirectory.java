/*
 * Wraps a fat32-lib long-name directory as an FsDirectory, passing each library entry through
 * FatFileSystem so callers get one shared FatEntry per entry. On construction it adds the 8.3
 * aliases already on disk to the library's private set of used names, by reflection. Listing
 * leaves out "." and "..", and remove also drops the removed entry's wrapper.
 */
package de.zalteno.fs.fat;

import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.zalteno.fs.AbstractFsObject;
import de.zalteno.fs.FsDirectory;
import de.zalteno.fs.FsDirectoryEntry;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
		// FatFileSystem.directory makes a new wrapper only when none is kept, so this normally
		// runs once per directory; after reset it runs again, and re-adding an alias already in
		// the set changes nothing.
		knowAliases(dir);
	}

	/**
	 * fat32-lib 0.6.5 puts only the long names it reads into the set its ShortNameGenerator checks,
	 * not the 8.3 aliases on disk: a new name could get an existing entry's alias (NOTES_~1.TXT) and
	 * replace that entry. The aliases on disk go into that set here (its fields are private).
	 */
	@SuppressWarnings("unchecked")
	private static void knowAliases(FatLfnDirectory dir) {
		try {
			final Field usedNames = FatLfnDirectory.class.getDeclaredField("usedNames");
			final Field realEntry = FatLfnDirectoryEntry.class.getDeclaredField("realEntry");
			final Method getShortName = Class.forName("de.waldheinz.fs.fat.FatDirectoryEntry").getMethod("getShortName");
			final Method asSimpleString = Class.forName("de.waldheinz.fs.fat.ShortName").getMethod("asSimpleString");
			usedNames.setAccessible(true);
			realEntry.setAccessible(true);
			getShortName.setAccessible(true);
			asSimpleString.setAccessible(true);
			// This is the library's own set object, so whatever is added here is what its
			// short-name check sees.
			final Set<String> used = (Set<String>) usedNames.get(dir);
			for (de.waldheinz.fs.FsDirectoryEntry e : dir) {
				final Object alias = getShortName.invoke(realEntry.get(e));
				// Locale.ROOT keeps the lowercasing independent of the default locale, so the
				// Turkish dotted and dotless i rules cannot alter an alias.
				used.add(((String) asSimpleString.invoke(alias)).toLowerCase(Locale.ROOT));
			}
		} catch (ReflectiveOperationException e) {
			// If the private members are not found as named, construction fails with an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Iterator<FsDirectoryEntry> iterator() {
		final List<FsDirectoryEntry> entries = new ArrayList<FsDirectoryEntry>();
		for (de.waldheinz.fs.FsDirectoryEntry e : this.dir) {
			if (!e.getName().equals(".") && !e.getName().equals("..")) {
				entries.add(this.fs.entry((FatLfnDirectoryEntry) e));
			}
		}
		// The list is a snapshot: entries added or removed after this call do not show in the
		// iterator.
		return entries.iterator();
	}

	@Override
	public FsDirectoryEntry getEntry(String name) throws IOException {
		// A name that gives no library entry comes back as null, since FatFileSystem.entry maps
		// null to null.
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
		// The entry is looked up before removal so its kept wrapper can still be found and dropped
		// afterwards.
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
