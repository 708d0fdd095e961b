package de.zalteno.fs;

/**
 * The base of the file-system objects: entries, directories and files.
 */
public interface FsObject {

	/**
	 * Whether this object can only be read.
	 */
	public boolean isReadOnly();
}
