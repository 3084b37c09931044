/*
 * Downloads a user profile named by a fillr-profile link and saves it into the profile store. The
 * link is split into a host part, which becomes an https endpoint, and a last path segment, which
 * is requested as JSON through Retrofit. The store is fetched on each intent before the download
 * starts, because the async success callback writes through that field.
 */
package com.quatalor.profile;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonElement;

import net.nordedex.ProfileStore;
import net.nordedex.ProfileStore_;

import retrofit.Callback;
import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

public class ImportUserProfileService extends IntentService {

    private ProfileStore profileStore;

    public ImportUserProfileService() {
        super("Profile Importer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        profileStore = ProfileStore_.getInstance_(this);
        Uri data = intent.getParcelableExtra("data");
        if (data != null && data.getScheme() != null) {
            String scheme = data.getScheme();
            // A link names a host and a profile, so its scheme-specific part holds a slash.
            if ("fillr-profile".equals(scheme) && data.getSchemeSpecificPart().contains("/")) {
                //This is used to split the endpoints
                String url = data.getSchemeSpecificPart();
                url = url.substring(0, url.lastIndexOf("/"));
                String profile = data.getLastPathSegment();
                ProfileEndPoint endPoint = new ProfileEndPoint();
                endPoint.url = url;
                endPoint.mName = "Profile Data" + profile;
                performProfileDownload(endPoint, profile);
            }
        }
    }

    public void performProfileDownload(ProfileEndPoint endPoint, String userProfile) {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .build();

        FillrImportProfile profileImport = restAdapter.create(FillrImportProfile.class);

        Callback<JsonElement> callback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement responseData, Response response) {
                // Only a successful response is written. A failure just prints its stack trace,
                // leaving the store unchanged.
                profileStore.writeDataToProfile(responseData);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        };
        profileImport.getPreSetData(userProfile, callback);
    }


    public final class ProfileEndPoint implements Endpoint {

        private String url;
        private String mName;
        private final static String PROTOCOL = "https:";


        @Override
        public String getName() {
            return mName;
        }


        @Override
        public String getUrl() {
            // Unset only if an endpoint is built without going through onHandleIntent, which
            // always fills the url first.
            if (url == null) throw new IllegalStateException("Illegal URL");
            return PROTOCOL + url;
        }
    }

    interface FillrImportProfile {
        /**
         * The profile segment fills the template, so the request goes to the endpoint URL plus
         * "/abc".
         */
        @GET("/{userConfig}")
        void getPreSetData(
                @Path("userConfig") String userProfile,
                Callback<JsonElement> callback
        );
    }

}
