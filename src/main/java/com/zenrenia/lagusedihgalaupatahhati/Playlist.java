/*
 * Keeps a playlist as four parallel string arrays, one entry per song, plus the index of the
 * current song and three mode flags. PlaylistLoader writes such a playlist to an app-private file
 * as one JSON object and reads it back, recording its progress in a volatile state that goes from
 * PENDING to RUNNING and then to FINISHED or ERROR. PlaylistExpander is itself a Playlist. Callers
 * grow it by appending songs to all four arrays at once, and its build hands the fields to a fresh
 * Playlist unless cancel was called first.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: four arrays with one entry a song, the current song and the playback modes.
 */
public class Playlist {

    public String id;
    public String name;
    /**
     * Index i of files, titles, descriptions and trackTypes describes the same song. The arrays
     * start empty, not null, so concat and Arrays.asList can work on a playlist that has no songs
     * yet.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];
    /**
     * Index into the parallel arrays, saved and restored together with them.
     */
    public int currentTrack;
    public boolean shuffle;
    public boolean repeat;
    public boolean autoPlay;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or saves one to, an app-private file: one JSON object that also holds
     * the time stamp of the save.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, ERROR }

        /**
         * Volatile, so a thread polling isRunning or hasError sees the state written by the thread
         * running load or save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file that was read was saved, in milliseconds.
         */
        public long lastModified;
        /**
         * Stays null after the no-argument constructor until load reaches the constructor call
         * below. save reads every field of it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read; a file that is not a playlist leaves the loader in ERROR.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // Reads the whole stream before parsing. It decodes as UTF-8 to match the encoding
                // save writes.
                JSONObject json = new JSONObject(new String(AudioCacheMap.readAll(in), "UTF-8"));
                // A missing or mistyped key throws JSONException here or below, which ends in
                // ERROR without an exception reaching the caller.
                lastModified = json.getLong("timestamp");
                // The field is replaced before the arrays are read. A JSONException after this
                // point still leaves the new, partly filled Playlist in the field, so only
                // hasError tells a complete read from a partial one.
                playlist = new Playlist(json.getString("id"), json.getString("name"));
                playlist.files = strings(json.getJSONArray("files"));
                playlist.titles = strings(json.getJSONArray("titles"));
                playlist.descriptions = strings(json.getJSONArray("descriptions"));
                playlist.trackTypes = strings(json.getJSONArray("trackTypes"));
                playlist.currentTrack = json.getInt("currentTrack");
                playlist.shuffle = json.getBoolean("shuffle");
                playlist.repeat = json.getBoolean("repeat");
                playlist.autoPlay = json.getBoolean("autoPlay");
                // Moves to FINISHED only from RUNNING, so a state that another thread wrote during
                // the read is kept.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                state = LoaderState.ERROR;
            } catch (IOException e) {
                // The I/O failure, including FileNotFoundException from openFileInput, is recorded
                // and then rethrown.
                state = LoaderState.ERROR;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The time stamp is taken at save time, and load puts it in lastModified. The key
                // names here must match the ones load asks for.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("files", new JSONArray(Arrays.asList(playlist.files)))
                        .put("titles", new JSONArray(Arrays.asList(playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
                        .put("currentTrack", playlist.currentTrack).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("autoPlay", playlist.autoPlay);
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException | IOException e) {
                state = LoaderState.ERROR;
                // A JSONException is wrapped, so callers of save handle only IOException. The
                // state is ERROR in either case.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Copies the entries in order, and a zero-length JSON array gives a zero-length array. A
         * JSONException from any entry aborts the whole load.
         */
        private static String[] strings(JSONArray array) throws JSONException {
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }

        /**
         * The context is not used. Returns the playlist passed to the constructor or the one last
         * read, or null when neither exists.
         */
        public Playlist build(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }
    }

    /**
     * Builds a playlist from the songs and modes it is seeded with and the songs added.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Kept apart from any PlaylistLoader and only reuses its enum: RUNNING after the first
         * addTracks, FINISHED after build, CANCELLED after cancel.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Only the first call moves PENDING to RUNNING, and a cancelled expander still appends.
         * The four arguments must have equal lengths to keep the arrays parallel. For example, 2
         * songs plus 3 give arrays of 5.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        /**
         * For example, ["a","b"] and ["c"]: copyOf gives ["a","b",null], and arraycopy fills index
         * 2, giving ["a","b","c"]. A new array is made each time, and a null argument throws on
         * its length.
         */
        private static String[] concat(String[] first, String[] second) {
            String[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The built playlist gets the same array objects. A later addTracks replaces the
            // expander's arrays through concat, so it leaves the built playlist's songs unchanged.
            Playlist playlist = new Playlist(id, name);
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.autoPlay = autoPlay;
            // Nothing stops build from being called again after this.
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
