/*
 * Checks the raw text of a CORS 500 response: the status line, the Server, Content-Length,
 * Content-Type and wildcard Access-Control-Allow-Origin headers, and the body after the empty
 * line. It also checks the fixed shape of the JSON error envelope.
 */
package cfca.paperless.httpframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpResponseUtilsTest {

    @Test
    public void cors500ResponseHasHeadAndBody() {
        String response = new String(HttpResponseUtils.constructCORS500InternalServerErrorResponse(
                "oops".getBytes(StandardCharsets.UTF_8), "text/plain", "TestServer"), StandardCharsets.UTF_8);

        assertTrue(response.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
        assertTrue(response.contains("\r\nServer: TestServer\r\n"));
        // 4 is the UTF-8 byte count of "oops".
        assertTrue(response.contains("\r\nContent-Length: 4\r\n"));
        assertTrue(response.contains("\r\nContent-Type: text/plain\r\n"));
        assertTrue(response.contains("\r\nAccess-Control-Allow-Origin: *\r\n"));
        assertTrue(response.endsWith("\r\n\r\noops"));
    }

    @Test
    public void exceptionResponseJsonCarriesHead() throws Exception {
        // With null as the last argument, the expected JSON has an empty transactionNo and a null
        // body.
        String json = new String(HttpResponseUtils.constructExceptionResponseJson("E1", "bad", null),
                StandardCharsets.UTF_8);

        assertEquals("{\"head\":{\"transactionNo\":\"\",\"errorCode\":\"E1\",\"errorMessage\":\"bad\"},\"body\":null}",
                json);
    }
}
