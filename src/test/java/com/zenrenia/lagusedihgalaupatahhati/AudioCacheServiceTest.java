/*
 * Robolectric tests for AudioCacheService, run through Host. Each test gets a fresh Host with its
 * own service instance, a receiver that collects every local cache broadcast, and songs served
 * from a local HTTP server. Tests call the service directly or start it with action intents. They
 * then use run, deliver or await to let the work proceed before checking broadcasts, files on
 * disk, CacheItem status and the foreground state. Together they cover downloading, a wrong
 * content type, going offline, cancelling, deleting, saving and loading the cache map, switching
 * the active file and preloading.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions, broadcasts and extras are all named with this prefix, so it must match the names
     * the service uses.
     */
    private static final String PREFIX = "com.example.lagusedihgalaupatahhati.";
    /**
     * Served as every song body and compared byte for byte with the cached file.
     */
    private static final byte[] SONG = "a song's bytes".getBytes();

    /**
     * Every broadcast caught, in arrival order. JUnit makes a new test instance per test, so the
     * list starts empty each time.
     */
    private final List<Intent> received = new ArrayList<>();
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // A new Host resets the statics and bindings. service returns the same instance that Host
        // later hands the started intents to.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Lets broadcasts that carry the default category match. Intents with no category match in
        // any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // Registered on the instance created after Host cleared the old one, so receivers from
        // earlier tests are gone.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Keeps arrival order, so get(0) is the first broadcast of that kind.
     */
    private List<Intent> received(String broadcast) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + broadcast)) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Serves the song, checks that the download was accepted and runs it to the end. The returned
     * URL is the key for later lookups.
     */
    private String download(String path) throws Exception {
        String url = host.serve(path, "audio/mpeg", SONG, null);
        assertTrue(cache.download(url, false, false, null));
        host.run();
        return url;
    }

    /**
     * Robolectric only records startService. The intent reaches the service at the next deliver or
     * run.
     */
    private void start(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
    }

    @Test
    public void downloadEndsDownloadedAndLeavesForeground() throws Exception {
        String url = host.serve("/new.mp3", "audio/mpeg", SONG, null);
        assertTrue(cache.download(url, false, false, null));
        // Asking again for a URL that is still pending is also accepted.
        assertTrue("a pending URL", cache.download(url, false, false, null));
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        host.run();
        assertEquals(1, received("DOWNLOADED").size());
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.download(url, false, false, null));
        // A URL already downloaded is answered without queuing a service start, yet run still
        // delivers ALREADY_IN_CACHE.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.run();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertTrue("an answer from the cache enters no foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorAndOfflineAnswersFalse() throws Exception {
        String url = host.serve("/page", "text/html", "<html></html>".getBytes(), null);
        assertTrue(cache.download(url, false, false, null));
        host.run();
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
        Intent error = received("ERROR").get(0);
        // The error message carries the content type that was refused, and the FILE extra carries
        // the URL.
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra(PREFIX + "extra.FILE"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, download returns false, starts no service and enters no
        // foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(host.serve("/offline.mp3", "audio/mpeg", SONG, null), false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue("an offline call enters no foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndNotALaterOne() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds the server's answer, so the download is still running when the cancel
        // arrives.
        String url = host.serve("/slow.mp3", "audio/mpeg", SONG, gate);
        cache.download(url, false, false, null);
        // Starts the download without waiting for its worker.
        host.deliver();
        cache.cancelDownload(url);
        host.deliver();
        // The gate opens only after the cancel was delivered, so the cancel hits a download in
        // progress.
        gate.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A cancel does not carry over: the same URL downloads normally afterwards.
        assertTrue(cache.download(url, false, false, null));
        host.run();
        assertTrue(cache.isDownloaded(url));
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() throws Exception {
        String url = download("/delete.mp3");
        String path = cache.getFilePath(url);
        start("DELETE", "FROM_URI", url);
        // await keeps calling run until the DELETED broadcast arrives, for work that one run may
        // not wait for.
        host.await(() -> !received("DELETED").isEmpty());
        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void savedMapLoadsBackAndAMissingFileIsAnError() throws Exception {
        String url = download("/saved.mp3");
        start("SAVE_CACHE", "FILENAME", "saved");
        host.run();
        assertEquals("saved", received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        // The first request has no file name, and the second names the same file with
        // ONLY_IF_CHANGED. The assertion below requires that neither sends another SAVED.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", null);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "saved").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertEquals("nothing changed since the save", 1, received("SAVED").size());

        // Drops the map held in memory under that name, so the map checked next is the one the
        // LOAD_CACHE request produced.
        AudioCacheService.putCacheMap("saved", null);
        start("LOAD_CACHE", "FILENAME", "saved");
        host.run();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved");
        assertTrue(loaded.isDownloaded(url));
        assertEquals(cache.getFilePath(url), loaded.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(url));

        // A file that does not exist ends in exactly one ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "missing");
        host.run();
        assertEquals(1, received("ERROR").size());
    }

    @Test
    public void firstActiveFileTakesOverTheEntriesAndSwitchingSavesIt() throws Exception {
        String url = download("/early.mp3");
        cache.setActiveFile("one");
        host.run();
        assertTrue(cache.isDownloaded(url));
        cache.setActiveFile("two");
        host.run();
        assertFalse(cache.isDownloaded(url));
        assertEquals("one", received("SAVED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(AudioCacheMap.load(host.app, "one").isDownloaded(url));
    }

    @Test
    public void preloadMergesAnotherFileAndDeletesIt() throws Exception {
        String url = download("/old.mp3");
        cache.setActiveFile("old");
        cache.setActiveFile("new");
        host.run();
        AudioCacheService.putCacheMap("old", null);
        cache.preloadCache("old");
        host.await(() -> !host.app.getFileStreamPath("old").exists());
        assertTrue(cache.isDownloaded(url));
        assertEquals("old", received("LOADED").get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void downloadEndingUnderAnotherFileIsRecordedInIt() throws Exception {
        cache.setActiveFile("first");
        host.run();
        String url = host.serve("/other.mp3", "audio/mpeg", SONG, null);
        cache.download(url, false, false, null);
        host.deliver();
        cache.setActiveFile("second");
        host.run();
        assertFalse(cache.isDownloaded(url));
        assertTrue(AudioCacheMap.load(host.app, "first").isDownloaded(url));
        assertEquals(url, received("DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
