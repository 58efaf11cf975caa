/*
 * End-to-end tests that start an HttpServer on a system-chosen port with a TestHandler and talk to
 * it over real sockets. The handler records the last TransactionRequest it saw and answers through
 * the replaceable tx lambda. Each test therefore sets tx or validServlet before sending, then
 * checks both what the handler received and the raw response text. Cases cover a form post with
 * URL parameters, a JSON request with attachments, error bodies in XML or JSON, a rejected servlet
 * name, a factory that fails once, and HTTPS with a generated keystore.
 */
package cfca.paperless.httpframework.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cfca.paperless.base.transaction.bean.TransactionRequest;
import cfca.paperless.base.transaction.bean.TransactionResponse;
import cfca.paperless.httpframework.exception.HttpException;
import cfca.paperless.httpframework.handler.AbstractHandler;
import cfca.paperless.httpframework.ssl.SSLManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.junit.After;
import org.junit.Test;

public class HttpServerTest {

    /**
     * A functional type of its own, so that lambdas for tx may throw checked exceptions.
     */
    private interface Tx {
        TransactionResponse handle(TransactionRequest transactionRequest) throws Exception;
    }

    /**
     * Volatile because the handler runs on a server pool thread while the test thread sets and
     * reads these fields.
     */
    private volatile Tx tx = request -> result("done");
    private volatile boolean validServlet = true;
    private volatile TransactionRequest seen;
    private HttpServer server;

    private class TestHandler extends AbstractHandler {
        TestHandler(Socket socket) {
            super(socket);
        }

        @Override
        public String getServerName() {
            return "TestServer";
        }

        @Override
        public boolean validateServletName(TransactionRequest transactionRequest) {
            // Returning false lets a test check that a rejected servlet name never reaches
            // handleByTx.
            return validServlet;
        }

        @Override
        public TransactionResponse handleByTx(TransactionRequest transactionRequest) throws Exception {
            // Recorded before tx runs, so seen is set even when tx throws.
            seen = transactionRequest;
            return tx.handle(transactionRequest);
        }
    }

    private static TransactionResponse result(String body) {
        TransactionResponse response = new TransactionResponse();
        response.setResult(body.getBytes(StandardCharsets.UTF_8));
        return response;
    }

    private PropertiesConfiguration config() {
        PropertiesConfiguration config = new PropertiesConfiguration();
        // Port 0 lets the system choose a free port, which is read back through server.getPort().
        config.setProperty("httpserver.port", 0);
        return config;
    }

    private void start(PropertiesConfiguration config) throws Exception {
        server = new HttpServer(config, TestHandler::new);
        server.start();
    }

    @After
    public void stop() {
        // Runs after each test; every test must have created server, or this throws
        // NullPointerException.
        server.stop();
    }

