package cfca.paperless.httpframework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cfca.paperless.httpframework.bean.RequestStreamVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpIOUtilsTest {

    @Test
    public void lengthAndValueReadBack() throws Exception {
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpIOUtils.sendLengthAndValue(out, data);
        assertEquals("0000005hello", new String(out.toByteArray(), StandardCharsets.UTF_8));

        RequestStreamVO vo = HttpIOUtils.parseRequestStream(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
        assertTrue(vo.isParse());
        assertEquals(5, vo.getRequestDataLength());
        assertArrayEquals(data, vo.getRequestData());
    }

    private static RequestStreamVO parseAfterPeerSends(String sent) throws Exception {
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket peer = new Socket("127.0.0.1", serverSocket.getLocalPort());
                Socket socket = serverSocket.accept()) {
            peer.getOutputStream().write(sent.getBytes(StandardCharsets.UTF_8));
            socket.setSoTimeout(200);
            return HttpIOUtils.parseRequestStream(socket.getInputStream(), "UTF-8");
        }
    }

    @Test
    public void timeoutsAreReported() throws Exception {
        RequestStreamVO noLength = parseAfterPeerSends("");
        assertTrue(noLength.isReadLengthTimeout());
        assertFalse(noLength.isParse());

        RequestStreamVO shortContent = parseAfterPeerSends("0000010abc");
        assertTrue(shortContent.isReadContentTimeout());
        assertFalse(shortContent.isReadLengthTimeout());
        assertFalse(shortContent.isParse());
    }
}
