/*
 * Slides a view down out of its place by its own full height over the given number of
 * milliseconds.
 */
package com.zalnorio.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

public class Animations {

    public static void slideOutToBottom(View view, AnimationListener listener, int duration) {
        // Y moves from 0 to 1.0 times the view's own height while X stays at 0; the listener is
        // how the caller learns when the slide ends.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }
}
