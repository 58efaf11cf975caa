/*
 * Parses an HTTP request head from a socket input stream. The constructor reads the request line
 * into method, URL and protocol, then reads every header line into an HttpHeaders map. All parsing
 * shares one fixed 8196-byte buffer with a read cursor (position) and a fill mark (lastValid).
 * fill appends more socket data after the cursor and never compacts, so the whole head must fit in
 * the buffer. Once the headers are parsed, position points at the first body byte, and body()
 * starts there to read exactly Content-Length bytes, once per request.
 */
package cfca.paperless.httpframework.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求
 */
public class HttpRequest
{
    /**
     * 默认HTTP HEADER 个数
     */
    static final int DEFAULT_MAX_REQ_HEADERS = 256;

    /**
     * head缓存区数据长度
     */
    static final int BUFFER_LENGTH = 8196;

    /**
     * 最大URL长度
     */
    static final int MAX_URL_LENGTH = 5245440;

    private static final Logger logger = LoggerFactory.getLogger(HttpRequest.class);

    /**
     * HTTP 请求方法
     */
    private String method;

    /**
     * 请求URL
     */
    private String url;

    /**
     * HTTP协议
     */
    private String protocol;

    /**
     * HTTP HEADER
     */
    private HttpHeaders httpHeaders;

    /**
     * url中是否带参数
     */
    private boolean urlParamFlag = false;

    /**
     * 是否解析过消息体，true则无法再次解析
     */
    private boolean parsedBodyFlag = false;

    /**
     * Socket输入流
     */
    public InputStream inStream;

    /**
     * Socket输出流
     */
    public OutputStream outStream;

    /**
     * 从输入流中读取HEADER数据临时空间
     */
    byte[] headerBuffer = new byte[BUFFER_LENGTH];

    /**
     * headerBuffer当前解析到的位置
     */
    int position;

    /**
     * headerBuffer当前最大数据
     */
    int lastValid;

    StringBuilder lineBuffer;

    /**
     * Parsing runs here, before the object exists, so a malformed or oversized head or a closed
     * stream surfaces as an exception from the constructor.
     */
    public HttpRequest(InputStream rawInStream) throws IOException
    {
        this.inStream = rawInStream;
        readFirstLine();
        headers();
    }

    /**
     * Example: GET /a?x=1 HTTP/1.1 followed by CRLF gives method GET, url /a?x=1, urlParamFlag
     * true and protocol HTTP/1.1. Runs of spaces or tabs between the parts are skipped, and a bare
     * LF ending is accepted.
     */
    public void readFirstLine() throws IOException
    {
        int start = 0;

        byte chr = 0;
        // Blank lines before the request line are skipped, and the loop overshoots by one byte, so
        // position is stepped back onto the first character of the method.
        do
        {
            if (position >= lastValid)
            {
                fill();
            }

            chr = headerBuffer[position++];
        } while (chr == '\r' || chr == '\n');
        position--;

        // 下面开始进行循环操作分别解析出method、query、protocol
        start = position;
        boolean space = false;

        // 开始取method
        while (!space)
        {
            // 当解析到缓冲区的最后一个位置时，重新读取输入流
            if (position >= lastValid)
            {
                fill();
            }

            if (headerBuffer[position] == ' ' || headerBuffer[position] == '\t')
            {
                space = true;
                method = new String(
                        headerBuffer, start, position - start, "UTF-8");
            }

            position++;
        }

        // 下面只是跳过了空格符，以进行下一步的解析工作
        while (space)
        {
            if (position >= lastValid)
            {
                fill();
            }

            if (headerBuffer[position] != ' ' && headerBuffer[position] != '\t')
            {
                space = false;
            }
            else
            {
                position++;
            }
        }

        // 开始取query
        start = position;
        int end = 0;
        int questionPos = -1;
        boolean eol = false;
        // The URL ends at a space or tab, or at CR/LF for a request with no protocol part; only
        // the first question mark sets urlParamFlag.
        while (!space)
        {
            if (position >= lastValid)
            {
                fill();
            }

            if (headerBuffer[position] == ' ' || headerBuffer[position] == '\t')
            {
                space = true;
                end = position;
            }
            else if (headerBuffer[position] == '\r'
                || headerBuffer[position] == '\n')
            {
                // HTTP/0.9 style request
                eol = true;
                space = true;
                end = position;
            }
            else if (headerBuffer[position] == '?'
                && questionPos == -1)
            {
                // url中存在问号，认定url中存在参数
                questionPos = position;
                urlParamFlag = true;
            }
            position++;
        }

        this.url = new String(headerBuffer, start, end - start, "UTF-8");

        // 下面只是跳过了空格符，以进行下一步的解析工作
        while (space)
        {
            if (position >= lastValid)
            {
                fill();
            }

            if (headerBuffer[position] != ' ' && headerBuffer[position] != '\t')
            {
                space = false;
            }
            else
            {
                position++;
            }
        }

        // 开始取protocol
        start = position;
        end = 0;

        // end records the CR, so both CRLF and a lone LF end the protocol before the line break.
        // If eol was already set by the URL loop, this loop is skipped and protocol becomes empty.
        while (!eol)
        {
            if (position >= lastValid)
            {
                fill();
            }

            if (headerBuffer[position] == '\r')
            {
                end = position;
            }
            else if (headerBuffer[position] == '\n')
            {
                if (end == 0)
                {
                    end = position;
                }

                eol = true;
            }

            position++;
        }

        if ((end - start) > 0)
        {
            this.protocol = new String(headerBuffer, start, end - start, "UTF-8");
        }
        else
        {
            this.protocol = "";
        }
    }

