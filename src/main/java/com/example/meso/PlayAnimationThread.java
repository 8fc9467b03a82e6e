/*
 * Runnable that, when run, loads the slide_right_to_left animation with the stored context and
 * sets it on the stored horizontal scroll view.
 */
package com.example.meso;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;

public class PlayAnimationThread implements Runnable
{
    private Context context;
    private HorizontalScrollView scroll;

    public PlayAnimationThread(Context c,HorizontalScrollView hsv)
    {
        this.context = c;
        this.scroll = hsv;
    }

    @Override
    public void run()
    {
        scroll.setAnimation(AnimationUtils.loadAnimation(context,R.anim.slide_right_to_left));
    }
}
