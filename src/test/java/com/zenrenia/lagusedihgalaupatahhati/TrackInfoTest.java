/*
 * Tests the details that a long press on a grid row shows. launch saves a two-song playlist and
 * opens the launcher; launchWithTaggedSong also downloads song A through a tap and registers tags
 * for its cached path with the shadow metadata retriever. longPress checks that a progress dialog
 * appears as dialog 3, and awaitInfo waits for the alert dialog 2 that follows and returns its
 * text, laid out as message builds it. The last test calls the track info listener directly with
 * status codes.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** A long press shows a song's details: dialog 3 while loading, then dialog 2 or a toast. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audioplayer_1618678150_32ac3afdf5 activity;
    private RecyclerView grid;

    private void launch(String... files) throws Exception {
        Playlist p = new Playlist("playlist", "Test");
        p.files = files;
        // Two titles for two files; descriptions and track types reuse this same array.
        p.titles = new String[]{"A", "B"};
        p.descriptions = p.trackTypes = p.titles;
        new Playlist.PlaylistLoader(p).save(host.app, "playlist");
        activity = Robolectric.buildActivity(Audioplayer_1618678150_32ac3afdf5.class).setup().get();
        host.run();
        grid = activity.findViewById(R.id.grid);
    }

    /** Downloads song A through a tap and tags its file. */
    private String launchWithTaggedSong(String other) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // Three bytes are enough, since the tags come from the shadow retriever, not from the
        // file's content.
        String url = host.serve("/a.mp3", "audio/mpeg", new byte[]{1, 2, 3}, null);
        launch(url, other);
        grid.getChildAt(0).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Tags are added only once the file exists, because they are keyed by its cached path.
        host.await(() -> cache.isDownloaded(url));
        String path = cache.getFilePath(url);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Rain");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
        return url;
    }

    private Dialog longPress(int position) {
        grid.getChildAt(position).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertSame(progress, shadowOf(activity).getDialogById(3));
        return progress;
    }

    private String awaitInfo(Dialog before) throws Exception {
        // Waits for a dialog newer than the progress one that is not itself a progress dialog.
        host.await(() -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertSame(info, shadowOf(activity).getDialogById(2));
        // Dialog 3 must be gone once the details are shown.
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(info).getMessage().toString();
    }

    private static String message(String title, String tags, String path) {
        // tags is either empty or ends with a newline; the tests pass the song's URL as the path
        // shown.
        return "Title: " + title + "\n" + tags + "Comment: \nPath: " + path;
    }

    @Test
    public void downloadedSongShowsItsTags() throws Exception {
        host = new Host();
        String url = launchWithTaggedSong("");
        assertEquals(message("A", "Artist: Ann\nAlbum: Rain\nYear: 1999\n", url), awaitInfo(longPress(0)));
    }

    @Test
    public void songWithoutFileShowsBlankDetails() throws Exception {
        host = new Host();
        // No file is served at this URL and song B is never tapped, so it has no cached file and
        // its tags come out blank.
        String other = "http://127.0.0.1:9/b.mp3";
        launchWithTaggedSong(other);
        assertTrue(awaitInfo(longPress(0)).contains("Ann"));
        assertEquals(message("B", "Artist: \nAlbum: \nYear: \n", other), awaitInfo(longPress(1)));
    }

    @Test
    public void failureKeepsMessageAndShowsToast() throws Exception {
        host = new Host();
        // Empty file names make the info load fail, so a toast appears instead of the details
        // dialog and the activity keeps the reason.
        launch("", "");
        longPress(0);
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals("The song has no file", activity.errorMessage);
        // Robolectric's removeDialog only forgets the dialog: it does not dismiss it as Android does.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void listenerKeepsOnlyFailureCodes() throws Exception {
        host = new Host();
        // Built but not set up: only its errorMessage field is read.
        activity = Robolectric.buildActivity(Audioplayer_1618678150_32ac3afdf5.class).get();
        TrackInfoLoader.Listener listener = new Audioplayer_1618678150_32ac3afdf5.TrackInfoListener(activity, new AudioItem("A", "a"));
        // Codes 1, -2 and 0 leave errorMessage null; -1 and -3 replace it, and a later positive
        // code does not clear it.
        for (int code : new int[]{1, -2, 0}) {
            listener.onStatus("code " + code, code);
            assertNull(activity.errorMessage);
        }
        listener.onStatus("no file", -1);
        assertEquals("no file", activity.errorMessage);
        listener.onStatus("unreadable", -3);
        listener.onStatus("loading", 1);
        assertEquals("unreadable", activity.errorMessage);
    }
}
