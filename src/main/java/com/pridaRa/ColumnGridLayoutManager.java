package com.pridaRa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Adjusts the span count when attached, picking the column count whose width in the RecyclerView
    best matches the screen width divided by the requested span count **/
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * No initializer: the super constructor sets this through the overridden setSpanCount, and an
     * initializer would then reset it to 0.
     */
    protected int spanCount;
    /**
     * The count given to the constructor; each attach adjusts from it, not from an earlier result.
     */
    protected final int requestedSpanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * The int is passed to GridLayoutManager as the span count and is used as a divisor later, so
     * it must be at least 1.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    protected final int computeSpanCount(int minimumSpanCount) {
        final int MAX_ADDITIONAL_COLUMN_COUNT = 9;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return minimumSpanCount;

        //in case it was requested before RecyclerView width gets set
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself after one call, so each zero-width call adds one
            // listener.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

            return minimumSpanCount; // this will be overriden by above listener
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.canAdjustColumns(context)) {
            int widthInPixels = recyclerView.getWidth();
            // Example: a 1080 px screen over 2 columns gives a 540 px target. In a 1920 px view, 2
            // columns give 960 (delta 420), 3 give 640 (100), 4 give 480 (60) and 5 give 384
            // (156). The delta rose, so 4 is chosen.
            int minimumSpanWidthInPixels = ScreenUtils.getScreenWidthInPixels(context) / minimumSpanCount;

            int columnCount = minimumSpanCount;
            int smallestDelta = Integer.MAX_VALUE;
            int lastDelta = smallestDelta;
            // Tries the requested count plus 0 to 8 more columns, stopping at the first rise in
            // delta.
            for (int i = 0; i < MAX_ADDITIONAL_COLUMN_COUNT; i++) {
                int thisCount = minimumSpanCount + i;
                int spanWidthInPixels = widthInPixels / thisCount;

                int delta = Math.abs(spanWidthInPixels - minimumSpanWidthInPixels);
                if (delta < smallestDelta) {
                    smallestDelta = delta;
                    columnCount = thisCount;
                } else if (delta > lastDelta) {
                    //assumes here that delta falls first and then starts increasing again, never return back to it's minimum
                    break;
                }
                lastDelta = delta;
            }

            return columnCount;
        }

        return minimumSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // After detach, computeSpanCount returns its argument unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removes itself first so it runs once; removeGlobalOnLayoutListener is the method
                // name before Jelly Bean.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)this.recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