    /**
     * Callers call this once position reaches lastValid, so new bytes land right after the old
     * ones, up to the free space left. A full buffer raises IllegalArgumentException, and end of
     * stream or a zero-byte read raises EOFException.
     */
    public void fill() throws IOException
    {
        if (lastValid == headerBuffer.length)
        {
            throw new IllegalArgumentException("request head too large");
        }

        int nRead = inStream.read(headerBuffer, position,
            headerBuffer.length - lastValid);

        if (nRead > 0)
        {
            // 从position处开始追加读入的数据
            // lastValid表示headerBuffer中已读入数据的末尾位置
            lastValid = position + nRead;
        }

        if (nRead <= 0)
        {
            throw new EOFException("Unexpected EOF read on socket");
        }
    }

    /**
     * 解析并返回HTTP HEADER
     * @return HTTP HEADER
     * @throws IOException 读取输入流异常
     */
    public HttpHeaders headers() throws IOException
    {
        if (null != httpHeaders)
        {
            return httpHeaders;
        }
        // The map is assigned before the loop so that the headers() call inside parseHeader
        // returns this map instead of starting a new parse; later calls return the cached map.
        httpHeaders = new HttpHeaders();
        while (parseHeader())
        {
        }
        return httpHeaders;
    }

    /**
     * Returns false once it consumes the empty line that ends the head, and true after each header
     * line. Names are lowercased (ASCII A-Z only), so lookups such as content-length in body()
     * must use lowercase.
     */
    private boolean parseHeader() throws IOException
    {
        String key = null;
        String value = null;

        byte chr = 0;
        while (true)
        {
            if (position >= lastValid)
            {
                fill();
            }

            chr = headerBuffer[position];

            // 跳过回车符
            if (chr == '\r')
            {
                position++;
            }
            else
            {
                break;
            }
        }
        // 空行表示HTTP头结束
        if (chr == '\n')
        {
            position++;
            return false;
        }

        int start = position;

        // 读Key值
        boolean colon = false;
        // Letters are lowercased in the buffer as the scan passes them, so when the colon is
        // found, the bytes from start already hold the lowercase name.
        while (!colon)
        {
            if (position >= lastValid)
            {
                fill();
            }

            if (headerBuffer[position] == ':')
            {
                colon = true;
                key = new String(headerBuffer, start, position - start, "UTF-8");
            }

            chr = headerBuffer[position];
            if (chr >= 'A' && chr <= 'Z')
            {
                // 大写字母转为小写
                headerBuffer[position] = (byte) (chr + 32);
            }

            position++;
        }

        start = position;
        // 读取value
        int realPos = position;
        boolean eol = false;
        boolean validLine = true;
        // 处理value，包括以空格或制表符开头的续行
        while (validLine)
        {
            // 跳过无用的空格符
            boolean space = true;
            while (space)
            {
                if (position >= lastValid)
                {
                    fill();
                }

                if (headerBuffer[position] == ' ' || headerBuffer[position] == '\t')
                {
                    position++;
                }
                else
                {
                    space = false;
                }
            }

            // lastSignificantChar marks the end just after the last non-space byte, so resetting
            // realPos to it cuts trailing spaces; CR bytes are dropped and tabs are kept as
            // content.
            int lastSignificantChar = realPos;
            while (!eol)
            {
                if (position >= lastValid)
                {
                    fill();
                }

                if (headerBuffer[position] == '\r')
                {
                    // 忽略回车符
                }
                else if (headerBuffer[position] == '\n')
                {
                    eol = true;
                }
                else if (headerBuffer[position] == ' ')
                {
                    headerBuffer[realPos] = headerBuffer[position];
                    realPos++;
                }
                else
                {
                    headerBuffer[realPos] = headerBuffer[position];
                    realPos++;
                    lastSignificantChar = realPos;
                }

                position++;
            }

            // 如果LWS后边没有其它内容了就结束，否则LWS换成空格继续处理
            realPos = lastSignificantChar;
            // Peeking one byte past the line break tells a folded continuation (starting with a
            // space or tab) apart from the next header. The fold becomes that single whitespace
            // byte, so X: a CRLF followed by two spaces and b yields the value a b.
            if (position >= lastValid)
            {
                fill();
            }

            chr = headerBuffer[position];
            if (chr == ' ' || chr == '\t')
            {
                eol = false;
                headerBuffer[realPos] = chr;
                realPos++;
            }
            else
            {
                validLine = false;
            }
        }
        value = new String(headerBuffer, start, realPos - start, "UTF-8");
        // A line that begins with a colon gives an empty name and is dropped.
        if (null != key && !"".equals(key))
        {
            headers().add(key, value);
        }
        return true;
    }
    
