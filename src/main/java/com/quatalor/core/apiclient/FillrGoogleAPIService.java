/*
 * Retrofit interface that GETs place details for a place id and delivers the JSON result to a
 * callback.
 */
package com.quatalor.core.apiclient;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface FillrGoogleAPIService {

    @GET("/place/details/json?key=YOUR_API_KEY")
    void getAddressDetails(@Query("placeid")String placeId, Callback<JsonElement> callback);

}
