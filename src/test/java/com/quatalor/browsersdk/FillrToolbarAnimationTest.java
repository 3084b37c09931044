/*
 * Checks the toolbar's intro and its pulse on a plain Robolectric activity. setUp() puts a toolbar
 * view in as content, builds the animation on that toolbar's text and icon, and starts the intro,
 * so each test begins with the intro running. idle() moves the main looper two seconds ahead so
 * the posted animation steps run. The pulse test counts field focuses with
 * incrementAnimationProgressFlag() and checks that only the third one lets startAnimation() run.
 */
package com.quatalor.browsersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FillrToolbarAnimationTest {

    private FillrToolbarView toolbar;
    private FillrToolbarAnimation animation;

    @Before
    public void setUp() {
        // setup() takes the activity to resumed, so setContentView works as it would in a running
        // app.
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        toolbar = new FillrToolbarView(browser, new FillrBrowserProperties("Example Browser", "Autofill for Example Browser"));
        browser.setContentView(toolbar);
        animation = new FillrToolbarAnimation(browser, toolbar,
                (TextView) toolbar.findViewById(R.id.com_quatalor_toolbar_text),
                (ImageView) toolbar.findViewById(R.id.com_quatalor_toolbar_icon));
        animation.startAnimation();
    }

    /**
     * Both tests rely on two seconds of looper time being enough for the intro or a pulse to end.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theIntroRunsOnceAndLaterCallsShowTheToolbarAgain() {
        // While the intro is running the toolbar itself is gone.
        assertEquals(View.GONE, toolbar.getVisibility());
        assertTrue(animation.animationInProgress());
        idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertFalse(animation.animationInProgress());
        // After the intro the text view holds "Autofill for ", not the whole string given to the
        // properties.
        assertEquals("Autofill for ", ((TextView) toolbar.findViewById(R.id.com_quatalor_toolbar_text)).getText().toString());

        // Once the intro has run, startAnimation() only shows a hidden toolbar again and starts no
        // animation.
        toolbar.showToolbar(false);
        animation.startAnimation();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertFalse(animation.animationInProgress());
    }

    @Test
    public void thePulseWaitsForThreeFieldFocuses() {
        idle();
        // Two focuses are too few; startAnimation() stays idle until the third.
        animation.incrementAnimationProgressFlag();
        animation.incrementAnimationProgressFlag();
        animation.startAnimation();
        assertFalse(animation.animationInProgress());
        animation.incrementAnimationProgressFlag();
        animation.startAnimation();
        assertTrue(animation.animationInProgress());
        idle();
        assertFalse(animation.animationInProgress());
        // The count starts again after a pulse.
        animation.startAnimation();
        assertFalse(animation.animationInProgress());
    }
}
