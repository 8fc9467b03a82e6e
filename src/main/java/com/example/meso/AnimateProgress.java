/*
 * Animates a view's width over 500 ms: an int animator runs from one pixel width to another, and
 * on each frame its current value is written into the view's layout params.
 */
package com.example.meso;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates the width of a test screen's progress bar from one pixel width to another.
 */
public class AnimateProgress
{
    private static final long DURATION = 500;
    private final View progresBar;

    public AnimateProgress(View progresBar)
    {
        this.progresBar = progresBar;
    }

    public void setProgres(int from, int to)
    {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                ViewGroup.LayoutParams params = progresBar.getLayoutParams();
                params.width = (int) animation.getAnimatedValue();
                // Setting the params back is what asks for a new layout; changing the width field
                // alone would not resize the view.
                progresBar.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
