/*
 * Drives the launcher activity end to end under Robolectric with one installed package and
 * WRITE_SECURE_SETTINGS granted. It checks that tapping a row and pressing apply writes
 * policy_control, shows the success toast and turns the status to applied. It also checks that the
 * checked row survives into a new activity and that a long press opens the details sheet for that
 * package.
 */
package com.solnorio.granular.immersive.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.solnorio.granular.immersive.mode.bottomsheet.PackageInfoBottomSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aTappedRowIsAppliedAndALongPressOpensItsDetails() throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.sample";
        packageInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // This runs the query that onResume started; no package set is stored yet, so the
        // empty-database reply leaves the status at not applied.
        Host.runStartedServices();
        TextView status = activity.findViewById(R.id.main_activity_layout_text_view_status);
        assertEquals(activity.getString(R.string.status_not_applied), status.getText().toString());

        ListView listView = activity.findViewById(R.id.main_activity_layout_list_view);
        // Other installed packages, such as the app itself, can sort ahead of com.sample, so its
        // row position is searched for rather than assumed.
        int position = 0;
        while (!"com.sample".equals(listView.getItemAtPosition(position))) {
            position++;
        }
        // The click checks the row, stores {com.sample} and starts another status query.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        activity.findViewById(R.id.main_activity_layout_button_apply).performClick();
        // The loop also runs the services started while it runs: the click's query, then apply,
        // then the query from onApplyOnSuccess. That last query is what sets the status asserted
        // below.
        Host.runStartedServices();

        assertEquals("immersive.full=com.sample", Settings.Global.getString(activity.getContentResolver(), "policy_control"));
        assertEquals(activity.getString(R.string.apply_on_success), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.status_applied), status.getText().toString());
        // A fresh activity reads the stored set in onCreate, so the same row comes up checked.
        assertTrue(Robolectric.setupActivity(MainActivity.class).<ListView>findViewById(R.id.main_activity_layout_list_view)
                .isItemChecked(position));

        listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
        // Showing the sheet commits a fragment transaction on the main looper, so the looper must
        // be idled before the fragment can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PackageInfoBottomSheet.class.getSimpleName());
        assertEquals("com.sample", ((TextView) sheet.getDialog()
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_package_name)).getText().toString());
    }
}
