/*
 * Checks that ColumnGridLayoutManager takes its column count from the configuration when its
 * RecyclerView is attached and laid out. That count is two in portrait and more in landscape. It
 * stays the same when the view is detached and reattached under an unchanged configuration.
 */
package com.bririvia.zouhairbahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A grid of 2 portrait columns, attached and laid out in an activity. */
    private static RecyclerView attachedGrid() {
        // Each call builds a new activity, so the second grid reads the configuration set by
        // setQualifiers.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(view);
        // Idles the main looper so the layout pass runs before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static int spanCount(RecyclerView view) {
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void landscapeHasMoreColumnsThanPortrait() {
        assertEquals(2, spanCount(attachedGrid()));
        // +land adds the landscape qualifier to the current ones, and only activities built after
        // this call see it.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView view = attachedGrid();
        int landscape = spanCount(view);
        assertTrue(landscape > 2);

        // Attached again, the grid keeps its columns.
        Activity activity = (Activity) view.getContext();
        // Swapping in another view detaches the grid, and setting it back reattaches it under the
        // same landscape configuration.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(landscape, spanCount(view));
    }
}
