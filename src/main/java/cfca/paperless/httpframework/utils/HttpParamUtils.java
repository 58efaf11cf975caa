/*
 * String helpers for request parameters. base64UrlDecode undoes a few URL substitutions in Base64
 * text. parseHttpRequestParams splits a form-urlencoded byte array into a name-to-value map and
 * URL-decodes only the parts that contain % or +.
 */
package cfca.paperless.httpframework.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpParamUtils
{
    private static final Logger logger = LoggerFactory.getLogger(HttpParamUtils.class);

    /**
     * 还原经URL传输的Base64字符串<br/>
     * 空格还原为"+"，"%2F"还原为"/"，"%3D"还原为"="，并去掉换行符
     *
     * @param str 字符串
     * @return 解码字段
     */
    public static String base64UrlDecode(String str) throws UnsupportedEncodingException
    {
        if (StringUtils.isNotEmpty(str))
        {
            // Only these exact sequences are replaced, and only the uppercase forms %2F and %3D;
            // for example, ab cd%2F%3D becomes ab+cd/=. replaceAll reads the patterns as regular
            // expressions, and none of them contains a metacharacter.
            return str.replaceAll(" ", "+").replaceAll("%2F", "/").replaceAll("%3D", "=").replaceAll("\n", "");
        }

        return str;
    }

    /**
     * 解码url_safe
     * @param str 待解码的字符串
     * @return 解码结果
     */
    public static String urlDecode(String str) throws UnsupportedEncodingException
    {
        // No general percent-decoding happens here; only the base64UrlDecode replacements are
        // applied.
        return base64UrlDecode(str);
    }


    /**
     * The input 123456789 has no = or &, so it parses as one name with an empty value and prints
     * 1.
     */
    public static void main(String[] args) throws Exception{

        String str = "123456789";
        Map<String, String> test = parseHttpRequestParams(str.getBytes("UTF-8"));
        System.out.println(test.size());
    }

    /**
     * parse http request params
     * @param bytes body bytes
     * @return params
     * @throws Exception 出现形如'&=foo&'的参数时抛出
     */
    public static Map<String, String> parseHttpRequestParams(byte[] bytes) throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        if (bytes == null || bytes.length == 0)
        {
            return params;
        }

        int pos = 0;
        int end = bytes.length;
        while (pos < end)
        {
            int nameStart = pos;
            int nameEnd = -1;
            int valueStart = -1;
            int valueEnd = -1;

            boolean parsingName = true;
            boolean decodeName = false;
            boolean decodeValue = false;
            boolean parameterComplete = false;

            // Scans one pair up to the next &; only the first = splits name from value, and later
            // ones stay in the value.
            do
            {
                switch (bytes[pos])
                {
                    case '=':
                        if (parsingName)
                        {
                            // Name finished. Value starts next
                            nameEnd = pos;
                            parsingName = false;
                            valueStart = ++pos;
                        }
                        else
                        {
                            // Equals character in value
                            pos++;
                        }
                        break;
                    case '&':
                        if (parsingName)
                        {
                            // Name finished. No value.
                            nameEnd = pos;
                        }
                        else
                        {
                            // Value finished
                            valueEnd = pos;
                        }
                        parameterComplete = true;
                        pos++;
                        break;
                    case '%':
                    case '+':
                        // Decoding required
                        if (parsingName)
                        {
                            decodeName = true;
                        }
                        else
                        {
                            decodeValue = true;
                        }
                        pos++;
                        break;
                    default:
                        pos++;
                        break;
                }
            } while (!parameterComplete && pos < end);

            // When the input ends inside a pair, the open part is closed at end: a bare trailing
            // name such as c gets its nameEnd, and a trailing a= gets an empty value because
            // valueStart already equals end.
            if (pos == end)
            {
                if (nameEnd == -1)
                {
                    nameEnd = pos;
                }
                else if (valueStart > -1 && valueEnd == -1)
                {
                    valueEnd = pos;
                }
            }

            // An empty name is skipped when it has no value, as in &&, but throws when it has one,
            // as in =foo.
            if (nameEnd <= nameStart)
            {
                if (valueStart == -1){
                   continue;
                }else{
                    throw new RuntimeException("解析参数出错，出现形如'&=foo&'的参数");
                }
            }

            try
            {
                String name = new String(bytes, nameStart, nameEnd - nameStart, "UTF-8");
                if (decodeName)
                {
                    name = URLDecoder.decode(name, "UTF-8");
                }
                String value = "";
                // A name without = maps to an empty string.
                if (valueStart >= 0)
                {
                    value = new String(bytes, valueStart, valueEnd - valueStart, "UTF-8");
                    if (decodeValue)
                    {
                        value = URLDecoder.decode(value, "UTF-8");
                    }
                }

                // Duplicate names keep the last value, since put overwrites. A decode failure such
                // as a malformed % escape is logged, and that pair is left out without stopping
                // the scan. Example: a=1&b=x%20y&c gives a=1, b=x y and c empty.
                params.put(name, value);

            } catch (Exception e){
                logger.error("parse http request body error",e);
            }
        }

        return params;
    }
}
