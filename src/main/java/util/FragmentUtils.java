package util;

import androidx.fragment.app.Fragment;

public final class FragmentUtils {
    private FragmentUtils() {}

    /** True for a fragment that is added and not being removed (a dismissed dialog is not showing). */
    public static boolean isShowing(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isRemoving();
    }
}
