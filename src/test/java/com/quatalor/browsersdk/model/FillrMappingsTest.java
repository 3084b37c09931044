package com.quatalor.browsersdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatalor.StandIn;
import com.quatalor.core.apiclient.FillrApiClientService;
import com.quatalor.core.apiclient.FillrConsumerAPIClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class FillrMappingsTest {

    private static final String PAGE = "{\"location\":{\"domain\":\"shop.example\"},\"fields\":["
            + "{\"id\":\"f1\",\"name\":\"fname\",\"label\":\"First name\",\"type\":\"text\"},"
            + "{\"id\":\"f2\",\"name\":\"cc-number\",\"label\":\"Card number\",\"type\":\"text\"}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StandIn standIn = new StandIn();

    private JsonObject post(String secretKey) throws Exception {
        JSONObject request = FillrMappings.buildRequest(context, PAGE, "1.0", "3.0", "demo-dev-key", secretKey);
        return FillrConsumerAPIClient.createFillrAPIService(FillrApiClientService.class)
                .requestMappingsS(new JsonParser().parse(request.toString())).getAsJsonObject();
    }

    @Test
    public void signedRequestIsMappedAndAWrongSecretIsRefused() throws Exception {
        ArrayList<String> mappings = FillrMappings.getMappings(new JSONObject(post("demo-secret").toString()));
        assertEquals("[PersonalDetails.FirstName, CreditCards.CreditCard.Number]", mappings.toString());
        try {
            post("wrong-secret");
            fail();
        } catch (RetrofitError e) {
            assertEquals(401, e.getResponse().getStatus());
        }
    }
}
