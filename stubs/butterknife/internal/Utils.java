package butterknife.internal;

import android.view.View;

/**
 * Stand-in for ButterKnife's runtime helper (the library is not served as a jar here): a small
 * working replacement with the one member the generated bindings call.
 */
public final class Utils {
	private Utils() {
	}

	/**
	 * Finds the view with the id under source. A missing view or one of another type throws,
	 * naming who, e.g. "field 'ibUdisk'".
	 */
	public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
		View view = source.findViewById(id);
		if (view == null) {
			throw new IllegalStateException("Required view with ID " + id + " for " + who + " was not found.");
		}
		if (!cls.isInstance(view)) {
			throw new IllegalStateException("View with ID " + id + " for " + who + " is a "
					+ view.getClass().getName() + ", not a " + cls.getName() + ".");
		}
		return cls.cast(view);
	}
}
