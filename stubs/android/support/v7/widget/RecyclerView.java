package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's RecyclerView: a ViewGroup that holds a LayoutManager and
 * tells it when the view is attached to and detached from the window. It shows no items.
 */
public class RecyclerView extends ViewGroup {
    private LayoutManager layoutManager;

    public RecyclerView(final Context context) {
        super(context);
    }

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(final LayoutManager layoutManager) {
        // Unlike the library, the previous manager is not detached here.
        this.layoutManager = layoutManager;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, new Recycler());
        }
    }

    /**
     * Lays out no children, unlike the library.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    }

    public abstract static class LayoutManager {

        public void onAttachedToWindow(final RecyclerView view) {
        }

        public void onDetachedFromWindow(final RecyclerView view, final Recycler recycler) {
        }
    }

    /** Holds no views: this stand-in shows no items to recycle. */
    public static final class Recycler {
    }
}
