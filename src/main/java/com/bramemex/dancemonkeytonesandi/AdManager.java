/*
 * Puts banner ads into layouts and keeps one list of interstitial helpers, sorted by priority and
 * built once per process. initialize fills the static list on its first call, and later calls
 * return at once.
 */
package com.bramemex.dancemonkeytonesandi;

import android.app.Activity;
import android.widget.LinearLayout;

import com.appbrain.AppBrainBanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class AdManager {
  private static List<InterstitialHelperBase> interstitialHelpers;

  public static void addBanner(final Activity activity, final LinearLayout layout) {
    layout.addView(new AppBrainBanner(activity));
  }

  /**
   * Sets up the interstitial helpers on the first call only, highest priority first, and preloads
   * the enabled ones.
   */
  public static void initialize() {
    if (interstitialHelpers != null) {
      return;
    }

    final List<InterstitialHelperBase> helpers = new ArrayList<>(Arrays.asList(
            new AppBrainInterstitialHelper(), new FallbackInterstitialHelper()));
    // Comparing b to a sorts by descending priority, so a helper with priority 5 comes before one
    // with 0.
    Collections.sort(helpers, (a, b) -> Integer.compare(b.getPriority(), a.getPriority()));
    for (InterstitialHelperBase helper : helpers) {
      if (helper.isEnabled()) {
        helper.preload();
      }
    }
    // Assigned only after preloading, so if a preload throws, the list stays null and the next
    // call starts over.
    interstitialHelpers = helpers;
  }
}
