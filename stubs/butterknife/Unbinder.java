package butterknife;

/**
 * Stand-in for ButterKnife's runtime interface (the library is not served as a jar here): a small
 * working replacement with the one member the code uses.
 */
public interface Unbinder {
	void unbind();
}
