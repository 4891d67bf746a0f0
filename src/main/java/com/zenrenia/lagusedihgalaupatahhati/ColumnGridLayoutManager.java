/*
 * Grid layout manager that can raise the column count above the one it was built with so items fit
 * the RecyclerView's width. When attached it keeps a weak reference to the view and computes the
 * span count. If the view has no width yet, a one-shot global layout listener redoes the
 * calculation after layout. Extra columns are tried only when ScreenUtils.isAdaptiveColumns allows
 * it.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Follows each value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; it is empty outside attach, and
     * calculateSpanCount then returns the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<>(null);
    /**
     * The span count given to the constructor, from which every calculation starts.
     */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Never returns fewer columns than the default, and the loop stops at the first rise in error,
     * keeping the smaller count on ties; width 1800, reference 1200 and default 3 give a desired
     * width of 400, with errors 200, 50, 40 and then 100 for six columns, so the result is 5.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        int result = defaultSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return result;
        }
        // A zero width means the view has not been laid out yet; the default applies for now, and
        // each such call adds another listener.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return result;
        }
        Context context = recyclerView.getContext();
        if (!ScreenUtils.isAdaptiveColumns(context)) {
            return result;
        }
        int recyclerViewWidth = recyclerView.getWidth();
        // Integer division, so the desired width is rounded down.
        int desiredWidth = ScreenUtils.getReferenceWidth(context)
                / defaultSpanCount;
        // Try up to nine extra columns and keep the one whose item width is closest to the desired width.
        int smallestError = Integer.MAX_VALUE;
        for (int i = 0; i <= 9; i++) {
            int newSpanCount = defaultSpanCount + i;
            int itemWidth = recyclerViewWidth / newSpanCount;
            int error = Math.abs(itemWidth - desiredWidth);
            if (error < smallestError) {
                smallestError = error;
                result = newSpanCount;
            } else if (error > smallestError) {
                break;
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Starts from the default span count, so a repeated attach gives the same result.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Drops the reference so later calculations fall back to the default span count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int value) {
        // Keeps the spanCount field in step with the count the superclass uses.
        super.setSpanCount(value);
        spanCount = value;
    }

    /**
     * Holds the view strongly until layout fires, removes itself first so it runs once, then
     * recalculates from the default span count.
     */
    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            // The older removal method is used below JELLY_BEAN, where the newer one does not
            // exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager
                    = (GridLayoutManager) recyclerView.getLayoutManager();
            // Applies the count to the view's current layout manager, which must be a
            // GridLayoutManager or the cast throws ClassCastException.
            layoutManager.setSpanCount(calculateSpanCount(defaultSpanCount));
        }

    }

}
