/*
 * Closes a resource while ignoring null input and IOException; an IOException is logged only at
 * debug level.
 */
package cfca.paperless.httpframework.utils;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源关闭工具类
 */
public class CloseUtils
{
    private static final Logger logger = LoggerFactory.getLogger(CloseUtils.class);

    /**
     * 关闭资源，忽略null及关闭时的IOException
     * @param closeable 待关闭的资源
     */
    public static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
        {
            return;
        }
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // Only the message is logged, at debug level; a RuntimeException thrown by close is
            // not caught and still propagates.
            logger.debug("close quietly: {}", e.getMessage());
        }
    }
}
