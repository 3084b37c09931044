/*
 * Shows how a host browser would use the keyboard toolbar, printing the toolbar's state after each
 * step instead of asserting. It builds the toolbar view and its animation in a plain activity,
 * starts the intro, and moves the main looper two seconds ahead for it to finish. Three focus
 * counts then lead to the pulse on the third startAnimation(). An analytics manager with a
 * developer key tracks events along the way, and flushEvents() is called at the end.
 */
package com.quatalor.browsersdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalor.browsersdk.analytics.FillrAnalyticsEvents;
import com.quatalor.browsersdk.analytics.FillrAnalyticsManager;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * An example of a host browser using the keyboard toolbar: it puts the toolbar in its activity,
 * runs the intro, counts field focuses until the pulse, and tracks the toolbar's events. Run it
 * with: mvn -q test -Dtest=ToolbarExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarExample {

    @Test
    public void run() {
        // setup() takes the activity to resumed before the toolbar is put in as its content.
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FillrToolbarView toolbar = new FillrToolbarView(browser, new FillrBrowserProperties("Example Browser", "Autofill"));
        browser.setContentView(toolbar);
        TextView text = (TextView) toolbar.findViewById(R.id.com_quatalor_toolbar_text);
        ImageView icon = (ImageView) toolbar.findViewById(R.id.com_quatalor_toolbar_icon);
        FillrToolbarAnimation animation = new FillrToolbarAnimation(browser, toolbar, text, icon);
        // The analytics manager is used alone; nothing links it to the toolbar or the animation,
        // so each event is tracked by hand at the matching point.
        FillrAnalyticsManager analytics = new FillrAnalyticsManager(browser, "demo-dev-key");

        animation.startAnimation();
        analytics.trackEvent(FillrAnalyticsEvents.FillrBarShown);
        report("intro started", toolbar, text, animation);
        // Two seconds of looper time lets the intro's posted steps run, so the next report shows
        // the toolbar after the intro.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        report("intro over", toolbar, text, animation);

        // Each pass counts one focus and then asks to animate; only the third pass reaches the
        // count the animation waits for, so only its report should show "animating".
        for (int field = 1; field <= 3; field++) {
            animation.incrementAnimationProgressFlag();
            animation.startAnimation();
            report("field " + field + " focused", toolbar, text, animation);
        }
        analytics.trackEvent(FillrAnalyticsEvents.FillrUseSecureButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        report("pulse over", toolbar, text, animation);
        analytics.trackEvent(FillrAnalyticsEvents.FillrToolbarDismissed);
        analytics.flushEvents();
    }

    /**
     * "hidden" covers both GONE and INVISIBLE; the text is quoted only while its view is visible.
     */
    private static void report(String step, View toolbar, TextView text, FillrToolbarAnimation animation) {
        System.out.println(step + ": toolbar " + (toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", text " + (text.getVisibility() == View.VISIBLE ? "\"" + text.getText() + "\"" : "hidden")
                + (animation.animationInProgress() ? ", animating" : ""));
    }
}
