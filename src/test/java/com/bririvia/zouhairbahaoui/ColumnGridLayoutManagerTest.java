package com.bririvia.zouhairbahaoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Span count once a grid of 2 portrait columns is attached and laid out in an activity. */
    private static int attachedSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void landscapeHasMoreColumnsThanPortrait() {
        assertEquals(2, attachedSpanCount());
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(attachedSpanCount() > 2);
    }
}
