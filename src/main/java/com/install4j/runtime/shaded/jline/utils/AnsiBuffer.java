/*
 * Collects terminal output as raw bytes in a growable array and only sends them to a stream when
 * writeTo is called. The append methods, and the Appendable view that shares this buffer's array
 * and count, store each char as one byte. The appendUtf8 methods instead encode a char or code
 * point as one to four UTF-8 bytes. Every write first calls ensureCapacity and then advances
 * count, so the bytes in positions 0 to count-1 are always the content. clear resets count and
 * keeps the array so the buffer can be reused.
 */
package com.install4j.runtime.shaded.jline.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte buffer for ANSI output.
 * - characters are stored as single bytes unless written with the appendUtf8 methods
 * - nothing is written to a stream until {@link #writeTo} is called
 *
 */
final class AnsiBuffer {
    /**
     * Grows but never shrinks; positions from count onward are spare capacity and may still hold
     * bytes left over from before a clear.
     */
    private byte[] buf;
    private int count;

    public AnsiBuffer() {
        this(256);
    }

    public AnsiBuffer(final int n) {
        this.buf = new byte[n];
    }

    /**
     * Doubles the array, capped at Integer.MAX_VALUE by working in long, but never allocates less
     * than the requested size. With 256 bytes, a request for 300 gives 512 and a request for 600
     * gives 600; the copy keeps only the first count bytes.
     */
    private void ensureCapacity(int encodedCapacity) {
        if (encodedCapacity > buf.length) {
            final byte[] newArr = new byte[(int) Math.max(Math.min(((long) buf.length) << 1, Integer.MAX_VALUE),
                    (long) encodedCapacity)];
            System.arraycopy(buf, 0, newArr, 0, count);
            buf = newArr;
        }
    }

    /**
     * Writes the two-byte Control Sequence Introducer (ESC followed by '[') that begins an ANSI
     * escape sequence; parameters and the final letter are appended by the caller.
     */
    public final AnsiBuffer csi() {
        ensureCapacity(count + 2);
        buf[count++] = 0x1b;
        buf[count++] = 0x5b;
        return this;
    }

    /**
     * The cast keeps only the low 8 bits, so a char above 0xFF does not round-trip; characters
     * outside ASCII belong in appendUtf8.
     */
    public final AnsiBuffer append(final char c) {
        ensureCapacity(count + 1);
        buf[count++] = (byte) c;
        return this;
    }

    public final AnsiBuffer append(final String s) {
        final int len = s.length();
        ensureCapacity(count + len);
        for (int i = 0; i < len; i++) {
            buf[count++] = (byte) s.charAt(i);
        }
        return this;
    }

    /**
     * Writes the decimal digits without creating a String for values below 1000, which covers
     * typical escape parameters; for example, -42 writes '-' and then recurses with 42 to write
     * '4' and '2'.
     */
    public final AnsiBuffer append(int i) {
        if (i < 0) {
            // Negating Integer.MIN_VALUE overflows back to itself, so this one value is formatted
            // by Integer.toString.
            if (i == Integer.MIN_VALUE) {
                return append(Integer.toString(i));
            }
            append('-');
            i = -i;
            return append(i);
        }
        // 0x30 is the ASCII code of '0', so adding a digit value gives that digit's character.
        if (i < 10) {
            ensureCapacity(count + 1);
            buf[count++] = (byte) (0x30 + i);
        } else if (i < 100) {
            ensureCapacity(count + 2);
            buf[count++] = (byte) (0x30 + i / 10);
            buf[count++] = (byte) (0x30 + i % 10);
        } else if (i < 1000) {
            ensureCapacity(count + 3);
            buf[count++] = (byte) (0x30 + i / 100);
            buf[count++] = (byte) (0x30 + i / 10 % 10);
            buf[count++] = (byte) (0x30 + i % 10);
        } else {
            // Values of 1000 and above take the String path, whose chars are all ASCII, so the
            // byte casts lose nothing.
            append(Integer.toString(i));
        }
        return this;
    }

    /**
     * A char can hold at most 0xFFFF, so it needs at most three bytes; for example, 0xE9 becomes
     * 0xC3 0xA9.
     */
    public final AnsiBuffer appendUtf8(final char c) {
        if (c < 0x80) {
            ensureCapacity(count + 1);
            buf[count++] = (byte) c;
        } else if (c < 0x800) {
            ensureCapacity(count + 2);
            buf[count++] = (byte) (0xc0 | (c >> 6));
            buf[count++] = (byte) (0x80 | (c & 0x3f));
        } else {
            ensureCapacity(count + 3);
            buf[count++] = (byte) (0xe0 | (c >> 12));
            buf[count++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            buf[count++] = (byte) (0x80 | (c & 0x3f));
        }
        return this;
    }

    /**
     * Takes a full code point, so values from 0x10000 up get a four-byte sequence; for example,
     * 0x20AC becomes 0xE2 0x82 0xAC.
     */
    public final AnsiBuffer appendUtf8(final int c) {
        if (c < 0x80) {
            ensureCapacity(count + 1);
            buf[count++] = (byte) c;
        } else if (c < 0x800) {
            ensureCapacity(count + 2);
            buf[count++] = (byte) (0xc0 | (c >> 6));
            buf[count++] = (byte) (0x80 | (c & 0x3f));
        } else if (c < 0x10000) {
            ensureCapacity(count + 3);
            buf[count++] = (byte) (0xe0 | (c >> 12));
            buf[count++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            buf[count++] = (byte) (0x80 | (c & 0x3f));
        } else {
            ensureCapacity(count + 4);
            buf[count++] = (byte) (0xf0 | (c >> 18));
            buf[count++] = (byte) (0x80 | ((c >> 12) & 0x3f));
            buf[count++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            buf[count++] = (byte) (0x80 | (c & 0x3f));
        }
        return this;
    }

    /**
     *
     * @return buffered size
     */
    public final int size() {
        return count;
    }

    /**
     * Only the logical length is reset; the allocated capacity is kept for the next round of
     * appends.
     */
    public final void clear() {
        count = 0;
    }

    /**
     * count is left unchanged, so a second call writes the same bytes again unless clear runs in
     * between.
     */
    public final void writeTo(final OutputStream stream) throws IOException {
        if (count > 0) {
            stream.write(buf, 0, count);
        }
    }

    /**
     * The bytes are decoded as UTF-8, so text written with append matches the original only where
     * every char was below 0x80.
     */
    public final String asString() {
        return new String(buf, 0, count, StandardCharsets.UTF_8);
    }

    public final AppendableView appendable() {
        return new AppendableView();
    }

    /**
     * Lets code that expects an Appendable write straight into this buffer; appends through the
     * view land in the same array and count as the buffer's own methods, and each method returns
     * the view for chaining.
     */
    final class AppendableView implements Appendable {

        private AnsiBuffer owner = AnsiBuffer.this;

        private AppendableView() {
        }

        @Override
        public final Appendable append(CharSequence csq) {
            // Following the Appendable contract, a null sequence is written as the four characters
            // "null".
            if (csq == null) {
                csq = "null";
            }
            final int len = csq.length();
            owner.ensureCapacity(owner.count + len);
            for (int i = 0; i < len; i++) {
                owner.buf[owner.count++] = (byte) csq.charAt(i);
            }
            return this;
        }

        @Override
        public final Appendable append(CharSequence csq, final int start, final int end) {
            if (csq == null) {
                csq = "null";
            }
            // Reserves end - start bytes and copies chars start to end-1, each cut to one byte
            // like the other append methods.
            owner.ensureCapacity(owner.count + (end - start));
            for (int i = start; i < end; i++) {
                owner.buf[owner.count++] = (byte) csq.charAt(i);
            }
            return this;
        }

        @Override
        public final Appendable append(final char c) {
            owner.ensureCapacity(owner.count + 1);
            owner.buf[owner.count++] = (byte) c;
            return this;
        }
    }
}
