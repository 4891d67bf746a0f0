package com.zenrenia.lagusedihgalaupatahhati;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to handle loading, expanding or saving a playlist in a background thread
 */
public class Audioplayer_1618678131_8a4ecf9d66_PlaylistManager extends IntentService {

    /**
     * Status lives in Shared Preferences so the static helpers below can read it without holding a
     * service instance.
     */
    private static final String PREFS_NAME = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager";

    private static final String ACTION_LOAD = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampleapps.lagusedihgalaupatahhati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance; the load and expand paths replace
     * it, and setCurrentPlaylist can too.
     */
    private static Playlist currentPlaylist;         // Currently loaded and expanded playlist

    private LocalBroadcastManager broadcastManager;     // Object used to send broadcasts
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   // Status of most recent operation; default UNKNOWN
    /**
     * Set on the main thread by a cancel request and read on the worker thread. It is only ever
     * set to true, so once set it affects every later load or expand on this instance.
     */
    private volatile boolean cancelled;              // Flag to know if the operation was cancelled
    /**
     * Kept in fields rather than locals so that a cancel request or onDestroy can reach the object
     * still in progress.
     */
    private volatile Playlist.PlaylistLoader loader;             // Object responsible for loading the playlist file
    private volatile Playlist.PlaylistExpander expander;         // Object responsible for creating a Playlist from loaded entries

    public Audioplayer_1618678131_8a4ecf9d66_PlaylistManager() {
        super("Audioplayer_1618678131_8a4ecf9d66_PlaylistManager");
    }

    // Prefix shared by the action names of this service
    public static String getPrefix() {
        return "com.sampleapps.lagusedihgalaupatahhati.Audioplayer_1618678131_8a4ecf9d66.PlaylistManager.";
    }

