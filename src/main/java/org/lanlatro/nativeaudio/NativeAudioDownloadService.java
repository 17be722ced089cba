/*
 * Runs Media3 offline downloads as a foreground service that shows a progress notification. The
 * DownloadManager comes from OfflineSupport rather than being built here. onCreate registers the
 * minimum-importance channel before the base service starts, and the base service posts its
 * notifications on that channel. A PlatformScheduler lets queued downloads restart through the
 * platform job scheduler.
 */
package org.lanlatro.nativeaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

/** Background service that runs DownloadManager tasks with a foreground notification. */
@UnstableApi
public final class NativeAudioDownloadService extends DownloadService {

    private static final int FOREGROUND_NOTIFICATION_ID = 1002;
    private static final int JOB_ID = 1003;
    static final String CHANNEL_ID = "lanlatro_native_audio_downloads";

    public NativeAudioDownloadService() {
        // The channel name resource is passed to the base class.
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.download_channel_name,
                0 /* no channel description */
        );
    }

    @Override
    public void onCreate() {
        // Registering the channel before super.onCreate fixes its importance at minimum; a later
        // create with the same ID cannot raise it.
        ensureNotificationChannel(getApplicationContext());
        super.onCreate();
    }

    @Override
    protected DownloadManager getDownloadManager() {
        OfflineSupport.ensureInit(getApplicationContext());
        DownloadManager dm = OfflineSupport.downloadManager();
        // If initialization still left no manager, the service fails fast instead of running with
        // none.
        if (dm == null) throw new IllegalStateException("OfflineSupport not initialized");
        return dm;
    }

    @Override
    @Nullable
    protected Scheduler getScheduler() {
        // JOB_ID must not clash with any other JobScheduler job ID in the app.
        return new PlatformScheduler(this, JOB_ID);
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        DownloadNotificationHelper helper = new DownloadNotificationHelper(this, CHANNEL_ID);
        // The two nulls leave the notification with no tap intent and no message text, so it shows
        // only progress.
        return helper.buildProgressNotification(
                this,
                R.drawable.ic_notification_icon,
                null,
                null,
                downloads,
                notMetRequirements);
    }

    public static void ensureNotificationChannel(Context ctx) {
        // Notification channels exist only from Android O onward, so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // An existing channel is left untouched, which keeps any settings already on it.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationApiHelper.prepare();
        NotificationChannel channel = NotificationApiHelper.createChannel(
                CHANNEL_ID,
                ctx.getString(R.string.download_channel_name),
                NotificationManager.IMPORTANCE_MIN
        );
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

}
