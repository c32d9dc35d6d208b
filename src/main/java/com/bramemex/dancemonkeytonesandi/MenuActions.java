package com.bramemex.dancemonkeytonesandi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.MenuItem;

public final class MenuActions {

  /**
   * Answers the items of R.menu.dashboard_options_menu.
   *
   * @return True if the item was handled.
   */
  public static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
    // Only the about item is handled; false lets the caller handle other items.
    if (item.getItemId() != R.id.about) {
      return false;
    }

    final String version;
    try {
      version = activity.getPackageManager()
              .getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always installed.
      throw new IllegalStateException(e);
    }
    // Shows the app name and the installed version name.
    new AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(activity.getString(R.string.about_version, version))
            .setPositiveButton(android.R.string.ok, null)
            .show();
    return true;
  }
}
