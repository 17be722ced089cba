/*
 * Builds the offline-audio machinery once per process under a lock. This is a SimpleCache in the
 * app's external files directory, a DownloadManager that writes into it, and data source factories
 * that read through it. Every network request passes through a resolver that adds a Referer header
 * and the WebView's cookies for the URL. Public accessors return null unless init fully succeeded.
 * A failed init releases what it built and is not retried in the same process.
 */
package org.lanlatro.nativeaudio;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Process-wide Media3 offline infrastructure: SimpleCache, DownloadManager
 * and the HTTP data source factories.
 *
 * All public accessors return {@code null} until {@link #ensureInit(Context)}
 * succeeds.
 */
@UnstableApi
public final class OfflineSupport {

    private static final String TAG = "OfflineSupport";
    private static final String CACHE_DIR_NAME = "media3-downloads";
    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int HTTP_TIMEOUT_MS = 15000;

    /**
     * Also sizes the download executor, so each allowed parallel download has its own thread.
     */
    private static final int MAX_PARALLEL_DOWNLOADS = 3;
    /**
     * The manager retries a failing download at least this many times before marking it failed.
     */
    private static final int MIN_RETRY_COUNT = 5;

    private static final String USER_AGENT = "AknigaNativeAudio/5";
    private static final String REFERER = "https://audiobooks.example/";

    private static final Object LOCK = new Object();
    /**
     * Stays true after a failure, which is what stops later calls from retrying.
     */
    private static volatile boolean initAttempted;
    private static volatile boolean initOk;

    @Nullable private static volatile SimpleCache cache;
    @Nullable private static volatile DownloadManager downloadManager;
    @Nullable private static volatile DataSource.Factory cacheReadOnlyFactory;
    @Nullable private static volatile DataSource.Factory cacheWriteFactory;
    @Nullable private static volatile DataSource.Factory upstreamFactory;
    @Nullable private static volatile StandaloneDatabaseProvider databaseProvider;

    private OfflineSupport() {}

    /**
     * Idempotent entry point; only the first call attempts initialization.
     * Returns whether offline support is available.
     */
    public static boolean ensureInit(Context ctx) {
        // Only a finished init skips the lock, so a call made during another thread's init waits
        // for its result. initAttempted is set before the work, so a failed init is never retried
        // in this process; later calls just return false.
        if (initOk) return true;
        synchronized (LOCK) {
            if (initAttempted) return initOk;
            initAttempted = true;
            try {
                Context app = ctx.getApplicationContext();
                // This can be null when shared storage is unavailable. Nothing has been assigned
                // yet at that point, so returning without cleanup leaves every accessor null.
                File baseDir = app.getExternalFilesDir(null);
                if (baseDir == null) {
                    Log.w(TAG, "external files dir is null, offline disabled");
                    return false;
                }
                File cacheDir = new File(baseDir, CACHE_DIR_NAME);
                // The exists check is needed because mkdirs returns false for a directory that
                // already exists.
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    Log.w(TAG, "failed to create cache dir " + cacheDir);
                    return false;
                }
                // One database provider backs both the cache index and the download index.
                databaseProvider = new StandaloneDatabaseProvider(app);
                // NoOpCacheEvictor: downloaded segments are never evicted automatically.
                cache = new SimpleCache(cacheDir, new NoOpCacheEvictor(), databaseProvider);
                upstreamFactory = buildUpstreamFactory(app);
                downloadManager = new DownloadManager(
                        app,
                        databaseProvider,
                        cache,
                        upstreamFactory,
                        Executors.newFixedThreadPool(MAX_PARALLEL_DOWNLOADS)
                );
                downloadManager.setMaxParallelDownloads(MAX_PARALLEL_DOWNLOADS);
                // These limits apply to the shared manager, and through it to every download
                // queued from any caller.
                downloadManager.setMinRetryCount(MIN_RETRY_COUNT);

                // Read-only cache: serves cached data but never writes to the cache.
                cacheReadOnlyFactory = new CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(upstreamFactory)
                        .setCacheWriteDataSinkFactory(null)
                        .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

                // Leaves the default write sink in place, so bytes fetched upstream are stored in
                // the cache. FLAG_BLOCK_ON_CACHE waits for a span that another reader has locked
                // instead of bypassing the cache.
                cacheWriteFactory = new CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(upstreamFactory)
                        .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE);

                // initOk is set only after every field is assigned. Because it is a volatile
                // write, an accessor that reads true also sees the fully built objects.
                initOk = true;
                Log.i(TAG, "offline init ok, cache=" + cacheDir);

                // Static-key prefetch runs on its own thread so it doesn't delay init.
                new Thread(new Runnable() {
                    @Override public void run() { StaticHlsKeyPrefetcher.warmUp(); }
                }, "lanlatro-key-warmup-init").start();
                return true;
            } catch (Throwable t) {
                // Catching Throwable means Errors also end in the disabled state instead of
                // escaping to callers such as the download service.
                Log.e(TAG, "init failed, offline disabled", t);
                cleanupOnFailure();
                return false;
            }
        }
    }

    /**
     * Undoes a partial init. Each release step has its own try, so a failure in one does not block
     * the other or the resets.
     */
    private static void cleanupOnFailure() {
        try { if (cache != null) cache.release(); } catch (Throwable ignored) {}
        try { if (databaseProvider != null) databaseProvider.close(); } catch (Throwable ignored) {}
        cache = null;
        downloadManager = null;
        upstreamFactory = null;
        cacheReadOnlyFactory = null;
        cacheWriteFactory = null;
        databaseProvider = null;
        initOk = false;
    }

    /**
     * The chain is DefaultDataSource, then the resolver, then HTTP. DefaultDataSource serves local
     * file, asset and content URIs itself and sends only network URIs through the resolver.
     */
    private static DataSource.Factory buildUpstreamFactory(Context app) {
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(USER_AGENT)
                .setConnectTimeoutMs(HTTP_TIMEOUT_MS)
                .setReadTimeoutMs(HTTP_TIMEOUT_MS)
                .setAllowCrossProtocolRedirects(true);

        // Adds Referer and the WebView's cookies for the URL to every outgoing request.
        ResolvingDataSource.Factory resolvingFactory = new ResolvingDataSource.Factory(
                httpFactory,
                new ResolvingDataSource.Resolver() {
                    @Override
                    public DataSpec resolveDataSpec(DataSpec dataSpec) {
                        // Copies the request's headers so existing ones are kept; a Referer
                        // already present is overwritten.
                        Map<String, String> headers = new HashMap<>(dataSpec.httpRequestHeaders);
                        headers.put("Referer", REFERER);
                        String cookie = CookieManager.getInstance().getCookie(dataSpec.uri.toString());
                        // Null and empty both mean there are no cookies for this URL, so no Cookie
                        // header is sent.
                        if (cookie != null && cookie.length() > 0) {
                            headers.put("Cookie", cookie);
                        }
                        return dataSpec.withRequestHeaders(headers);
                    }
                }
        );

        return new DefaultDataSource.Factory(app, resolvingFactory);
    }

    /**
     * These read volatile initOk first, so callers get null rather than a half-built object while
     * init is running or after it failed.
     */
    @Nullable public static SimpleCache cache() { return initOk ? cache : null; }
    @Nullable public static DownloadManager downloadManager() { return initOk ? downloadManager : null; }
    @Nullable public static DataSource.Factory cacheReadOnlyFactory() { return initOk ? cacheReadOnlyFactory : null; }
    @Nullable public static DataSource.Factory cacheWriteFactory() { return initOk ? cacheWriteFactory : null; }
    @Nullable public static DataSource.Factory upstreamFactory() { return initOk ? upstreamFactory : null; }

}
