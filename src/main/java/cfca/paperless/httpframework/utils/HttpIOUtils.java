/*
 * Socket I/O helpers for a length-prefixed framing: each message is a seven-byte, zero-padded
 * ASCII decimal length followed by that many payload bytes. readInt and intToByteArray convert the
 * prefix in both directions. parseRequestStream combines readInt with the buffered read to receive
 * one message into a RequestStreamVO, which records success or which phase timed out.
 * sendLengthAndValue writes the matching prefix before a reply.
 */
package cfca.paperless.httpframework.utils;

import cfca.paperless.httpframework.bean.RequestStreamVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket读写操作工具类
 */
public class HttpIOUtils
{

    private static Logger logger = LoggerFactory.getLogger(HttpIOUtils.class);

    /**
     * 读取7个字节长度（数字字符）并装换成int整数
     * @param inputStream 输入流
     * @return 字符串读入并装换成int的结果
     */
    public static int  readInt(InputStream inputStream) throws IOException
    {
        int dataLen = 0;
        try
        {
            byte[] dataLength = new byte[7];

            int count = inputStream.read(dataLength);

            if(count == -1)
            {
                return count;
            }

            int num = 0;
            // A single read may return fewer than seven bytes, so reading continues at offset
            // count until all seven arrive or the stream ends.
            while(count < 7 && (num = inputStream.read(dataLength, count, 7 - count)) > 0)
            {
                count += num;
            }

            if(count != 7)
            {
                throw new IOException();
            }

            dataLen = Integer.parseInt(new String(dataLength, "UTF-8"));
        }
        catch(IOException | NumberFormatException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(),e);
        }

