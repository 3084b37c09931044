/*
 * Retrofit interface that POSTs JSON bodies: fill reports go to one endpoint, and mapping requests
 * go to another, either with a callback or blocking.
 */
package com.quatalor.core.apiclient;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface FillrApiClientService {

    @POST("/filled")
    JsonElement reportFilled(@Body JsonElement body);

    @POST("/mappings")
    void requestMappings(@Body JsonElement body, Callback<JsonElement> callback);

    @POST("/mappings")
    JsonElement requestMappingsS(@Body JsonElement body);
}
