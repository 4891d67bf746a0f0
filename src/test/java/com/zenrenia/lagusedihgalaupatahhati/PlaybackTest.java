/*
 * Checks that tapping a song in the launcher's grid gets it played by AudioService from the cache
 * named by CACHE. setUp serves the song's bytes through Host and saves a one-song playlist that
 * points at that URL. launch opens the launcher and lets the services it starts run. awaitPlaying
 * waits for the shadow player to start and checks its data source against the cached file's path.
 * The requests counter tells whether a tap downloaded the song again.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** A tap plays a song from the cache, downloading it first when needed. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String CACHE = "audio_cache";
    private final byte[] song = "ID3 a served song".getBytes();
    /**
     * Counts calls to the latch's await, which the override below turns from a wait into a count;
     * the tests read it as the number of downloads served.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private Host host;
    private String url;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Gives every data source empty media info, so the shadow player accepts whatever cached
        // file AudioService sets.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        url = host.serve("/song.mp3", "audio/mpeg", song, new CountDownLatch(0) {
            @Override
            public void await() {
                requests.incrementAndGet();
            }
        });
        Playlist p = new Playlist("playlist", "Test");
        p.files = new String[]{url};
        p.titles = p.descriptions = p.trackTypes = new String[]{"Song"};
        new Playlist.PlaylistLoader(p).save(host.app, "playlist");
    }

    private View launch() throws Exception {
        Audioplayer_1618678150_32ac3afdf5 activity = Robolectric.buildActivity(Audioplayer_1618678150_32ac3afdf5.class).setup().get();
        host.run();
        // The playlist has one song, so child 0 is its row.
        return ((RecyclerView) activity.findViewById(R.id.grid)).getChildAt(0);
    }

    private String nextService() {
        // Peeks rather than polls, so the started intent stays in the queue.
        return shadowOf(host.app).peekNextStartedService().getComponent().getClassName();
    }

    /** Waits until AudioService plays the song's cached file and returns that file. */
    private File awaitPlaying() throws Exception {
        AudioService audio = host.service(AudioService.class);
        host.await(() -> audio.player != null && shadowOf(audio.player).getState() == ShadowMediaPlayer.State.STARTED);
        // The path is read back from the cache map saved under CACHE, so it is the one recorded
        // for this URL.
        String path = AudioCacheService.getCacheMap(CACHE).getFilePath(url);
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
        return new File(path);
    }

    @Test
    public void tapDownloadsThenAutoplays() throws Exception {
        launch().performClick();
        Intent download = shadowOf(host.app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(url, download.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI"));
        assertArrayEquals(song, Files.readAllBytes(awaitPlaying().toPath()));
        assertEquals(1, requests.get());
    }

    @Test
    public void tapOnCachedSongPlaysAtOnce() throws Exception {
        View view = launch();
        view.performClick();
        awaitPlaying();
        // Resetting leaves the player idle, so the next awaitPlaying passes only once the second
        // tap starts it again.
        host.service(AudioService.class).player.reset();
        view.performClick();
        // A cached song skips FileDownloader: the tap starts AudioService directly.
        assertEquals(AudioService.class.getName(), nextService());
        host.run();
        awaitPlaying();
        assertEquals(1, requests.get());
    }

    @Test
    public void loadedPlaylistReachesAudioService() throws Exception {
        File file = new File(host.app.getCacheDir(), "song.mp3");
        Files.write(file.toPath(), song);
        // Records an already written file as the URL's cached copy and saves the map under CACHE,
        // so the play request below finds it and no download happens.
        AudioCacheMap cached = new AudioCacheMap(8, null);
        cached.setFilePath(url, file.getPath());
        cached.setFlag(url, true);
        cached.save(host.app, CACHE);
        launch();
        host.app.startService(AudioService.createPlayIntent(host.app, 0, CACHE));
        assertEquals(file, awaitPlaying());
        assertEquals(0, requests.get());
    }
}