        return dataLen;
    }

    /**
     * 把int数据转换成指定长度的byte数组：不足长度在前面补0
     * @param dataLength 数据
     * @return 指定长度数据
     * @throws UnsupportedEncodingException 编码异常
     */
    public static byte[] intToByteArray(int dataLength) throws UnsupportedEncodingException
    {
        int paddingLength = 7;
        // The %07d format pads only to a minimum width, so 42 becomes 0000042 while 12345678
        // yields eight digits.
        String resultLength = String.format("%1$0" + paddingLength + "d", dataLength);
        return resultLength.getBytes("UTF-8");
    }

    /**
     * 解析请求数据
     * @param inputStream 输入流
     * @param encoding 字符编码
     * @return 解析结果
     * @throws Exception 异常
     */
    public static RequestStreamVO parseRequestStream(InputStream inputStream, String encoding)
        throws Exception
    {
        // Timeouts are reported through flags rather than thrown, and any other failure is logged
        // and returns parse false. A prefix of zero or less, including the -1 end-of-stream
        // result, also ends with parse false after the length is recorded.
        RequestStreamVO requestStreamVO = new RequestStreamVO();

        // 读取请求数据长度
        int receiveLength = 0;
        try
        {
            receiveLength = readInt(inputStream);
        }
        catch (SocketTimeoutException e)
        {
            requestStreamVO.setParse(false);
            requestStreamVO.setReadLengthTimeout(true);
            return requestStreamVO;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(),e);
            requestStreamVO.setParse(false);
            return requestStreamVO;
        }
        requestStreamVO.setRequestDataLength(receiveLength);
        if (receiveLength <= 0)
        {
            requestStreamVO.setParse(false);
            return requestStreamVO;
        }

        byte[] requestData = null;
        try
        {
            // The buffer never exceeds 4096 bytes, so a message of length 100 allocates only 100.
            int bufferSize = receiveLength < 4096 ? receiveLength : 4096;
            requestData = read(inputStream, receiveLength, bufferSize);
        }
        catch (SocketTimeoutException e)
        {
            requestStreamVO.setParse(false);
            requestStreamVO.setReadContentTimeout(true);
            return requestStreamVO;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(),e);
            requestStreamVO.setParse(false);
            return requestStreamVO;
        }

        // parse is true even if the stream ended early, because read returns whatever arrived
        // before end of stream.
        requestStreamVO.setParse(true);
        requestStreamVO.setRequestData(requestData);

        return requestStreamVO;
    }

    /**
     * 读取数据
     * @param inputStream 输入流
     * @param length 数据长度
     * @return 读取结果
     * @throws Exception 异常
     */
    public static byte[] read(InputStream inputStream, int length) throws Exception
    {
        ByteArrayOutputStream baos = null;

        try
        {
            baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[3072];
            int totalNum = 0;
            int num = 0;

            // Each read asks only for the bytes still missing, so totalNum never passes length.
            // The loop stops at exactly length or at end of stream, returning a shorter array in
            // the latter case; a length of 0 requests zero bytes and returns an empty array.
            while ((num = inputStream.read(buffer, 0, Math.min(buffer.length, length - totalNum))) > 0)
            {
                totalNum += num;

                if(totalNum > length)
                {
                    break;
                }

                baos.write(buffer, 0, num);

                if(totalNum >= length)
                {
                    break;
                }
            }

            baos.flush();
            return baos.toByteArray();
        }
        finally
        {
            if (baos != null)
            {
                baos.close();
            }
        }
    }

    /**
     * 根据缓冲长度读取数据
     * @param inputStream 输入流
     * @param length 数据长度
     * @param bufferSize 缓冲区长度
     * @return 读取结果
     * @throws Exception 异常
     */
    public static byte[] read(InputStream inputStream, int length, int bufferSize)
        throws Exception
    {
        ByteArrayOutputStream baos = null;
        byte[] outByte = null;

        try
        {
            baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[bufferSize];
            int totalNum = 0;
            int num = 0;

            // Same loop as read(InputStream, int) but with a caller-chosen buffer size; non-I/O
            // exceptions are logged, and the method then returns null instead of throwing.
            while((num = inputStream.read(buffer, 0, Math.min(bufferSize, length - totalNum))) > 0)
            {
                totalNum += num;

                if(totalNum>length)
                {
                    break;
                }

                baos.write(buffer, 0, num);

                if(totalNum >= length)
                {
                    break;
                }
            }

            baos.flush();
            outByte = baos.toByteArray();
        }
        catch(IOException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(),e);
        }
        finally
        {
            if (baos != null)
            {
                baos.close();
            }
        }
        return outByte;
    }

    /**
     * 发送数据长度及指定的二进制数据到请求端
     * @param outputStream 输出流
     * @param sendBytes 发送内容
     * @throws UnsupportedEncodingException 编码异常
     * @throws IOException IO异常
     */
    public static void sendLengthAndValue(OutputStream outputStream, byte[] sendBytes)
        throws UnsupportedEncodingException, IOException
    {
        int sendLength = sendBytes.length;

        // Writes the seven-digit prefix that readInt expects, then the payload, and flushes so the
        // frame leaves any stream buffer.
        outputStream.write(intToByteArray(sendLength));
        outputStream.write(sendBytes);
        outputStream.flush();
    }

    /**
     * 发送指定的二进制数据到请求端
     * @param outputStream 输出流
     * @param sendBytes 发送内容
     * @throws UnsupportedEncodingException 编码异常
     * @throws IOException IO异常
     */
    public static void sendValue(OutputStream outputStream, byte[] sendBytes)
        throws UnsupportedEncodingException, IOException
    {
        // Unlike sendLengthAndValue, no length prefix is written.
        outputStream.write(sendBytes);
        outputStream.flush();
    }

    /**
     * 发送响应xml串到请求端
     * @param socket 请求socket
     * @param responseXml 信息
     * @throws Exception 异常
     */
    public static void sendResponseXml(Socket socket, String responseXml) throws Exception
    {
        logger.debug("[responseXml String]=[{}]", responseXml);

        // Encodes the text as UTF-8 and sends one framed message; encoding and I/O failures are
        // logged and not passed to the caller.
        try
        {
            sendLengthAndValue(socket.getOutputStream(), responseXml.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error("[response encode error info:]{}", e);
        }
        catch (IOException e)
        {
            logger.error("[response io error info:]{}", e);
        }
    }

    /**
     * 发送响应xml串到请求端
     * @param socket 请求socket
     * @param res 信息
     * @throws Exception 异常
     */
    public static void sendResponseXml(Socket socket,byte[] res) throws Exception
    {
        // The payload is decoded as UTF-8 only for the debug log line, then sent framed like the
        // String variant.
        logger.debug("[responseXml String]=[{}]", new String(res,"UTF-8"));

        try
        {
            sendLengthAndValue(socket.getOutputStream(), res);
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error("[response encode error info:]{}", e);
        }
        catch (IOException e)
        {
            logger.error("[response io error info:]{}", e);
        }
    }
}
