/*
 * Runs the two custom controls inside real support-library containers under Robolectric: a
 * ColumnGridLayoutManager in a RecyclerView, and a CustomCheckboxPreference bound through
 * PreferenceGroupAdapter. The grid test checks the span count in three cases: after a layout pass,
 * on a manager set after layout, and after a detach and reattach. The preference test checks the
 * bound row's title and checkbox.
 */
package com.pridaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The two controls as their libraries run them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void theGridTakesTheColumnCountThatFitsItsWidth() {
        // setup() takes the activity through create, start and resume, so it can accept a content
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        RecyclerView before = new RecyclerView(activity);
        // The 2 is only a starting count; the assertions expect it to be replaced by 4 at this
        // 1920-pixel width.
        before.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        root.addView(before, new FrameLayout.LayoutParams(1920, 400));
        RecyclerView after = new RecyclerView(activity);
        root.addView(after, new FrameLayout.LayoutParams(1920, 400));
        activity.setContentView(root);
        // Runs the pending layout pass on the main looper, so before is measured with its manager
        // already set.
        shadowOf(Looper.getMainLooper()).idle();
        // The assertion on this grid follows with no further idle, so a manager set on an already
        // laid-out view must pick its count at once.
        after.setLayoutManager(new ColumnGridLayoutManager(activity, 2));

        assertEquals(4, ((GridLayoutManager) before.getLayoutManager()).getSpanCount());
        assertEquals(4, ((GridLayoutManager) after.getLayoutManager()).getSpanCount());
        // Detaching and reattaching triggers a new layout; the count must stay 4 rather than
        // revert to 2 or change again.
        root.removeView(before);
        root.addView(before);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) before.getLayoutManager()).getSpanCount());
    }

    @Test
    public void theBoundPreferenceWrapsItsTitleAndShowsItsState() {
        // Preference layouts resolve attributes from a preference theme, so the plain activity
        // context is wrapped in PreferenceThemeOverlay.
        Context context = new ContextThemeWrapper(Robolectric.buildActivity(Activity.class).get(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download new episodes automatically over any network");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        PreferenceViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        // Checked is set after the holder exists and before binding, so the checkbox can only show
        // it through onBindViewHolder.
        preference.setChecked(true);
        adapter.onBindViewHolder(holder, 0);

        // More than one line means the long title wraps instead of being cut to a single line.
        assertTrue(((TextView) holder.findViewById(android.R.id.title)).getMaxLines() > 1);
        assertTrue(((Checkable) holder.findViewById(android.R.id.checkbox)).isChecked());
    }
}
