/*
 * Answers every query with a fixed value: not loading, disabled, default priority, and a preload
 * that does nothing, so it never holds or displays an interstitial.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.Activity;

/**
 * Placeholder {@link InterstitialHelperBase} that is never available and
 * never shows anything.
 */
public final class FallbackInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final boolean isAvailable(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoading() {
        return false;
    }

    @Override
    protected final boolean canShow(final Activity activity) {
        return false;
    }

    @Override
    protected final void preload() {
    }

    @Override
    protected final int getPriority() {
        // Uses the same default priority as AppBrainInterstitialHelper.
        return HelperConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected final boolean isEnabled() {
        // Disabled as well as unavailable, so it reports neither state as ready.
        return false;
    }
}
