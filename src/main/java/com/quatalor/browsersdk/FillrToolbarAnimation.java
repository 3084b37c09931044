/*
 * Runs the autofill toolbar's intro and attention animations. The first startAnimation call hides
 * the toolbar, then a Handler slides the toolbar up after 300 ms and the text and icon in after
 * 550 ms. When the text animation ends, the intro state is cleared and the in-progress flag drops.
 * Later calls show the toolbar again. Once the focus counter reaches three, they pulse the text
 * and icon with a fade animation whose end clears the flag again. mbAnimationInProgress is shared
 * by every path and blocks a new pulse while any animation runs.
 */
package com.quatalor.browsersdk;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

public class FillrToolbarAnimation {
    // Whether the intro animation still has to run.
    private boolean mbShouldAnimate = true;
    // Flag to indicate if animation is in progress.
    private boolean mbAnimationInProgress = true;
    // Number of field focus events since the last icon and text animation.
    private int mFieldFocusCount = 0;
    // Attributes
    private Context mContext;
    /**
     * Toolbar that animateToolbar hides and the slide-up listener makes visible again.
     */
    private FillrToolbarView mToolbarInstance;
    // animations
    private Animation mFadeInSlideUpAnimation;
    private Animation mSlideUpNoFade;
    private Animation mSlideInLeft;
    /**
     * Remote Boolean tweak read by getAnimateFlag, registered with a default of true.
     */
    private Tweak<Boolean> mToolbarAnimationFlag;
    private TextView autofillTextView;
    private ImageView autofillIcon;
    private Animation fadeOutText;
    private Animation fadeOutIcon;


    /**
     * Only stores references and registers the tweak; the animations are loaded on the first
     * startAnimation call.
     */
    public FillrToolbarAnimation(Context context, FillrToolbarView toolbarInstance, TextView autofillTextView, ImageView autofillIcon) {
        this.mContext = context;
        this.mToolbarAnimationFlag = MixpanelAPI.booleanTweak("Toolbar Animation Flag", true);
        this.mToolbarInstance = toolbarInstance;
        this.autofillTextView = autofillTextView;
        this.autofillIcon = autofillIcon;
    }

    public void startAnimation() {
        if (mbShouldAnimate) {
            mbShouldAnimate = false;
            // The intro animations are loaded here once; mbShouldAnimate is never set back to
            // true, so this branch does not run again after resetAnimationState nulls them.
            if(mFadeInSlideUpAnimation == null) {
              this.initializeAnimations();
            }
            // hasStarted stops the intro from being started twice on the same Animation object.
            if(mFadeInSlideUpAnimation!=null && !mFadeInSlideUpAnimation.hasStarted()) {
                this.animateToolbar();
            }
        } else {
            // Check if the toolbar has been called but is not visible.
            if (!mbShouldAnimate && !mbAnimationInProgress) {
                // Reached on every call after the first while nothing is animating, so the toolbar
                // is shown again.
                mToolbarInstance.showToolbar(true);
            }

            // Example: after a finished intro and three incrementAnimationProgressFlag calls the
            // count is 3, so the text and icon pulse and initializeFadeOutAnimations sets the
            // count back to 0.
            if (!mbAnimationInProgress && mFieldFocusCount >= 3) {
               this.initializeFadeOutAnimations();
               // Only the text animation's end clears mbAnimationInProgress; the icon's animation
               // uses the same resource and has no listener.
               fadeOutText.setAnimationListener(onFadeInFadeOutTextAnimationListener());
               this.autofillTextView.startAnimation(fadeOutText);
               this.autofillIcon.startAnimation(fadeOutIcon);
            }
        }
    }

