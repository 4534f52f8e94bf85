/*
 * Runs the write service's apply, reset and toggle requests under Robolectric and checks
 * policy_control afterward. A dynamic proxy stands in for WriteConfigurationListener and records
 * the name of each method that ConfigurationReceiver calls. Before every test, policy_control is
 * set to immersive.full=com.old. Each test then compares the written setting with the recorded
 * outcome names.
 */
package com.solnorio.granular.immersive.mode.configurationintentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.solnorio.granular.immersive.mode.Host;
import com.solnorio.granular.immersive.mode.receiver.ConfigurationReceiver;
import com.solnorio.granular.immersive.mode.receiver.WriteConfigurationListener;
import com.solnorio.granular.immersive.mode.utils.ConfigurationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WriteConfigurationIntentServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /** The names of the WriteConfigurationListener methods that ConfigurationReceiver called. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void registerReceiver() {
        // Each call on the proxy appends the method name and returns null, which suits these void
        // methods.
        WriteConfigurationListener listener = (WriteConfigurationListener) Proxy.newProxyInstance(
                WriteConfigurationListener.class.getClassLoader(), new Class<?>[]{WriteConfigurationListener.class},
                (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
        IntentFilter filter = new IntentFilter();
        // Only these four actions are registered, so any other write outcome would go unrecorded
        // and would not appear in heard.
        for (String action : Arrays.asList("on_write_secure_settings_permission_denied", "apply_on_empty_database",
                "apply_on_success", "reset_on_success")) {
            filter.addAction("write_configuration_broadcast_action_" + action);
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(new ConfigurationReceiver(listener), filter);
        // With this preset, a stored {com.old} already counts as applied, and a failed write is
        // visible as the value staying unchanged.
        Settings.Global.putString(application.getContentResolver(), "policy_control", "immersive.full=com.old");
    }

    private void grantWriteSecureSettings() {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    private String policyControl() {
        return Settings.Global.getString(application.getContentResolver(), "policy_control");
    }

    @Test
    public void applyWritesTheChosenPackagesSorted() throws Exception {
        grantWriteSecureSettings();
        // The set is given in the order com.b, com.a, but the written value lists them sorted:
        // com.a,com.b.
        ConfigurationHelper.setPackageNames(application, new HashSet<>(Arrays.asList("com.b", "com.a")));
        WriteConfigurationIntentService.startApply(application);
        Host.runStartedServices();
        assertEquals("immersive.full=com.a,com.b", policyControl());
        assertEquals(Collections.singletonList("onApplyOnSuccess"), heard);
    }

    @Test
    public void resetClearsPolicyControl() throws Exception {
        grantWriteSecureSettings();
        WriteConfigurationIntentService.startReset(application);
        Host.runStartedServices();
        // After a reset, policy_control reads back as null.
        assertNull(policyControl());
        assertEquals(Collections.singletonList("onResetOnSuccess"), heard);
    }

    @Test
    public void toggleResetsWhenAppliedElseApplies() throws Exception {
        grantWriteSecureSettings();
        // The stored set produces the preset value, so the first toggle sees it as applied and
        // resets. The second toggle sees nothing applied and writes it back.
        ConfigurationHelper.setPackageNames(application, Collections.singleton("com.old"));
        WriteConfigurationIntentService.startToggle(application);
        Host.runStartedServices();
        assertNull(policyControl());
        WriteConfigurationIntentService.startToggle(application);
        Host.runStartedServices();
        assertEquals("immersive.full=com.old", policyControl());
        assertEquals(Arrays.asList("onResetOnSuccess", "onApplyOnSuccess"), heard);
    }

    @Test
    public void applyWithNoAppChosenReportsTheEmptyDatabase() throws Exception {
        grantWriteSecureSettings();
        // An empty stored set makes apply report an empty database instead of writing anything.
        ConfigurationHelper.setPackageNames(application, new HashSet<>());
        WriteConfigurationIntentService.startApply(application);
        Host.runStartedServices();
        assertEquals(Collections.singletonList("onApplyOnEmptyDatabase"), heard);
    }

    @Test
    public void applyAndResetWithoutWriteSecureSettingsAreDenied() throws Exception {
        // No permission is granted. Both services are started before the loop runs them in order,
        // each is denied, and policy_control keeps its preset.
        ConfigurationHelper.setPackageNames(application, Collections.singleton("com.a"));
        WriteConfigurationIntentService.startApply(application);
        WriteConfigurationIntentService.startReset(application);
        Host.runStartedServices();
        assertEquals("immersive.full=com.old", policyControl());
        assertEquals(Arrays.asList("onWriteSecureSettingsPermissionDenied", "onWriteSecureSettingsPermissionDenied"), heard);
    }
}
