package com.bramemex.dancemonkeytonesandi;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Holds the view only weakly so a pending run never keeps it alive; if it has been collected by
 * run time, nothing starts.
 */
final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    /**
     * Create animation starter. Nothing will happen if properties are {@code null}
     */
    public AnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        if (view != null && animation != null) {
            if (view.getVisibility() == View.GONE) {
                // animation is pointless, do not start.
                return;
            }
            view.startAnimation(animation);
        }
    }
}
