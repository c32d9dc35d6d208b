package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's GridLayoutManager: it keeps the span count that is set.
 */
public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(final Context context, final int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(final int spanCount) {
        // No range check is made, unlike the library, which throws below 1.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
