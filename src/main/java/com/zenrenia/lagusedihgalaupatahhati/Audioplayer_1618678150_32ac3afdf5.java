/*
 * onCreate starts and binds AudioCacheService, registers for the playlist broadcasts, and then
 * asks the playlist manager to load the stored playlist. The reply either fills the grid or, when
 * nothing was stored, starts an expansion from resources, and the expansion's broadcast then fills
 * the grid. Taps and long presses go through the bound CacheManager, which stays null until the
 * binding connects. A long press shows progress dialog 3 and starts a TrackInfoLoader. Its
 * listener calls back on the loader's thread, and the small Runnable classes then replace dialog 3
 * on the main thread with info dialog 2 or a toast, after filling the info fields that
 * onCreateDialog reads.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: the playlist's songs in a grid. A tap plays a song, downloading it
 * first when it is not cached; a long press shows its details.
 */
public class Audioplayer_1618678150_32ac3afdf5 extends AppCompatActivity {

    /**
     * The same names go to the services, so the activity and the services use the same app-private
     * files.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    static final String CACHE_FILENAME = "audio_cache";

    /**
     * Cleared each time an info dialog is filled in.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Checked by onCreateDialog(2), which builds no info dialog while it is false. It is false
     * from the start of each lookup until the fields are filled.
     */
    boolean infoAvailable;

    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private CacheManager cacheManager;
    private TrackInfoLoader trackInfoLoader;

