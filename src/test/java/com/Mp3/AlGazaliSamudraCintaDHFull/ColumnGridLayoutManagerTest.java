/*
 * Checks how ColumnGridLayoutManager picks a span count from the view width. attach sets the
 * manager on the view, lays the view out at the given width and calls onAttachedToWindow.
 * Qualifiers switch between the default portrait and a landscape screen 1920 px wide at mdpi.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    private final RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
    private void attach(int width)
    {
        view.setLayoutManager(manager);
        view.layout(0, 0, width, 100);
        // Called directly, so the count is computed for the width just laid out; attach can be
        // called again after the qualifiers change.
        manager.onAttachedToWindow(view);
    }
    @Test public void portraitKeepsTheMinimumAndLandscapePicksTheClosestColumnWidth()
    {
        attach(3000);
        assertEquals(2, manager.getSpanCount());

        // screen 1920px wide: columns near 1920 / 2 = 960px; 3000px in 3 columns is 1000px
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        attach(3000);
        assertEquals(3, manager.getSpanCount());
    }
    @Test public void aViewWithNoWidthYetIsComputedOnceAfterLayout()
    {
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-mdpi");
        // With a width of 0, the count stays at the minimum of 2 until a global layout reports a
        // width.
        attach(0);
        assertEquals(2, manager.getSpanCount());

        view.layout(0, 0, 3000, 100);
        // Runs the listener the manager registered; 3000 px gives 3 columns, as in the landscape
        // case above.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());

        // the listener is gone: a wider view no longer changes the count
        view.layout(0, 0, 9000, 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(3, manager.getSpanCount());
    }
}
