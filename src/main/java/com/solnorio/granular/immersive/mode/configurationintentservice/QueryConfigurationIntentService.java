/*
 * Checks the stored configuration off the main thread and reports the result through local
 * broadcasts. startQuery sends an intent with the query action. IntentService calls onHandleIntent
 * on its worker thread; it ignores any other action and calls queryConfiguration. That method
 * reads the configuration through ConfigurationHelper. When it is non-empty, it broadcasts whether
 * the configuration is applied as a boolean extra; otherwise it broadcasts the empty-database
 * action with no extras.
 */
package com.solnorio.granular.immersive.mode.configurationintentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.solnorio.granular.immersive.mode.utils.ConfigurationHelper;

/**
 * The query configuration {@link android.app.IntentService}.
 */
public class QueryConfigurationIntentService extends IntentService {

    /**
     * Basic constructor for the {@link QueryConfigurationIntentService} class.
     */
    public QueryConfigurationIntentService() {
        // IntentService uses this name for its worker thread.
        super(QueryConfigurationIntentService.class.getSimpleName());
    }

    /**
     * Queries the immersive configuration.
     */
    private void queryConfiguration() {
        // A null or empty configuration string counts as no database, so listeners get the
        // empty-database action instead of a status.
        if (ConfigurationHelper.getConfiguration(this) != null && !TextUtils.isEmpty(ConfigurationHelper.getConfiguration(this))) {
            broadcastConfigurationStatus();
        } else {
            broadcastEmptyDatabase();
        }
    }

    /**
     * Used to query the configuration.
     *
     * @param context the context (activity or service) from which the query gets called.
     */
    public static void startQuery(Context context) {
        Intent queryConfigurationIntent = new Intent(context, QueryConfigurationIntentService.class);
        queryConfigurationIntent.setAction("query_configuration_intent_service_action_query");
        context.startService(queryConfigurationIntent);
    }

    /**
     * Broadcasts the configuration status.
     */
    private void broadcastConfigurationStatus() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent configurationStatusIntent = new Intent("query_configuration_broadcast_action_on_configuration_status");
        // Receivers read this boolean extra to learn whether the configuration is currently
        // applied.
        configurationStatusIntent.putExtra("query_configuration_broadcast_action_on_configuration_status_value",
                ConfigurationHelper.isConfigurationApplied(this));
        localBroadcastManager.sendBroadcast(configurationStatusIntent);
    }

    /**
     * Broadcasts that the database is empty or not existing.
     */
    private void broadcastEmptyDatabase() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("query_configuration_broadcast_action_on_empty_database"));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Intents that are null, or whose action is missing or empty, are dropped before the
        // action is matched.
        if (intent != null && intent.getAction() != null && !TextUtils.isEmpty(intent.getAction())) {
            if (TextUtils.equals("query_configuration_intent_service_action_query", intent.getAction())) {
                queryConfiguration();
            }
        }
    }
}
