/*
 * Stand-in (stubs/) for the JSON utility of the maker's base module, which cannot be had here.
 * Only the members this project calls, done through Jackson.
 */
package cfca.paperless.base.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static String obj2Json(Object obj) throws IOException {
        return objectMapper.writeValueAsString(obj);
    }

    public static Object json2Obj(String json, Class<?> clazz) throws IOException {
        return objectMapper.readValue(json, clazz);
    }
}
