package com.bramemex.dancemonkeytonesandi;

import android.app.Activity;

/**
 * An {@link InterstitialHelperBase} for interstitials from the AppBrain SDK.
 * It is never available and never shows anything.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    /**
     * Returns the fixed name "appbrain", unlike the fallback helper, which does not override it
     * here.
     */
    @Override
    public final String getName() {
        return "appbrain";
    }

    /**
     * Every check answers false and preload does nothing, so this helper can never load or show an
     * interstitial.
     */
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
        return HelperConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }
}
