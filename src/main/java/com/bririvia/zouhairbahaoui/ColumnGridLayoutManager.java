package com.bririvia.zouhairbahaoui;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that recomputes its span count whenever it is attached to a RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached view alive. Detach clears it.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    protected int spanCount;

    /** The span count passed in, which the ideal column width is derived from. */
    private final int portraitSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        portraitSpanCount = spanCount;
    }


    /**
     * spanCount must be positive, or the division throws. The value comes back unchanged when
     * there is no view, the view is unmeasured, or the device is in portrait.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // We can't get the width of the recyclerview if it hasn't been measured yet.
            // Add a listener to recalculate when this happens.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }
        // Calculate the number of columns using the RecyclerView's width and our
        // desired column size.
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLandscape(context)) {
            int viewWidth = recyclerView.getWidth();
            // We'll try different numbers of columns and figure out which one gets us closest
            // to our desired column size.
            final int idealColumnWidth = DisplayUtils
                    .getSmallestWidth(context) / portraitSpanCount;
            // Try up to nine column counts, starting with the current one.
            final int startTryColumnCount = 0;
            final int endTryColumnCount = 9;
            int tryColumnCount = startTryColumnCount;
            int bestColumnWidthDifference = Integer.MAX_VALUE, bestColumnCount = spanCount, previousColumnWidthDifference = Integer.MAX_VALUE;
            int columnWidthDifference, displayWidth;
            while (tryColumnCount < endTryColumnCount) {
                // For example, width 1200, smallest width 600 and a count of 3 give an ideal of
                // 200. Trying 3, 4, 5, 6 and 7 gives 400, 300, 240, 200 and 171. The search stops
                // at 7 and returns 6.
                displayWidth = viewWidth / (spanCount + tryColumnCount);
                columnWidthDifference = Math.abs((displayWidth) - (idealColumnWidth));
                // Strict comparison, so a tie keeps the smaller count.
                if (columnWidthDifference < bestColumnWidthDifference) {
                    // A better number of columns gets us closer to our ideal column width
                    bestColumnCount = spanCount + tryColumnCount;
                    bestColumnWidthDifference = columnWidthDifference;
                }
                else if (columnWidthDifference > previousColumnWidthDifference) {
                    // Once the column width difference starts getting worse, we can
                    // stop trying to improve it.
                    break;
                }
                tryColumnCount++;
                previousColumnWidthDifference = columnWidthDifference;
            }
            // Never below the count passed in; the ideal width does not change, so repeated
            // attaches keep the span count once it is reached.
            return bestColumnCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler
            recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept so attach and the layout listener can recompute from the last value set.
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only removal method before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
