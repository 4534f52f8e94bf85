/*
 * Shows a bottom sheet dialog with the details of one installed package: icon, label, package
 * name, version code and name, minimum and target SDK, data and source directories, install and
 * update times, and newline-separated lists of requested permissions, receivers and services.
 * newInstance stores the PackageInfo in the arguments Bundle, onCreate reads it back into the
 * packageInfo field, and setupDialog later inflates the layout and fills every view from that
 * field. Each of the three populate helpers asks the PackageManager again with a single flag. A
 * BottomSheetBehavior callback dismisses the fragment once the sheet is swiped to the hidden
 * state.
 */
package com.solnorio.granular.immersive.mode.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnorio.granular.immersive.mode.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class implements a {@link BottomSheetDialogFragment} to show the details of a given package name.
 * <p>
 * Important: Use {@link #newInstance(PackageInfo)} to get a new instance.
 */
public class PackageInfoBottomSheet extends BottomSheetDialogFragment {

    /**
     * Set only in onCreate from the "bundle_package_info" argument. It stays null when no
     * arguments exist, and setupDialog dereferences it without a check, so instances must carry
     * that argument, as newInstance provides.
     */
    private PackageInfo packageInfo;
    /**
     * Attached to the sheet's behavior at the end of setupDialog, after the content view has been
     * placed in its container.
     */
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Calling dismiss() here tears down the dialog fragment as soon as the sheet view
            // reaches the hidden state, so the fragment goes away with the sheet.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        // Slide progress is not used; the method is implemented only because BottomSheetCallback
        // declares it abstract.
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

    /**
     * Used to get a new instance of {@link PackageInfoBottomSheet} with an argument that you
     * should provide.
     *
     * @param packageInfo the {@link PackageInfo} object that contains all the info.
     *
     * @return the new {@link PackageInfoBottomSheet} instance.
     */
    public static PackageInfoBottomSheet newInstance(PackageInfo packageInfo) {
        PackageInfoBottomSheet packageInfoBottomSheet = new PackageInfoBottomSheet();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate. PackageInfo is Parcelable, so it can travel
        // in the arguments Bundle when the fragment is recreated.
        args.putParcelable("bundle_package_info", packageInfo);
        packageInfoBottomSheet.setArguments(args);
        return packageInfoBottomSheet;
    }

    /**
     * Populates the permissions of the package name.
     *
     * @param packageManager to load the package info.
     * @param customBottomSheetView the view of the bottom sheet layout.
     */
    private void populatePermissions(PackageManager packageManager, View customBottomSheetView) {
        TextView packageInfoBottomSheetLayoutTextViewPermissions = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_permissions);
        PackageInfo packageInfo;
        String permissionsString;
        try {
            // A fresh lookup with GET_PERMISSIONS, because requestedPermissions is only filled
            // when that flag is used, and the stored object may have been fetched without it.
            packageInfo = packageManager.getPackageInfo(this.packageInfo.packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0) {
                StringBuilder permissionsBuilder = new StringBuilder();
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    // The separator goes before every entry except the first, so two permissions A
                    // and B become A, a newline, then B, with no trailing newline.
                    if (i > 0) {
                        permissionsBuilder.append("\n");
                    }
                    permissionsBuilder.append(packageInfo.requestedPermissions[i]);
                }
                permissionsString = permissionsBuilder.toString();
            } else {
                // A null or empty requestedPermissions array shows the dash string instead of
                // leaving the view blank.
                permissionsString = getString(R.string.dash_symbol);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            // getPackageInfo throws when the package name is no longer known to the
            // PackageManager; the view then shows the dash.
            permissionsString = getString(R.string.dash_symbol);
        }
        packageInfoBottomSheetLayoutTextViewPermissions.setText(permissionsString);
    }

    /**
     * Populates the receivers of the package name.
     *
     * @param packageManager to load the package info.
     * @param customBottomSheetView the view of the bottom sheet layout.
     */
    private void populateReceivers(PackageManager packageManager, View customBottomSheetView) {
        TextView packageInfoBottomSheetLayoutTextViewReceivers = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_receivers);
        PackageInfo packageInfo;
        String receiversString;
        try {
            // Same pattern as populatePermissions but with GET_RECEIVERS; each entry is an
            // ActivityInfo, and its name field is what gets listed.
            packageInfo = packageManager.getPackageInfo(this.packageInfo.packageName, PackageManager.GET_RECEIVERS);
            if (packageInfo.receivers != null && packageInfo.receivers.length > 0) {
                StringBuilder receiversBuilder = new StringBuilder();
                for (int i = 0; i < packageInfo.receivers.length; i++) {
                    if (i > 0) {
                        receiversBuilder.append("\n");
                    }
                    receiversBuilder.append(packageInfo.receivers[i].name);
                }
                receiversString = receiversBuilder.toString();
            } else {
                receiversString = getString(R.string.dash_symbol);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            receiversString = getString(R.string.dash_symbol);
        }
        packageInfoBottomSheetLayoutTextViewReceivers.setText(receiversString);
    }

    /**
     * Populates the services of the package name.
     *
     * @param packageManager to load the package info.
     * @param customBottomSheetView the view of the bottom sheet layout.
     */
    private void populateServices(PackageManager packageManager, View customBottomSheetView) {
        TextView packageInfoBottomSheetLayoutTextViewServices = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_services);
        PackageInfo packageInfo;
        String servicesString;
        try {
            // GET_SERVICES fills services with ServiceInfo entries; their name fields are joined
            // line by line, falling back to the dash when the array is null or empty or the
            // package cannot be found.
            packageInfo = packageManager.getPackageInfo(this.packageInfo.packageName, PackageManager.GET_SERVICES);
            if (packageInfo.services != null && packageInfo.services.length > 0) {
                StringBuilder servicesBuilder = new StringBuilder();
                for (int i = 0; i < packageInfo.services.length; i++) {
                    if (i > 0) {
                        servicesBuilder.append("\n");
                    }
                    servicesBuilder.append(packageInfo.services[i].name);
                }
                servicesString = servicesBuilder.toString();
            } else {
                servicesString = getString(R.string.dash_symbol);
            }
        } catch (PackageManager.NameNotFoundException exception) {
            servicesString = getString(R.string.dash_symbol);
        }
        packageInfoBottomSheetLayoutTextViewServices.setText(servicesString);
    }

    /**
     * Called by the dialog fragment while it builds the dialog, which happens after onCreate has
     * populated packageInfo; the whole view is built and attached here.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The dialog's context supplies the PackageManager and the fallback icon drawable.
        Context context = dialog.getContext();
        PackageManager packageManager = context.getPackageManager();
        String applicationLabel = null;
        Drawable applicationIcon = null;
        String packageName = null;
        // An empty or missing label leaves applicationLabel null, which later selects the
        // application_label_not_found string.
        if (!TextUtils.isEmpty(packageInfo.applicationInfo.loadLabel(packageManager))) {
            applicationLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        }
        // A null icon keeps applicationIcon null, so the error drawable is shown instead.
        if (packageInfo.applicationInfo.loadIcon(packageManager) != null) {
            applicationIcon = packageInfo.applicationInfo.loadIcon(packageManager);
        }
        // Both null and empty package names leave packageName null, which later selects
        // package_name_not_found.
        if (packageInfo.packageName != null && !TextUtils.isEmpty(packageInfo.packageName)) {
            packageName = packageInfo.packageName;
        }
        // Inflated without a parent; the dialog supplies the container in setContentView below.
        View customBottomSheetView = View.inflate(getContext(), R.layout.package_info_bottom_sheet_layout, null);
        ImageView packageInfoBottomSheetLayoutImageView = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_image_view);
        packageInfoBottomSheetLayoutImageView.setImageDrawable(applicationIcon == null
                ? ContextCompat.getDrawable(context, R.drawable.ic_error_outline_accent_24dp) : applicationIcon);
        TextView packageInfoBottomSheetLayoutTextViewLabel = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_label);
        packageInfoBottomSheetLayoutTextViewLabel.setText(applicationLabel == null
                ? getString(R.string.application_label_not_found) : applicationLabel);
        TextView packageInfoBottomSheetLayoutTextViewPackageName = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_package_name);
        packageInfoBottomSheetLayoutTextViewPackageName.setText(packageName == null
                ? getString(R.string.package_name_not_found) : packageName);
        TextView packageInfoBottomSheetLayoutTextViewVersionCode = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_version_code);
        // Formatted with the default locale, so the digits follow the user's locale settings.
        packageInfoBottomSheetLayoutTextViewVersionCode
                .setText(String.format(Locale.getDefault(), "%d", packageInfo.versionCode));
        TextView packageInfoBottomSheetLayoutTextViewVersionName = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_version_name);
        packageInfoBottomSheetLayoutTextViewVersionName.setText(packageInfo.versionName != null
                ? packageInfo.versionName : getString(R.string.dash_symbol));
        TextView packageInfoBottomSheetLayoutTextViewMinSdk = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_min_sdk);
        // ApplicationInfo.minSdkVersion only exists from API 24 (N), so older devices show the
        // dash instead of reading the field.
        packageInfoBottomSheetLayoutTextViewMinSdk.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? String.format(Locale.getDefault(), "%d", packageInfo.applicationInfo.minSdkVersion)
                : getString(R.string.dash_symbol));
        TextView packageInfoBottomSheetLayoutTextViewTargetSdk = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_target_sdk);
        packageInfoBottomSheetLayoutTextViewTargetSdk
                .setText(String.format(Locale.getDefault(), "%d", packageInfo.applicationInfo.targetSdkVersion));
        TextView packageInfoBottomSheetLayoutTextViewDataDir = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_data_dir);
        // dataDir and sourceDir are set directly with no fallback, so a null value leaves the view
        // empty.
        packageInfoBottomSheetLayoutTextViewDataDir.setText(packageInfo.applicationInfo.dataDir);
        TextView packageInfoBottomSheetLayoutTextViewSourceDir = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_source_dir);
        packageInfoBottomSheetLayoutTextViewSourceDir.setText(packageInfo.applicationInfo.sourceDir);
        // One formatter serves both timestamps. Both are milliseconds since the epoch, rendered in
        // the default time zone as weekday, day, month, year and 24-hour time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.getDefault());
        TextView packageInfoBottomSheetLayoutTextViewFirstInstallTime = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_first_install_time);
        packageInfoBottomSheetLayoutTextViewFirstInstallTime.setText(dateFormat.format(packageInfo.firstInstallTime));
        TextView packageInfoBottomSheetLayoutTextViewLastUpdateTime = customBottomSheetView
                .findViewById(R.id.package_info_bottom_sheet_layout_text_view_last_updated_time);
        packageInfoBottomSheetLayoutTextViewLastUpdateTime.setText(dateFormat.format(packageInfo.lastUpdateTime));
        // Each of these three calls runs its own PackageManager lookup with a single flag and
        // fills one text view.
        populatePermissions(packageManager, customBottomSheetView);
        populateReceivers(packageManager, customBottomSheetView);
        populateServices(packageManager, customBottomSheetView);
        // Must run before the behavior lookup: setContentView places the view inside the sheet
        // container, and only then does getParent return that container.
        dialog.setContentView(customBottomSheetView);
        // The parent's CoordinatorLayout.LayoutParams carry the behavior that drives the sheet;
        // the cast expects the parent to sit in a CoordinatorLayout.
        CoordinatorLayout.Behavior packageInfoBottomSheetBehavior = ((CoordinatorLayout.LayoutParams) ((View) customBottomSheetView
                .getParent()).getLayoutParams()).getBehavior();
        // The instanceof test skips the callback when the container uses another behavior, so
        // dismissal on the hidden state only happens with a BottomSheetBehavior.
        if (packageInfoBottomSheetBehavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) packageInfoBottomSheetBehavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads back the PackageInfo stored by newInstance; the field is assigned before
        // super.onCreate runs.
        if (getArguments() != null) {
            packageInfo = getArguments().getParcelable("bundle_package_info");
        }
        super.onCreate(savedInstanceState);
    }
}
