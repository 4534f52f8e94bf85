package com.solnorio.granular.immersive.mode.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

/**
 * Reads and writes the immersive configuration: the chosen package names, kept in the app's
 * {@link android.content.SharedPreferences}, and the global "policy_control" setting.
 */
public final class ConfigurationHelper {

    private static final String PREFERENCES_NAME = "configuration";
    private static final String PREFERENCES_KEY_PACKAGE_NAMES = "package_names";

    private ConfigurationHelper() {
    }

    /**
     * Used to get the chosen package names.
     *
     * @param context the context.
     *
     * @return the stored package names, or null when nothing has ever been stored.
     */
    public static Set<String> getPackageNames(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getStringSet(PREFERENCES_KEY_PACKAGE_NAMES, null);
    }

    /**
     * Used to store the chosen package names.
     *
     * @param context the context.
     * @param packageNames the package names to store.
     */
    public static void setPackageNames(Context context, Set<String> packageNames) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(PREFERENCES_KEY_PACKAGE_NAMES, packageNames).apply();
    }

    /**
     * Used to get the configuration to write to "policy_control".
     *
     * @param context the context.
     *
     * @return null when nothing has ever been stored, "" when no package is chosen, else
     * "immersive.full=" and the package names sorted and separated by ",".
     */
    public static String getConfiguration(Context context) {
        Set<String> packageNames = getPackageNames(context);
        if (packageNames == null) {
            return null;
        }
        if (packageNames.isEmpty()) {
            return "";
        }
        return "immersive.full=" + TextUtils.join(",", new TreeSet<>(packageNames));
    }

    /**
     * @param context the context.
     *
     * @return true if the WRITE_SECURE_SETTINGS permission is granted.
     */
    public static boolean hasWriteSecureSettingsPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param context the context.
     *
     * @return true if the app may modify the system settings (always true before API 23).
     */
    public static boolean hasWriteSettingsPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * @param context the context.
     *
     * @return true if "policy_control" holds the stored, non-empty configuration.
     */
    public static boolean isConfigurationApplied(Context context) {
        String configuration = getConfiguration(context);
        return !TextUtils.isEmpty(configuration)
                && TextUtils.equals(configuration, Settings.Global.getString(context.getContentResolver(), "policy_control"));
    }
}
