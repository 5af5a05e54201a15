/*
 * Checks, with no network or server, the helpers the account code rests on. codecHelpers and
 * aesRoundTrip cover hashing, hex conversion, gzip of a body read at an offset inside a larger
 * buffer, and AES in both forms: string key with text, and byte key with a framed buffer. The last
 * two tests pin the detail time format and that observers are called on the main thread, only once
 * its looper runs.
 */
package com.melbevia;

import android.os.Looper;

import com.melbevia.uiobserver.IUiObserver;
import com.melbevia.uiobserver.UiObserverManager;
import com.melbevia.util.Aes;
import com.melbevia.util.TimeUtil;
import com.melbevia.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the account part rests on: the codec helpers of a network frame and the stored login,
 * observers, and the time formats. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    @Test
    public void codecHelpers() {
        // Shows MD5 yields a 32-character lowercase hex string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.MD5("abc"));
        byte[] b = {0, 1, (byte) 0xab, (byte) 0xff, 0x7f};
        // Bytes above 0x7f come out as two digits with no sign extension, and small values keep
        // their leading zero.
        assertEquals("0001abff7f", Util.bytesToHex(b));
        // Uppercase digits parse too, so the round trip doesn't depend on case.
        assertArrayEquals(b, Util.hexStringToByteArray("0001ABFF7F"));

        byte[] text = "一个进度 progress".getBytes();
        byte[] z = Util.gzip(text);
        // Three zero bytes come before the gzip data, and ungzip gets the offset and length, so
        // only the body is read.
        byte[] framed = new byte[z.length + 3];         // the body sits after a head in the frame
        System.arraycopy(z, 0, framed, 3, z.length);
        assertArrayEquals(text, Util.ungzip(framed, 3, z.length));
        // Input that isn't gzip and a stream cut in half both give null, not an exception.
        assertNull(Util.ungzip(text, 0, text.length));  // not gzip
        assertNull(Util.ungzip(z, 0, z.length / 2));    // cut short

        // isNum11 accepts exactly eleven digits; ten digits, a letter or null all fail.
        assertTrue(Util.isNum11("13800138000"));
        assertFalse(Util.isNum11("1380013800"));
        assertFalse(Util.isNum11("1380013800a"));
        assertFalse(Util.isNum11(null));
    }

    @Test
    public void aesRoundTrip() throws Exception {
        String key = Util.MD5("secret1");               // a password's MD5 hex is a 16-byte key
        String enc = Aes.encrypt("{\"phone\":\"13800138000\"}", key);
        assertNotEquals(enc, Aes.encrypt("{\"phone\":\"13800138000\"}", key)); // a fresh IV each time
        assertEquals("{\"phone\":\"13800138000\"}", Aes.decrypt(enc, key));
        // A wrong key only has to fail to restore the text; neither an exception nor null is
        // required.
        assertNotEquals("{\"phone\":\"13800138000\"}", Aes.decrypt(enc, Util.MD5("wrong")));
        // Empty input decrypts to null.
        assertNull(Aes.decrypt("", key));

        // The byte form takes raw key bytes: the hex digest turned back into 16 bytes.
        byte[] sk = Util.hexStringToByteArray(Util.MD5("session"));
        byte[] data = Aes.encrypt(new byte[]{1, 2, 3}, sk);
        byte[] framed = new byte[data.length + 5];
        System.arraycopy(data, 0, framed, 5, data.length);
        // Decryption reads from offset 5 to the end of the buffer, skipping the five leading
        // bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, Aes.decrypt(framed, 5, sk));
    }

    @Test
    public void detailTimesShowTheAfternoonHour() {
        long t = new GregorianCalendar(2024, Calendar.MAY, 6, 14, 5).getTimeInMillis();
        assertEquals("2024-05-06 14:05", TimeUtil.getTimeDetailStrFromMillSecs(t));
        // The seconds form must match the milliseconds form once the milliseconds are dropped; an
        // hour of 14 catches a 12-hour format.
        assertEquals("2024-05-06 14:05", TimeUtil.getTimeDetailStrFromSecs(t / 1000));
    }

    @Test
    public void observersGetEventsOnTheMainThread() throws Exception {
        final List<String> got = new ArrayList<>();
        // Each delivery is recorded as name, flag and data, so "a", true and [1] give atrue[1].
        IUiObserver o = (ev, ok, data) -> {
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            got.add(ev + ok + Arrays.toString(data));
        };
        UiObserverManager m = UiObserverManager.getInstance();
        m.registerEvent(new String[]{"a", "b"}, o);
        m.registerEvent("a", o);                        // once only
        // join makes sure the dispatch from the background thread has finished before the looper
        // runs.
        Thread t = new Thread(() -> m.dispatchEvent("a", true, new Object[]{1}));
        t.start();
        t.join();
        m.dispatchEvent("c", true, null);               // nobody listens
        assertTrue(got.isEmpty());                      // not before the main looper runs
        shadowOf(Looper.getMainLooper()).idle();
        // One entry only: registering "a" twice and dispatching unheard "c" added nothing.
        assertEquals(Arrays.asList("atrue[1]"), got);

        m.dispatchEvent("b", false, null);
        m.unregisterEvent("b", o);                      // unregistered before delivery
        shadowOf(Looper.getMainLooper()).idle();
        // The size stays 1, so unregistering drops even a delivery already queued.
        assertEquals(1, got.size());
    }
}
