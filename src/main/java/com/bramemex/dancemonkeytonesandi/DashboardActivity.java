package com.bramemex.dancemonkeytonesandi;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
  private ImageView headerImage;
  /**
   * Holds -1 until computed, and stays -1 when this class is not in getActivityClassNames. The
   * lookup is skipped when the action bar is hidden.
   */
  int classIndex = -1;

  public DashboardActivity() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (shouldHideActionBar()) {
      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }

    } else if (classIndex == -1) {
      final String[] classNames = getActivityClassNames();

      final String className = getClass().getName();
      // Entries in the list are simple class names, so the package is prepended before comparing
      // with the full class name.
      final String classPath = getPackageName() + ".";
      int i = 0;
      final int size = classNames.length;
      while (true) {
        // Данная активити не найдена в списке классов
        if (i >= size) {
          i = -1;
          break;
        }

        // Данная активити найдена в списке классов
        if (className.equals(classPath + classNames[i])) {
          break;
        }

        i++;
      }
      classIndex = i;
    }

    if (shouldShowAds()) {
      AdManager.addBanner(this,
              findViewById(R.id.contentAdLayout));
    }


    AdManager.initialize();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    // Добавляем свои пункты меню
    final MenuInflater menuInflater = getMenuInflater();
    if (menuInflater != null) {
      menuInflater.inflate(R.menu.dashboard_options_menu, menu);
    }

    // Дополнительно добавляем пункт "поделиться"

    {
      // The share item is added in code after inflation, so it shows in addition to the items in
      // the menu resource.
      MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
              R.string.options_menu_share);

      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (headerImage != null) {
      headerImage.setImageDrawable(null);
      // The image drawable and background are cleared when the activity is destroyed, so the view
      // stops holding them.
      headerImage.setBackgroundDrawable(null);
      headerImage = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final boolean result;

    // Поделиться
    if (item.getItemId() == R.id.share) {
      // The share item is handled here first. Every other item goes to MenuActions, and then to
      // the superclass if MenuActions does not handle it.
      startActivity(ShareIntents.createShareIntent(this));
      result = true;

    } else {
      result = MenuActions.handleOptionsItem(this, item)
              || super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Method you have to override, which should indicate if the activity should hide the ActionBar.
   *
   * @return True if the ActionBar should be hidden.
   */
  protected abstract boolean shouldHideActionBar();

  /**
   * Method you have to override, which should indicate if the activity should show ads.
   *
   * @return True if ads should be shown.
   */
  protected abstract boolean shouldShowAds();
}
