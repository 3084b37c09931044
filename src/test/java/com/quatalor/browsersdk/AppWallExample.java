package com.quatalor.browsersdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mobvista.msdk.appwall.data.loader.AppWallLoadListener;
import com.mobvista.msdk.appwall.request.AppWallRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An example of the ad wall requester: it asks for the ads of one source and of one category,
 * prints each request that reaches the ad stand-in's loader (which fetches no ad) and what the
 * listener got. Run it with: mvn -q test -Dtest=AppWallExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppWallExample {

    @Test
    public void run() {
        AppWallRequester requester = new AppWallRequester(RuntimeEnvironment.getApplication());
        final List<String> answers = new ArrayList<String>();
        // Each request gets its own listener, named so that its answer can be told apart.
        requester.loadBySourceId("demo-unit", 7, listener("by source id", answers));
        requester.loadByCategory(2, "demo-unit", 0, listener("by category", answers));
        // The main looper runs only when idled. This loop has no limit and ends only once both
        // listeners have answered.
        while (answers.size() < 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The requests are read back from Robolectric's captured log under the loader's tag.
        for (ShadowLog.LogItem request : ShadowLog.getLogsForTag("AppWallLoader")) {
            System.out.println("request: " + request.msg);
        }
        for (String answer : answers) {
            System.out.println(answer);
        }
        requester.destroy();
    }

    private static AppWallLoadListener listener(final String name, final List<String> answers) {
        return new AppWallLoadListener() {
            @Override
            public void onLoaded(String response) {
                answers.add("listener " + name + ": " + response);
            }
        };
    }
}
