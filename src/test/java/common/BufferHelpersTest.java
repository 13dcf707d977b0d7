package common;

import static org.junit.Assert.assertEquals;

import okio.Buffer;
import okio.ByteString;
import okio.Options;

import org.junit.Test;

public class BufferHelpersTest {
    @Test
    public void readsLinesAndSelectsOptionsOnARealBuffer() throws Exception {
        Buffer buffer = new Buffer().writeUtf8("one\r\ntwo\n");
        assertEquals("one", BufferHelpers.readUtf8Line(buffer, buffer.indexOf((byte) '\n')));
        assertEquals("two", BufferHelpers.readUtf8Line(buffer, buffer.indexOf((byte) '\n')));
        Options options = Options.of(ByteString.encodeUtf8("GET"), ByteString.encodeUtf8("POST"));
        assertEquals(1, BufferHelpers.selectPrefix(new Buffer().writeUtf8("POST /"), options, false));
        assertEquals(-1, BufferHelpers.selectPrefix(new Buffer().writeUtf8("PUT"), options, false));
        assertEquals(-2, BufferHelpers.selectPrefix(new Buffer().writeUtf8("PO"), options, true));
    }
}
