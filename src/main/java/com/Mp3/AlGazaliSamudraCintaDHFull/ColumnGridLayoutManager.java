/*
 * Extends GridLayoutManager so that each time the RecyclerView attaches to a window, the span
 * count is recomputed. In landscape it grows from the current count to the count whose column
 * width best matches a target taken from the screen width. If the view has no width yet,
 * computeSpanCount registers a one-shot SpanCountUpdater that repeats the calculation after the
 * next layout pass.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }
    /**
     * Mirrors the count given to setSpanCount and serves as the minimum for the next computation,
     * so each recomputation keeps or raises the count.
     */
    protected int spanCount;
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    /**
     * Held weakly so this manager does not keep the view alive. It is cleared on detach, after
     * which computeSpanCount returns the minimum unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }
    // In landscape, picks the column count (from the minimum upwards) whose column width
    // comes closest to the reference width divided by the minimum span count.
    protected final int computeSpanCount(int minimumSpanCount)
    {
        final RecyclerView view = recyclerView.get();
        if(view == null)
            return minimumSpanCount;
        else
        {
            if(view.getWidth() == 0)
            {
                // Not laid out yet; recompute once the layout pass has happened
                final ViewTreeObserver observer = view.getViewTreeObserver();
                final SpanCountUpdater updater = new SpanCountUpdater(view);
                observer.addOnGlobalLayoutListener(updater);
                return minimumSpanCount;
            }
            else
            {
                final Context context = view.getContext();
                final boolean isLandscape = ScreenUtils.isLandscape(context);
                if(isLandscape)
                {
                    final int viewWidth = view.getWidth();
                    // Example: with a screen width of 1000 and a minimum of 2, the target is 500.
                    // A 1600-wide view gives 800 (diff 300) at 2 columns, 533 (diff 33) at 3 and
                    // 400 (diff 100) at 4. The rising diff stops the loop, and 3 is returned.
                    final int targetColumnWidthPx = ScreenUtils.getScreenWidth(context)/minimumSpanCount;
                    int optimalSpans = minimumSpanCount;
                    int minDiff = Integer.MAX_VALUE;
                    int lastDiff = Integer.MAX_VALUE;
                    for(int i = 0; i < MAX_INCREASE; i++)
                    {
                        final int numColumns = minimumSpanCount + i;
                        int diff = Math.abs(viewWidth/numColumns - targetColumnWidthPx);
                        // A tie keeps the smaller count. At most MAX_INCREASE counts are tried,
                        // from the minimum up to the minimum plus eight.
                        if(diff < minDiff)
                        {
                            minDiff = diff;
                            optimalSpans = numColumns;
                        }
                        else if(diff > lastDiff)
                        {
                            break;
                        }
                        lastDiff = diff;
                    }
                    return optimalSpans;
                }
                else
                    return minimumSpanCount;
            }
        }
    }
    private static final int MAX_INCREASE = 9;
    /**
     * Runs once: it removes itself before recomputing, using the older removal method below Jelly
     * Bean, where the newer one does not exist. It then applies the result through the view's
     * layout manager.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }
        @Override public final void onGlobalLayout()
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
