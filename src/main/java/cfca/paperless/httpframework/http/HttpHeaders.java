/*
 * Stores HTTP header values under case-insensitive names and keeps every value of a repeated
 * header in arrival order.
 */
package cfca.paperless.httpframework.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP HEADER，名称不区分大小写，一个名称可有多个值
 */
public class HttpHeaders
{
    /**
     * CASE_INSENSITIVE_ORDER makes "TraceId" and "traceid" the same key, so add and getFirst agree
     * however a name is spelled.
     */
    private final Map<String, List<String>> headersMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

    public void add(String name, String value)
    {
        List<String> values = headersMap.get(name);
        if (values == null)
        {
            values = new ArrayList<String>();
            headersMap.put(name, values);
        }
        values.add(value);
    }

    /**
     * @param name HEADER名称，不区分大小写
     * @return 第一个值，不存在时为null
     */
    public String getFirst(String name)
    {
        List<String> values = headersMap.get(name);
        // add creates a list only together with its first value, so a list created through add
        // always has an element at index 0.
        return values == null ? null : values.get(0);
    }

    public Map<String, List<String>> getHeadersMap()
    {
        return headersMap;
    }
}
