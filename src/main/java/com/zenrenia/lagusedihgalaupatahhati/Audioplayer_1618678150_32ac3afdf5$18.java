package com.zenrenia.lagusedihgalaupatahhati;

final class Audioplayer_1618678150_32ac3afdf5$18 implements Runnable {

    Audioplayer_1618678150_32ac3afdf5$18(Audioplayer_1618678150_32ac3afdf5 audioplayer_1618678150_32ac3afdf5, AudioItem paramAudioItem) {

        outer = audioplayer_1618678150_32ac3afdf5;
        item = paramAudioItem;
    }

    @Override
    public final void run() {

        // Shows the same info dialog without looking up details. Only the title and path are
        // filled in, and the other fields are blanked.
        outer.removeDialog(3);
        Audioplayer_1618678150_32ac3afdf5.access$5300(outer);
        Audioplayer_1618678150_32ac3afdf5.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        // Runs after the fields are filled in and before the info is marked available.
        Audioplayer_1618678150_32ac3afdf5.access$5100(outer);
        outer.infoAvailable = true;
        outer.showDialog(2);
    }

    final Audioplayer_1618678150_32ac3afdf5 outer;
    final AudioItem item;
}
