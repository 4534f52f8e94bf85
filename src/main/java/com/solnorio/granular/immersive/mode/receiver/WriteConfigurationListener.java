package com.solnorio.granular.immersive.mode.receiver;

/**
 * The write configuration listener interface.
 */
public interface WriteConfigurationListener {

    /**
     * Executes when the WRITE_SECURE_SETTINGS permission is denied.
     */
    void onWriteSecureSettingsPermissionDenied();

    /**
     * Executes when the WRITE_SETTINGS permission is denied.
     */
    void onWriteSettingsPermissionDenied();

    /**
     * Executes when applying with an empty or not existing database.
     */
    void onApplyOnEmptyDatabase();

    /**
     * Executes when a new configuration has been applied.
     */
    void onApplyOnSuccess();

    /**
     * Executes when applying throws an exception.
     */
    void onApplyOnException();

    /**
     * Executes when the configuration has been reset.
     */
    void onResetOnSuccess();

    /**
     * Executes when resetting throws an exception.
     */
    void onResetOnException();
}
