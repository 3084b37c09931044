package com.quatalor.core.apiclient;

import com.quatalor.core.FillrEnv;

import retrofit.RestAdapter;

/**
 * Makes the clients of the app's API, the places API and the mailing list, at the addresses
 * FillrEnv gives.
 */
public class FillrConsumerAPIClient {

    /**
     * Each call builds a new RestAdapter. A later change to FillrEnv therefore reaches only
     * services created after it.
     */
    private static <T> T create(String endPoint, Class<T> service) {
        return new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setRequestInterceptor(new FillrRequestInterceptor())
                .build()
                .create(service);
    }

    public static <T> T createFillrAPIService(Class<T> service) {
        return create(FillrEnv.env.getApiEndPoint(), service);
    }

    public static <T> T createGoogleAPIService(Class<T> service) {
        return create(FillrEnv.env.getPlacesEndPoint(), service);
    }

    public static <T> T createMailingListService(Class<T> service) {
        return create(FillrEnv.env.getMailingListEndPoint(), service);
    }
}
