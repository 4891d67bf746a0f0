/*
 * Tests the launcher's grid at 1800 by 1200 dp on mdpi, where one dp is one pixel: which songs it
 * shows at first start and how many columns its layout manager picks. openGrid launches the
 * activity and lets Host run the services it starts, so the playlist is in place before the grid
 * is read. The adaptive_columns preference switches the column search on; with it off the
 * launcher's grid keeps its default of 2. spanAt exercises ColumnGridLayoutManager alone on grids
 * of a chosen width.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's grid on a wide screen: 1800 px wide, 1200 px high, so the reference width is 1200.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1800dp-h1200dp-mdpi")
public class ScreenTest {

    /**
     * The preference key the grid reads; the settings test shows the checkbox writes this same
     * key.
     */
    private static final String KEY = "adaptive_columns";

    private final Host host = new Host();

    private RecyclerView openGrid() throws Exception {
        Audioplayer_1618678150_32ac3afdf5 activity = Robolectric.buildActivity(Audioplayer_1618678150_32ac3afdf5.class).setup().get();
        host.run();
        return activity.findViewById(R.id.grid);
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        // Each child must be a TextView holding a song title, in grid order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static int span(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    private void setAdaptive(boolean on) {
        // commit rather than apply, so the value is stored before the grid is opened.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(KEY, on).commit();
    }

    @Test
    public void launcherExpandsShippedSongsWhenNothingIsStored() throws Exception {
        final List<String> reports = new ArrayList<>();
        String prefix = Audioplayer_1618678150_32ac3afdf5_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the action's last part, so reports can be compared by name in order.
                reports.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audioplayer_1618678150_32ac3afdf5.class.getName(), launch.getComponent().getClassName());

        RecyclerView grid = openGrid();

        // Nothing is stored yet, so the load fails and the shipped songs are expanded instead,
        // shown in resource order.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), reports);
        assertEquals(asList("Morning Rain", "Empty Station", "Paper Letters"), titles(grid));
    }

    @Test
    public void launcherShowsTheStoredPlaylist() throws Exception {
        Playlist stored = new Playlist("playlist", "Mine");
        stored.files = new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};
        stored.titles = new String[] {"Alpha", "Beta"};
        stored.descriptions = new String[] {"", ""};
        stored.trackTypes = new String[] {"audio/mpeg", "audio/mpeg"};
        new Playlist.PlaylistLoader(stored).save(host.app, "playlist");

        // A playlist saved under the name "playlist" takes the place of the shipped songs.
        assertEquals(asList("Alpha", "Beta"), titles(openGrid()));
    }

    @Test
    public void adaptiveColumnsOnWidenTheGridAfterFirstLayout() throws Exception {
        setAdaptive(true);
        RecyclerView grid = openGrid();
        // 1800 px at mdpi matches the 1800 dp qualifier. With default 2 at reference 1200 the
        // wanted width is 1200 / 2 = 600, and 3 columns give 1800 / 3 = 600 exactly.
        assertEquals(1800, grid.getWidth());
        assertEquals(3, span(grid));
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid attaches it again; idling the looper runs the new
        // layout, after which the count must still be 3.
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a re-attach keeps the count", 3, span(grid));
    }

    @Test
    public void adaptiveColumnsOffKeepTheDefault() throws Exception {
        setAdaptive(false);
        RecyclerView grid = openGrid();
        assertEquals(1800, grid.getWidth());
        // With the preference off the default 2 stays even at 1800 wide.
        assertEquals(2, span(grid));
    }

    @Test
    public void settingsCheckboxWrapsItsTitleAndDrivesTheGrid() throws Exception {
        Audioplayer_1618678150_32ac3afdf5 launcher = Robolectric.buildActivity(Audioplayer_1618678150_32ac3afdf5.class).setup().get();
        host.run();
        assertEquals(2, span((RecyclerView) launcher.findViewById(R.id.grid)));

        // The menu's settings item starts SettingsActivity, which is then built from that very
        // intent.
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.settings));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getListView();
        // The first preference row is the custom checkbox, whose title must allow more than one
        // line.
        assertTrue(((PreferenceGroupAdapter) list.getAdapter()).getItem(0) instanceof CustomCheckboxPreference);
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.adaptive_columns), title.getText().toString());
        assertTrue("title is cut to one line", title.getMaxLines() > 1);

        // Clicking the row turns the preference on, and a newly opened grid then picks 3 columns.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean(KEY, false));
        assertEquals(3, span(openGrid()));
    }

    /**
     * A grid of the given width, attached and laid out before its manager (default 3) is set, so
     * the span is computed at once; the launcher's grid is never that wide nor that default.
     */
    private static int spanAt(Activity activity, int width) {
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView view = new RecyclerView(activity);
        // The grid's width is fixed by its layout params; the looper idles so the grid is laid out
        // before the manager is set.
        frame.addView(view, new FrameLayout.LayoutParams(width, 500));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        return span(view);
    }

    @Test
    public void searchKeepsTheClosestCountOnlyWhenOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The preference is still off here, so the default 3 is kept even at 2500 wide.
        assertEquals(3, spanAt(activity, 2500));
        setAdaptive(true);
        // Default 3 at reference 1200 wants 400. At 2500: 500 for 5, 416 for 6, 357 for 7: the
        // closest is above it, and the error grows after it. At 1800: 450 for 4, 360 for 5: below.
        assertEquals(6, spanAt(activity, 2500));
        assertEquals(5, spanAt(activity, 1800));
    }
}
