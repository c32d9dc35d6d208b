/*
 * Dashboard screen that keeps the action bar visible and shows ads.
 */
package com.bramemex.dancemonkeytonesandi;

public class Dashboard extends DashboardActivity {

  @Override
  protected boolean shouldHideActionBar() {
    return false;
  }

  @Override
  protected boolean shouldShowAds() {
    return true;
  }
}
