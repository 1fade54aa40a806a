/*
 * Gathers incoming byte chunks into one Payload. create picks a binary or a UTF-8 text accumulator
 * by type code, callers feed chunks through accept, and build is called at the end. The binary
 * accumulator keeps each chunk and joins them in order. The text accumulator decodes each chunk as
 * it arrives and carries an unfinished trailing character into the next chunk. It reports invalid
 * UTF-8 by returning false from accept.
 */
package com.alvotec;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

class AccumulatorFactory {

    // type 2 collects binary chunks, anything else collects UTF-8 text
    static Accumulator create(byte type) {
        return type == 2 ? new BytesAccumulator() : new Utf8Accumulator();
    }

    interface Accumulator {
        //returns false if the bytes could not be taken in (e.g. invalid UTF-8)
        boolean accept(byte[] bytes);

        Payload build();
    }

    static class BytesAccumulator implements Accumulator {

        /**
         * Sum of all chunk lengths, so build can size the result array in a single allocation.
         */
        private int totalLength = 0;

        private List<byte[]> chunks = new ArrayList<byte[]>();

        @Override
        public Payload build() {
            byte[] bytes = new byte[totalLength];
            int copyTo = 0;
            for (int i = 0; i < chunks.size(); i++) {
                byte[] src = chunks.get(i);
                System.arraycopy(src, 0, bytes, copyTo, src.length);
                copyTo += src.length;
            }
            return new Payload(bytes);
        }

        @Override
        public boolean accept(byte[] bytes) {
            // The array is stored, not copied, so a caller who changes it before build changes the
            // result.
            chunks.add(bytes);
            totalLength += bytes.length;
            return true;
        }
    }

    static class Utf8Accumulator implements Accumulator {
        /**
         * One decoder per thread, because a CharsetDecoder keeps state between calls; it is also
         * reset before each use.
         */
        private static ThreadLocal<CharsetDecoder> decoders = new ThreadLocal<CharsetDecoder>() {
            protected CharsetDecoder createDecoder() {
                CharsetDecoder r = Charset.forName("UTF8").newDecoder();
                r.onMalformedInput(CodingErrorAction.REPORT);
                r.onUnmappableCharacter(CodingErrorAction.REPORT);
                return r;
            }

            @Override
            protected CharsetDecoder initialValue() {
                return createDecoder();
            }
        };

        private static ThreadLocal<CharsetEncoder> encoders = new ThreadLocal<CharsetEncoder>() {
            protected CharsetEncoder createEncoder() {
                CharsetEncoder r = Charset.forName("UTF8").newEncoder();
                r.onMalformedInput(CodingErrorAction.REPORT);
                r.onUnmappableCharacter(CodingErrorAction.REPORT);
                return r;
            }

            @Override
            protected CharsetEncoder initialValue() {
                return createEncoder();
            }
        };

        /**
         * Undecoded tail of earlier chunks, such as the first two bytes of a three-byte character;
         * it is null when everything so far has decoded.
         */
        private ByteBuffer pendingBuffer;

        private StringBuilder text = new StringBuilder();

        private String decode(byte[] buffer) {
            String result = null;
            try {
                // Joins the pending tail and the new chunk; duplicate reads the tail without
                // moving its position.
                ByteBuffer bb = ByteBuffer.allocate((pendingBuffer == null ? 0 : pendingBuffer.remaining()) + buffer.length);
                if (pendingBuffer != null) bb.put(pendingBuffer.duplicate());
                bb.put(buffer).flip();
                // A multi-byte character split across two chunks is not finished yet: its first
                // bytes wait in pendingBuffer for the next chunk.
                CharBuffer out = CharBuffer.allocate(bb.remaining());
                // With endOfInput false, an incomplete sequence at the end stays in bb instead of
                // counting as an error, while a malformed sequence is an error that is thrown and
                // then caught below.
                CoderResult cr = decoders.get().reset().decode(bb, out, false);
                if (cr.isError()) cr.throwException();
                pendingBuffer = bb.hasRemaining() ? bb : null;
                result = out.flip().toString();
            } catch (CharacterCodingException e) {
                //invalid UTF-8 yields null
            }
            return result;
        }

        @Override
        public Payload build() {
            // Leftover bytes mean the text ended in the middle of a character, so no payload is
            // built and null is returned.
            if (pendingBuffer != null) {
                return null;
            }
            return new Payload(text.toString());
        }

        @Override
        public boolean accept(byte[] bytes) {
            boolean accepted = false;
            // A null result means invalid UTF-8: nothing is appended, and pendingBuffer keeps its
            // earlier value.
            String s = decode(bytes);
            if (s != null) {
                text.append(s);
                accepted = true;
            }
            return accepted;
        }
    }
}
