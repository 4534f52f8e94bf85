/*
 * Shows the installed packages as a checkable list and stores the checked package names as the
 * chosen set. It starts the apply, reset, toggle and query services and reports their outcomes
 * through the listener callbacks and two local broadcast receivers. Those receivers are registered
 * only between onResume and onPause, so the activity sends a fresh status query each time it
 * resumes. The adapter rows are built in the same sorted order as packageInfos, and both list
 * listeners rely on a row position also being an index into that list.
 */
package com.solnorio.granular.immersive.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnorio.granular.immersive.mode.bottomsheet.PackageInfoBottomSheet;
import com.solnorio.granular.immersive.mode.configurationintentservice.QueryConfigurationIntentService;
import com.solnorio.granular.immersive.mode.configurationintentservice.WriteConfigurationIntentService;
import com.solnorio.granular.immersive.mode.receiver.ConfigurationListener;
import com.solnorio.granular.immersive.mode.receiver.ConfigurationReceiver;
import com.solnorio.granular.immersive.mode.receiver.WriteConfigurationListener;
import com.solnorio.granular.immersive.mode.utils.ConfigurationHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launcher activity: lists the installed packages to choose from, applies, resets or toggles
 * the immersive configuration, and shows its status and the outcome of each request.
 */
public class MainActivity extends AppCompatActivity implements ConfigurationListener, WriteConfigurationListener {

