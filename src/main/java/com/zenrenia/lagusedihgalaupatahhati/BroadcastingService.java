package com.zenrenia.lagusedihgalaupatahhati;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the services that AudioCacheService drives share: they run one request at a time on the
 * IntentService worker thread and answer through local broadcasts named after the service, which
 * carry the request's extras.
 */
public abstract class BroadcastingService extends IntentService {

    static final String EXTRA_FILENAME = "com.example.lagusedihgalaupatahhati.extra.FILENAME";

    private final String broadcastPrefix;
    /**
     * Set when the service is stopped while a request may still be running.
     */
    protected volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    protected BroadcastingService(String name) {
        super(name);
        broadcastPrefix = "com.example.lagusedihgalaupatahhati." + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * For a service started with startForegroundService, in the channel AudioCacheService made.
     */
    protected void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    protected void send(String broadcast, Intent request) {
        Intent intent = new Intent(broadcastPrefix + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
