package com.solnorio.granular.immersive.mode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric (not a test: surefire's name pattern skips it).
 * Launches the launcher activity as a phone's launcher does, taps the rows and presses the buttons
 * that the properties name, runs each service the activity started as Android would, and prints
 * the screen. Properties, all optional: install (package names to install first), grant (true
 * grants WRITE_SECURE_SETTINGS), tap (package names), press (apply, reset or toggle, in order).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (String packageName : list("install")) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.applicationInfo = new ApplicationInfo();
            shadowOf(application.getPackageManager()).installPackage(packageInfo);
        }
        if (Boolean.getBoolean("grant")) {
            shadowOf(application).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        }
        Intent launchIntent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launchIntent.getComponent().getClassName())
                .asSubclass(Activity.class), launchIntent).setup().get();
        Host.runStartedServices();
        ListView listView = activity.findViewById(R.id.main_activity_layout_list_view);
        for (String packageName : list("tap")) {
            for (int position = 0; position < listView.getCount(); position++) {
                if (packageName.equals(listView.getItemAtPosition(position))) {
                    listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
                }
            }
            Host.runStartedServices();
        }
        for (String button : list("press")) {
            activity.findViewById(activity.getResources().getIdentifier("main_activity_layout_button_" + button, "id",
                    activity.getPackageName())).performClick();
            Host.runStartedServices();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(((TextView) activity.findViewById(R.id.main_activity_layout_text_view_status)).getText());
        for (int position = 0; position < listView.getCount(); position++) {
            System.out.println((listView.isItemChecked(position) ? "[x] " : "[ ] ") + listView.getItemAtPosition(position));
        }
        System.out.println("policy_control: " + Settings.Global.getString(application.getContentResolver(), "policy_control"));
    }
}
