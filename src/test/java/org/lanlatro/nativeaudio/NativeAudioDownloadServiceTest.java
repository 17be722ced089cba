/*
 * Drives NativeAudioDownloadService under Robolectric with an add-download intent for a
 * two-segment HLS playlist served locally. It checks that both segments reach OfflineSupport's
 * cache under their URLs. It also checks that the service's foreground notification is on a
 * channel set to minimum importance with no badge. A second test checks that
 * ensureNotificationChannel leaves a channel that already exists unchanged.
 */
package org.lanlatro.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioDownloadServiceTest {

    @Rule public final TestHost host = new TestHost();

    @Test
    public void downloadsAnHlsBookIntoTheCacheUnderAQuietProgressNotification() throws Exception {
        // A finished playlist of two 2-second segments, both named relative to the playlist's URL.
        host.files.put("/book/index.m3u8", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.mp3\n#EXTINF:2.0,\nseg1.mp3\n#EXT-X-ENDLIST\n")
                .getBytes(StandardCharsets.UTF_8));
        host.files.put("/book/seg0.mp3", TestHost.silentMp3(2));
        host.files.put("/book/seg1.mp3", TestHost.silentMp3(2));
        ServiceController<NativeAudioDownloadService> service = Robolectric.buildService(
                NativeAudioDownloadService.class,
                DownloadService.buildAddDownloadIntent(host.app, NativeAudioDownloadService.class,
                        new DownloadRequest.Builder("11", Uri.parse(host.url("/book/index.m3u8"))).build(), false));

        service.create().startCommand(0, 1);

        // Waiting for the second segment to be complete, then checking that the first has a key,
        // covers the whole book.
        host.waitForCached("/book/seg1.mp3");
        assertTrue(OfflineSupport.cache().getKeys().contains(host.url("/book/seg0.mp3")));
        NotificationChannel channel = host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel(NativeAudioDownloadService.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.getImportance());
        assertFalse(channel.canShowBadge());
        assertEquals(NativeAudioDownloadService.CHANNEL_ID,
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // Destroying the service here ends its work before TestHost tears down the cache and
        // manager.
        service.destroy();
    }

    @Test
    public void anExistingChannelIsLeftAsItIs() {
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // A channel with the same id created beforehand at high importance.
        notifications.createNotificationChannel(new NotificationChannel(
                NativeAudioDownloadService.CHANNEL_ID, "Mine", NotificationManager.IMPORTANCE_HIGH));

        NativeAudioDownloadService.ensureNotificationChannel(host.app);

        // Still high afterwards: the existing channel was not replaced with the service's
        // minimum-importance one.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel(NativeAudioDownloadService.CHANNEL_ID).getImportance());
    }
}
