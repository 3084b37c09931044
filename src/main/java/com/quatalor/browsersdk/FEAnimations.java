/*
 * Animates progress bars inside a supplied view: when that view is a LinearLayout,
 * initProgressbars looks up its child bars and runs two of them from 0 to 100 over three seconds,
 * the third switching to indeterminate mode once its value passes 50.
 */
package com.quatalor.browsersdk;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

public class FEAnimations {

    private View mProgressbar;

    public FEAnimations(View progressBar) {
        mProgressbar = progressBar;
    }

    public void initProgressbars() {

        // Views of any other type are left alone.
        if (mProgressbar instanceof LinearLayout) {

            final ProgressBar progbarOne = (ProgressBar) mProgressbar.findViewById(com.quatalor.core.R.id.progbar_one);

            final ProgressBar progbarTwo = (ProgressBar) mProgressbar.findViewById(com.quatalor.core.R.id.progbar_two);

            final ProgressBar progbarThree = (ProgressBar) mProgressbar.findViewById(com.quatalor.core.R.id.progbar_three);

            progbarOne.setProgress(0);
            progbarOne.setMax(100);

            startAnimation(progbarOne, 100, false);
            startAnimation(progbarThree, 100, true);

        }
    }

    /**
     * Each call builds and starts its own animator; the listener and evaluator below decide what
     * the bar shows.
     */
    private void startAnimation(final ProgressBar progBar,
                                int progress, final boolean bothAnimations) {
        ValueAnimator anim = new ValueAnimator();
        anim.setObjectValues(0, progress);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                progBar.setProgress(value);
                if (bothAnimations) {
                    // Above 50 the bar turns indeterminate, and back to determinate at 50 or
                    // below.
                    if (value > 50) {
                        progBar.setIndeterminate(true);
                    } else {
                        progBar.setIndeterminate(false);
                    }
                }
            }
        });
        anim.setEvaluator(new TypeEvaluator<Integer>() {
            @Override
            public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
                // Ignores startValue, which is always 0 here; e.g. fraction 0.257 over 0..100
                // gives round(25.7) = 26.
                return Math.round((endValue - startValue) * fraction);
            }
        });
        anim.setDuration(3000);
        anim.start();
    }
}
