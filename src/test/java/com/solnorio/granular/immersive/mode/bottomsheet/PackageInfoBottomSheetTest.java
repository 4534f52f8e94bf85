/*
 * Shows PackageInfoBottomSheet inside a plain AppCompatActivity and reads its text views by
 * resource name. One test fills a PackageInfo with known values and checks each formatted field,
 * including the two dates. The other test uses a package that is not installed and checks the
 * fallback texts, then hides the sheet through its BottomSheetBehavior and checks that the
 * fragment is gone.
 */
package com.solnorio.granular.immersive.mode.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.solnorio.granular.immersive.mode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PackageInfoBottomSheetTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own host activity and
     * fragment manager.
     */
    private final AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
    private PackageInfoBottomSheet sheet;

    private void show(PackageInfo packageInfo) {
        sheet = PackageInfoBottomSheet.newInstance(packageInfo);
        sheet.show(activity.getSupportFragmentManager(), "sheet");
        // The show commit runs on the main looper, so the dialog and its views exist only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the sheet's view package_info_bottom_sheet_layout_text_view_NAME. */
    private String text(String name) {
        // The view id is looked up from its name, so text("label") reads
        // package_info_bottom_sheet_layout_text_view_label.
        int id = activity.getResources().getIdentifier("package_info_bottom_sheet_layout_text_view_" + name, "id",
                activity.getPackageName());
        return ((TextView) sheet.getDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheValuesOfAnInstalledPackage() {
        // A fixed time zone and locale make the date strings asserted below the same on every
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.sample";
        packageInfo.versionCode = 7;
        packageInfo.versionName = "1.2";
        // 86400000 ms is 24 × 60 × 60 × 1000, exactly one day after the epoch, so the last-updated
        // time reads Fri, 2 Jan 1970 00:00:00 in UTC.
        packageInfo.lastUpdateTime = 86400000L;
        packageInfo.requestedPermissions = new String[]{"android.permission.INTERNET", "android.permission.CAMERA"};
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.nonLocalizedLabel = "Sample";
        packageInfo.applicationInfo.minSdkVersion = 21;
        packageInfo.applicationInfo.targetSdkVersion = 34;
        packageInfo.applicationInfo.dataDir = "/data/com.sample";
        packageInfo.applicationInfo.sourceDir = "/app/com.sample.apk";
        packageInfo.receivers = new ActivityInfo[]{new ActivityInfo(), new ActivityInfo()};
        packageInfo.receivers[0].name = "com.sample.BootReceiver";
        packageInfo.receivers[1].name = "com.sample.AlarmReceiver";
        packageInfo.services = new ServiceInfo[]{new ServiceInfo()};
        packageInfo.services[0].name = "com.sample.SyncService";
        // The package is installed in the shadow package manager so that a lookup by its name can
        // find it.
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);

        show(packageInfo);

        assertEquals("Sample", text("label"));
        assertEquals("com.sample", text("package_name"));
        assertEquals("7 1.2 21 34", text("version_code") + " " + text("version_name") + " " + text("min_sdk")
                + " " + text("target_sdk"));
        assertEquals("/data/com.sample /app/com.sample.apk", text("data_dir") + " " + text("source_dir"));
        // firstInstallTime is never set and stays 0, the epoch itself, which reads Thu, 1 Jan 1970
        // 00:00:00.
        assertEquals("Thu, 1 Jan 1970 00:00:00", text("first_install_time"));
        assertEquals("Fri, 2 Jan 1970 00:00:00", text("last_updated_time"));
        // The expected text has one entry per line, in array order.
        assertEquals("android.permission.INTERNET\nandroid.permission.CAMERA", text("permissions"));
        assertEquals("com.sample.BootReceiver\ncom.sample.AlarmReceiver", text("receivers"));
        assertEquals("com.sample.SyncService", text("services"));
    }

    @Test
    public void showsTheFallbacksForAMissingPackageAndDismissesWhenHidden() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "";
        // This package is never installed, so the lookups that the assertions below exercise find
        // nothing.
        packageInfo.applicationInfo = new ApplicationInfo();

        show(packageInfo);

        assertEquals(activity.getString(R.string.application_label_not_found), text("label"));
        assertEquals(activity.getString(R.string.package_name_not_found), text("package_name"));
        String dash = activity.getString(R.string.dash_symbol);
        // The version name, permissions, receivers and services each show a single dash symbol, so
        // the four concatenated texts equal four dashes.
        assertEquals(dash + dash + dash + dash,
                text("version_name") + text("permissions") + text("receivers") + text("services"));

        // Setting the behavior to hidden, then idling, lets the sheet dismiss itself, which
        // removes its fragment from the manager.
        BottomSheetBehavior.from(sheet.getDialog().findViewById(android.support.design.R.id.design_bottom_sheet))
                .setState(BottomSheetBehavior.STATE_HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sheet"));
    }
}
