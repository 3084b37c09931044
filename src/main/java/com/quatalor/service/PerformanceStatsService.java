/*
 * Builds a JSON body from three intent extras and posts it through a Retrofit API client on the
 * worker thread, once for each intent.
 */
package com.quatalor.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quatalor.core.apiclient.FillrApiClientService;
import com.quatalor.core.apiclient.FillrConsumerAPIClient;

import retrofit.RetrofitError;

/**
 * Reports to the app's server whether a mapped form was filled or cancelled, and how long the
 * mapping took.
 */
public class PerformanceStatsService extends IntentService {

    public PerformanceStatsService() {
        super(PerformanceStatsService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JsonObject body = new JsonObject();
        body.addProperty("fill_id", intent.getStringExtra("PerformanceStatsServiceFillID"));
        // Missing extras fall back to defaults: filled becomes false and the elapsed time 0, and a
        // missing fill id is added as a JSON null.
        body.addProperty("filled", intent.getBooleanExtra("PerformanceStatsServiceFilled", false));
        body.addProperty("elapsed_time", intent.getDoubleExtra("PerformanceStatsServiceElapsedTime", 0));
        try {
            FillrConsumerAPIClient.createFillrAPIService(FillrApiClientService.class).reportFilled(body);
        } catch (RetrofitError e) {
            Log.w(PerformanceStatsService.class.getSimpleName(), "Fill outcome not reported", e);
        }
    }
}
