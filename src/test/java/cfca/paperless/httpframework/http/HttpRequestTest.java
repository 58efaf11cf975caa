/*
 * Checks that HttpRequest parses the request line, the headers and a Content-Length body when the
 * bytes arrive split across several streams. The test also covers a folded header continuation
 * line and case-insensitive header lookup.
 */
package cfca.paperless.httpframework.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class HttpRequestTest {

    /**
     * SequenceInputStream reads only from its current part, so no single read crosses a part
     * boundary and the parser must join several reads.
     */
    private static InputStream chunks(String... parts) {
        ByteArrayInputStream[] streams = new ByteArrayInputStream[parts.length];
        for (int i = 0; i < parts.length; i++) {
            streams[i] = new ByteArrayInputStream(parts[i].getBytes(StandardCharsets.UTF_8));
        }
        return new SequenceInputStream(Collections.enumeration(Arrays.asList(streams)));
    }

    @Test
    public void parsesRequestLineHeadersAndBodyOverSeveralReads() throws Exception {
        // The boundaries fall inside the header block and inside the body, so the 11 body bytes
        // "hello world" are complete only with the last part.
        HttpRequest request = new HttpRequest(chunks("POST /app/Demo?x=1 HTTP/1.1\r\nTraceId: abc\r\n",
                "X-Folded: one\r\n  two\r\nContent-Length: 11\r\n\r\nhello", " world"));

        assertEquals("POST", request.getMethod());
        assertEquals("/app/Demo?x=1", request.getUrl());
        assertEquals("HTTP/1.1", request.getProtocol());
        assertTrue(request.getUrlParamFlag());
        assertEquals("abc", request.headers().getFirst("TraceId"));
        assertEquals("abc", request.headers().getFirst("traceid"));
        // The continuation line "  two" is expected to join "one" with a single space.
        assertEquals("one two", request.headers().getFirst("x-folded"));
        assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), request.body());
    }
}
