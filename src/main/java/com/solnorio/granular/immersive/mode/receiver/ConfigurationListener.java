package com.solnorio.granular.immersive.mode.receiver;

/**
 * The configuration listener interface.
 */
public interface ConfigurationListener {

    /**
     * Executes when there is a new configuration status.
     *
     * @param status the status of the configuration.
     */
    void onStatusChanged(boolean status);

    /**
     * Executes when applying a new configuration.
     */
    void onConfigurationApplied();
}
