package com.zenrenia.lagusedihgalaupatahhati;

import java.io.File;

/**
 * Finds out, off the main thread, where a song's audio can be read. It reports progress with
 * code 1 and a failure with -1 (the song has no file) or -3 (its downloaded file can't be read),
 * then passes on the TrackInfo, or null after a failure.
 */
public class TrackInfoLoader {

    public interface Listener {
        void onLoaded(TrackInfo trackInfo);

        void onStatus(String message, int code);
    }

    private final Listener listener;
    private volatile boolean cancelled;

    public TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * path is the song's URL, cachedPath its downloaded file or null.
     */
    public void load(final String path, final String cachedPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onStatus("Loading " + path, 1);
                TrackInfo info = null;
                if (path == null || path.length() == 0) {
                    listener.onStatus("The song has no file", -1);
                } else if (cachedPath != null && !new File(cachedPath).canRead()) {
                    listener.onStatus("Unable to read " + cachedPath, -3);
                } else {
                    info = new TrackInfo(cachedPath);
                }
                if (!cancelled) {
                    listener.onLoaded(info);
                }
            }
        }).start();
    }

    public void cancel() {
        cancelled = true;
    }
}
