/*
 * Holds two byte-level helpers that work on a buffer of linked segments: one cuts a line ending at
 * a known index and drops its terminator, the other matches the buffered bytes against an options
 * trie without consuming them. The trie walk follows the segment chain from the head, using each
 * segment's own data array, start position and limit. It treats a return to the head as the end of
 * the buffered bytes.
 */
package common;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import okio.Buffer;
import okio.Options;
import okio.Segment;

import java.io.EOFException;

public abstract class BufferHelpers {

    /**
     * The sixteen lowercase hex digits as bytes, in digit order, so a value from 0 to 15 can index
     * straight into it.
     */
    public static final byte[] HEX_DIGIT_BYTES;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        HEX_DIGIT_BYTES = bytes;
    }

    /**
     * Reads the line that ends at {@code index} and consumes its terminator,
     * which is "\r\n" when the byte before {@code index} is '\r', otherwise a single byte.
     */
    public static final String readUtf8Line(Buffer buffer, long index) throws EOFException {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        // An index of 0 means the terminator is the first byte, so there is no preceding byte to
        // test for a carriage return and only one byte is dropped.
        if (index > 0) {
            long crIndex = index - 1;
            if (buffer.getByte(crIndex) == 13) {
                String line = buffer.readString(crIndex, Charsets.UTF_8);
                buffer.skip(2L);
                return line;
            }
        }
        String line = buffer.readString(index, Charsets.UTF_8);
        buffer.skip(1L);
        return line;
    }

    /**
     * Walks the options trie over the buffered bytes. Returns the index of the matched option,
     * the last matched prefix's index on a mismatch, or -2 when the bytes run out and
     * {@code reportTruncated} is set.
     */
    public static final int selectPrefix(Buffer buffer, Options options, boolean reportTruncated) {
        Intrinsics.checkNotNullParameter(buffer, "<this>");
        Intrinsics.checkNotNullParameter(options, "options");
        // A null head means nothing is buffered: -1 reports no match, or -2 asks the caller for
        // more data.
        Segment head = buffer.head;
        if (head == null) {
            return !reportTruncated ? -1 : -2;
        }
        int pos = head.pos;
        int limit = head.limit;
        byte[] data = head.data;
        Segment segment = head;
        int prefixValue = -1;
        int triePos = 0;
        navigate:
        while (true) {
            int[] trie = options.getTrie$okio();
            // Each node starts with a pair: a scan length or branch count, then the option index
            // if the bytes so far form a whole option (-1 otherwise). For example, with trie[0] =
            // -2 and trie[1] = -1, triePos becomes 2, scanEnd becomes 4, bytes are compared with
            // trie[2] and trie[3], and trie[4] gives the next step.
            int scanOrSelect = trie[triePos];
            int possiblePrefix = trie[triePos + 1];
            triePos += 2;
            if (possiblePrefix != -1) {
                prefixValue = possiblePrefix;
            }
            if (segment == null) {
                break;
            }
            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // A negative entry is a run of bytes that must all match in order.
                int scanEnd = -scanOrSelect + triePos;
                while (true) {
                    nextPos = pos + 1;
                    int actual = data[pos] & 0xff;
                    int next = triePos + 1;
                    if (actual != trie[triePos]) {
                        return prefixValue;
                    }
                    boolean scanComplete = next == scanEnd;
                    // Running off the end of a segment moves to the next one in the chain.
                    // Reaching the head again means the buffer is exhausted, which ends the walk
                    // as truncated only if the scan still has bytes left to match.
                    if (nextPos == limit) {
                        Intrinsics.checkNotNull(segment);
                        segment = segment.next;
                        Intrinsics.checkNotNull(segment);
                        nextPos = segment.pos;
                        limit = segment.limit;
                        data = segment.data;
                        if (segment == head) {
                            if (!scanComplete) {
                                break navigate;
                            }
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[next];
                        break;
                    }
                    pos = nextPos;
                    triePos = next;
                }
            } else {
                // A non-negative entry is a count of branches selected by the next byte.
                nextPos = pos + 1;
                int actual = data[pos] & 0xff;
                // Branch bytes sit at triePos to selectEnd - 1, and each branch's target sits
                // scanOrSelect slots later. With a count of 2 at trie[0], the bytes are trie[2]
                // and trie[3] and their targets are trie[4] and trie[5]. Running out of branch
                // bytes returns the last whole option matched.
                int selectEnd = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectEnd) {
                        return prefixValue;
                    }
                    if (actual == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.next;
                            Intrinsics.checkNotNull(segment);
                            nextPos = segment.pos;
                            limit = segment.limit;
                            data = segment.data;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is a final option index. A negative one is the negated trie
            // position of the next node.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        if (reportTruncated) {
            return -2;
        }
        return prefixValue;
    }
}
