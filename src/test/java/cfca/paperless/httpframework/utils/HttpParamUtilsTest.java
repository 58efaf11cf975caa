/*
 * Tests the parsing of URL-encoded parameter bytes into a map: percent and plus decoding, names
 * with no value, empty segments, and refusal of a value that has no name.
 */
package cfca.paperless.httpframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public class HttpParamUtilsTest {

    @Test
    public void parsesPlainEncodedAndEmptyValues() throws Exception {
        Map<String, String> params = HttpParamUtils.parseHttpRequestParams(
                "a=1&b=x%26y%3D&c=one+two&flag&&d=".getBytes(StandardCharsets.UTF_8));

        assertEquals(5, params.size());
        assertEquals("1", params.get("a"));
        assertEquals("x&y=", params.get("b"));
        assertEquals("one two", params.get("c"));
        assertEquals("", params.get("flag"));
        assertEquals("", params.get("d"));
    }

    @Test
    public void rejectsValueWithoutName() throws Exception {
        try {
            // Any RuntimeException counts as the expected refusal.
            HttpParamUtils.parseHttpRequestParams("a=1&=foo&".getBytes(StandardCharsets.UTF_8));
            fail("'&=foo&' must be refused");
        } catch (RuntimeException expected) {
            // expected
        }
    }
}
