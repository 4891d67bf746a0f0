/*
 * Keeps a cache of downloaded audio files keyed by URI, holding the active entries in an
 * AudioCacheMap selected by a cache file name, and hands the actual downloading, saving, loading
 * and cross-cache updating to other services started by intents. Those services report back
 * through local broadcasts, which the four inner receivers turn into status changes on the active
 * map, re-broadcast AudioCache events and a countdown of in-flight downloads. The service stays in
 * the foreground from the first started download until that count returns to zero, and at that
 * point it saves the map if it changed. The active map, currentFileName, pendingUrls,
 * foregroundCount and the update and save timestamps are shared by every entry point. onCreate
 * must run before anything that broadcasts, because it creates the broadcast manager and attaches
 * the status listener.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by forwarding most queries and updates to the active map. The map can be
 * null only after onDestroy, and then each method returns a neutral default or does nothing.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Process-wide registry of maps by cache file name, created on first putCacheMap as a
     * ConcurrentHashMap. Only the file name goes into the saver and loader intents, so the map
     * travels through this registry. After LOADED, the receivers expect to find the loaded map
     * here under that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads whose end has not been seen yet. startForegroundNotification
     * raises it, and each end event for a current or pending URI lowers it. On reaching zero or
     * below it is reset to 0, the map is saved if changed, and foreground is left.
     */
    private int foregroundCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is active. It is empty until setActiveFile first picks one,
     * and setActiveFile treats empty as "nothing chosen yet".
     */
    private String currentFileName = "";
    /**
     * A name waiting to be loaded once a save ends. The saver receiver loads it after any outcome,
     * and both loadCache and LOADED clear it when they handle that name.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight, used so the same name is not saved twice at once. onCreate and
     * every saver outcome reset it to "".
     */
    private String savingFileName;
    /**
     * Name of the load in flight, used the same way for loadCache. It is cleared by LOADED for the
     * current file, by CANCELLED and by errors.
     */
    private String loadingFileName;
    /**
     * lastUpdateTime and lastSaveTime are compared by hasUnsavedChanges. saveStartTime is when the
     * latest save began, and it becomes lastSaveTime only when that save reports SAVED.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * URIs whose download end this service still waits for. It goes back to null when its last
     * entry is removed, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Optional extra listener that the status listener calls after broadcasting each change.
     */
    private CacheManager.StatusListener listener;

    /**
     * Given to every map this service creates or adopts. A successful deletion becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String file, String path, boolean success) {
            if (success) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * A default map exists from construction, before any cache file is chosen. Its status listener
     * is attached only in onCreate, and onCreate replaces the map only if it is null or EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Capacity given to every map created in this service.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each call also raises foregroundCount. All calls use the same notification id, so one
     * notification stands for every download, and the PROGRESS handler updates it in place.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for that name instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Stores true under "notfound_" plus the name in the service's private preferences, which
     * preloadCache reads to skip that name. apply writes asynchronously, so the flag is visible in
     * memory at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a name that is already being saved. The map is registered under the name first,
     * because the saver is given only the name. Saving another name while one is in flight
     * replaces savingFileName. For example, if "b" starts while "a" is saving, a later SAVED for
     * "a" no longer matches and is ignored.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cacheMap);
                intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered for the name, a new map becomes active at once, holding the entries
     * of the old one when merging, and a load is started. When LOADED arrives for the current
     * file, this runs again with merging on. Entries
     * only move between maps when mergeEmptyToCurrentCache is true and the two maps differ. The
     * merge goes from the old active map into the selected one.
     */
    private void selectCache(String filename, boolean mergeEmptyToCurrentCache) {
        // A registered map is found first, for example one kept by setActiveFile when it switched
        // away from that name, or one the loader has stored.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            //no cache in memory yet: start a new one and load it from disk
            AudioCacheMap gathered = this.cacheMap;
            // The new map becomes active before the load finishes, so downloads and status changes
            // made meanwhile land in it and can later be merged into the loaded map.
            this.cacheMap = new AudioCacheMap(defaultCapacity(), this.deleteListener);
            if (mergeEmptyToCurrentCache && gathered != null) {
                this.cacheMap.mergeFrom(gathered);
            }
            this.cacheMap.statusListener = statusListener;
            // The interim map is registered under the name. If nothing replaces that entry before
            // LOADED, the second selectCache call finds this same map, and the identity check
            // skips merging it into itself.
            AudioCacheService.putCacheMap(filename, this.cacheMap);
            loadCache(filename);
        } else {
            // Listeners are moved onto the found map so that its status changes and deletions
            // reach this service.
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.statusListener;
            if (mergeEmptyToCurrentCache && this.cacheMap != null && cacheMap != this.cacheMap) {
                //merge current entries to new cache
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Called when foreground ends and in onDestroy. It saves under currentFileName, which
     * startSaving ignores while that name is empty.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Sent instead of DOWNLOADED when download finds the file already on disk. It carries the same
     * two extras.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: an update at time 5000 and a save that started at 4000 and reported SAVED gives
     * 5000 > 4000, so the map still counts as unsaved. A second save is then needed.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Built once and reused, using the "audio_cache" channel that onCreate creates on Android O
     * and later. Callers change its text and progress before each build, and those values stay in
     * the builder for the next caller.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCacheIfChanged, this saves the active map under the given name whether or not it
     * changed.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The set is created lazily and shrinks back to null when emptied, so memory is held only
     * while downloads are in flight.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Does nothing when the name is empty or is already being loaded. The loader is started as a
     * plain service and reports through AudioCacheLoaderReceiver, which clears loadingFileName on
     * every outcome for that name except LOADED for a name that is no longer current.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * This method and the next two do nothing once onDestroy has cleared the map.
     */
    public final void updateProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void updateProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(uri, progress, status);
        }
    }

    public final void updateStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Receivers of DOWNLOADED get the source URI and the local file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean flagged) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flagged);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is already downloaded and its file
     * still exists, or when a new download is started. It returns false for a null or empty URI,
     * after onDestroy, or when offline. overwrite only bypasses the already-in-cache shortcut. A
     * downloaded item whose file is missing falls through and is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(uri)) {
                String to = cacheMap.getFilePath(uri);
                if (new File(to).exists()) {
                    // The item is set back to READY and announced as already cached, without
                    // starting a download.
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, to);
                    return true;
                }
            }
            if (NetworkUtils.isOnline()) {
                // Foreground is entered only for a download that starts, whose end counts it down.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                //mark as queued
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                //make sure the cache folder exists
                new File(cacheMap.getCachePath()).mkdirs();
                //assign the target file path
                String path = cacheMap.newFilePath(uri);
                cacheMap.setFilePath(uri, path);
                //start download
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY", autoplay);
                // Carries the cache file that was active when the download started. The receivers
                // compare it with currentFileName, so a download that ends after a switch can be
                // routed to the other cache.
                downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.OVERWRITE", false);
                // Lists text/html as an unacceptable response type for this download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.lagusedihgalaupatahhati.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Recorded as pending so that its end event lowers foregroundCount and leaves
                // foreground at the right time.
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" after onDestroy.
     */
    public final String getCachePath() {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getCachePath();
        }
        return path;
    }

    /**
     * Handles DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR from FileDownloader. Events
     * are applied to the active map only when they belong to the current cache file or the map
     * already has the URI. A DOWNLOADED event for another cache file is also forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI");
                // Adding the URI to pending here means later end events for it are counted, even
                // if download was not called for it in this instance.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String to = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, to);
                }
            }
            if ("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        //update databases
                        String to = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH");
                        // Flagged and set to DOWNLOADED before the autoplay intent fires. A
                        // cancelled PendingIntent is silently skipped.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Computed before the URI is removed from pendingUrls, because removing it
                        // would make isPending false.
                        boolean stopForeground = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, to);
                        // Example: two downloads started means a count of 2. The first DOWNLOADED
                        // brings it to 1 and the notification stays. The second brings it to 0, a
                        // save starts if anything changed, and stopForeground(true) removes the
                        // notification.
                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                //stop foreground if no pending downloads
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the block above ran. It hands the result to
                    // AudioCacheUpdater with all original extras plus the cache file name, KEY and
                    // PATH. The updater's SAVED then comes back to AudioCacheUpdaterReceiver,
                    // which broadcasts DOWNLOADED and handles autoplay.
                    if (!isCurrent) {
                        String to = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && to != null && to.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.lagusedihgalaupatahhati.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // The notification text is the last path segment, split at '/' or else at '\'. For
            // example, "/cache/song.mp3" becomes "song.mp3". The byte counts default to 0 when
            // absent.
            if ("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.lagusedihgalaupatahhati.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.lagusedihgalaupatahhati.extra.TOTAL_BYTES", 0);
                    String to = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH");
                    String filetitle = "";
                    if (to != null) {
                        int cut = to.lastIndexOf('/');
                        if (cut < 0) {
                            cut = to.lastIndexOf('\\');
                        }
                        if (cut >= 0) {
                            filetitle = to.substring(cut + 1);
                        } else {
                            filetitle = to;
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(filetitle).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // The status is always updated for a known item. foregroundCount is lowered only for
            // the current cache or a pending URI, which matches the downloads that raised it.
            if ("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                //stop foreground if no pending downloads
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // A non-empty message is sent with the URI as FILE. Otherwise the generic error goes
            // out with an empty FILE and no message.
            if ("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // The same countdown as for DOWNLOADED and CANCELLED, so a failed download
                    // also releases foreground.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            //stop foreground if no pending downloads
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent by the delete listener and by deleteCachedFile after a successful deletion.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE, so its entries join the active map and its
     * file is deleted. Names marked not found and the current name are skipped. loadingFileName is
     * not set here, so repeated calls start repeated loads.
     */
    public final void preloadCache(String filename) {
        if (filename.length() > 0) {
            //skip files already marked as not found
            boolean markedNotFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                markedNotFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!markedNotFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME", filename);
                intent.putExtra("com.example.lagusedihgalaupatahhati.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The error text goes in ERROR_MESSAGE and the affected URI or file in FILE.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Choosing the current name again does nothing. The first choice, while currentFileName is
     * empty, merges the entries gathered in the default map into the selected cache. Later choices
     * save the previous cache and switch without merging. After onDestroy, with no map, it selects
     * without saving.
     */
    public final void setActiveFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                //save previous cache
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            selectCache(filename, false);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * A plain download with no overwrite and no autoplay. It returns the same result as download.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a CANCELLED
     * broadcast from FileDownloader.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(uri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    //cancel it
                    Intent downloadIntent = new Intent("com.example.lagusedihgalaupatahhati.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI", uri);
                    downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.TIMESTAMP", System.currentTimeMillis());
                    downloadIntent.putExtra("com.example.lagusedihgalaupatahhati.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(downloadIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the item is downloaded and the preconditions hold, even if its path is
     * empty and nothing is done. An existing file is deleted asynchronously, and the item is reset
     * in the callback. A file that is already gone resets the item at once without a DELETED
     * broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && NetworkUtils.isOnline() && cacheMap.isDownloaded(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * CacheItem.empty() stands in when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * This and the path getter return "" rather than null when there is no map.
     */
    public final String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    /**
     * Reacts only to outcomes for savingFileName. All three outcomes clear it and start any
     * pending load. Only SAVED advances lastSaveTime, so a cancelled or failed save leaves the
     * changes counted as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagusedihgalaupatahhati.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamped with the time the save started, so a change made while it ran still
                    // counts as unsaved for hasUnsavedChanges.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.example.lagusedihgalaupatahhati.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.example.lagusedihgalaupatahhati.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent after a load or a merge is applied, with the cache file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate, so every broadcast method and the status listener need onCreate to
     * have run first.
     */
    LocalBroadcastManager broadcastManager;

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * No message is included, and FILE is empty because the failing item is not known here.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every active map. Each change marks the cache as unsaved by moving
     * lastUpdateTime past lastSaveTime, then broadcasts STATUS_CHANGE with the enum name and the
     * URI.
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            //set last update check
            lastUpdateTime = System.currentTimeMillis();
            //broadcast

            Intent intent = new Intent();
            intent.setAction("com.example.lagusedihgalaupatahhati.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagusedihgalaupatahhati.extra.STATUS", status.name());
            intent.putExtra("com.example.lagusedihgalaupatahhati.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * LOADED either merges a preloaded file into the active cache or adopts the map of the current
     * file. FILE_NOT_FOUND and ERROR are handled differently depending on which of the two loads
     * they answer.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.MERGE_AND_DELETE", false)) {
                        //delete file once map has been merged
                        boolean merged = false;
                        // Merge path, started by preloadCache. The active entries go into the
                        // loaded map, which then becomes active and is registered under
                        // currentFileName. The source file in the app's private files directory is
                        // deleted, marked not found and dropped from the registry. A name that has
                        // meanwhile become current is not merged, and no LOADED is sent for it.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                if (loadedMap != cacheMap && cacheMap != null) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                putCacheMap(currentFileName, cacheMap);
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                //mark as notfound so the merged file is not loaded again
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        if (merged){
                            //set last update check
                            // Makes the merged map count as unsaved, since its source file is
                            // being deleted.
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // Plain load path, taken only while the name is still current. selectCache
                        // with merging moves what the interim map gathered during the load into
                        // the loaded map.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            //set last update check
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // Only a cancelled load of the name being loaded is reported and cleared.
            if ("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            // In the merge case, marking the name stops preloadCache from trying it again.
            // markNotFound ignores a null name.
            if ("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.MERGE_AND_DELETE", false)) {
                    //no cache file found, set notfound marker so we don't try to load it again
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            // Errors of merge loads are not reported. Errors of the tracked load are broadcast and
            // clear loadingFileName.
            if ("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that finished after their cache file
     * stopped being current. It releases foreground for those URIs that were still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagusedihgalaupatahhati.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String to = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.PATH");
                    // Autoplay is delayed until the other cache file has recorded the download.
                    // DOWNLOADED is broadcast whether or not the URI was pending.
                    if (intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    boolean stopForeground = isPending(fromUri);
                    if (stopForeground) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, to);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            //stop foreground if no pending downloads
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, to);
                    }
                }
                return;
            }
            // CANCELLED and ERROR only release foreground and clear the pending URI. They
            // broadcast nothing.
            if ("com.example.lagusedihgalaupatahhati.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        //stop foreground if no pending downloads
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.example.lagusedihgalaupatahhati.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        //stop foreground if no pending downloads
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Runs before any other entry point. It creates the broadcast manager, the notification
     * channel on Android O and later, and the default map's listener link, then registers each
     * receiver once. The saving and loading names start as "" here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel, hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        //register receivers
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.example.lagusedihgalaupatahhati.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, f);
        }

        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.example.lagusedihgalaupatahhati.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.example.lagusedihgalaupatahhati.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.example.lagusedihgalaupatahhati.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, f);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.example.lagusedihgalaupatahhati.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, f);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.example.lagusedihgalaupatahhati.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.example.lagusedihgalaupatahhati.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.example.lagusedihgalaupatahhati.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, f);
        }
    }

    /**
     * Receivers are unregistered first, so the outcome of the save started below is never seen by
     * this instance. The map's listeners are then detached and the map is cleared, so later calls
     * fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        //unregister broadcast receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //save pending changes
        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE default to the current file name,
     * SET_ITEM does nothing, and DOWNLOAD and DELETE forward to the public methods.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.lagusedihgalaupatahhati.AudioCache.action.START")) {
            //nothing to do, the service is just started
        } else if (action.equals("com.example.lagusedihgalaupatahhati.AudioCache.action.SAVE_CACHE")) {
            //save cache to disk
            String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
            // If neither the extra nor currentFileName gives a name, filename stays null or empty,
            // and startSaving ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped unless hasUnsavedChanges reports a change
            // since the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.lagusedihgalaupatahhati.AudioCache.action.LOAD_CACHE")) {
            //load cache from disk
            String filename = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FILENAME");
            // The same fallback as for saving. loadCache then ignores a missing name or one that
            // is already loading.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.example.lagusedihgalaupatahhati.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.lagusedihgalaupatahhati.AudioCache.action.DOWNLOAD")) {
            //queue the download
            String uri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagusedihgalaupatahhati.extra.AUTOPLAY_INTENT");
            // The result of download is not reported back to the caller.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.lagusedihgalaupatahhati.AudioCache.action.DELETE")) {
            //delete the cached file
            String uri = intent.getStringExtra("com.example.lagusedihgalaupatahhati.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return Service.START_NOT_STICKY;
    }

}
