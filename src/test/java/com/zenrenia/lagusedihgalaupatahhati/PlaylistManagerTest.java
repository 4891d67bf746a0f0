/*
 * Drives the two playlist managers, M's and the older one behind O, by starting their request
 * intents and collecting the local broadcasts they send. run starts a request, lets Host run the
 * service and turns the broadcasts into one line such as "PLAYLIST_EXPANDED mine, PLAYLIST_SAVED";
 * load, expand and request build those intents. Playlists are compared as songs or dump strings.
 * Files are written by write with a chosen time stamp, which gives exact ages only because now
 * reads the standing Robolectric clock.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.stream.Stream;

/**
 * The playlist managers' requests, run as Android runs them. The app's classes are instrumented so
 * that their clock is Robolectric's, which stands still (ShadowSystem's): a file's age is exact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrenia.lagusedihgalaupatahhati")
public class PlaylistManagerTest {

    /** Short names for the managers' static methods. */
    static class M extends Audioplayer_1618678150_32ac3afdf5_PlaylistManager { }
    /**
     * Same shortcut for the older manager, whose extras take the OX prefix.
     */
    static class O extends Audioplayer_1618678131_8a4ecf9d66_PlaylistManager { }

    static final String X = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.";
    static final String OX = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    static final long DAY = 86400000L;
    /**
     * Resource ids in the order files, titles, descriptions, track types; request's extra names
     * and expanded's field names follow the same order, index by index.
     */
    static final int[] ARRAYS = {R.array.song_files, R.array.song_titles, R.array.song_descriptions, R.array.song_track_types};

    Host host;
    Application app;
    /**
     * Broadcasts heard since run last cleared the list, in the order they arrived.
     */
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };

    @Before
    public void setUp() {
        host = new Host();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // DEFAULT is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both managers' five actions go into one filter, so a single receiver hears either
        // manager.
        for (String prefix : new String[] {M.getPrefix(), O.getPrefix()}) {
            for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                filter.addAction(prefix + "broadcast." + a);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadFreshStaleMissingAndUnnamedFiles() throws Exception {
        write("fresh.json", now(), playlist("mine"));
        write("stale.json", now() - DAY - 1, playlist("stale"));
        // A file stamped now is within a day, so it loads and becomes M's current playlist.
        assertEquals("PLAYLIST_LOADED mine", run(load(false, "fresh.json", DAY)));
        assertEquals("fresh.json", got.get(0).getStringExtra(X + "FILENAME"));
        assertEquals(dump(playlist("mine")), dump(M.getCurrentPlaylist()));
        // One millisecond past DAY is too old; the failed load leaves the playlist from fresh.json
        // in place.
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load(false, "stale.json", DAY)));
        assertEquals("mine", M.getCurrentPlaylist().id);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load(false, "missing.json", DAY)));
        // An empty file name is reported as an error, not as a missing file.
        assertEquals("ERROR ERROR_LOADING", run(load(false, "", DAY)));
    }

    @Test
    public void expandAppendsTheArraysSongsAndSaves() throws Exception {
        // With no current playlist there is nothing to expand.
        assertEquals("ERROR ERROR_EXPANDING", run(expand("x.json")));
        M.setCurrentPlaylist(playlist("mine"));
        // Expanding appends the arrays' songs and then saves to x.json, which the reload below
        // reads back; only id, name and song arrays are compared.
        assertEquals("PLAYLIST_EXPANDED mine, PLAYLIST_SAVED", run(expand("x.json")));
        String expanded = songs(expanded(playlist("mine"), true));
        assertEquals(expanded, songs(M.getCurrentPlaylist()));
        M.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED mine", run(load(false, "x.json", DAY)));
        assertEquals(expanded, songs(M.getCurrentPlaylist()));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        // Saving with no current playlist fails and writes no file.
        assertEquals("ERROR ERROR_SAVING", run(request(false, "SAVE", "s.json")));
        assertFalse(app.getFileStreamPath("s.json").exists());
        M.setCurrentPlaylist(playlist("mine"));
        assertEquals("PLAYLIST_SAVED", run(request(false, "SAVE", "s.json")));
        M.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED mine", run(load(false, "s.json", DAY)));
        assertEquals(dump(playlist("mine")), dump(M.getCurrentPlaylist()));
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() throws Exception {
        write("c.json", now(), playlist("mine"));
        // CANCEL sends no broadcast of its own; it shows in the requests that follow it.
        assertEquals("", run(request(false, "CANCEL", null)));
        assertEquals("ERROR CANCELLED_LOADING", run(load(false, "c.json", DAY)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, M.readStatus(app));
        // The cancelled load leaves no current playlist.
        assertNull(M.getCurrentPlaylist());
        M.setCurrentPlaylist(playlist("old"));
        // A cancelled expand still reports the current playlist's id and leaves its songs
        // unchanged.
        assertEquals("ERROR CANCELLED_EXPANDING old", run(expand("e.json")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, M.readStatus(app));
        assertEquals(dump(playlist("old")), dump(M.getCurrentPlaylist()));
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        assertEquals("false false false", flags());
        // The status is kept in shared preferences named after M's prefix without its trailing
        // dot, under STATUS, as the enum constant's name.
        SharedPreferences preferences = app.getSharedPreferences(M.getPrefix().replaceAll("\\.$", ""), 0);
        for (PlaylistStatus status : PlaylistStatus.values()) {
            preferences.edit().putString("STATUS", status.name()).commit();
            // Expected isLoading, isExpanding and isSaving per status: EXPANDING counts as all
            // three, SAVING only as saving, and every other status as none.
            assertEquals(status.name(), switch (status) {
                case LOADING -> "true false false";
                case EXPANDING -> "true true true";
                case SAVING -> "false false true";
                default -> "false false false";
            }, flags());
        }
    }

    @Test
    public void audioServiceGetsLoadedAndExpandedPlaylist() throws Exception {
        write("h.json", now(), playlist("mine"));
        run(M.createLoadIntent(app, "h.json"));
        // The same instance, not an equal copy: AudioService holds the manager's playlist object
        // after both the load and the expand.
        assertSame(M.getCurrentPlaylist(), audioPlaylist());
        run(expand("h.json"));
        assertSame(M.getCurrentPlaylist(), audioPlaylist());
    }

    @Test
    public void oldManagerLoadsExpandsAndSaves() throws Exception {
        write("o.json", now(), playlist("mine"));
        assertEquals("PLAYLIST_LOADED mine", run(O.createLoadIntent(app, "o.json")));
        assertEquals(dump(playlist("mine")), dump(O.getCurrentPlaylist()));
        // The older manager expands without appending: expanded(..., false) puts the arrays' songs
        // in place of the playlist's own, and dump shows that current track and flags survive.
        assertEquals("PLAYLIST_EXPANDED mine, PLAYLIST_SAVED", run(request(true, "EXPAND", "o2.json")));
        String expanded = dump(expanded(playlist("mine"), false));
        assertEquals(expanded, dump(O.getCurrentPlaylist()));
        assertSame(O.getCurrentPlaylist(), audioPlaylist());
        assertEquals("PLAYLIST_SAVED", run(request(true, "SAVE", "o3.json")));
        O.setCurrentPlaylist(null);
        // Both the file written by expanding and the one written by SAVE load back to the expanded
        // playlist.
        for (String file : List.of("o2.json", "o3.json")) {
            assertEquals("PLAYLIST_LOADED mine", run(O.createLoadIntent(app, file)));
            assertEquals(expanded, dump(O.getCurrentPlaylist()));
        }
    }

    @Test
    public void ageCheckEdges() throws Exception {
        // Exactly DAY old still loads, one millisecond in the future counts as stale, and a max
        // age of 0 loads even a file ten years old; both managers agree on all three.
        write("max.json", now() - DAY, playlist("max"));
        write("future.json", now() + 1, playlist("future"));
        write("old.json", now() - 3650 * DAY, playlist("old"));
        for (boolean old : new boolean[] {false, true}) {
            assertEquals("PLAYLIST_LOADED max", run(load(old, "max.json", DAY)));
            assertEquals("PLAYLIST_NOT_LOADED STALE", run(load(old, "future.json", DAY)));
            assertEquals("PLAYLIST_LOADED old", run(load(old, "old.json", 0)));
        }
    }

    @Test
    public void loaderStates() throws Exception {
        // Text that is not JSON makes the loader flag an error without throwing, and both managers
        // report it as NOT_LOADED with ERROR_LOADING.
        write("bad.json", "not a playlist");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "bad.json");
        assertTrue(loader.hasError());
        for (boolean old : new boolean[] {false, true}) {
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load(old, "bad.json", DAY)));
        }
        assertNull(M.getCurrentPlaylist());
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        // A missing file, unlike bad content, throws out of load and also sets the error flag.
        assertThrows(FileNotFoundException.class, () -> missing.load(app, "none.json"));
        assertTrue(missing.hasError());
    }

    /** Runs the request; returns its manager's broadcasts: action, status, playlist id. */
    String run(Intent request) throws Exception {
        // Cleared first, so only this request's broadcasts are reported.
        got.clear();
        app.startService(request);
        host.run();
        // The action's prefix tells which manager handled it, which picks both the extras' prefix
        // and the part cut from each broadcast's action. For example PLAYLIST_NOT_LOADED with
        // STATUS STALE and no PLAYLIST_ID gives "PLAYLIST_NOT_LOADED STALE"; no broadcasts give
        // "".
        boolean old = request.getAction().startsWith(O.getPrefix());
        String x = old ? OX : X;
        String out = "";
        for (Intent i : got) {
            out += (out.isEmpty() ? "" : ", ") + i.getAction().replace((old ? O.getPrefix() : M.getPrefix()) + "broadcast.", "")
                    + (i.hasExtra(x + "STATUS") ? " " + i.getStringExtra(x + "STATUS") : "")
                    + (i.hasExtra(x + "PLAYLIST_ID") ? " " + i.getStringExtra(x + "PLAYLIST_ID") : "");
        }
        return out;
    }

    Intent load(boolean old, String file, long maxAge) {
        // MAX_AGE_MILLISECS sets the largest accepted file age; with 0 a ten-year-old file still
        // loads in ageCheckEdges.
        return old ? O.createLoadIntent(app, file).putExtra(OX + "MAX_AGE_MILLISECS", maxAge)
                : M.createLoadIntent(app, file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    Intent expand(String file) {
        return M.createExpandIntent(app, file, ARRAYS[0], ARRAYS[1], ARRAYS[2], ARRAYS[3]);
    }

    /** A request by its action's literal name, with the extras that EXPAND takes. */
    Intent request(boolean old, String action, String file) {
        // The intent targets the manager class itself, the superclass of M or O, and carries the
        // four resource ids, the file name and SAVE_AFTER_EXPANDING true whatever the action.
        String x = old ? OX : X;
        Intent intent = new Intent((old ? O.getPrefix() : M.getPrefix()) + "action." + action, null, app,
                (old ? O.class : M.class).getSuperclass());
        String[] names = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(x + names[i] + "_RES_ID", ARRAYS[i]);
        }
        return intent.putExtra(x + "FILENAME", file).putExtra(x + "SAVE_AFTER_EXPANDING", true);
    }

    String flags() {
        // Reads as "loading expanding saving", e.g. "true true true" while EXPANDING.
        return M.isLoading(app) + " " + M.isExpanding(app) + " " + M.isSaving(app);
    }

    static long now() {
        // Robolectric's clock stands still, so a file stamped now() - DAY is exactly DAY old when
        // the manager checks it.
        return ShadowSystem.currentTimeMillis();
    }

    static Playlist audioPlaylist() throws Exception {
        // AudioService's playlist is a private static field, so it is read by reflection with a
        // null instance.
        Field field = AudioService.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(null);
    }

    static Playlist playlist(String id) {
        Playlist p = new Playlist(id, "Songs " + id);
        p.files = new String[] {id + "1.mp3", id + "2.ogg"};
        p.titles = new String[] {id + " one", id + " two"};
        p.descriptions = new String[] {"first", "second"};
        p.trackTypes = new String[] {"audio/mpeg", "audio/ogg"};
        // A non-default current track, shuffle and auto play let dump catch a load or expand that
        // drops them; repeat stays at its default.
        p.currentTrack = 1;
        p.shuffle = p.autoPlay = true;
        return p;
    }

    /** The playlist with the arrays' songs after its own, or in their place. */
    Playlist expanded(Playlist p, boolean append) throws Exception {
        // Changes p in place and returns it; with append false the playlist's own songs are
        // dropped. For example two own songs and an array of three give five entries per field
        // when appending, three otherwise.
        String[] fields = {"files", "titles", "descriptions", "trackTypes"};
        for (int i = 0; i < 4; i++) {
            Field field = Playlist.class.getField(fields[i]);
            field.set(p, Stream.concat(Arrays.stream(append ? (String[]) field.get(p) : new String[0]),
                    Arrays.stream(app.getResources().getStringArray(ARRAYS[i]))).toArray(String[]::new));
        }
        return p;
    }

    static String songs(Playlist p) {
        return p.id + "|" + p.name + Arrays.deepToString(new String[][] {p.files, p.titles, p.descriptions, p.trackTypes});
    }

    static String dump(Playlist p) {
        // Adds current track, shuffle, repeat and auto play to the id, name and song arrays that
        // songs gives.
        return songs(p) + "|" + p.currentTrack + " " + p.shuffle + " " + p.repeat + " " + p.autoPlay;
    }

    /** Writes the playlist as PlaylistLoader.save does (its keys are the fields' names), with the time stamp. */
    void write(String file, long timestamp, Playlist p) throws Exception {
        // Every public field of Playlist goes in under its own name, arrays as JSON arrays, beside
        // the timestamp that the managers' age check reads.
        JSONObject json = new JSONObject().put("timestamp", timestamp);
        for (Field field : Playlist.class.getFields()) {
            json.put(field.getName(), field.getType().isArray() ? new JSONArray(field.get(p)) : field.get(p));
        }
        write(file, json.toString());
    }

    void write(String file, String text) throws Exception {
        // Mode 0 is private and replaces any existing file.
        try (OutputStream out = app.openFileOutput(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
