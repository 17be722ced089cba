/*
 * Shows the site in a WebView and lets the page's script play and download books through a bridge
 * object registered under the name NativeAudio. At creation the activity also starts connecting a
 * MediaController to PlaybackService. The connection finishes later, so the bridge's play call
 * waits on that pending future and then drives the controller on the main thread. The bridge's
 * download call needs no controller: it hands a download request straight to
 * NativeAudioDownloadService. onDestroy lets go of the controller, whether or not it ever
 * connected, and of the WebView.
 */
package org.lanlatro.nativeaudio;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * The launcher: a WebView on the site, whose pages play and download books through the
 * {@code NativeAudio} bridge.
 */
public class NativeAudioActivity extends Activity {

    private WebView webView;
    private ListenableFuture<MediaController> controllerFuture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script sees this object as window.NativeAudio, and only the methods marked
        // @JavascriptInterface are reachable from it.
        webView.addJavascriptInterface(new Bridge(), "NativeAudio");
        setContentView(webView);
        // The start URL is loaded only on a first creation; when the activity is recreated with
        // saved state it is not reloaded here.
        if (savedInstanceState == null) {
            webView.loadUrl(getString(R.string.start_url));
        }
        // Connecting also starts PlaybackService.
        controllerFuture = new MediaController.Builder(
                this, new SessionToken(this, new ComponentName(this, PlaybackService.class))).buildAsync();
    }

    @Override
    protected void onDestroy() {
        // releaseFuture releases the controller if it has connected, or cancels the pending
        // connection if it has not.
        MediaController.releaseFuture(controllerFuture);
        webView.destroy();
        super.onDestroy();
    }

    /** Called by the page's script on a WebView thread. */
    final class Bridge {

        @JavascriptInterface
        public void play(String bookId, String url, long positionBaseMs, long startPositionMs,
                boolean clearLastBidOnEnded) {
            // PlaybackService reads these two values back under the same keys from the item's
            // metadata extras.
            Bundle extras = new Bundle();
            extras.putLong(PlaybackService.MEDIA_METADATA_POSITION_BASE_MS, positionBaseMs);
            extras.putBoolean(PlaybackService.MEDIA_METADATA_CLEAR_LAST_BID_ON_ENDED, clearLastBidOnEnded);
            MediaItem item = new MediaItem.Builder()
                    .setMediaId(bookId)
                    .setUri(url)
                    .setMediaMetadata(new MediaMetadata.Builder().setExtras(extras).build())
                    .build();
            // The controller lives on the main looper, so the call runs there once it is connected.
            controllerFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    // The listener runs only once the future is done, so this does not block; a
                    // failed connection makes getUnchecked throw here on the main thread.
                    MediaController controller = Futures.getUnchecked(controllerFuture);
                    // setMediaItem replaces whatever was queued, and startPositionMs is an offset
                    // into this file. For example, play("42", url, 3_600_000, 5_000, false) starts
                    // 5 s into the file, and the 3_600_000 base travels only in the extras.
                    controller.setMediaItem(item, startPositionMs);
                    controller.prepare();
                    controller.play();
                }
            }, ContextCompat.getMainExecutor(NativeAudioActivity.this));
        }

        @JavascriptInterface
        public void download(String bookId, String url) {
            // The book id becomes the download id, the same value play uses as the media id.
            // Passing false starts the service as an ordinary service, not a foreground one.
            DownloadService.sendAddDownload(
                    NativeAudioActivity.this,
                    NativeAudioDownloadService.class,
                    new DownloadRequest.Builder(bookId, Uri.parse(url)).build(),
                    false);
        }
    }
}
