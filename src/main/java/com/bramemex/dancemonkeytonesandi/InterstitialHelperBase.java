package com.bramemex.dancemonkeytonesandi;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers that {@link AdManager} sets up.
 */
public abstract class InterstitialHelperBase {

    /**
     * Returns the class's simple name unless a helper overrides it.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    protected abstract boolean isAvailable(final Activity activity);

    protected abstract boolean isLoading();

    protected abstract boolean canShow(final Activity activity);

    protected abstract void preload();

    /**
     * AdManager sorts helpers by this value, highest first.
     */
    protected abstract int getPriority();

    /**
     * Only enabled helpers are preloaded by AdManager.initialize.
     */
    protected abstract boolean isEnabled();
}
