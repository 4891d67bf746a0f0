package com.zenrenia.lagusedihgalaupatahhati;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: opens the launcher activity under Robolectric as a person would, lets the
 * services that it starts run, and prints the songs' titles that the grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audioplayer_1618678150_32ac3afdf5 activity = Robolectric.buildActivity(Audioplayer_1618678150_32ac3afdf5.class).setup().get();
        host.run();
        RecyclerView grid = activity.findViewById(R.id.grid);
        System.out.println("The grid shows " + grid.getChildCount() + " songs:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
