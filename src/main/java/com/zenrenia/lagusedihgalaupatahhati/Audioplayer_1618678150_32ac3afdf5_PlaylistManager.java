/*
 * Runs playlist load, expand and save requests one at a time on this IntentService's worker
 * thread, keeps the resulting playlist in a static field and reports each outcome through local
 * broadcasts. Callers start it with intents from createLoadIntent or createExpandIntent, and
 * onHandleIntent dispatches on the action to loadPlaylist, the expand branch or savePlaylist.
 * Every status change goes through setStatus, which records it both in a field and in shared
 * preferences, so readStatus and the isLoading, isSaving and isExpanding helpers can query it from
 * any component. EXPAND and SAVE work on currentPlaylist, so they need an earlier successful LOAD
 * or a setCurrentPlaylist call. Cancel requests are acted on in onStartCommand on the main thread,
 * which marks the loader and expander the worker thread may be using.
 */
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

public class Audioplayer_1618678150_32ac3afdf5_PlaylistManager extends IntentService {

    /**
     * Actions that onHandleIntent dispatches on; this class builds start intents only for LOAD and
     * EXPAND.
     */
    private static final String ACTION_LOAD
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared between request intents and outgoing broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both.
     */
    private static final String EXTRA_FILENAME
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID
            = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions, each sent through the LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that holds the status under STATUS_KEY, written by saveStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREFERENCES_NAME
            = "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance within the process; LOAD and EXPAND replace it
     * only on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus; sendError and the not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand, and nothing here clears it, so later LOAD and EXPAND
     * requests handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1618678150_32ac3afdf5_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audioplayer_1618678150_32ac3afdf5_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting the stored copy at any age, so
     * the one-day default in onHandleIntent does not apply to these intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audioplayer_1618678150_32ac3afdf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Always asks for a save after expanding, written to the same filename; the four ids name
     * string-array resources read with getStringArray.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId,
                                     int titlesResId, int descriptionsResId, int trackTypesResId) {
        Intent intent = new Intent(ACTION_EXPAND, null, context,
                                   Audioplayer_1618678150_32ac3afdf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, the file is missing or the copy is too old.
     * Each of these except loader cancellation sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in a field so a cancel in onStartCommand or onDestroy can mark this loader while
        // load is in progress.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load, so the load time itself does not add to the age; for example,
            // maxAge 86400000 and a file written 90000000 ms earlier gives STALE and a null
            // result, and a modification time after now gives a negative age that is rejected
            // whenever maxAge is positive.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader returns here without changing the status; a failed one sets
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            long age = now - loader.lastModified;
            // A non-positive maximum age accepts the stored copy regardless of its age.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                result = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, while currentPlaylist is set only later
                // by onHandleIntent, after its cancel check.
                AudioService.playlistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException error) {
            error.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Takes a ContextWrapper so an activity or another service can read the status this service
     * wrote; returns UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                                               Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusName = preferences.getString(STATUS_KEY,
                                                 PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Same text the action and broadcast constants start with; the extra keys use a shorter prefix
     * and do not start with it.
     */
    public static String getPrefix() {
        return "com.zenrenia.lagusedihgalaupatahhati.Audioplayer_1618678150_32ac3afdf5.PlaylistManager.";
    }

    /**
     * Lets a caller provide the playlist that a later EXPAND or SAVE works on without running a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        // A null playlist or a null or empty filename skips the save and ends as ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a new loader held in the field; onDestroy leaves the
            // loader alone while status is SAVING, so the save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Updates the field first, so sendError right after reports the new value, then persists it
     * for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences
                = getSharedPreferences(SHARED_PREFERENCES_NAME,
                                       Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call after
                // setStatus returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast, so callers set the status first; every call
     * in this class does so.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, since an EXPAND built by
        // createExpandIntent ends with a save.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running; otherwise a running or pending loader
        // is marked CANCELLED, and a running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so isLoading reports true as soon as the request
                // starts, even one that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 × 60 × 60 × 1000 ms) applies only when the extra is
                // absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxAge);
                // Checked after loading so a cancel that arrived during the load wins over its
                // result; a cancelled expander left from an earlier EXPAND also makes this load
                // count as cancelled.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (result != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success; a failed load keeps the previous playlist.
                    currentPlaylist = result;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(loaded);
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Needs a playlist already held in currentPlaylist; without one the error
                // broadcast carries neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                String id = null;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, id);
                    return;
                }
                id = original.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename still passes this test and the
                // save then fails with ERROR_SAVING.
                boolean saveAfterExpanding
                        = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist result = null;
                Resources resources = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, original.id);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a cancel can reach it; it starts from the
                        // original's id, name and track arrays, and the resource arrays are then
                        // passed to addTracks.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles
                                = resources.getStringArray(titlesResId);
                        String[] descriptions
                                = resources.getStringArray(descriptionsResId);
                        String[] trackTypes
                                = resources.getStringArray(trackTypesResId);
                        expander.files = original.files;
                        expander.titles = original.titles;
                        expander.descriptions = original.descriptions;
                        expander.trackTypes = original.trackTypes;
                        result = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
                // A cancel that came in while the tracks were being built discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, id);
                    return;
                }
                if (result != null) {
                    // On success the status becomes EXPANDED, the playlist replaces
                    // currentPlaylist and the broadcast carries only its id; if a save follows,
                    // the status moves on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(result);
                    Intent expanded = new Intent();
                    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a CANCEL takes effect at once
        // instead of waiting in the queue behind the running job; it is still queued through
        // super, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A static final String initialised with a literal is a constant expression, so its use
     * earlier in the class is fine; it carries the status name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.zenrenia.lagusedihgalaupatahhati.PlaylistManager.extra.STATUS";
}
