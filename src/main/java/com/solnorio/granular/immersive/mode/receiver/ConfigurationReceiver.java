/*
 * Turns write-configuration broadcasts into callbacks on the listener passed to the constructor.
 * onReceive compares the intent action against seven fixed action strings and calls the one
 * matching listener method. An intent with a null or empty action, or with an action outside that
 * set, triggers nothing. These strings are the ones the write configuration service broadcasts,
 * and the receiver only gets calls for the actions it was registered for.
 */
package com.solnorio.granular.immersive.mode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * The configuration broadcast receiver.
 */
public class ConfigurationReceiver extends BroadcastReceiver {

    /**
     * May be null. Every branch checks it, so a receiver without a listener consumes the
     * broadcasts without any callback.
     */
    private final WriteConfigurationListener listener;

    /**
     * Used to get a new instance of {@link ConfigurationReceiver}.
     *
     * @param listener the {@link WriteConfigurationListener}.
     */
    public ConfigurationReceiver(WriteConfigurationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Branches are tested in order, and the first match wins. Since the seven strings are
        // distinct, at most one callback runs per broadcast.
        if (intent != null && intent.getAction() != null && !TextUtils.isEmpty(intent.getAction())) {
            if (TextUtils.equals("write_configuration_broadcast_action_on_write_secure_settings_permission_denied", intent.getAction())) {
                if (listener != null) {
                    listener.onWriteSecureSettingsPermissionDenied();
                }
            } else if (TextUtils.equals("write_configuration_broadcast_action_on_write_settings_permission_denied", intent.getAction())) {
                if (listener != null) {
                    listener.onWriteSettingsPermissionDenied();
                }
            } else if (TextUtils.equals("write_configuration_broadcast_action_apply_on_empty_database", intent.getAction())) {
                if (listener != null) {
                    listener.onApplyOnEmptyDatabase();
                }
            } else if (TextUtils.equals("write_configuration_broadcast_action_apply_on_success", intent.getAction())) {
                if (listener != null) {
                    listener.onApplyOnSuccess();
                }
            } else if (TextUtils.equals("write_configuration_broadcast_action_apply_on_exception", intent.getAction())) {
                if (listener != null) {
                    listener.onApplyOnException();
                }
            } else if (TextUtils.equals("write_configuration_broadcast_action_reset_on_success", intent.getAction())) {
                if (listener != null) {
                    listener.onResetOnSuccess();
                }
            } else if (TextUtils.equals("write_configuration_broadcast_action_reset_on_exception", intent.getAction())) {
                if (listener != null) {
                    listener.onResetOnException();
                }
            }
        }
    }
}
