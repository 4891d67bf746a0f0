package com.zenrenia.lagusedihgalaupatahhati;

final class Audioplayer_1618678150_32ac3afdf5$16 implements TrackInfoLoader.Listener {

    Audioplayer_1618678150_32ac3afdf5$16(Audioplayer_1618678150_32ac3afdf5 audioplayer_1618678150_32ac3afdf5, AudioItem paramAudioItem) {

        outer = audioplayer_1618678150_32ac3afdf5;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {

        // Passes the loaded info to the outer class through its accessor.
        Audioplayer_1618678150_32ac3afdf5.access$3300(outer, item, trackInfo);
    }

    @Override
    public final void onStatus(String paramString, int paramInt) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if ((paramInt == -3 || paramInt == -1)) {

            outer.errorMessage = paramString;
            return;
        }
    }

    final Audioplayer_1618678150_32ac3afdf5 outer;
    final AudioItem item;
}
