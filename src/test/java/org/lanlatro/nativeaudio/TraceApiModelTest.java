/*
 * Exercises a set of static helper overloads with a four-byte in-memory MediaParser.InputReader,
 * plain objects and the Robolectric application context, asserting a read count and copied byte, a
 * length, identity and null pass-through, a failed cast, and a built notification's channel id.
 */
package org.lanlatro.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Notification;
import android.media.MediaParser;

import androidx.tracing.Trace$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraceApiModelTest {

    /** What MediaParser hands its extractors: here, four bytes in memory. */
    private static final class BytesReader implements MediaParser.InputReader {
        private final byte[] data = {1, 2, 3, 4};
        /**
         * Index of the next unread byte; starts at 0 and only grows.
         */
        private int position;

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // Clamps to what remains, so at the end it returns 0; from position 3 a request for 3
            // yields 1.
            int count = Math.min(length, data.length - position);
            System.arraycopy(data, position, buffer, offset, count);
            position += count;
            return count;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public long getLength() {
            return data.length;
        }
    }

    @Test
    public void readsMeasuresCastsAndBuildsOnAChannel() throws Exception {
        BytesReader reader = new BytesReader();
        byte[] buffer = new byte[5];

        // From position 0, the three bytes 1, 2, 3 land at buffer[2..4], hence buffer[4] is 3.
        assertEquals(3, Trace$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 2, 3));
        assertEquals(3, buffer[4]);
        // The length stays 4 even after the position moved to 3.
        assertEquals(4L, Trace$$ExternalSyntheticApiModelOutline0.m(reader));
        assertSame(reader, Trace$$ExternalSyntheticApiModelOutline0.m((Object) reader));
        assertNull(Trace$$ExternalSyntheticApiModelOutline0.m((Object) null));
        // A String argument is expected to fail the cast.
        assertThrows(ClassCastException.class, () -> Trace$$ExternalSyntheticApiModelOutline0.m("reader"));
        Notification notification = Trace$$ExternalSyntheticApiModelOutline0
                .m(RuntimeEnvironment.getApplication(), "lanlatro_native_audio_downloads").build();
        assertEquals("lanlatro_native_audio_downloads", notification.getChannelId());
    }
}
