/*
 * Derives per-request details from a parsed HttpRequest: the servlet name and optional parameters
 * from the URL, and the client address from X-Forwarded-For or else the socket.
 */
package cfca.paperless.httpframework.utils;

import cfca.paperless.httpframework.http.HttpRequest;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpRequest解析工具类
 */
public class HttpRequestUtils
{
    private static final Logger logger = LoggerFactory.getLogger(HttpRequestUtils.class);

    /**
     * 解析URL："servletName"为路径的最后一段，URL带参数时"paramInUrl"为参数Map
     * @param httpRequest 请求
     * @return URL信息
     * @throws Exception 参数解析异常
     */
    public static Map<String, Object> parseUrlInfo(HttpRequest httpRequest) throws Exception
    {
        Map<String, Object> urlInfoMap = new HashMap<String, Object>();
        String url = httpRequest.getUrl();
        int questionPos = url.indexOf('?');
        // The query is cut off before the last segment is taken, e.g. "/app/Demo?x=1" gives path
        // "/app/Demo" and servlet name "Demo"; a path with no slash is kept whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        String path = questionPos == -1 ? url : url.substring(0, questionPos);
        urlInfoMap.put("servletName", path.substring(path.lastIndexOf('/') + 1));
        if (httpRequest.getUrlParamFlag())
        {
            // Everything after the first '?' is passed on as UTF-8 bytes for parameter parsing.
            urlInfoMap.put("paramInUrl", HttpParamUtils.parseHttpRequestParams(url.substring(questionPos + 1).getBytes("UTF-8")));
        }
        logger.debug("url: {}, servletName: {}", url, urlInfoMap.get("servletName"));
        return urlInfoMap;
    }

    /**
     * @param httpRequest 请求
     * @param socket 请求socket
     * @return X-Forwarded-For中的第一个地址，没有时为socket的远端地址
     * @throws IOException 读取HEADER异常
     */
    public static String getClientIP(HttpRequest httpRequest, Socket socket) throws IOException
    {
        String forwardedFor = httpRequest.headers().getFirst("X-Forwarded-For");
        if (StringUtils.isNotEmpty(forwardedFor))
        {
            return forwardedFor.split(",")[0].trim();
        }
        return socket.getInetAddress().getHostAddress();
    }
}
