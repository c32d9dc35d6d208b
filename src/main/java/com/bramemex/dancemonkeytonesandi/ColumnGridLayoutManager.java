/*
 * Keeps a GridLayoutManager's column count matched to the screen. On large screens it picks the
 * count whose column width on the RecyclerView comes closest to the screen width divided by the
 * base count; on other screens it keeps the base count. The count is recomputed when the manager
 * is attached to a view, and again after the first global layout if the view had no width yet. The
 * view is held weakly and cleared on detach.
 */
package com.bramemex.dancemonkeytonesandi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep a detached RecyclerView alive; it is null before attach
	 * and after detach.
	 */
	protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(
			null);
	/**
	 * Mirrors the last value passed to setSpanCount and is used as the base count for the next
	 * recalculation.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * baseSpanCount must be above zero, because the screen width is divided by it. With no
	 * attached view, or when not on a large screen, the base count is returned unchanged.
	 */
	protected final int calculateSpanCount(final int baseSpanCount) {
		final RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return baseSpanCount;

		} else {
			final int width = recyclerView.getWidth();
			// A width of 0 means the view has not been laid out yet, so the base count is used for
			// now and a one-time listener recalculates after layout.
			if (width == 0) {
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
						new SpanRefreshListener(recyclerView));
				return baseSpanCount;

			} else {

				final Context context = recyclerView.getContext();
				if (ScreenUtils.isLargeScreen(context)) {

					final int idealColumnWidth = ScreenUtils
							.getScreenWidth(context) / baseSpanCount;
					final int resultColumnCount = 10;
					// Example: screen width 1080 with a base of 3 gives an ideal width of 360. For
					// a view 1000 wide, 3 columns are 333 wide (gap 27) and 4 columns are 250 wide
					// (gap 110). The gap grows, so the loop stops and 3 is kept.
					int min = Integer.MAX_VALUE;
					int bestColumnCount = baseSpanCount;
					int previousDeltaWidth = Integer.MAX_VALUE;

					// Tries at most 9 counts, from baseSpanCount to baseSpanCount + 8. It stops as soon as
					// the gap to the ideal width starts growing.
					for (int j = 0; j < resultColumnCount - 1; j++) {

						final int currColumnCount = baseSpanCount + j;
						final int deltaWidth = Math.abs(width / currColumnCount
								- idealColumnWidth);
						if (deltaWidth < min) {
							bestColumnCount = currColumnCount;
							min = deltaWidth;

							// Если текущее расхождение
							// больше предыдущего,
							// значит, оно начало расти,
							// поэтому прерываемся.
						} else if (deltaWidth > previousDeltaWidth) {
							break;
						}

						previousDeltaWidth = deltaWidth;
					}

					return bestColumnCount;

				} else {
					return baseSpanCount;
				}
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		this.recyclerView = new WeakReference<>(recyclerView);
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerView = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * Removes itself on the first layout pass, so it runs only once, and then applies a
	 * recalculated count to the view's layout manager.
	 */
	protected final class SpanRefreshListener implements
			ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanRefreshListener(final RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Before Jelly Bean only the older removeGlobalOnLayoutListener name exists, so the
			// version check picks the method the running platform provides.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}

			final GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView
					.getLayoutManager();
			gridLayoutManager
					.setSpanCount(calculateSpanCount(spanCount));
		}
	}

}
