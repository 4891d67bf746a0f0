/*
 * The playlist managers store the current playlist in a static volatile field. Each start command
 * checks that the track is in range and that the cache map registered under the given filename
 * marks that song as downloaded, then plays the song's file through one reused MediaPlayer.
 * Nothing binds to the service. START_NOT_STICKY keeps the system from restarting it with a null
 * intent after it is killed.
 */
package com.zenrenia.lagusedihgalaupatahhati;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a song of the playlist that the PlaylistManagers last loaded or expanded, from the file
 * that the audio cache downloaded for it.
 */
public class AudioService extends Service {

    private static final String EXTRA_TRACK = "com.zenrenia.lagusedihgalaupatahhati.AudioService.extra.TRACK";
    private static final String EXTRA_CACHE_FILENAME = "com.zenrenia.lagusedihgalaupatahhati.AudioService.extra.CACHE_FILENAME";

    /**
     * volatile, so a start command sees the playlist stored last, whichever thread stored it.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Plays the playlist's song at track from the cache file filename.
     */
    static Intent createPlayIntent(Context context, int track, String filename) {
        return new Intent(context, AudioService.class).putExtra(EXTRA_TRACK, track)
                .putExtra(EXTRA_CACHE_FILENAME, filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Playlist current = playlist;
        // A null intent or a missing TRACK extra gives -1, which leaves cacheMap null, so nothing
        // plays.
        int track = intent == null ? -1 : intent.getIntExtra(EXTRA_TRACK, -1);
        AudioCacheMap cacheMap = track < 0 ? null : AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_CACHE_FILENAME));
        if (current != null && cacheMap != null && track < current.files.length && cacheMap.isDownloaded(current.files[track])) {
            // currentTrack changes only when playback really starts.
            current.currentTrack = track;
            play(cacheMap.getFilePath(current.files[track]));
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // reset returns the player to idle, so a new source can replace a song that is
            // playing. prepare blocks this thread until the file is ready.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
