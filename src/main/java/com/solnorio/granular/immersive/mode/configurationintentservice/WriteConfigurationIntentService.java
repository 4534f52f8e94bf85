package com.solnorio.granular.immersive.mode.configurationintentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.solnorio.granular.immersive.mode.utils.ConfigurationHelper;

import java.util.Locale;

/**
 * The write configuration {@link android.app.IntentService}.
 */
public class WriteConfigurationIntentService extends IntentService {

    private static final String TAG = WriteConfigurationIntentService.class.getSimpleName();

    /**
     * Basic constructor for the {@link WriteConfigurationIntentService} class.
     */
    public WriteConfigurationIntentService() {
        // The name labels the worker thread. Apply, reset and toggle requests run one at a time,
        // in the order they were started.
        super(WriteConfigurationIntentService.class.getSimpleName());
    }

    /**
     * Applies the immersive configuration.
     */
    private void applyConfiguration() {
        // The permission is checked first, so a missing secure-settings permission is reported
        // even when the configuration is also empty.
        if (ConfigurationHelper.hasWriteSecureSettingsPermission(this)) {
            if (ConfigurationHelper.getConfiguration(this) != null && !TextUtils.isEmpty(ConfigurationHelper.getConfiguration(this))) {
                try {
                    // The stored configuration is written to the global "policy_control" setting.
                    // Success is broadcast only if putString returns without throwing.
                    Settings.Global.putString(getContentResolver(), "policy_control",
                            ConfigurationHelper.getConfiguration(this));
                    notifyApplySuccess();
                } catch (Exception exception) {
                    handleApplyException(exception);
                }
            } else {
                notifyApplyEmptyDatabase();
            }
        } else {
            notifyPermissionDenied();
        }
    }

    /**
     * Used to apply the configuration.
     *
     * @param context the context (activity or service) from which the applying gets called.
     */
    public static void startApply(Context context) {
        Intent applyIntent = new Intent(context, WriteConfigurationIntentService.class);
        applyIntent.setAction("write_configuration_intent_service_action_apply");
        context.startService(applyIntent);
    }

    /**
     * Handles {@link Exception} when executing on apply.
     *
     * @param exception the {@link Exception} object.
     */
    private void handleApplyException(Exception exception) {
        // The log falls back to toString when the exception has no message.
        Log.e(TAG, String.format(Locale.getDefault(), "onApplyOnException: %s", exception
                .getMessage() != null ? exception.getMessage() : exception.toString()));
        // When the write-settings permission is also missing, the failure is reported as that
        // denial. Otherwise the generic apply exception is broadcast.
        if (!ConfigurationHelper.hasWriteSettingsPermission(this)) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("write_configuration_broadcast_action_on_write_settings_permission_denied"));
        } else {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("write_configuration_broadcast_action_apply_on_exception"));
        }
    }

    /**
     * Resets the immersive configuration.
     */
    private void resetConfiguration() {
        if (ConfigurationHelper.hasWriteSecureSettingsPermission(this)) {
            try {
                // Writing null clears "policy_control". Reset needs no stored configuration, only
                // the secure-settings permission.
                Settings.Global.putString(getContentResolver(), "policy_control", null);
                notifyResetSuccess();
            } catch (Exception exception) {
                handleResetException(exception);
            }
        } else {
            notifyPermissionDenied();
        }
    }

    /**
     * Used to reset the configuration.
     *
     * @param context the context (activity or service) from which the reset gets called.
     */
    public static void startReset(Context context) {
        Intent resetIntent = new Intent(context, WriteConfigurationIntentService.class);
        resetIntent.setAction("write_configuration_intent_service_action_reset");
        context.startService(resetIntent);
    }

    /**
     * Handles {@link Exception} when executing on reset.
     *
     * @param exception the {@link Exception} object.
     */
    private void handleResetException(Exception exception) {
        Log.e(TAG, String.format(Locale.getDefault(), "onResetOnException: %s", exception
                .getMessage() != null ? exception.getMessage() : exception.toString()));
        // This follows the same rule as apply: a missing write-settings permission takes
        // precedence over the generic reset exception.
        if (!ConfigurationHelper.hasWriteSettingsPermission(this)) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("write_configuration_broadcast_action_on_write_settings_permission_denied"));
        } else {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("write_configuration_broadcast_action_reset_on_exception"));
        }
    }

    /**
     * Toggles the immersive configuration.
     */
    private void toggleConfiguration() {
        // The current state decides between reset and apply. Because requests run one at a time,
        // each toggle is decided only after the previous one has finished.
        if (ConfigurationHelper.isConfigurationApplied(this)) {
            resetConfiguration();
        } else {
            applyConfiguration();
        }
    }

    /**
     * Used to apply/reset the configuration.
     *
     * @param context the context (activity or service) from which the applying gets called.
     */
    public static void startToggle(Context context) {
        Intent toggleIntent = new Intent(context, WriteConfigurationIntentService.class);
        toggleIntent.setAction("write_configuration_intent_service_action_toggle");
        context.startService(toggleIntent);
    }

    /**
     * Notifies that the database is empty or not existing.
     */
    private void notifyApplyEmptyDatabase() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("write_configuration_broadcast_action_apply_on_empty_database"));
    }

    /**
     * Notifies that a new configuration has been applied.
     */
    private void notifyApplySuccess() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("write_configuration_broadcast_action_apply_on_success"));
    }

    /**
     * Notifies that the permission is denied.
     */
    private void notifyPermissionDenied() {
        // Both apply and reset send this when the secure-settings permission is missing.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("write_configuration_broadcast_action_on_write_secure_settings_permission_denied"));
    }

    /**
     * Notifies that the configs has been resetted.
     */
    private void notifyResetSuccess() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("write_configuration_broadcast_action_reset_on_success"));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Null, empty and unknown actions are ignored. The strings must match those set by
        // startApply, startReset and startToggle.
        if (intent != null && intent.getAction() != null && !TextUtils.isEmpty(intent.getAction())) {
            if (TextUtils.equals("write_configuration_intent_service_action_apply", intent.getAction())) {
                applyConfiguration();
            } else if (TextUtils.equals("write_configuration_intent_service_action_reset", intent.getAction())) {
                resetConfiguration();
            } else if (TextUtils.equals("write_configuration_intent_service_action_toggle", intent.getAction())) {
                toggleConfiguration();
            }
        }
    }
}
