package lorravio.applock;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps which packages the app lock guards: one preferences file, package name to locked. The
 * app list writes its toggles here and the lock services read the locked ones when they start.
 */
public class PackageComponentToggler {
    /** The store of the chosen apps; also holds "com.wifi" and "com.bt". */
    public static final String STORE = "locked_apps";

    private final Context context;

    public PackageComponentToggler(Context context) {
        this.context = context;
    }

    /** Stores the package as locked (state 1) or unlocked (any other state). */
    public void setEnabledState(String packageName, int state) {
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
                .putBoolean(packageName, state == 1).commit();
    }

    public boolean isLocked(String packageName) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(packageName, false);
    }

    /** Every package stored as locked. */
    public Set<String> getLockedPackages() {
        Set<String> locked = new HashSet<>();
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                locked.add(entry.getKey());
            }
        }
        return locked;
    }
}
