/*
 * A JUnit rule standing in for the site and for Android's service machinery. Before each test it
 * starts a loopback HTTP server that serves the files map and logs request headers, and it reports
 * a validated internet connection. Tests then use url, bindPlaybackService, connect and the time
 * helpers, which step the main looper's simulated clock in 50 ms ticks while sleeping briefly in
 * real time. After each test it stops the server, destroys the service, releases the download
 * manager and cache, and resets static state by reflection, so the next test starts from nothing.
 */
package org.lanlatro.nativeaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionToken;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' part of the host and of the site: a local media server, the service binding that
 * Android does, and time.
 */
final class TestHost extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path to body; concurrent maps and lists because server threads read and write them while the
     * test thread fills and reads them.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Set by bindPlaybackService, and replaced on each call, such as each connect; after destroys
     * only the latest.
     */
    ServiceController<PlaybackService> service;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free loopback port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A path missing from the map gets 404 with length -1, meaning no body; a known path
            // gets 200 with its exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The DownloadManager waits for a validated network.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as having validated internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * OfflineSupport, DownloadService's managers and the session ids live as long as the class
     * loader: each test ends its own.
     */
    @Override
    protected void after() {
        stopServer();
        if (service != null) service.destroy();
        // The manager is released before the cache it writes into.
        if (OfflineSupport.downloadManager() != null) OfflineSupport.downloadManager().release();
        if (OfflineSupport.cache() != null) OfflineSupport.cache().release();
        try {
            // These field names must match OfflineSupport's static fields; resetting them makes
            // the next ensureInit build new objects.
            for (String name : new String[] {"initAttempted", "initOk"}) {
                Field field = OfflineSupport.class.getDeclaredField(name);
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
            Field warmedUp = StaticHlsKeyPrefetcher.class.getDeclaredField("warmedUp");
            warmedUp.setAccessible(true);
            warmedUp.setBoolean(null, false);
            Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
            helpers.setAccessible(true);
            ((Map<?, ?>) helpers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String url(String path) {
        // The loopback address and the port the server was bound to.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stopServer() {
        server.stop(0);
    }

    /** Silent MPEG-1 layer III, 48 kHz mono at 128 kbit/s: 384-byte frames of 24 ms. */
    static byte[] silentMp3(int seconds) {
        // Integer arithmetic drops any partial frame: 30 s gives 30000 / 24 = 1250 frames, or 480
        // 000 bytes, and 2 s gives 83 frames, or 31 872 bytes.
        byte[] mp3 = new byte[seconds * 1000 / 24 * 384];
        for (int i = 0; i < mp3.length; i += 384) {
            // Each 384-byte frame starts with the same four header bytes and is zero elsewhere.
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x94;
            mp3[i + 3] = (byte) 0xC0;
        }
        return mp3;
    }

    /** Creates PlaybackService and hands its binder to whoever binds it, as Android would. */
    void bindPlaybackService() {
        // The service is created but not started; the shadow makes any bindService for its
        // component receive the binder that onBind returns.
        service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    MediaController connect() throws Exception {
        bindPlaybackService();
        var future = new MediaController.Builder(
                app, new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync();
        // Waits in simulated time, since the connection completes on the main looper.
        waitFor(future::isDone);
        return future.get();
    }

    /** Lets time pass on the main looper while the player's and downloads' threads work. */
    static void advance(long ms) throws InterruptedException {
        // Counts in 50 ms steps, so a value that is not a multiple of 50 rounds up: advance(1)
        // still moves 50 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives the player's, server's and download threads time to run
            // between ticks.
            Thread.sleep(5);
        }
    }

    /** Waits until the whole file served at the path is in OfflineSupport's cache. */
    void waitForCached(String path) throws InterruptedException {
        // Complete means the cached byte count under the URL equals the served file's length.
        waitFor(() -> OfflineSupport.cache().getCachedBytes(url(path), 0, C.LENGTH_UNSET) == files.get(path).length);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 50 ms, that is 20 s of simulated time, checking before each round.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            advance(50);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
