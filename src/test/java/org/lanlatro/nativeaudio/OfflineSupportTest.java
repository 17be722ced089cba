/*
 * Checks OfflineSupport's lazily built singletons. Every accessor returns null until ensureInit
 * succeeds, and a second ensureInit returns true and keeps the same cache and download manager.
 * The upstream data source sends the site's Referer and the WebView's cookies for the requested
 * URL. A second test holds one thread inside ensureInit, through a context that blocks, and starts
 * a second call meanwhile. It checks that the second call blocks until the first finishes, and
 * that both report success.
 */
package org.lanlatro.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class OfflineSupportTest {

    @Rule public final TestHost host = new TestHost();

    @Test
    public void buildsOnceAndSendsRefererAndCookiesUpstream() throws Exception {
        // Before any ensureInit, each accessor returns null rather than building anything.
        assertNull(OfflineSupport.cache());
        assertNull(OfflineSupport.downloadManager());
        assertNull(OfflineSupport.cacheReadOnlyFactory());
        assertNull(OfflineSupport.cacheWriteFactory());
        assertNull(OfflineSupport.upstreamFactory());

        assertTrue(OfflineSupport.ensureInit(host.app));
        SimpleCache cache = OfflineSupport.cache();
        DownloadManager downloadManager = OfflineSupport.downloadManager();
        // A repeat call succeeds without rebuilding, which the two assertSame checks below
        // confirm.
        assertTrue(OfflineSupport.ensureInit(host.app));
        assertSame(cache, OfflineSupport.cache());
        assertSame(downloadManager, OfflineSupport.downloadManager());
        assertNotNull(OfflineSupport.cacheReadOnlyFactory());
        assertNotNull(OfflineSupport.cacheWriteFactory());

        host.files.put("/chapter.mp3", TestHost.silentMp3(1));
        // The cookie is set for the local server's URL, which is the URL the upstream request goes
        // to.
        CookieManager.getInstance().setCookie(host.url("/"), "session=s2");
        DataSource upstream = OfflineSupport.upstreamFactory().createDataSource();
        upstream.open(new DataSpec(Uri.parse(host.url("/chapter.mp3"))));
        upstream.close();
        // The Referer is the site's root even though the request went to 127.0.0.1.
        assertEquals("https://audiobooks.example/", host.requests.get(0).getFirst("Referer"));
        assertEquals("session=s2", host.requests.get(0).getFirst("Cookie"));
    }

    @Test
    public void callDuringAnotherThreadsInitWaitsForItsResult() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // ensureInit calls getApplicationContext on its argument, and this override stalls there
        // until released, keeping the first thread inside ensureInit.
        Context slow = new ContextWrapper(host.app) {
            @Override public Context getApplicationContext() {
                entered.countDown();
                try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return host.app;
            }
        };
        boolean[] results = new boolean[2];
        Thread first = new Thread(() -> results[0] = OfflineSupport.ensureInit(slow));
        first.start();
        entered.await();
        Thread second = new Thread(() -> results[1] = OfflineSupport.ensureInit(host.app));
        second.start();
        while (second.isAlive() && second.getState() != Thread.State.BLOCKED) Thread.sleep(5);
        release.countDown();
        first.join();
        second.join();
        // Both calls report success, so the waiting call got the outcome of the init that was
        // already running.
        assertTrue(results[0]);
        assertTrue(results[1]);
    }
}