    /**
     * Helper function to return if the playlist is loading or being expanded
     * This is based on reading Shared Preferences values, where other helper functions depend
     * on.
     *
     * @param wrapper Context wrapper used to access Shared Preferences
     * @return Indication if the playlist is loading or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        // Get the most recently saved status, if any
        PlaylistStatus recentStatus = readStatus(wrapper);

        // An operation is in progress if the most recent status (saved to storage) is LOADING or EXPANDING
        return recentStatus == PlaylistStatus.LOADING || recentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper function to return if the playlist is being expanded
     * This is based on reading Shared Preferences values.
     *
     * @param wrapper Context wrapper used to access Shared Preferences
     * @return Indication if the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Get the most recently saved status, if any
        PlaylistStatus recentStatus = readStatus(wrapper);

        // An operation is in progress if the most recent status (saved to storage) is EXPANDING
        return recentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper function to return if the playlist is saving or expanding
     * This is based on reading Shared Preferences values.
     *
     * @param wrapper Context wrapper used to access Shared Preferences
     * @return Indication if the playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        // Get the most recently saved status, if any
        PlaylistStatus recentStatus = readStatus(wrapper);

        // An operation is in progress if the most recent status (saved to storage) is SAVING or EXPANDING
        return recentStatus == PlaylistStatus.SAVING || recentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieve the current loaded and expanded playlist
     *
     * @return Current playlist previously loaded and expanded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Assign a new playlist as current
     *
     * @param playlist New current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any loading or expanding still in progress
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled so the file write can complete. The expander
        // is still cancelled below.
        if (status == PlaylistStatus.SAVING) {
            // Let the operation finish whatever it is doing
        } else {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);

            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the maximum age is 86400000 ms (24 * 60 * 60 * 1000, one day). A
            // value of 0 turns the check off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (playlistFileName == null || "".equals(playlistFileName)) {
                // The status must be set before broadcastError, because the broadcast reads
                // EXTRA_STATUS from the status field.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);

            // Checked after loading because a cancel request can arrive while the file is being
            // read. The expander check also catches an expand cancelled earlier on this instance.
            if (cancelled
                    || ((loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            if (playlist != null) {
                // Send a broadcast with the playlist file name and ID
                // Use a new Intent to broadcast the status
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Store a reference to the current playlist
                currentPlaylist = playlist;
                // Add the info received
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                // currentPlaylist is assigned before the broadcast, so receivers calling
                // getCurrentPlaylist already see the new playlist.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                // Broadcast the intent
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Send a broadcast with the status and the playlist file name
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist left behind, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(broadcastIntent);

        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Need access to the current Playlist
            final Playlist playlist = currentPlaylist;
            String id = null;

            int filesResourceId;
            int titlesResourceId;
            int descriptionsResourceId;
            int typesResourceId;
            // All four ids must be supplied. A missing extra gives 0, and getStringArray(0) throws
            // Resources.NotFoundException.
            filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

            boolean save = false;
            // Only an empty name turns saving off. A null name passes this check, and savePlaylist
            // then reports ERROR_SAVING.
            if (!"".equals(playlistFileName)) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;

            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured here so the cancel and error broadcasts below can name the
            // playlist.
            id = playlist.id;

            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so that onStartCommand or onDestroy can cancel it while
                    // addTracks is running.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    String[] files = resources.getStringArray(filesResourceId);
                    String[] titles = resources.getStringArray(titlesResourceId);
                    String[] descriptions = resources.getStringArray(descriptionsResourceId);
                    String[] types = resources.getStringArray(typesResourceId);

                    // Pass on the playlist's settings to the Expander
                    expander.currentTrack = playlist.currentTrack;
                    // Copying these settings lets the expanded playlist keep its position and
                    // playback modes.
                    expander.shuffle = playlist.shuffle;
                    expander.repeat = playlist.repeat;
                    expander.autoPlay = playlist.autoPlay;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                }
            }

            // Checked after build, because a cancel request can arrive while tracks are being
            // added.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (expandedPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }
            updateStatus(PlaylistStatus.EXPANDED);

            // Notify the audio service
            AudioService.playlistExpanded(expandedPlaylist);

            // Send a broadcast with the playlist ID
            // Use a new Intent to broadcast the status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Store a reference to the current playlist
            currentPlaylist = expandedPlaylist;
            // Add the info received
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            // Broadcast the intent
            broadcastManager.sendBroadcast(broadcastIntent);

            // Saving runs after the expanded broadcast, so the stored status moves on from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (save) {
                savePlaylist(expandedPlaylist, playlistFileName);
            }

        } else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is current. If nothing has been loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, playlistFileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Should really never get here, as cancelling is handled in onStartCommand
        }
    }

    /**
     * Intercept calls when a cancel action has been requested
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy with another intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag that we will need to handle the appropriate cancellation procedure later
            cancelled = true;

            // Stop any object currently running
            if (loader != null) {
                // Tell the running loader that it has been cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Tell the running expander that it has been cancelled
                expander.cancel();
            }

            // Get rid of the service
            stopSelf();
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request that skips the staleness check.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1618678131_8a4ecf9d66_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filePath);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Helper function to return a playlist loaded from file
     *
     * @return playlist
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        try {
            // The file's age is measured from when loading began, not from when it finished.
            long start = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            if (loader.isCancelled() || loader.hasError()) {
                // Loader was cancelled or failed, exit. A failure is recorded as ERROR_LOADING.
                if (loader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // This is the file's age. For example, if start is 10000000 and the timestamp is
                // 9000000, the age is 1000000 ms, which is fresh under the one-day default. A
                // negative age means the timestamp is in the future, and that also counts as
                // stale.
                long age = start - loader.lastModified;

                // Check if the file was written too long ago
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.build(this);
                    updateStatus(PlaylistStatus.FRESH);

                    // Notify the audio service
                    AudioService.playlistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty name, is rejected before any file is touched.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        // SAVING is set again here because this method is also reached from the expand path, where
        // the status is EXPANDED.
        updateStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. Because the status is SAVING, onDestroy leaves it
        // running.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, playlistFileName);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFileName);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field feeds the broadcasts on this instance, while the stored copy serves the static
        // helpers.
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * Helper function to broadcast the categorized error info
     *
     * @param playlistFileName Playlist file name
     * @param playlistId       Generated playlist identifier
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        // Use a new Intent to broadcast the status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper function to broadcast playlist saved info
     *
     * @param playlistFileName Playlist file name
     */
    private void broadcastPlaylistSaved(String playlistFileName) {
        // Use a new Intent to broadcast the status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Write the Status of the PlaylistManager to a Shared Preferences
     *
     * @param key Either STATUS, or other field
     * @param newStatus A status
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, newStatus.name());
                // commit writes synchronously, so once this returns on the worker thread,
                // readStatus sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Determine the Status of the PlaylistManager
     *
     * @param wrapper The Context invoking this
     * @return One of the Enumerated Status values
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored status, the result is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }
}
