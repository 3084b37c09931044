/*
 * Retrofit interface that POSTs a JSON subscriber body with a caller-supplied Authorization header
 * and returns the JSON response synchronously.
 */
package com.quatalor.core.apiclient;

import com.google.gson.JsonElement;

import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;

public interface FillrCampaignMonitorService {
    @POST("/subscribers/YOUR_LIST_ID.json")
    JsonElement userRegistrationCampaignMonitor(@Header("Authorization") String authentication, @Body JsonElement body);


}
