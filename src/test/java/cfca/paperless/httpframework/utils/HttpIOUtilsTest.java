/*
 * Tests HttpIOUtils's length-prefixed framing: a value is written as a seven-digit, zero-padded
 * decimal length followed by its bytes, and parseRequestStream reads it back. Further cases cover
 * timeouts on a real socket with a short read timeout, reassembly of data arriving in small reads,
 * and failure on a reset connection. The last case checks that each parse consumes exactly one
 * frame and leaves the following bytes in the stream.
 */
package cfca.paperless.httpframework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cfca.paperless.httpframework.bean.RequestStreamVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class HttpIOUtilsTest {

    @Test
    public void lengthAndValueReadBack() throws Exception {
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpIOUtils.sendLengthAndValue(out, data);
        // Five bytes give the prefix "0000005", seven digits wide.
        assertEquals("0000005hello", new String(out.toByteArray(), StandardCharsets.UTF_8));

        RequestStreamVO vo = HttpIOUtils.parseRequestStream(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        assertTrue(vo.isParse());
        assertEquals(5, vo.getRequestDataLength());
        assertArrayEquals(data, vo.getRequestData());
    }

    private static RequestStreamVO parseAfterPeerSends(String sent) throws Exception {
        // Loopback only, with a backlog of 1; the peer stays open, so the reads below end by
        // timeout, not at end of stream.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket peer = new Socket("127.0.0.1", serverSocket.getLocalPort());
                Socket socket = serverSocket.accept()) {
            peer.getOutputStream().write(sent.getBytes(StandardCharsets.UTF_8));
            // A 200 ms read timeout keeps the timeout cases short.
            socket.setSoTimeout(200);
            return HttpIOUtils.parseRequestStream(socket.getInputStream(), "UTF-8");
        }
    }

    @Test
    public void timeoutsAreReported() throws Exception {
        // Nothing is sent, so reading the length prefix itself times out.
        RequestStreamVO noLength = parseAfterPeerSends("");
        assertTrue(noLength.isReadLengthTimeout());
        assertFalse(noLength.isParse());

        // Length 10 is announced but only "abc" is sent, so the prefix is read and the content
        // read times out.
        RequestStreamVO shortContent = parseAfterPeerSends("0000010abc");
        assertTrue(shortContent.isReadContentTimeout());
        assertFalse(shortContent.isReadLengthTimeout());
        assertFalse(shortContent.isParse());
    }

    /** Hands out at most three bytes a read, as a socket may, and fails like a reset connection at the end. */
    private static InputStream inSmallReads(String data) {
        return new FilterInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // At most three bytes per call: the 12 bytes of "0000005hello" take four reads,
                // and the seven-byte prefix spans the first three.
                int num = super.read(b, off, Math.min(len, 3));
                // End of data becomes an IOException, as on a reset connection, instead of -1.
                if (num == -1) {
                    throw new IOException("Connection reset");
                }
                return num;
            }
        };
    }

    @Test
    public void splitReadsAreJoinedAndReadErrorsFail() throws Exception {
        RequestStreamVO split = HttpIOUtils.parseRequestStream(inSmallReads("0000005hello"), "UTF-8");
        assertTrue(split.isParse());
        assertEquals("hello", new String(split.getRequestData(), StandardCharsets.UTF_8));

        // The content breaks off after 3 of 10 bytes with an IOException; this must fail the parse
        // without counting as a timeout.
        RequestStreamVO reset = HttpIOUtils.parseRequestStream(inSmallReads("0000010abc"), "UTF-8");
        assertFalse(reset.isParse());
        assertFalse(reset.isReadContentTimeout());
    }

    @Test
    public void readsStopAtTheLengthAndLeaveTheRest() throws Exception {
        char[] body = new char[5000];
        Arrays.fill(body, 'x');
        ByteArrayInputStream in = new ByteArrayInputStream(
                ("0005000" + new String(body) + "0000003abc0123456789rest").getBytes(StandardCharsets.UTF_8));

        assertEquals(5000, HttpIOUtils.parseRequestStream(in, "UTF-8").getRequestData().length);
        assertEquals("abc", new String(HttpIOUtils.parseRequestStream(in, "UTF-8").getRequestData(),
                StandardCharsets.UTF_8));
        // read(in, 10) is expected to return the next ten bytes and leave "rest" unread.
        assertEquals("0123456789", new String(HttpIOUtils.read(in, 10), StandardCharsets.UTF_8));
    }
}