    private static String exchange(Socket socket, String request) throws Exception {
        // try-with-resources closes the socket once reading ends, whether it succeeds or throws.
        try (Socket s = socket) {
            // A ten-second read timeout makes a hung server fail the test instead of blocking it.
            s.setSoTimeout(10000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            // Reads until end of stream, so the server must close the connection after responding;
            // otherwise the read times out.
            for (int n; (n = in.read(buffer)) > 0;) {
                response.write(buffer, 0, n);
            }
            return new String(response.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private String send(String head, String body) throws Exception {
        return exchange(new Socket("127.0.0.1", server.getPort()),
                head + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
    }

    private static String body(String response) {
        // The body is everything after the first CRLF CRLF.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void formPostReachesHandler() throws Exception {
        start(config());
        // x=1 comes in the URL and a=1&x=2 in the form body; the assertions below expect the URL's
        // x to win and a to be kept.
        String response = send("POST /app/DemoServlet?x=1 HTTP/1.1\r\n", "a=1&x=2");

        assertEquals("DemoServlet", seen.getServletName());
        assertEquals("POST", seen.getMethodName());
        assertEquals("127.0.0.1", seen.getClientIP());
        assertEquals("1", seen.getParams().get("a"));
        assertEquals("1", seen.getParams().get("x"));
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response.contains("\r\nServer: TestServer\r\n"));
        // 4 is the byte length of "done", the default tx result.
        assertTrue(response.contains("\r\nContent-Length: 4\r\n"));
        assertEquals("done", body(response));
    }

    @Test
    public void jsonRequestWithAttachments() throws Exception {
        // A 4-byte result: the 2-byte JSON "{}" followed by one 2-byte attachment "xy", with the
        // split lengths set to match.
        tx = request -> {
            TransactionResponse response = result("{}xy");
            response.setJsonLength("2");
            response.setFileDataLength("2");
            return response;
        };
        start(config());
        String json = "{\"head\":{\"h\":1},\"body\":{\"b\":2}}";
        // The JSON is all ASCII, so length() equals its byte count; "3||2" splits the trailing
        // "abcde" into "abc" and "de".
        String response = send("POST /app/JsonServlet HTTP/1.1\r\njsonLength: " + json.length()
                + "\r\nfileDataLength: 3||2\r\n", json + "abcde");

        // The handler gets the head and body objects as separate JSON strings.
        assertEquals("{\"h\":1}", seen.getHeadJsonStr());
        assertEquals("{\"b\":2}", seen.getBodyJsonStr());
        assertEquals(2, seen.getFileDataList().size());
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), seen.getFileDataList().get(0));
        assertArrayEquals("de".getBytes(StandardCharsets.UTF_8), seen.getFileDataList().get(1));
        // The response's split lengths are expected back as headers, jsonLength first.
        assertTrue(response.contains("\r\njsonLength: 2\r\nfileDataLength: 2\r\n"));
    }

    @Test
    public void errorsAreSentAsXmlOrJson() throws Exception {
        start(config());
        // A non-numeric jsonLength header is expected to give the generic HTTP_000000 error as an
        // XML body.
        String xml = send("POST /app/DemoServlet HTTP/1.1\r\njsonLength: abc\r\n", "a=1");
        assertTrue(body(xml).startsWith("<Result><Code>HTTP_000000</Code><Message>Http request happen system error!("));

        tx = request -> {
            throw new IllegalStateException("boom");
        };
        // jsonLength 11 matches the 11-byte body, so the request counts as JSON and the same
        // generic code comes back in a JSON body, with the exception message in parentheses.
        String json = send("POST /app/DemoServlet HTTP/1.1\r\njsonLength: 11\r\n", "{\"head\":{}}");
        assertEquals("{\"head\":{\"transactionNo\":\"\",\"errorCode\":\"HTTP_000000\","
                + "\"errorMessage\":\"Http request happen system error!(boom)\"},\"body\":null}", body(json));

        tx = request -> {
            // An HttpException's own code and message are sent unchanged, here as XML, since a GET
            // without jsonLength is not a JSON request.
            throw new HttpException("APP_1", "denied");
        };
        assertEquals("<Result><Code>APP_1</Code><Message>denied</Message></Result>",
                body(send("GET /app/DemoServlet HTTP/1.1\r\n", "")));

        // A null handler result maps to a separate code, HTTP_000001.
        tx = request -> null;
        assertEquals("<Result><Code>HTTP_000001</Code><Message>Http Transaction response is null!</Message></Result>",
                body(send("GET /app/DemoServlet HTTP/1.1\r\n", "")));
    }

    @Test
    public void invalidServletSkipsHandler() throws Exception {
        // validateServletName now returns false; handleByTx must then never run, so seen stays
        // null and the 200 response has an empty body.
        validServlet = false;
        start(config());
        String response = send("GET /app/Other HTTP/1.1\r\n", "");

        assertNull(seen);
        assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertEquals("", body(response));
    }

    @Test
    public void failedCreateClosesOnlyThatSocket() throws Exception {
        AtomicBoolean failed = new AtomicBoolean();
        // getAndSet(true) returns false only on its first call, so the factory throws for the
        // first connection alone.
        server = new HttpServer(config(), socket -> {
            if (!failed.getAndSet(true)) {
                throw new IllegalStateException("no handler");
            }
            return new TestHandler(socket);
        });
        server.start();

        // The failed connection is expected to close with no bytes written, while the next one is
        // served normally.
        assertEquals("", exchange(new Socket("127.0.0.1", server.getPort()), ""));
        assertEquals("done", body(send("GET /app/DemoServlet HTTP/1.1\r\n", "")));
    }

    @Test
    public void servesHttps() throws Exception {
        File keystore = new File("target/test-keystore.jks");
        // Any keystore left by an earlier run is removed first, since keytool -genkeypair fails
        // when the alias already exists.
        keystore.delete();
        // The JDK's own keytool creates a one-day RSA key pair; exit code 0 below confirms that it
        // succeeded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1", "-storetype", "JKS",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        PropertiesConfiguration config = config();
        config.setProperty("httpserver.ssl", true);
        config.setProperty("httpserver.keystorePath", keystore.getPath());
        config.setProperty("httpserver.keystorePwd", "changeit");
        // The keystore is also given as the truststore, so the client context built below from the
        // same config can trust the self-signed certificate.
        config.setProperty("httpserver.truststorePath", keystore.getPath());
        config.setProperty("httpserver.truststorePwd", "changeit");
        start(config);

        // The client socket comes from an SSLManager built on the same config; the request has no
        // Content-Length and no body.
        Socket socket = new SSLManager(config).getSSLContext().getSocketFactory().createSocket("127.0.0.1", server.getPort());
        assertEquals("done", body(exchange(socket, "GET /app/DemoServlet HTTP/1.1\r\n\r\n")));
    }
}
