/*
 * Base activity that shows R.layout.recycler_activity with its RecyclerView laid out in a
 * two-column grid, and gives subclasses the app's activity class names from resources.
 */
package com.bramemex.dancemonkeytonesandi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

public abstract class AndromoRecyclerActivity extends AppCompatActivity {
  private static final int COLUMN_COUNT = 2;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recycler_activity);

    // findViewById only finds the view after setContentView above has inflated the layout.
    final RecyclerView recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
  }

  /**
   * @return The simple class names of the app's activities, from R.array.activity_class_names.
   */
  protected String[] getActivityClassNames() {
    return getResources().getStringArray(R.array.activity_class_names);
  }
}
