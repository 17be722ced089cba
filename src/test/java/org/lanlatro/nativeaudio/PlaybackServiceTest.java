package org.lanlatro.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Connects MediaControllers to a bound PlaybackService and checks the service's behaviour against
 * local silent MP3s. It checks request headers and the playback notification, and how book
 * positions are mirrored into the site's a_pos_ and a_lastbid cookies. It also covers the 15 s
 * seek commands, refusal of skip and unknown commands, cleanup when the task is removed, and
 * playback from the download cache with the server stopped. Positions are read from the service's
 * own player and time is moved with TestHost.advance, so the numbers checked are exact. Book items
 * are built the way the activity's bridge builds them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Custom session commands matched by action string; the service offers these two to
     * controllers.
     */
    private static final SessionCommand SEEK_BACK_15 =
            new SessionCommand("org.lanlatro.nativeaudio.SEEK_BACK_15", Bundle.EMPTY);
    private static final SessionCommand SEEK_FORWARD_15 =
            new SessionCommand("org.lanlatro.nativeaudio.SEEK_FORWARD_15", Bundle.EMPTY);

    @Rule public final TestHost host = new TestHost();

    @Before
    public void serveBooks() {
        host.files.put("/book.mp3", TestHost.silentMp3(30));
        host.files.put("/short.mp3", TestHost.silentMp3(2));
    }

    /**
     * Builds an item the same way NativeAudioActivity's bridge does, with the book id as media id
     * and both values in the metadata extras.
     */
    private MediaItem book(String bookId, String path, long positionBaseMs, boolean clearLastBidOnEnded) {
        Bundle extras = new Bundle();
        extras.putLong(PlaybackService.MEDIA_METADATA_POSITION_BASE_MS, positionBaseMs);
        extras.putBoolean(PlaybackService.MEDIA_METADATA_CLEAR_LAST_BID_ON_ENDED, clearLastBidOnEnded);
        return new MediaItem.Builder().setMediaId(bookId).setUri(host.url(path))
                .setMediaMetadata(new MediaMetadata.Builder().setExtras(extras).build()).build();
    }

    private static void play(MediaController controller, MediaItem item, long startPositionMs, int state)
            throws InterruptedException {
        controller.setMediaItem(item, startPositionMs);
        controller.prepare();
        controller.play();
        // Returns only once the player reports the expected state, READY or ENDED.
        TestHost.waitFor(() -> controller.getPlaybackState() == state);
    }

    /** The service's own player: a controller's position is only its estimate. */
    private Player player() {
        // onGetSession does not look at its controller argument here, so null gets the single
        // session.
        return host.service.get().onGetSession(null).getPlayer();
    }

    private static String siteCookies() {
        return CookieManager.getInstance().getCookie("https://audiobooks.example");
    }

    private static int result(MediaController controller, SessionCommand command) throws Exception {
        var future = controller.sendCustomCommand(command, Bundle.EMPTY);
        // After the future completes, another 50 ms lets the effects of the command reach the
        // player before positions are read.
        TestHost.waitFor(future::isDone);
        TestHost.advance(50);
        return future.get().resultCode;
    }

    @Test
    public void playsWithRefererAndCookiesUnderTheMediaNotification() throws Exception {
        CookieManager.getInstance().setCookie(host.url("/"), "session=s1");
        MediaController controller = host.connect();

        // An item made with fromUri has no media id, so no book cookie is involved.
        play(controller, MediaItem.fromUri(host.url("/book.mp3")), 0, Player.STATE_READY);
        long start = player().getCurrentPosition();
        TestHost.advance(2_000);

        // The player's clock follows the main looper's simulated time, so 2 000 ms of advance
        // moves the position by exactly that much.
        assertEquals(start + 2_000, player().getCurrentPosition());
        assertEquals("https://audiobooks.example/", host.requests.get(0).getFirst("Referer"));
        assertEquals("session=s1", host.requests.get(0).getFirst("Cookie"));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The service posts its media notification under id 1001 on its own playback channel.
        assertEquals("lanlatro_native_audio_playback",
                shadowOf(notifications).getNotification(1001).getChannelId());
    }

    @Test
    public void mirrorsTheBookPositionIntoSiteCookiesOnReadySeekTimerAndPause() throws Exception {
        MediaController controller = host.connect();

        play(controller, book("7", "/book.mp3", 1_000_000L, false), 5_000, Player.STATE_READY);
        // A base of 1_000_000 plus a start of 5_000 is 1_005_000 ms, which is 1005 s, written
        // together with a_lastbid once playback is ready.
        assertTrue(siteCookies(), siteCookies().contains("a_pos_7=1005; a_lastbid=7"));
        controller.seekTo(20_000);
        TestHost.advance(50);
        // After the seek the cookie holds 1_000_000 + 20_000 = 1_020_000 ms, that is 1020.
        assertTrue(siteCookies(), siteCookies().contains("a_pos_7=1020;"));
        TestHost.advance(10_000);
        // Ten more seconds of playing pass the periodic save, which replaces 1020 with a later
        // second.
        assertFalse(siteCookies(), siteCookies().contains("a_pos_7=1020;"));
        controller.pause();
        TestHost.advance(50);
        // Pausing saves too; seconds are (base + position) / 1000, with integer division dropping
        // the remainder.
        long expected = (1_000_000L + player().getCurrentPosition()) / 1000;
        assertTrue(siteCookies(), siteCookies().contains("a_pos_7=" + expected + ";"));
    }

    @Test
    public void anEndedBookClearsLastBidOnlyWhenFlagged() throws Exception {
        MediaController controller = host.connect();

        play(controller, book("8", "/short.mp3", 0, true), 0, Player.STATE_ENDED);
        assertTrue(siteCookies(), siteCookies().contains("a_pos_8="));
        // The book ran to its end with the clear flag set, so its position is kept but a_lastbid
        // is removed.
        assertFalse(siteCookies(), siteCookies().contains("a_lastbid=8"));
        play(controller, book("9", "/short.mp3", 0, false), 0, Player.STATE_ENDED);
        // Without the flag, an ended book leaves a_lastbid pointing at it.
        assertTrue(siteCookies(), siteCookies().contains("a_lastbid=9"));
    }

    @Test
    public void anItemWithNoMediaIdSavesNothing() throws Exception {
        MediaController controller = host.connect();

        play(controller, MediaItem.fromUri(host.url("/book.mp3")), 5_000, Player.STATE_READY);
        TestHost.advance(11_000);
        controller.pause();
        TestHost.advance(50);
        // getCookie returns null when the site has no cookies at all: no ready, timer or pause
        // save wrote any.
        assertNull(siteCookies());
    }

    @Test
    public void lockScreenButtonsSeek15sWithinTheItem() throws Exception {
        MediaController controller = host.connect();
        play(controller, book("7", "/book.mp3", 0, false), 20_000, Player.STATE_READY);
        controller.pause();
        TestHost.advance(50);
        long paused = player().getCurrentPosition();

        assertEquals(SessionResult.RESULT_SUCCESS, result(controller, SEEK_BACK_15));
        // The back command moves exactly 15 s, from about 20 s to about 5 s.
        assertEquals(paused - 15_000, player().getCurrentPosition());
        result(controller, SEEK_BACK_15);
        // From about 5 s, a second back would go below zero, so the position stops at 0.
        assertEquals(0, player().getCurrentPosition());
        controller.seekTo(20_000);
        TestHost.advance(50);
        assertEquals(SessionResult.RESULT_SUCCESS, result(controller, SEEK_FORWARD_15));
        // From 20 s in a 30 s file, forward would pass the end, so it stops at the duration, give
        // or take 1 ms.
        assertEquals(player().getDuration(), player().getCurrentPosition(), 1);

        // The session hands the controller an unknown action, which the service refuses.
        SessionCommand unknown = new SessionCommand("org.lanlatro.nativeaudio.UNKNOWN", Bundle.EMPTY);
        MediaSession session = host.service.get().onGetSession(null);
        // The test grants the unknown command to its own controller, not to the notification's, so
        // the refusal below must come from the service's handler.
        session.setAvailableCommands(testController(session),
                new SessionCommands.Builder().add(unknown).build(), controller.getAvailableCommands());
        TestHost.advance(50);
        assertEquals(SessionResult.RESULT_ERROR_NOT_SUPPORTED, result(controller, unknown));
    }

    /**
     * Returns the first connected controller that is not the media notification's; in these tests
     * that is the one made by TestHost.connect.
     */
    private static MediaSession.ControllerInfo testController(MediaSession session) {
        for (MediaSession.ControllerInfo info : session.getConnectedControllers()) {
            if (!session.isMediaNotificationController(info)) return info;
        }
        throw new AssertionError("no controller");
    }

    @Test
    public void skipToItemCommandsAreWithheldAndRefused() throws Exception {
        MediaController controller = host.connect();
        controller.setMediaItems(List.of(
                book("1", "/book.mp3", 0, false), book("2", "/book.mp3", 0, false)));
        controller.prepare();
        TestHost.waitFor(() -> controller.getPlaybackState() == Player.STATE_READY);

        int[] skips = {Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_DEFAULT_POSITION};
        // None of the skip or default-position commands is offered to controllers, while play and
        // pause are.
        for (int skip : skips) assertFalse(controller.isCommandAvailable(skip));
        assertTrue(controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));

        MediaSession session = host.service.get().onGetSession(null);
        session.setAvailableCommands(testController(session), SessionCommands.EMPTY,
                new Player.Commands.Builder().addAllCommands().build());
        TestHost.advance(50);
        assertTrue(controller.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM));
        controller.seekToNextMediaItem();
        TestHost.advance(200);
        // The current item is still the first one, so the skip had no effect.
        assertEquals("1", player().getCurrentMediaItem().mediaId);
    }

    @Test
    public void removingTheTaskSavesStopsAndClears() throws Exception {
        MediaController controller = host.connect();
        play(controller, book("5", "/book.mp3", 0, false), 0, Player.STATE_READY);
        TestHost.advance(3_000);

        // Called directly, as the system would when the app's task is swiped away.
        host.service.get().onTaskRemoved(new Intent());

        // After 3 s from 0 with base 0, the saved position is 3_000 ms, that is 3.
        assertTrue(siteCookies(), siteCookies().contains("a_pos_5=3;"));
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(0, player().getMediaItemCount());
        // Besides saving the position, the service stopped and cleared its player and stopped
        // itself.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void aDownloadedBookPlaysWithItsServerGone() throws Exception {
        // The book is downloaded through OfflineSupport's manager directly, with no download
        // service involved.
        OfflineSupport.ensureInit(host.app);
        OfflineSupport.downloadManager().addDownload(
                new DownloadRequest.Builder("3", Uri.parse(host.url("/book.mp3"))).build());
        OfflineSupport.downloadManager().resumeDownloads();
        host.waitForCached("/book.mp3");
        host.stopServer();
        // Clearing the request log after stopping the server means any later request would show up
        // in it.
        host.requests.clear();
        MediaController controller = host.connect();

        play(controller, book("3", "/book.mp3", 0, false), 0, Player.STATE_READY);
        long start = player().getCurrentPosition();
        TestHost.advance(2_000);

        assertEquals(start + 2_000, player().getCurrentPosition());
        // No request reached the server, so the whole book was read from the cache.
        assertTrue(host.requests.isEmpty());
    }
}