    /**
     * Returns null when there is no content-length header, but marks the body as read either way,
     * so a second call throws IOException. A non-numeric length raises NumberFormatException from
     * parseInt.
     */
    public byte[] body() throws IOException
    {
        if (httpHeaders == null)
        {
            headers();
        }
        if (parsedBodyFlag)
        {
            throw new IOException("http request body has been read!");
        }
        byte[] bodyBuffer = null;
        String contentLength = httpHeaders.getFirst("content-length");
        // 当有数据时，解析数据到request中
        if (null != contentLength)
        {
            int contentBufferLength = Integer.parseInt(contentLength.trim());
            logger.debug("content-length:" + contentLength);
            if (contentBufferLength < 0)
            {
                logger.error("invalid content-length: {}", contentLength);
                throw new IOException("invalid content-length: " + contentLength);
            }
            // The initial capacity is capped at 8196, so a large declared length does not allocate
            // up front; the stream still grows to the full length.
            ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(
                Math.min(contentBufferLength, BUFFER_LENGTH));
            // Body bytes that fill already pulled into headerBuffer come first. For example,
            // content-length 10000 with 300 bytes left after the head copies 300, then reads 9700
            // from the stream in chunks of at most 8196. position is not advanced here.
            int validLength = Math.min(lastValid - position, contentBufferLength);
            // 先复制headerBuffer中已读入的消息体部分
            bodyStream.write(headerBuffer, position, validLength);
            int lengthToRead = contentBufferLength - validLength;
            byte[] chunk = new byte[BUFFER_LENGTH];
            while (lengthToRead > 0)
            {
                int ret = inStream.read(chunk, 0, Math.min(chunk.length, lengthToRead));
                // A stream that ends before the declared length fails with IOException instead of
                // returning a short body.
                if (ret <= 0)
                {
                    logger.error("read inputStream in httpRequest error, invalid ret value, ret: {}", ret);
                    throw new IOException("read inputStream in httpRequest error, invalid ret value");
                }
                bodyStream.write(chunk, 0, ret);
                lengthToRead -= ret;
            }
            bodyBuffer = bodyStream.toByteArray();
        }
        parsedBodyFlag = true;
        return bodyBuffer;
    }

    private void readStream(InputStream inputStream, byte[] byteBuffer,
        int start, int byteLength, int contentLength) throws IOException
    {
        if (null == inputStream)
        {
            logger.error("Input Stream is null");
            throw new IOException("Input Stream is null");
        }

        if (byteLength <= 0)
        {
            logger.error("http request read stream error, bytelength: "
                + byteLength);
        }

        int ret = -1;
        // 剩余数据长度
        int leftDataLength = byteLength;
        do
        {
            ret = inputStream.read(byteBuffer, start, leftDataLength);
            logger.debug("ret=" + ret);
            if (-1 == ret || 0 == ret)
            {
                logger.error("read inputStream in httpRequest error, invalid ret value, ret: {}",ret);
                throw new IOException("read inputStream in httpRequest error, invalid ret value");
            }

            // 总的读取到的长度增加
            start += ret;

            // 剩余数据长度相应减少
            leftDataLength -= ret;

            if (start == contentLength)
            {
                break;
            }
            else if(start > contentLength)
            {
                logger.error("read socket inputStream error, pos > Content-Length, pos: {}, Content-Length: {}", start, byteLength);
                break;
            }
        }
        while (true);
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * Set only by readFirstLine; the setters overwrite parsed values without touching the buffer
     * or the headers.
     */
    public boolean getUrlParamFlag()
    {
        return urlParamFlag;
    }

    public void setUrlParamFlag(boolean urlParamFlag)
    {
        this.urlParamFlag = urlParamFlag;
    }
}
