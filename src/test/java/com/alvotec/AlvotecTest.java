/*
 * Checks that Base64.encodeToString in this package gives the same text as java.util.Base64, plain
 * and line-broken. It also checks that accumulators built by AccumulatorFactory join chunks into a
 * binary or text Payload and refuse bytes that are not UTF-8.
 */
package com.alvotec;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

public class AlvotecTest {

    @Test
    public void base64MatchesJavaBase64PlainAndChunked() {
        // A fixed seed gives the same bytes on every run, so a failure can be repeated.
        Random r = new Random(7);
        // Lengths 1 to 239 cover every remainder mod 3 and several 76-character MIME lines, which
        // hold 57 bytes each.
        for (int n = 1; n < 240; n++) {
            byte[] b = new byte[n];
            r.nextBytes(b);
            assertEquals(Base64.getEncoder().encodeToString(b), com.alvotec.Base64.encodeToString(b, false));
            assertEquals(Base64.getMimeEncoder().encodeToString(b), com.alvotec.Base64.encodeToString(b, true));
        }
        // Null and empty input both encode to an empty string.
        assertEquals("", com.alvotec.Base64.encodeToString(null, true));
        assertEquals("", com.alvotec.Base64.encodeToString(new byte[0], false));
    }

    @Test
    public void accumulatorsJoinChunksAndRefuseBadUtf8() {
        AccumulatorFactory.Accumulator bin = AccumulatorFactory.create((byte) 2);
        assertTrue(bin.accept(new byte[] {1, 2, 3}));
        assertTrue(bin.accept(new byte[] {4, 5}));
        assertFalse(bin.build().isText());

        AccumulatorFactory.Accumulator text = AccumulatorFactory.create((byte) 1);
        byte[] hello = "héllo ".getBytes(StandardCharsets.UTF_8);
        // While a two-byte character is split between chunks, build returns null.
        assertTrue(text.accept(Arrays.copyOfRange(hello, 0, 2))); // "h" and half of "é"
        assertNull(text.build());
        assertTrue(text.accept(Arrays.copyOfRange(hello, 2, hello.length)));
        // The bad byte is refused, but the text already taken is kept, and later chunks are still
        // added.
        assertFalse(text.accept(new byte[] {(byte) 0xFF}));
        assertTrue(text.accept("world".getBytes(StandardCharsets.UTF_8)));
        Payload p = text.build();
        assertTrue(p.isText());
        assertEquals("héllo world", p.getText());
    }
}
