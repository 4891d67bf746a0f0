package com.zenrenia.lagusedihgalaupatahhati;

final class Audioplayer_1618678150_32ac3afdf5$17 implements TrackDetailsCallback {

    Audioplayer_1618678150_32ac3afdf5$17(Audioplayer_1618678150_32ac3afdf5 audioplayer_1618678150_32ac3afdf5, AudioItem paramAudioItem) {

        outer = audioplayer_1618678150_32ac3afdf5;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {

        // Dialog 3 is removed before dialog 2 is shown at the end.
        outer.removeDialog(3);
        Audioplayer_1618678150_32ac3afdf5.access$5300(outer);
        outer.infoTitle = item.title;
        if (details != null) {

            outer.infoArtist = details.artist;
            outer.infoAlbum = details.album;
            outer.infoYear = details.year;
        } else {
            // With no details, the fields are blanked so dialog 2 does not show values left over
            // from an earlier track.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1618678150_32ac3afdf5.access$5100(outer);
        // Set before showDialog, so dialog 2 finds the info marked as available.
        outer.infoAvailable = true;
        Audioplayer_1618678150_32ac3afdf5.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1618678150_32ac3afdf5 outer;
    final AudioItem item;
}
