/*
 * Static one-line wrappers forwarding to platform calls: reading bytes or total length from a
 * MediaParser.InputReader, building a Notification.Builder with a channel id, and casting an
 * Object to InputReader.
 */
package androidx.tracing;

import android.app.Notification;
import android.content.Context;
import android.media.MediaParser;

import java.io.IOException;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length)
            throws IOException {
        // Returns whatever the reader's read returns and passes any IOException straight to the
        // caller.
        return inputReader.read(buffer, offset, length);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static MediaParser.InputReader m(Object value) {
        // A non-null value that is not an InputReader throws ClassCastException, while null passes
        // through as null.
        return (MediaParser.InputReader) value;
    }
}
