/*
 * Holds a read-only flag fixed at construction; subclasses call checkWritable, which throws
 * ReadOnlyException when the flag is set.
 */
package de.zalteno.fs;

/**
 * Keeps the read-only flag of a file-system object.
 */
public abstract class AbstractFsObject implements FsObject {

	private final boolean readOnly;

	protected AbstractFsObject(boolean readOnly) {
		this.readOnly = readOnly;
	}

	protected final void checkWritable() throws ReadOnlyException {
		if (this.isReadOnly()) {
			throw new ReadOnlyException();
		}
	}

	@Override
	public final boolean isReadOnly() {
		return this.readOnly;
	}
}