    /**
     * Sets the flag and zeroes the counter before loading, so another call cannot start a second
     * pulse until the text animation ends.
     */
    private void initializeFadeOutAnimations() {
        this.mbAnimationInProgress = true;
        this.mFieldFocusCount = 0;
        this.fadeOutText = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fade_out);
        this.fadeOutIcon = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fade_out);
    }

    private void initializeAnimations() {
        this.mFadeInSlideUpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.text_slide_up);
        this.mSlideUpNoFade = AnimationUtils.loadAnimation(mContext, R.anim.toolbar_slide_up_original);
        this.mSlideInLeft = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left_);
        // setFillAfter keeps each view at its end position after the animation finishes, until
        // resetAnimationState clears the animations.
        this.mFadeInSlideUpAnimation.setFillAfter(true);
        this.mSlideUpNoFade.setFillAfter(true);
        this.mSlideInLeft.setFillAfter(true);
    }

    /**
     * Same pulse as the later-call path of startAnimation, but both durations are forced to 1200
     * ms instead of the resource's value.
     */
    void animateToolbarIconAndText() {
        if (!mbAnimationInProgress && mFieldFocusCount >= 3) {
            // If animation is not in progress already we will start.
            this.mbAnimationInProgress = true;
            this.mFieldFocusCount = 0;

            this.fadeOutText = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fade_out);
            this.fadeOutText.setDuration(1200);
            this.fadeOutIcon = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_fade_out);
            this.fadeOutIcon.setDuration(1200);

            this.fadeOutText.setAnimationListener(onFadeInFadeOutTextAnimationListener());

            this.autofillTextView.startAnimation(this.fadeOutText);
            this.autofillIcon.startAnimation(this.fadeOutIcon);
        }
    }

    /**
     * Reads the tweak on each call and returns false only when the tweak field is null.
     */
    public boolean getAnimateFlag() {
        Boolean retVal = false;
        if (mToolbarAnimationFlag != null) {
            retVal = mToolbarAnimationFlag.get();
        }
        return retVal;
    }

    public boolean animationInProgress() {
        return this.mbAnimationInProgress;
    }

    /**
     * Raises the field-focus counter; the pulse runs once it reaches three and no animation is in
     * progress.
     */
    public void incrementAnimationProgressFlag() {
        this.mFieldFocusCount++;
    }

    public void resetFieldFocusCount() {
        this.mFieldFocusCount = 0;
    }

    public void animateToolbar() {
        mToolbarInstance.showToolbar(false);
        mbAnimationInProgress = true;

        // The null check keeps repeat calls from posting the runnables again before
        // resetAnimationState clears the handler. new Handler() binds to the calling thread's
        // Looper, so this call must run on a Looper thread such as the UI thread.
        if (animationHandler == null) {
            animationHandler = new Handler();
            animationHandler.postDelayed(startToolbarSlideUp, 300);
            animationHandler.postDelayed(startTextAndIconAnimations, 550);
        }

        // The listeners are attached in the same call that posts the runnables, so they are in
        // place before the Handler runs the runnables on this thread.
        this.mSlideInLeft.setAnimationListener(slideInLeftAnimation());
        this.mSlideUpNoFade.setAnimationListener(slideUpAnimationListener());
        this.mFadeInSlideUpAnimation.setAnimationListener(fadeInSlideUpAnimationListener());
    }

    private Animation.AnimationListener onFadeInFadeOutTextAnimationListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Releases the guard so the next pulse or re-show can happen.
                mbAnimationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    private Animation.AnimationListener slideInLeftAnimation() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The icon becomes visible once its slide-in ends.
                autofillIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    private Animation.AnimationListener slideUpAnimationListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The toolbar that animateToolbar hid reappears here.
                mToolbarInstance.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    private Animation.AnimationListener fadeInSlideUpAnimationListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the text animation finishes the intro, whatever state the other two
                // animations are in.
                resetAnimationState();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Clearing the animations drops the fill-after state. Nulling the handler lets a later
     * animateToolbar call post again.
     */
    private void resetAnimationState() {
        autofillTextView.setVisibility(View.VISIBLE);
        autofillIcon.clearAnimation();
        autofillTextView.clearAnimation();
        mToolbarInstance.clearAnimation();
        mFadeInSlideUpAnimation = null;
        mSlideUpNoFade = null;
        mSlideInLeft = null;
        animationHandler = null;
        mbAnimationInProgress = false;
    }

    private Handler animationHandler;

    /**
     * The runnables read mSlideUpNoFade and the other animations only when run, after
     * initializeAnimations has set them.
     */
    private Runnable startToolbarSlideUp = new Runnable() {
        @Override
        public void run() {
            if (mToolbarInstance != null) {
                mToolbarInstance.startAnimation(mSlideUpNoFade);
            }
        }
    };
    /**
     * Runs 250 ms after the toolbar slide-up starts.
     */
    private Runnable startTextAndIconAnimations = new Runnable() {
        @Override
        public void run() {
            if (autofillTextView != null) {
                autofillTextView.startAnimation(mFadeInSlideUpAnimation);
            }
            if (autofillIcon != null) {
                autofillIcon.startAnimation(mSlideInLeft);
            }
        }
    };
}
