package de.zalteno.fs;

/**
 * Thrown on an attempt to change a read-only file-system object.
 */
public final class ReadOnlyException extends RuntimeException {

	private final static long serialVersionUID = 1;

	public ReadOnlyException() {
		super("read-only");
	}
}
