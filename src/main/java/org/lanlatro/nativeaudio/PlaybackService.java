/*
 * Runs a background media service that streams audio through ExoPlayer, exposes it to system
 * controllers through a MediaSession, and keeps the listening position in WebView cookies.
 * onCreate builds the data source chain (offline cache if available, otherwise network requests
 * carrying a Referer and WebView cookies), then the player, then a session with two custom
 * 15-second seek buttons, and finally starts a 10-second save loop on the main looper. Positions
 * are also saved on player listener events, on task removal and on destroy. All of these share the
 * player field, which is null after onDestroy, so both the save and the seek methods check it
 * first. Session callbacks refuse unknown controllers and strip skip-to-item commands.
 */
package org.lanlatro.nativeaudio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

public class PlaybackService extends MediaSessionService {

    /**
     * onCustomCommand matches customAction against these same constants, so each button's command
     * and its handler stay tied to one string.
     */
    private static final String CUSTOM_ACTION_SEEK_BACK_15 = "org.lanlatro.nativeaudio.SEEK_BACK_15";
    private static final String CUSTOM_ACTION_SEEK_FORWARD_15 = "org.lanlatro.nativeaudio.SEEK_FORWARD_15";
    /**
     * One 15-second step is used both for the player's built-in seek back/forward increments and
     * for the custom buttons' offset, so both paths move by the same amount.
     */
    private static final long LOCK_SCREEN_SEEK_INCREMENT_MS = 15_000;

    private static final String TAG = "Playback";
    private static final String REFERER = "https://audiobooks.example/";
    private static final String SITE_URL = "https://audiobooks.example";
    /**
     * 2,592,000 seconds is 30 days, the lifetime of each per-book position cookie.
     */
    private static final int POSITION_COOKIE_MAX_AGE_SEC = 2_592_000;
    /**
     * 259,200 seconds is 3 days, the lifetime of the last-book cookie, refreshed on every save.
     */
    private static final int LAST_BOOK_COOKIE_MAX_AGE_SEC = 259_200;
    private static final long POSITION_SAVE_INTERVAL_MS = 10_000L;
    private static final String MEDIA_NOTIFICATION_CHANNEL_ID = "lanlatro_native_audio_playback";
    private static final int MEDIA_NOTIFICATION_ID = 1001;
    /**
     * Extras keys read from a MediaItem's metadata: a base offset added to the player position,
     * and a flag that clears the last-book cookie when playback ends; package-visible so other
     * classes here can set them.
     */
    static final String MEDIA_METADATA_POSITION_BASE_MS = "org.lanlatro.nativeaudio.POSITION_BASE_MS";
    static final String MEDIA_METADATA_CLEAR_LAST_BID_ON_ENDED =
            "org.lanlatro.nativeaudio.CLEAR_LAST_BID_ON_ENDED";

    /**
     * Created in onCreate and set to null in onDestroy; every method touching it checks for null
     * because saves and seeks can arrive after release.
     */
    private ExoPlayer player;
    private MediaSession mediaSession;
    /**
     * Bound to the main looper, the thread onCreate runs on and built the player on, so periodic
     * saves read the player from that same thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionCommand seekBack15Command;
    private SessionCommand seekForward15Command;

    /**
     * Re-posts itself after each save, giving one save every 10 seconds until onDestroy removes
     * the callback; the first run is posted at the end of onCreate.
     */
    private final Runnable positionSaverRunnable = new Runnable() {
        @Override
        public void run() {
            saveCurrentPositionToCookies();
            handler.postDelayed(this, POSITION_SAVE_INTERVAL_MS);
        }
    };

