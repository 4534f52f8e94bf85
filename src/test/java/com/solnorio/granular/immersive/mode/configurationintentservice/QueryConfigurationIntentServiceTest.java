/*
 * Runs the query service four times in a row under Robolectric, changing the stored package set
 * and policy_control between runs. A local receiver records each broadcast as either a status with
 * its boolean or an empty-database notice. The recorded list then shows the order and kind of
 * every reply.
 */
package com.solnorio.granular.immersive.mode.configurationintentservice;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.solnorio.granular.immersive.mode.Host;
import com.solnorio.granular.immersive.mode.utils.ConfigurationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueryConfigurationIntentServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void queryBroadcastsTheStatusOrTheEmptyDatabase() throws Exception {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("query_configuration_broadcast_action_on_configuration_status");
        filter.addAction("query_configuration_broadcast_action_on_empty_database");
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The empty-database broadcast carries no value extra, so the presence of the
                // extra is what tells the two replies apart.
                heard.add(intent.hasExtra("query_configuration_broadcast_action_on_configuration_status_value")
                        ? "status " + intent.getBooleanExtra("query_configuration_broadcast_action_on_configuration_status_value", false)
                        : "empty database");
            }
        }, filter);

        // Nothing is stored yet, so this query reports an empty database.
        QueryConfigurationIntentService.startQuery(application);
        Host.runStartedServices();
        // com.a is stored but policy_control is still unset, so the status is false.
        ConfigurationHelper.setPackageNames(application, Collections.singleton("com.a"));
        QueryConfigurationIntentService.startQuery(application);
        Host.runStartedServices();
        // policy_control now equals the configuration built from {com.a}, so the status is true.
        Settings.Global.putString(application.getContentResolver(), "policy_control", "immersive.full=com.a");
        QueryConfigurationIntentService.startQuery(application);
        Host.runStartedServices();
        // An empty stored set also reports an empty database, the same as a set that was never
        // stored.
        ConfigurationHelper.setPackageNames(application, Collections.emptySet());
        QueryConfigurationIntentService.startQuery(application);
        Host.runStartedServices();

        assertEquals(Arrays.asList("empty database", "status false", "status true", "empty database"), heard);
    }
}
