/*
 * Runs the real activity under Robolectric against a local media server. The first test checks the
 * WebView's start URL. It then plays a book through the bridge and checks that its position
 * reaches the site's cookies. Finally it downloads the book through the bridge and checks that the
 * file lands in the offline cache. The second test checks that a receiver registered through
 * NotificationApiHelper gets a broadcast sent to its own package.
 */
package org.lanlatro.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NativeAudioActivityTest {

    @Rule public final TestHost host = new TestHost();

    @Test
    public void startsOnTheSiteAndPlaysAndDownloadsThroughTheBridge() throws Exception {
        // 30 s of silence, long enough that the book is still playing when the cookies are read.
        host.files.put("/book.mp3", TestHost.silentMp3(30));
        // Bound first, so the controller the activity builds during setup can connect.
        host.bindPlaybackService();
        NativeAudioActivity activity = Robolectric.buildActivity(NativeAudioActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://audiobooks.example/", shadowOf(webView).getLastLoadedUrl());
        NativeAudioActivity.Bridge bridge =
                (NativeAudioActivity.Bridge) shadowOf(webView).getJavascriptInterface("NativeAudio");

        bridge.play("42", host.url("/book.mp3"), 3_600_000L, 5_000L, false);
        TestHost.advance(3_000);
        String cookies = CookieManager.getInstance().getCookie("https://audiobooks.example");
        // A base of 3_600_000 ms plus a start of 5_000 ms is 3_605_000 ms, written in whole
        // seconds as 3605. The value is written once playback is ready, and the 3 s of advance
        // come before the 10 s save timer fires.
        assertTrue(cookies, cookies.contains("a_pos_42=3605"));
        assertTrue(cookies, cookies.contains("a_lastbid=42"));

        bridge.download("42", host.url("/book.mp3"));
        Intent intent;
        // Other started-service intents may be queued ahead of the download one, so they are
        // skipped.
        do {
            intent = shadowOf(activity).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(NativeAudioDownloadService.class.getName()));
        // Robolectric records started services but does not run them, so the captured intent is
        // delivered by hand.
        Robolectric.buildService(NativeAudioDownloadService.class, intent).create().startCommand(0, 1);
        host.waitForCached("/book.mp3");
        // The manager lists no current downloads once this one has completed.
        TestHost.waitFor(() -> OfflineSupport.downloadManager().getCurrentDownloads().isEmpty());
    }

    @Test
    public void aReceiverRegisteredWithFlagsGetsItsBroadcast() {
        host.bindPlaybackService();
        NativeAudioActivity activity = Robolectric.buildActivity(NativeAudioActivity.class).setup().get();
        AtomicReference<String> received = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent.getAction());
            }
        };

        NotificationApiHelper.registerReceiverCompat(
                activity, receiver, new IntentFilter("org.lanlatro.twa.PING"), Context.RECEIVER_NOT_EXPORTED);
        // The intent is aimed at this package, so a receiver that is not exported can still get
        // it; idling the main looper dispatches it.
        activity.sendBroadcast(new Intent("org.lanlatro.twa.PING").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("org.lanlatro.twa.PING", received.get());
    }
}
