package de.zalteno.fs;

/**
 * Keeps the read-only flag and the validity of a file-system object.
 */
public abstract class AbstractFsObject implements FsObject {

    private final boolean readOnly;
    private boolean valid;

    protected AbstractFsObject(boolean readOnly) {
        this.valid = true;
        this.readOnly = readOnly;
    }

    protected final void invalidate() {
        this.valid = false;
    }

    protected final void checkValid() throws IllegalStateException {
        if (!this.isValid()) throw new IllegalStateException(this + " is not valid");
    }

    protected final void checkWritable() throws IllegalStateException, ReadOnlyException {
        checkValid();
        if (this.isReadOnly()) {
            throw new ReadOnlyException();
        }
    }

    @Override
    public final boolean isValid() {
        return this.valid;
    }

    @Override
    public final boolean isReadOnly() {
        return this.readOnly;
    }
}
