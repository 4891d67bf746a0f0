package com.zenrenia.lagusedihgalaupatahhati;

import android.widget.Toast;

final class Audioplayer_1618678150_32ac3afdf5$19 implements Runnable {

    Audioplayer_1618678150_32ac3afdf5$19(Audioplayer_1618678150_32ac3afdf5 audioplayer_1618678150_32ac3afdf5) {

        outer = audioplayer_1618678150_32ac3afdf5;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1618678150_32ac3afdf5 outer;
}
