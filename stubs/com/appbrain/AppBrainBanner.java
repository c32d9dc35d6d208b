package com.appbrain;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the AppBrain ad network's banner view, which is not rebuilt here: a plain grey
 * placeholder bar, 50dp high, that shows no ads and makes no network calls.
 */
public class AppBrainBanner extends View {

    public AppBrainBanner(final Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }
}
