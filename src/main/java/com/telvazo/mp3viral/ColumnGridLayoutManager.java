/*
 * Grid layout manager that, on large screens, picks a column count so each column's width comes
 * close to the screen width divided by the span count given to the constructor, searching upward
 * from that count. It holds the RecyclerView weakly between attach and detach. If the view has no
 * width yet at attach, a one-shot global layout listener does the computation again once layout
 * has happened. On other screens the constructor's span count is kept.
 */
package com.telvazo.mp3viral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {
        super(context, defaultSpanCount);
        this.defaultSpanCount = defaultSpanCount;
    }

    /**
     * Returns the argument unchanged when there is no attached view, when the width is still 0
     * (after registering the listener), or when the screen is not large.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet: recompute once the width is known
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountLayoutListener(recyclerView));

            } else {
                Context context = recyclerView.getContext();

                if (DisplayUtils.isLargeScreen(context)) {
                    int totalWidth = recyclerView.getWidth();
                    // Target column width; for example, a screen 1200 px wide with a default of 3
                    // gives 400.
                    int colWidth =
                            DisplayUtils.getScreenWidth(context) / defaultSpanCount;
                    // maxSpan is exclusive, so at most 9 counts are tried, from the default up to
                    // the default plus 8.
                    int maxSpan = defaultSpanCount + 9;
                    int minSpan = defaultSpanCount;
                    int spanCount = minSpan;
                    int minWidthDiff = Integer.MAX_VALUE;
                    int lastWidthDiff = Integer.MAX_VALUE;

                    // Pick the span whose column width is closest to colWidth
                    for (int span = minSpan; span < maxSpan; span++) {
                        // Example: totalWidth 1000, colWidth 400, default 3: span 3 gives 333
                        // (diff 67) and span 4 gives 250 (diff 150), which is larger than the last
                        // diff, so the loop stops at 3.
                        int widthDiff = Math.abs((totalWidth / span) - colWidth);

                        if (widthDiff < minWidthDiff) {
                            minWidthDiff = widthDiff;
                            spanCount = span;

                        } else if (widthDiff > lastWidthDiff) {
                            break;
                        }

                        lastWidthDiff = widthDiff;
                    }

                    defaultSpanCount = spanCount;
                }
            }
        }

        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Computed on attach, when a view reference first exists.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so computeSpanCount falls back to the default after detach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public SpanCountLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it recomputes only once per registration.
            ViewTreeObserver observer = view.getViewTreeObserver();

            // Before Jelly Bean only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);

            } else {
                observer.removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) view.getLayoutManager())
                    .setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