    private final ServiceConnection connection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // setActiveFile points the cache at the map file this activity uses before any tap can
            // reach it.
            cacheManager = ((ServiceBinder<CacheManager>) service).getService();
            cacheManager.setActiveFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no service, play returns early and loadTrackInfo reads no file path.
            cacheManager = null;
        }
    };

    /**
     * With no stored playlist, an empty one is expanded from the song arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch. After an expansion
            // finishes, the grid fills from that second broadcast.
            if ((Audioplayer_1618678150_32ac3afdf5_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                Audioplayer_1618678150_32ac3afdf5_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                startService(Audioplayer_1618678150_32ac3afdf5_PlaylistManager.createExpandIntent(context, PLAYLIST_FILENAME,
                        R.array.song_files, R.array.song_titles, R.array.song_descriptions, R.array.song_track_types));
            } else {
                showPlaylist(Audioplayer_1618678150_32ac3afdf5_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView grid = findViewById(R.id.grid);
        // Two columns.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                // Padding in pixels, the same on every screen density.
                view.setPadding(24, 48, 24, 48);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position).title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the holder's current position rather than the position it was bound
                        // at, which can be out of date once items change.
                        play(holder.getAdapterPosition());
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        loadTrackInfo(items.get(holder.getAdapterPosition()));
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        grid.setAdapter(adapter);

        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy.
        Intent cacheIntent = new Intent(this, AudioCacheService.class);
        startService(new Intent(cacheIntent).setAction("com.example.lagusedihgalaupatahhati.AudioCache.action.START"));
        bindService(cacheIntent, connection, Context.BIND_AUTO_CREATE);

        String prefix = Audioplayer_1618678150_32ac3afdf5_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // Matches broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Sent only after the receiver is registered, so the reply cannot arrive before anything
        // listens for it.
        startService(Audioplayer_1618678150_32ac3afdf5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel();
        }
        super.onDestroy();
    }

    /**
     * files and titles are parallel arrays read at the same index, and the grid order follows the
     * playlist order, which play relies on.
     */
    private void showPlaylist(Playlist playlist) {
        items.clear();
        for (int i = 0; i < playlist.files.length; i++) {
            items.add(new AudioItem(playlist.titles[i], playlist.files[i]));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A cached song plays at once; another is downloaded, and AudioService plays it when the
     * download ends.
     */
    private void play(int position) {
        // Taps made before the binding connects do nothing.
        if (cacheManager == null) {
            return;
        }
        String url = items.get(position).path;
        // The grid position doubles as AudioService's track index.
        Intent intent = AudioService.createPlayIntent(this, position, CACHE_FILENAME);
        if (cacheManager.isDownloaded(url)) {
            startService(intent);
        } else {
            // The request code is the position, so each song keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
            cacheManager.download(url, false, true, PendingIntent.getService(this, position, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    private void loadTrackInfo(AudioItem item) {
        // Marked unavailable before dialog 3 appears, so dialog 2 cannot be built from the
        // previous song's fields.
        infoAvailable = false;
        showDialog(3);
        String source = null;
        // A song that is not downloaded, or a tap made while unbound, passes a null source.
        if (cacheManager != null && cacheManager.isDownloaded(item.path)) {
            source = cacheManager.getFilePath(item.path);
        }
        trackInfoLoader = new TrackInfoLoader(new TrackInfoListener(this, item));
        trackInfoLoader.load(item.path, source);
    }

    /**
     * On the loader's thread: a failure shows the toast, a song with no downloaded file its title
     * and path, another the details read from its file, each on the main thread.
     */
    private void onTrackInfoLoaded(AudioItem item, TrackInfo info) {
        if (info == null) {
            runOnUiThread(new ShowFailureToast(this));
        } else if (info.source == null) {
            runOnUiThread(new ShowPlainInfoDialog(this, item));
        } else {
            // TrackDetails.read runs on the loader's thread, so reading the file stays off the
            // main thread; only the dialog work runs on it.
            final TrackDetails details = TrackDetails.read(info.source);
            final TrackDetailsCallback callback = new ShowDetailsDialog(this, item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onTrackDetails(details);
                }
            });
        }
    }

    /**
     * So that showDialog(2) builds the dialog again from the info just set.
     */
    private void discardInfoDialog() {
        removeDialog(2);
    }

    private void clearTrackInfoError() {
        errorMessage = null;
    }

    private void releaseTrackInfoLoader() {
        trackInfoLoader = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown during a lookup.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        if (id == 2 && infoAvailable) {
            // The format arguments follow this order: title, artist, album, year, comment, path.
            return new AlertDialog.Builder(this).setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath))
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Any other id, or 2 while no info is available, goes to the framework default.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static nested class that holds the activity and the item as plain fields.
     */
    static final class TrackInfoListener implements TrackInfoLoader.Listener {

        TrackInfoListener(Audioplayer_1618678150_32ac3afdf5 activity, AudioItem item) {

            outer = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(TrackInfo trackInfo) {

            // Passes the loaded info on to the activity.
            outer.onTrackInfoLoaded(item, trackInfo);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 store the message. Every other code is ignored.
            if (code == -3 || code == -1) {

                outer.errorMessage = message;
            }
        }

        final Audioplayer_1618678150_32ac3afdf5 outer;
        final AudioItem item;
    }

    /**
     * Runs on the main thread, posted by onTrackInfoLoaded.
     */
    static final class ShowDetailsDialog implements TrackDetailsCallback {

        ShowDetailsDialog(Audioplayer_1618678150_32ac3afdf5 activity, AudioItem item) {

            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {

            // Dialog 3 is removed before dialog 2 is shown at the end.
            outer.removeDialog(3);
            outer.clearTrackInfoError();
            outer.infoTitle = item.title;
            if (details != null) {

                outer.infoArtist = details.artist;
                outer.infoAlbum = details.album;
                outer.infoYear = details.year;
            } else {
                // With no details, the fields are blanked so dialog 2 does not show values left over
                // from an earlier track.
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.discardInfoDialog();
            // Set before showDialog, so dialog 2 finds the info marked as available.
            outer.infoAvailable = true;
            // Cleared so that onDestroy does not cancel a loader that has already finished.
            outer.releaseTrackInfoLoader();
            outer.showDialog(2);
        }

        final Audioplayer_1618678150_32ac3afdf5 outer;
        final AudioItem item;
    }

    /**
     * Posted when the loaded info has no source, which happens when no downloaded file was passed
     * in.
     */
    static final class ShowPlainInfoDialog implements Runnable {

        ShowPlainInfoDialog(Audioplayer_1618678150_32ac3afdf5 activity, AudioItem item) {

            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {

            // Shows the same info dialog without looking up details. Only the title and path are
            // filled in, and the other fields are blanked.
            outer.removeDialog(3);
            outer.clearTrackInfoError();
            outer.releaseTrackInfoLoader();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            // Runs after the fields are filled in and before the info is marked available.
            outer.discardInfoDialog();
            outer.infoAvailable = true;
            outer.showDialog(2);
        }

        final Audioplayer_1618678150_32ac3afdf5 outer;
        final AudioItem item;
    }

    /**
     * Only removes the progress dialog. infoAvailable stays false, so dialog 2 cannot appear with
     * the old fields.
     */
    static final class ShowFailureToast implements Runnable {

        ShowFailureToast(Audioplayer_1618678150_32ac3afdf5 activity) {

            outer = activity;
        }

        @Override
        public final void run() {

            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1618678150_32ac3afdf5 outer;
    }
}
