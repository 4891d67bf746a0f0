/*
 * Handles requests one at a time, in order, on the worker thread. It opens an HTTP connection with
 * the given Accept header, rejects non-2xx codes and listed MIME types, then streams the body to
 * the target file in 8 KB chunks and broadcasts PROGRESS after each chunk. A CANCEL is handled
 * twice: onStartCommand marks its URL on the main thread at once, and the worker clears the mark
 * when it reaches the queued CANCEL. A failure deletes the partial file and reports ERROR with the
 * exception's message.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with the ACCEPT_HEADER and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends BroadcastingService {

    private static final String ACTION_CANCEL = "com.example.lagusedihgalaupatahhati.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.example.lagusedihgalaupatahhati.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.lagusedihgalaupatahhati.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.lagusedihgalaupatahhati.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.lagusedihgalaupatahhati.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.lagusedihgalaupatahhati.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.lagusedihgalaupatahhati.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.lagusedihgalaupatahhati.extra.ERROR_MESSAGE";

    /**
     * URLs whose CANCEL arrived. onStartCommand adds them on the main thread, so a download in
     * progress sees it; the CANCEL intent itself, queued behind that download, removes it.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Example: a download of U is running and a CANCEL for U arrives. The mark set here
            // stops the loop. If the CANCEL comes before U's download is queued, the worker clears
            // the mark first, and the later download runs normally.
            cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            // Whole hundreds: 200 or 206 pass, while 304 or 404 throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            // String.valueOf turns a missing content type into "null" instead of throwing.
            // "audio/mpeg; charset=x" becomes "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable type " + type + " for " + uri);
            }
            // -1 when the server sends no length, and that -1 is passed on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Sent only once the checks pass, so a rejected response produces only ERROR.
            send("DOWNLOADING", intent);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before the chunk just read is written, so nothing more reaches the
                    // file after a cancel.
                    if (cancelledUris.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    send("PROGRESS", new Intent(intent).putExtra(EXTRA_PROGRESS_BYTES, done)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            // A cancel that arrives after the last chunk still counts: the complete file is
            // deleted and CANCELLED is sent.
            if (cancelledUris.contains(uri)) {
                file.delete();
                send("CANCELLED", intent);
            } else {
                send("DOWNLOADED", intent);
            }
        } catch (IOException | RuntimeException e) {
            // Also covers runtime failures, such as a ClassCastException for a URL that does not
            // open an HTTP connection. getMessage may be null.
            file.delete();
            send("ERROR", new Intent(intent).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
