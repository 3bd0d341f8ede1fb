package com.ElriBex.Redvelvet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its number of columns (also called spans in the Android
 * lingo) to the width of the RecyclerView it is attached to.
 *
 * It chooses the number of columns that yields the smallest difference between the resulting
 * cell width and the preferred cell width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // The recyclerView that we attached to. We adjust the number of columns based
    // on its size.
    protected WeakReference<RecyclerView> recyclerViewRef
        = new WeakReference<RecyclerView>(null);

    // How many columns (= number of cells fitting in one row) are in use? setSpanCount keeps it.
    protected int spanCount;

    // The count given at construction; the preferred cell width is taken from it.
    private final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    /**
     * Determine how many cells (i.e., how many columns) and individual cell. The LayoutManager
     * will clip the cells that don't fit in the width of the RecyclerView.
     * @param currentSpanCount The number of cells that fit fully in one row in the RecyclerView.
     * @return The number of cells to fit in the entire width of the RecyclerView, bound by
     * the interval [1, currentSpanCount + 8].
     */
    final protected int computeSpanCount(int currentSpanCount) {
        // A weak reference, so this manager does not keep a detached RecyclerView alive.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView==null)
            return currentSpanCount;        // detached --> done here!
        // Width is 0 before the first layout. The listener recomputes the count once a real width
        // is known.
        if (recyclerView.getWidth() == 0) {
            // The RecyclerView hasn't been properly laid out yet.
            // Install a layout listener that will know when to redo the layout, albeit with
            // (hopefully) proper size value.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            LayoutSpanUpdater onLayout = new LayoutSpanUpdater(recyclerView);
            vto.addOnGlobalLayoutListener(onLayout);
            return currentSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isAdaptiveGrid(context)) {
                int width = recyclerView.getWidth();
                // The preferred cell width comes from the requested count, so a recomputation with
                // the count in use keeps it. Example: a preferred grid width of 1200 at 3 requested
                // spans gives 400.
                int preferredCellWidth
                    = DisplayUtils.getPreferredGridWidth(context) / requestedSpanCount;
                int minDiffered = Integer.MAX_VALUE;
                int retval = currentSpanCount;
                // How many columns will yield the smallest difference between the result cell
                // width and the preferred cell width?
                // Try at most currentSpanCount + 8 column counts, ensuring that the computation
                // will stop. Starting from 1, a narrower width can also get fewer columns.
                int prevDiffered = Integer.MAX_VALUE;
                // Example: width 1000, preferred 400. One column gives 1000 (off by 600), two give
                // 500 (off by 100), three give 333 (off by 67), four give 250 (off by 150), so the
                // loop stops and returns 3.
                for (int i = 0; i < currentSpanCount + 8; ++i) {
                    int columnCount = 1 + i;
                    int cellWidth = width / columnCount;
                    int differed = Math.abs(cellWidth - preferredCellWidth );
                    if (differed < minDiffered) {
                        // found a better candidate
                        minDiffered = differed;
                        retval = columnCount;
                    } else if (differed > prevDiffered) {
                        // widening the number of columns no longer diminishes the difference -->
                        // no need to continue applying more columns; we have found an optimum number
                        // of columns
                        break;
                    }
                    prevDiffered = differed;
                }
                return retval;
            } else {
                recyclerView.getWidth();
                return currentSpanCount;
            }
        }
    }

    /**
     * The RecyclerView we have to lay out has been attached to. We adjust the number of columns
     * based on the size of the RecyclerView.
     * @param recyclerView The RecyclerView to which this instance is attached
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Passes the count from the last setSpanCount(), which the override below records.
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * The recyclerView we are laying out has been detached. Dereference it here. We'll set it up
     * as soon as we're attached to a new RecyclerView.
     * @param recyclerView The RecyclerView we have just detached from
     * @param recycler Ignored.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Keeps the spanCount field equal to the count actually in use, for later recomputations.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the number of columns for a reallocated LayoutManager. The computation
     * may depend on the size of the RecyclerView, which may not have been available when the
     * LayoutManager was created.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    final protected class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        final public void onGlobalLayout() {
            // removeOnGlobalLayoutListener() exists only from Jelly Bean on. The listener is
            // removed before changing the span count, so it fires once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager
                = (GridLayoutManager)recyclerView.getLayoutManager();
            // Assumes the RecyclerView still uses a GridLayoutManager. The count itself comes from
            // this outer manager's computeSpanCount().
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
