/*
 * Warms the offline cache with one fixed HLS key URL by opening it through OfflineSupport's
 * cache-writing data source and reading it to the end. Success is remembered in a process-wide
 * flag. warmUp does blocking network I/O and returns false, leaving the flag clear for a later
 * retry, when no write factory is available or the read fails.
 */
package org.lanlatro.nativeaudio;

import android.net.Uri;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

public final class StaticHlsKeyPrefetcher {
    private static final String TAG = "StaticHlsKey";
    private static final String STATIC_KEY_URL = "https://r1.audiobooks-cdn.example/datakeys/enc.key";
    private static final int BUFFER_SIZE = 4096;

    /**
     * volatile so a success recorded on a worker thread is seen by isWarmedUp on any other thread.
     */
    private static volatile boolean warmedUp = false;

    private StaticHlsKeyPrefetcher() {}

    public static boolean isWarmedUp() {
        return warmedUp;
    }

    /**
     * Reads the static HLS key through the cache-writing data source so that it gets cached.
     * Performs blocking I/O.
     */
    public static boolean warmUp() {
        // Once set, the flag is never cleared, so later calls return without touching the network.
        if (warmedUp) return true;

        DataSource.Factory readWriteFactory = OfflineSupport.cacheWriteFactory();
        if (readWriteFactory == null) {
            Log.w(TAG, "OfflineSupport not initialized, skipping warmup");
            return false;
        }

        DataSource dataSource = readWriteFactory.createDataSource();
        DataSpec dataSpec = new DataSpec(Uri.parse(STATIC_KEY_URL));

        try {
            dataSource.open(dataSpec);
            byte[] buffer = new byte[BUFFER_SIZE];
            // The bytes are discarded; reading to END_OF_INPUT is what makes the cache-writing
            // source store the whole key.
            while (dataSource.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                // drain
            }
            warmedUp = true;
            Log.i(TAG, "static key warmed up");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "key warmup failed", t);
            return false;
        } finally {
            // Closing runs on success and failure alike, and any error from close is ignored so it
            // cannot replace the result.
            try { dataSource.close(); } catch (Throwable ignored) {}
        }
    }
}
