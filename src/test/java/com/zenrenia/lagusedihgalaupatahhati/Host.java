package com.zenrenia.lagusedihgalaupatahhati;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The part of the Android host that Robolectric leaves out: it runs the services that the app
 * starts, one instance a class as Android keeps them, hands AudioCacheService to a client that
 * binds it, and waits for the services' workers and the main looper. It also serves songs over
 * HTTP on 127.0.0.1.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    private HttpServer server;

    Host() {
        // Statics outlive a test in Robolectric's sandbox.
        Audioplayer_1618678150_32ac3afdf5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1618678131_8a4ecf9d66_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlistLoaded(null);
        AudioCacheService.putCacheMap(Audioplayer_1618678150_32ac3afdf5.CACHE_FILENAME, null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Starts each service that was asked for, without waiting for its work.
     */
    @SuppressWarnings("unchecked")
    void deliver() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Robolectric lists the activity's bindService too: binding runs no onStartCommand.
            if (type != AudioCacheService.class || intent.getAction() != null) {
                service(type).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Delivers and waits for the workers, then the main looper, until nothing more is started.
     */
    void run() throws Exception {
        do {
            deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Runs until done holds: for the work of plain threads and AsyncTasks.
     */
    void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run();
        }
    }

    /**
     * Serves body with the content type at the returned URL; a gate holds the answer until it opens.
     */
    String serve(String path, String type, byte[] body, CountDownLatch gate) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