    /**
     * Saves on seeks and item changes, play/pause toggles, and on reaching READY or ENDED, so the
     * cookie follows user actions between timed saves.
     */
    private final Player.Listener positionSaveListener = new Player.Listener() {
        @Override
        public void onPositionDiscontinuity(
                @NonNull Player.PositionInfo oldPosition,
                @NonNull Player.PositionInfo newPosition,
                int reason
        ) {
            saveCurrentPositionToCookies();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            saveCurrentPositionToCookies();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // The ENDED save is what lets saveCurrentPositionToCookies clear the last-book cookie
            // once a flagged book finishes.
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
                saveCurrentPositionToCookies();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the notification channel and provider before the player and session that will
        // drive the notification are built.
        configureMediaNotification();

        // 15-second connect and read timeouts; cross-protocol redirects are allowed so an http to
        // https redirect (or the reverse) is followed rather than failing.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("AknigaNativeAudio/1")
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(15_000)
                .setAllowCrossProtocolRedirects(true);

        // Adds Referer header and WebView cookies to each request
        ResolvingDataSource.Factory resolving = new ResolvingDataSource.Factory(http, new ResolvingDataSource.Resolver() {
            @Override
            public DataSpec resolveDataSpec(DataSpec dataSpec) {
                // Copies the existing headers so they are kept; the put then overrides any Referer
                // already present, and withRequestHeaders returns a new DataSpec with the merged
                // map.
                Map<String, String> headers = new HashMap<>(dataSpec.httpRequestHeaders);
                headers.put("Referer", REFERER);

                // Cookies are looked up per request URI, so each request carries whatever WebView
                // holds for that URI at that moment.
                String cookie = CookieManager.getInstance().getCookie(dataSpec.uri.toString());
                // A null or empty result means no cookies; the header is left out rather than sent
                // empty.
                if (cookie != null && !cookie.isEmpty()) {
                    headers.put("Cookie", cookie);
                }

                return dataSpec.withRequestHeaders(headers);
            }
        });

        // DefaultDataSource handles local URIs (files, assets, content) itself and hands http(s)
        // URIs to the resolving factory above.
        DataSource.Factory networkFactory = new DefaultDataSource.Factory(this, resolving);

        // Prefer the offline cache factory when available; otherwise use the network factory.
        DataSource.Factory dataSourceFactory;
        // The cache factory is used only when ensureInit returns true and cacheReadOnlyFactory is
        // non-null; any Throwable, errors included, falls back to the network factory so the
        // player can still be built.
        try {
            dataSourceFactory = OfflineSupport.ensureInit(getApplicationContext())
                    ? OfflineSupport.cacheReadOnlyFactory() : null;
            if (dataSourceFactory == null) dataSourceFactory = networkFactory;
        } catch (Throwable t) { dataSourceFactory = networkFactory; }

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

        // Build the exoPlayer

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setSeekBackIncrementMs(LOCK_SCREEN_SEEK_INCREMENT_MS)
                .setSeekForwardIncrementMs(LOCK_SCREEN_SEEK_INCREMENT_MS)
                .build();

        // Passing true lets ExoPlayer request and abandon audio focus itself; speech content type
        // marks the stream as spoken word.
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .setUsage(C.USAGE_MEDIA)
                        .build(),
                true // handle audio focus
        );

        // Pauses when audio becomes noisy (headphones unplugged); network wake mode keeps CPU and
        // Wi-Fi awake while streaming in the background.
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(positionSaveListener);
        // Built once and shared: the same objects are granted in onConnect and attached to the
        // custom layout buttons.
        seekBack15Command = new SessionCommand(CUSTOM_ACTION_SEEK_BACK_15, Bundle.EMPTY);
        seekForward15Command = new SessionCommand(CUSTOM_ACTION_SEEK_FORWARD_15, Bundle.EMPTY);

        CommandButton seekBackButton = new CommandButton.Builder()
                .setSessionCommand(seekBack15Command)
                .setIconResId(R.drawable.ic_replay_15)
                .setDisplayName(getString(R.string.media_seek_back_15))
                .build();
        CommandButton seekForwardButton = new CommandButton.Builder()
                .setSessionCommand(seekForward15Command)
                .setIconResId(R.drawable.ic_forward_15)
                .setDisplayName(getString(R.string.media_seek_forward_15))
                .build();

        mediaSession =
                new MediaSession.Builder(this, player)
                        .setId("lanlatro-native-audio")
                        .setSessionActivity(createSessionActivityPendingIntent())
                        .setCustomLayout(ImmutableList.of(seekBackButton, seekForwardButton))
                        .setCallback(
                                new MediaSession.Callback() {
                                    @NonNull
                                    @Override
                                    public MediaSession.ConnectionResult onConnect(
                                            @NonNull MediaSession session,
                                            @NonNull MediaSession.ControllerInfo controller
                                    ) {
                                        // A rejected controller gets no connection at all, neither
                                        // commands nor state.
                                        if (!isAllowedController(session, controller)) {
                                            return MediaSession.ConnectionResult.reject();
                                        }
                                        // Grants the default session commands plus the two custom
                                        // seeks, and the player commands minus the skip commands.
                                        return MediaSession.ConnectionResult.accept(
                                                MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                                                        .buildUpon()
                                                        .add(seekBack15Command)
                                                        .add(seekForward15Command)
                                                        .build(),
                                                getLockScreenPlayerCommands()
                                        );
                                    }

                                    @Override
                                    public int onPlayerCommandRequest(
                                            @NonNull MediaSession session,
                                            @NonNull MediaSession.ControllerInfo controller,
                                            int playerCommand
                                    ) {
                                        // Refuses skip commands again at call time, so a
                                        // controller that sends one despite not being granted it
                                        // still gets NOT_SUPPORTED.
                                        if (isSkipToItemCommand(playerCommand)) {
                                            return SessionResult.RESULT_ERROR_NOT_SUPPORTED;
                                        }
                                        return MediaSession.Callback.super.onPlayerCommandRequest(
                                                session,
                                                controller,
                                                playerCommand
                                        );
                                    }

                                    @NonNull
                                    @Override
                                    public ListenableFuture<SessionResult> onCustomCommand(
                                            @NonNull MediaSession session,
                                            @NonNull MediaSession.ControllerInfo controller,
                                            @NonNull SessionCommand customCommand,
                                            @NonNull Bundle args
                                    ) {
                                        // Unknown custom actions get NOT_SUPPORTED instead of an
                                        // exception.
                                        if (CUSTOM_ACTION_SEEK_BACK_15.equals(customCommand.customAction)) {
                                            seekRelative(-LOCK_SCREEN_SEEK_INCREMENT_MS);
                                            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                                        }
                                        if (CUSTOM_ACTION_SEEK_FORWARD_15.equals(customCommand.customAction)) {
                                            seekRelative(LOCK_SCREEN_SEEK_INCREMENT_MS);
                                            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                                        }
                                        return Futures.immediateFuture(
                                                new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED)
                                        );
                                    }
                                }
                        )
                        .build();
        // The first save runs after onCreate returns, on the next pass of the main loop.
        handler.post(positionSaverRunnable);
    }

    /**
     * Clamps the target to [0, duration]: at 8,000 ms, back 15,000 gives -7,000, clamped to 0; at
     * 590,000 of 600,000, forward gives 605,000, clamped to 600,000. An unknown or non-positive
     * duration skips the upper clamp, and an unset position counts as 0.
     */
    private void seekRelative(long offsetMs) {
        if (player == null) return;

        long currentPosition = player.getCurrentPosition();
        if (currentPosition == C.TIME_UNSET) {
            currentPosition = 0L;
        }

        long duration = player.getDuration();
        long targetPosition = currentPosition + offsetMs;
        if (targetPosition < 0L) {
            targetPosition = 0L;
        }
        if (duration != C.TIME_UNSET && duration > 0L && targetPosition > duration) {
            targetPosition = duration;
        }

        player.seekTo(targetPosition);
    }

    private void configureMediaNotification() {
        // Notification channels exist only on API 26 and up; older versions skip this block. Low
        // importance posts without sound, and the badge is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    MEDIA_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.media_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }

        DefaultMediaNotificationProvider notificationProvider =
                new DefaultMediaNotificationProvider.Builder(this)
                        .setNotificationId(MEDIA_NOTIFICATION_ID)
                        .setChannelId(MEDIA_NOTIFICATION_CHANNEL_ID)
                        .setChannelName(R.string.media_notification_channel_name)
                        .build();
        // Small icon shown in the status bar for the media notification.
        notificationProvider.setSmallIcon(R.drawable.ic_notification_icon);
        setMediaNotificationProvider(notificationProvider);
    }

    private PendingIntent createSessionActivityPendingIntent() {
        // SINGLE_TOP with CLEAR_TOP brings an existing activity to the front and drops those above
        // it instead of stacking a new one; UPDATE_CURRENT replaces extras of an existing
        // PendingIntent with request code 0.
        Intent activityIntent = new Intent(this, NativeAudioActivity.class)
                .setPackage(getPackageName())
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, /* requestCode= */ 0, activityIntent, flags);
    }

    private boolean isAllowedController(
            @NonNull MediaSession session,
            @NonNull MediaSession.ControllerInfo controller
    ) {
        // Accepts this app, trusted controllers, the media notification, Automotive and Auto
        // companion controllers; any other app is refused.
        return getPackageName().equals(controller.getPackageName())
                || controller.isTrusted()
                || session.isMediaNotificationController(controller)
                || session.isAutomotiveController(controller)
                || session.isAutoCompanionController(controller);
    }

    @NonNull
    private Player.Commands getLockScreenPlayerCommands() {
        // Removes five commands, the same list isSkipToItemCommand checks; the two must be kept in
        // sync.
        return MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                .buildUpon()
                // Do not expose skip-to-item / skip buttons.
                .remove(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_TO_NEXT)
                .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .build();
    }

    /**
     * True for exactly the five commands removed in getLockScreenPlayerCommands.
     */
    private boolean isSkipToItemCommand(int playerCommand) {
        return playerCommand == Player.COMMAND_SEEK_TO_DEFAULT_POSITION
                || playerCommand == Player.COMMAND_SEEK_TO_PREVIOUS
                || playerCommand == Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                || playerCommand == Player.COMMAND_SEEK_TO_NEXT
                || playerCommand == Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Returns the same session to every controller; access is decided in onConnect.
        return mediaSession;
    }

    /**
     * Ignores the incoming flag and always passes true, so every notification update asks Media3
     * to keep the service in the foreground.
     */
    @Override
    public void onUpdateNotification(@NonNull MediaSession mediaSession, boolean startInForegroundRequired) {
        // Always request a foreground start for the notification
        super.onUpdateNotification(mediaSession, /* startInForegroundRequired= */ true);
    }

    @Override
    public void onDestroy() {
        // Stops the timer first so no timed save runs after the player is nulled, then takes a
        // final save while the player still holds its position.
        handler.removeCallbacks(positionSaverRunnable);
        saveCurrentPositionToCookies();
        // The session wraps the player, so it is released first, then the listener is removed and
        // the player released.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (player != null) {
            player.removeListener(positionSaveListener);
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task ends playback: the position is saved before stop and clearMediaItems
        // reset it, and stopSelf leads to onDestroy, whose save then finds no media item and
        // returns.
        Log.i(TAG, "onTaskRemoved: stopping playback and service");
        saveCurrentPositionToCookies();
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
        stopSelf();
    }

    /**
     * Writes the position cookie and updates or deletes the last-book cookie, then flushes.
     */
    private void saveCurrentPositionToCookies() {
        if (player == null) return;

        MediaItem mediaItem = player.getCurrentMediaItem();
        // mediaId serves as the book id in cookie names; items without one are never saved.
        if (mediaItem == null || mediaItem.mediaId == null || mediaItem.mediaId.length() == 0) {
            return;
        }

        long positionMs = player.getCurrentPosition();
        // Treated as a finished book only when the player has ended and the item carries the clear
        // flag.
        boolean endedBook = player.getPlaybackState() == Player.STATE_ENDED
                && shouldClearLastBidOnEnded(mediaItem);
        // An unset or zero position is skipped unless the book ended with the flag, so that case
        // can still delete the last-book cookie.
        if (positionMs == C.TIME_UNSET || positionMs <= 0L) {
            if (!endedBook) return;
        }

        CookieManager cookieManager = CookieManager.getInstance();
        String bid = mediaItem.mediaId;

        if (positionMs != C.TIME_UNSET && positionMs > 0L) {
            // Whole seconds of (base + position), truncated: base 3,600,000 and position 125,400
            // give 3,725.
            long bookPositionSec = Math.max(0L,
                    (getPositionBaseMs(mediaItem) + positionMs) / 1000L);
            cookieManager.setCookie(
                    SITE_URL,
                    "a_pos_" + bid + "=" + bookPositionSec
                            + "; Path=/; Max-Age=" + POSITION_COOKIE_MAX_AGE_SEC + "; Secure"
            );
        }

        // Max-Age=0 deletes a_lastbid at once for a finished flagged book; otherwise a_lastbid is
        // rewritten with a fresh 3-day lifetime.
        if (endedBook) {
            cookieManager.setCookie(
                    SITE_URL,
                    "a_lastbid=; Path=/; Max-Age=0; Secure"
            );
        } else {
            cookieManager.setCookie(
                    SITE_URL,
                    "a_lastbid=" + bid + "; Path=/; Max-Age=" + LAST_BOOK_COOKIE_MAX_AGE_SEC + "; Secure"
            );
        }
        // Flushes cookies to persistent storage so they survive the process ending, for example
        // after onTaskRemoved.
        cookieManager.flush();
    }

    /**
     * Missing extras or key give 0; negative values are clamped to 0.
     */
    private long getPositionBaseMs(@Nullable MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.mediaMetadata.extras == null) return 0L;
        return Math.max(0L, mediaItem.mediaMetadata.extras.getLong(MEDIA_METADATA_POSITION_BASE_MS, 0L));
    }

    /**
     * Defaults to false when extras or the key are absent.
     */
    private boolean shouldClearLastBidOnEnded(@Nullable MediaItem mediaItem) {
        return mediaItem != null
                && mediaItem.mediaMetadata.extras != null
                && mediaItem.mediaMetadata.extras.getBoolean(MEDIA_METADATA_CLEAR_LAST_BID_ON_ENDED, false);
    }
}