    /**
     * Built with this activity as its listener and registered in onResume for the write-result
     * actions, so the outcome callbacks below run only while the activity is resumed.
     */
    private final ConfigurationReceiver configurationReceiver = new ConfigurationReceiver(this);
    /**
     * Receives the query broadcasts. The empty database carries no status, so it shows as not
     * applied.
     */
    private final BroadcastReceiver queryConfigurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStatusChanged(intent.getBooleanExtra("query_configuration_broadcast_action_on_configuration_status_value", false));
        }
    };
    /**
     * Filled and sorted once in onCreate. The adapter rows are built in this same order, so row
     * position i is packageInfos.get(i); the click and long-press listeners depend on that.
     */
    private final List<PackageInfo> packageInfos = new ArrayList<>();
    private TextView mainActivityLayoutTextViewStatus;
    private ListView mainActivityLayoutListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_layout);
        mainActivityLayoutTextViewStatus = findViewById(R.id.main_activity_layout_text_view_status);
        // The buttons only start services; each outcome comes back later as a broadcast that
        // reaches the listener methods at the end of the class.
        findViewById(R.id.main_activity_layout_button_apply).setOnClickListener(view -> WriteConfigurationIntentService.startApply(this));
        findViewById(R.id.main_activity_layout_button_reset).setOnClickListener(view -> WriteConfigurationIntentService.startReset(this));
        findViewById(R.id.main_activity_layout_button_toggle).setOnClickListener(view -> WriteConfigurationIntentService.startToggle(this));
        // Flags 0 ask the package manager for no extra details beyond the basic package record.
        packageInfos.addAll(getPackageManager().getInstalledPackages(0));
        // Sorting by package name fixes the row order; for example, com.b and com.a become rows 0
        // = com.a and 1 = com.b, and packageNames below follows the same order.
        packageInfos.sort((first, second) -> first.packageName.compareTo(second.packageName));
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo packageInfo : packageInfos) {
            packageNames.add(packageInfo.packageName);
        }
        mainActivityLayoutListView = findViewById(R.id.main_activity_layout_list_view);
        mainActivityLayoutListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, packageNames));
        // This is null when nothing has ever been stored, and the null check then leaves every row
        // unchecked.
        Set<String> chosenPackageNames = ConfigurationHelper.getPackageNames(this);
        for (int i = 0; i < packageNames.size(); i++) {
            mainActivityLayoutListView.setItemChecked(i, chosenPackageNames != null && chosenPackageNames.contains(packageNames.get(i)));
        }
        // The list has already checked or unchecked the tapped row; the checked rows are stored and
        // the status is queried again.
        mainActivityLayoutListView.setOnItemClickListener((parent, view, position, id) -> {
            // The whole set is rebuilt from every checked position, not just the tapped one, so
            // the stored set always mirrors the list even if a tap unchecks a row.
            SparseBooleanArray checkedPositions = mainActivityLayoutListView.getCheckedItemPositions();
            Set<String> checkedPackageNames = new HashSet<>();
            for (int i = 0; i < packageInfos.size(); i++) {
                if (checkedPositions.get(i)) {
                    checkedPackageNames.add(packageInfos.get(i).packageName);
                }
            }
            ConfigurationHelper.setPackageNames(this, checkedPackageNames);
            // Changing the chosen packages can make the stored configuration differ from, or
            // match, what is written, so the status is queried again.
            QueryConfigurationIntentService.startQuery(this);
        });
        mainActivityLayoutListView.setOnItemLongClickListener((parent, view, position, id) -> {
            PackageInfoBottomSheet.newInstance(packageInfos.get(position))
                    .show(getSupportFragmentManager(), PackageInfoBottomSheet.class.getSimpleName());
            // Returning true consumes the long press, so the item click listener does not also
            // toggle the row and rewrite the stored set.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These actions are the seven write outcomes handled through configurationReceiver.
        IntentFilter writeConfigurationIntentFilter = new IntentFilter();
        writeConfigurationIntentFilter.addAction("write_configuration_broadcast_action_on_write_secure_settings_permission_denied");
        writeConfigurationIntentFilter.addAction("write_configuration_broadcast_action_on_write_settings_permission_denied");
        writeConfigurationIntentFilter.addAction("write_configuration_broadcast_action_apply_on_empty_database");
        writeConfigurationIntentFilter.addAction("write_configuration_broadcast_action_apply_on_success");
        writeConfigurationIntentFilter.addAction("write_configuration_broadcast_action_apply_on_exception");
        writeConfigurationIntentFilter.addAction("write_configuration_broadcast_action_reset_on_success");
        writeConfigurationIntentFilter.addAction("write_configuration_broadcast_action_reset_on_exception");
        // The status and empty-database actions both reach queryConfigurationReceiver.
        IntentFilter queryConfigurationIntentFilter = new IntentFilter("query_configuration_broadcast_action_on_configuration_status");
        queryConfigurationIntentFilter.addAction("query_configuration_broadcast_action_on_empty_database");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(configurationReceiver, writeConfigurationIntentFilter);
        localBroadcastManager.registerReceiver(queryConfigurationReceiver, queryConfigurationIntentFilter);
        // The query starts only after both receivers are registered, so its reply cannot arrive
        // while no receiver is listening.
        QueryConfigurationIntentService.startQuery(this);
    }

    @Override
    protected void onPause() {
        // Broadcasts sent while the activity is paused are not delivered to these receivers. The
        // query in onResume brings the status up to date again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(configurationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(queryConfigurationReceiver);
        super.onPause();
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStatusChanged(boolean status) {
        // The status text is the only view that query results change.
        mainActivityLayoutTextViewStatus.setText(status ? R.string.status_applied : R.string.status_not_applied);
    }

    @Override
    public void onConfigurationApplied() {
        // After an apply or reset succeeds, the status is re-read through a new query instead of
        // being assumed.
        QueryConfigurationIntentService.startQuery(this);
    }

    @Override
    public void onWriteSecureSettingsPermissionDenied() {
        showToast(R.string.write_secure_settings_permission_denied);
    }

    @Override
    public void onWriteSettingsPermissionDenied() {
        showToast(R.string.write_settings_permission_denied);
    }

    @Override
    public void onApplyOnEmptyDatabase() {
        showToast(R.string.apply_on_empty_database);
    }

    @Override
    public void onApplyOnSuccess() {
        showToast(R.string.apply_on_success);
        // A successful apply also triggers a status query, which is how the status text changes to
        // applied.
        onConfigurationApplied();
    }

    @Override
    public void onApplyOnException() {
        showToast(R.string.apply_on_exception);
    }

    @Override
    public void onResetOnSuccess() {
        showToast(R.string.reset_on_success);
        // A successful reset triggers the same status refresh as an apply.
        onConfigurationApplied();
    }

    @Override
    public void onResetOnException() {
        showToast(R.string.reset_on_exception);
    }
}
