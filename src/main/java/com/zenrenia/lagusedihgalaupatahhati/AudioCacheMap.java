/*
 * Keeps one CacheItem per song URL in an access-ordered LinkedHashMap, so each read or write moves
 * the entry to the recent end and the stalest entry goes first once the size passes the capacity.
 * An evicted entry's file is deleted on a FileDeleteTask, and the result reaches whatever
 * deleteListener is set at that moment. The setters create an empty item on first use through
 * item(), while the getters return defaults without adding anything. Public methods lock the map
 * instance. save and load turn the whole map into, and back from, one JSON object that gives each
 * URL its status, progress, flag and path.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache map: for each song URL, its CacheItem. It holds at most capacity items; the least
 * recently used one is dropped past that, and its file deleted. The map is saved to and loaded
 * from an app-private file as one JSON object keyed by URL.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String file, String path, boolean success);
    }

    /**
     * With capacity 0, each put is evicted at once, so this map never holds an entry; an item that
     * a setter creates on it is handed back but not kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read when a delete finishes, not when it starts, so a listener set after an eviction still
     * hears of it.
     */
    public DeleteListener deleteListener;
    /**
     * Called from setStatus while the map's lock is held, and only when the status really changes.
     */
    public CacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, gives access order, and removeEldestEntry runs after every
        // put. With capacity 2: put a, put b, get a, put c leaves a and c and evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                final String uri = eldest.getKey();
                final String path = eldest.getValue().path;
                // An item that was never given a path has "" here, so no delete is started; the
                // entry is still dropped by the return below, whether or not a file was deleted.
                if (path.length() > 0 && new File(path).exists()) {
                    // onResult arrives later on the main thread, after this put has returned; uri
                    // and path are captured because the entry is gone by then.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onDelete(uri, path, success);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /**
     * Inserting may evict the least recently used entry. Callers hold the lock, apart from load,
     * which works on a map no other thread has yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Takes the other map's items that this map lacks, and its downloaded ones.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken, so the two locks are never held at the same time, even when two maps
        // merge into each other.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // A downloaded item replaces this map's item; any other item only fills a gap. If
                // this map has X as READY and the other has X with flag set, X is replaced; if the
                // other's X has no flag, this map's X stays. The same CacheItem objects then sit
                // in both maps.
                if (entry.getValue().flag || !items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The nested calls take the same lock again, which Java monitors allow.
     */
    public synchronized void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * A new item starts as READY, so setStatus(uri, READY) on an unknown URL creates it but
     * notifies no one.
     */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setFlag(String uri, boolean flag) {
        item(uri).flag = flag;
    }

    /**
     * An unknown URL counts as not downloaded and is not added.
     */
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag;
    }

    /**
     * Gives "" for an unknown URL, the same as a known item that has no path yet.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.path;
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * The folder of the downloaded songs, under java.io.tmpdir, which Android points at the app's
     * cache folder.
     */
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * The name is the hex of the URL's hashCode, an underscore, and everything after the last '/',
     * query included. For ".../a/song.mp3" that gives "<hex>_song.mp3" in the cache folder. A URL
     * that ends in '/' gives just "<hex>_". The folder is not created here.
     */
    public String newFilePath(String uri) {
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_"
                + uri.substring(uri.lastIndexOf('/') + 1)).getPath();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? null : item.status;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * An unknown URL has path "", so its name is "".
     */
    public synchronized String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    /**
     * MODE_PRIVATE replaces the file, so each save writes the whole map. A JSONException is
     * wrapped so that callers handle one exception type.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("progress", item.progress).put("flag", item.flag).put("path", item.path));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing, IOException when it can't be read.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // Loading more entries than the default capacity evicts the first ones read as later ones
        // go in, and deletes their files as well.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject value = json.getJSONObject(uri);
                CacheItem item = map.item(uri);
                // valueOf throws IllegalArgumentException for a name that is not a Status; the
                // catch below turns it into an IOException. The FileNotFoundException from
                // openFileInput is not caught, so it reaches the caller unwrapped.
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.progress = value.getInt("progress");
                item.flag = value.getBoolean("flag");
                item.path = value.getString("path");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * read returns -1 at the end of the stream and never 0 for a non-empty buffer, so the loop
     * stops only at the end.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
