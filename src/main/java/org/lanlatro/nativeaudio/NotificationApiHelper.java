/*
 * Wraps platform calls that need Android O or later: receiver registration with a flags argument,
 * and notification channel construction. Callers must check the SDK level first, as
 * ensureNotificationChannel does before it calls createChannel.
 */
package org.lanlatro.nativeaudio;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings({"unused", "RedundantSuppression"})
public final class NotificationApiHelper {

    private NotificationApiHelper() {}

    public static void prepare() {}

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static Intent registerReceiverCompat(
            NativeAudioActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
