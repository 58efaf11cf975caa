/*
 * Serves one accepted socket connection per run. It reads an HTTP request from the socket, turns
 * its headers, URL and body into a TransactionRequest, passes that to the subclass's handleByTx
 * and writes the result back as an HTTP response. Any exception or error on that path becomes an
 * error code and message on the response instead of propagating, so a reply is still attempted.
 * Log MDC values (trace id, client and server address) are set before the request is read, the
 * trace id may be replaced from the request's TraceId header, and all of them are removed when run
 * ends.
 */
package cfca.paperless.httpframework.handler;

import cfca.paperless.base.transaction.bean.TransactionRequest;
import cfca.paperless.base.transaction.bean.TransactionResponse;
import cfca.paperless.base.util.JsonUtil;
import cfca.paperless.httpframework.bean.JSONRequest;
import cfca.paperless.httpframework.constants.HttpErrorInfo;
import cfca.paperless.httpframework.exception.HttpException;
import cfca.paperless.httpframework.http.HttpHeaders;
import cfca.paperless.httpframework.http.HttpRequest;
import cfca.paperless.httpframework.utils.CloseUtils;
import cfca.paperless.httpframework.utils.HttpIOUtils;
import cfca.paperless.httpframework.utils.HttpParamUtils;
import cfca.paperless.httpframework.utils.HttpRequestUtils;
import cfca.paperless.httpframework.utils.HttpResponseUtils;
import cfca.paperless.httpframework.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Each instance is bound to a single socket, which run closes before returning.
 */
public abstract class AbstractHandler implements Runnable {

    protected final Socket socket;
    private static final Logger logger = LoggerFactory.getLogger(AbstractHandler.class);

    public AbstractHandler(Socket socket) {
        this.socket = socket;
        logger.info(new StringBuilder("create handler, remote ip: ")
                .append(socket.getRemoteSocketAddress().toString()).append(", local port: ").append(socket.getLocalPort()).toString());
    }

    /**
     * 解析请求数据、调用事务处理、返回请求结果
     */
    public void run() {
        try {
            // Set first so that every log line, including those for parse failures, carries the
            // trace id.
            putMdcData();
            // Created up front so the catch blocks always have an object to fill with an error
            // code.
            TransactionResponse transactionResponse = new TransactionResponse();
            try {
                // 获取请求
                HttpRequest httpRequest = getHttpRequest();
                // Runs after parsing because it needs the request headers.
                modifyMdcData(httpRequest);
                // 流数据转换为TransactionRequest对象
                TransactionRequest transactionRequest = convertHttpRequestToTransactionRequest(httpRequest);
                // 交易请求
                transactionResponse.setJSONRequestFlag(StringUtils.isNotEmpty(transactionRequest.getHeadJsonStr()));
                TransactionResponse handledResponse = transactionResponse;
                // The default always accepts. An override that returns false sends the
                // preallocated response without calling handleByTx, and no error code is set here.
                if(validateServletName(transactionRequest)) {
                    // 事务处理
                    handledResponse = handleByTx(transactionRequest);
                } else {
                    logger.debug("skip invalid request for servlet: {}", transactionRequest.getHttpHeaderParam("servletName"));
                }
                // The preallocated response is kept for the error when handleByTx returns null.
                if (handledResponse == null) {
                    throw new HttpException(HttpErrorInfo.CODE_HTTP_000001,
                            HttpErrorInfo.MESSAGE_HTTP_000001);
                }
                transactionResponse = handledResponse;
            } catch (HttpException he) {
                // Code and message from the HttpException are passed on unchanged.
                logger.error(new StringBuilder("process error, errorCode: ").append(he.getCode())
                        .append(", errorMessage: ").append(he.getMessage()).toString(), he);
                transactionResponse.setErrorCode(he.getCode());
                transactionResponse.setErrorMessage(he.getMessage());
            } catch (Exception e) {
                logger.error("process error", e);
                transactionResponse.setErrorCode(HttpErrorInfo.CODE_HTTP_000000);
                // Example: an exception with message "boom" gives "Http request happen system
                // error!(boom)"; a null message gives "(null)".
                String errorMessageInfo=new StringBuilder("(").append(e.getMessage()).append(")").toString();
                transactionResponse.setErrorMessage(new StringBuilder(HttpErrorInfo.MESSAGE_HTTP_000000).append(errorMessageInfo).toString());
            } catch (Throwable e) {
                logger.error("process error", e);
                transactionResponse.setErrorCode(HttpErrorInfo.CODE_HTTP_000000);
                String errorMessageInfo=new StringBuilder("(").append(e.getMessage()).append(")").toString();
                transactionResponse.setErrorMessage(new StringBuilder(HttpErrorInfo.MESSAGE_HTTP_000000).append(errorMessageInfo).toString());
            }
            // 发送响应
            sendTransactionResponse(transactionResponse);
        } finally {
            // sendTransactionResponse already closes the socket. Closing it again here covers a
            // failure before the response is sent, for example in putMdcData.
            CloseUtils.closeQuietly(socket);
            clearMdcData();
        }
    }

    /**
     * 设置日志打印MDC
     */
    private void putMdcData() {
        // A random UUID with its dashes removed, 32 hex characters, used as the trace id until a
        // header replaces it.
        String traceIdString = UUID.randomUUID().toString().replaceAll("-", "");
        String clientIpString = socket.getInetAddress().getHostAddress();
        String clientPortString = String.valueOf(socket.getPort());

        String serverIpString = socket.getLocalAddress().getHostAddress();
        String serverPortString = String.valueOf(socket.getLocalPort());

        String clientString = clientIpString + ":" + clientPortString;
        String serverString = serverIpString + ":" + serverPortString;

        // // sl4j-log的mdc设置
        MDC.put("TraceId", traceIdString);
        MDC.put("ClientIp", clientString);
        MDC.put("ServerIp", serverString);

        // // cfca-log的mdc设置
        cfca.org.slf4j.MDC.put("TraceId", traceIdString);
        cfca.org.slf4j.MDC.put("ClientIp", clientString);
        cfca.org.slf4j.MDC.put("ServerIp", serverString);
    }

    /**
     * 根据httpRequest设置日志打印MDC
     * 
     * @param httpRequest
     * @throws IOException
     */
    private void modifyMdcData(HttpRequest httpRequest) throws IOException {
        // getFirst takes only the first value when the header is repeated.
        String traceIdString = httpRequest.headers().getFirst("TraceId");
        // 打印待交易号
        logger.info("transactionNo={}", traceIdString);

        // Only a header value that passes this check replaces the generated trace id; otherwise
        // the UUID stays.
        if (StringUtils.isNotEmptyAndNull(traceIdString)) {
            // // sl4j-log的mdc设置
            MDC.remove("TraceId");
            MDC.put("TraceId", traceIdString);

            // // cfca-log的mdc设置
            cfca.org.slf4j.MDC.remove("TraceId");
            cfca.org.slf4j.MDC.put("TraceId", traceIdString);
        }
    }
    /**
     * MDC values are kept per thread, so removing them keeps them from carrying over into later
     * work on the same thread.
     */
    private void clearMdcData() {
        MDC.remove("TraceId");
        MDC.remove("ClientIp");
        MDC.remove("ServerIp");

        cfca.org.slf4j.MDC.remove("TraceId");
        cfca.org.slf4j.MDC.remove("ClientIp");
        cfca.org.slf4j.MDC.remove("ServerIp");
    }

    /**
     * 接收数据解析,封装为HttpRequest对象
     * 
     * @return {@link HttpRequest}对象
     * @throws Exception
     *             解析异常
     */
    private HttpRequest getHttpRequest() throws Exception {
        logger.info("ready to parse http request.");
        InputStream inputStream = this.socket.getInputStream();
        return new HttpRequest(inputStream);
    }
    
    /**
     * 将返回结果按照http协议封装在返回报文后返回
     * @param transactionResponse
     */
    public void sendTransactionResponse(TransactionResponse transactionResponse){
        try {
            byte[] result = transactionResponse.getResult();
            // An error code that is empty or equal to "000000" leaves the handler's result as the
            // body. Any other code replaces the body with an error document.
            if(StringUtils.isNotEmpty(transactionResponse.getErrorCode()) && !("000000".equals(transactionResponse.getErrorCode()))){
                if(transactionResponse.getJSONRequestFlag()){
                    // The JSON error body also carries the transaction number. jsonLength is set
                    // to its byte count so the header matches the new body.
                    result =HttpResponseUtils.constructExceptionResponseJson(transactionResponse.getErrorCode(), transactionResponse.getErrorMessage(), transactionResponse.getTransactionNo());
                    transactionResponse.setJsonLength(String.valueOf(result.length));
                }else{
                    // The XML error path leaves jsonLength as it was.
                    result = HttpResponseUtils.constructExceptionResponseXML(transactionResponse.getErrorCode(), transactionResponse.getErrorMessage());
                }
            }
            
            byte[] resultBytes = HttpResponseUtils.constructFakeResponse(result,transactionResponse.getContentTypeName(),getServerName(),transactionResponse.getJsonLength(),transactionResponse.getFileDataLength());
            HttpIOUtils.sendValue(socket.getOutputStream(), resultBytes);
        } catch (Exception e) {
            logger.error("http frame send response fail",e);
        }finally{
            // Closes the socket even when building or sending the response fails.
            CloseUtils.closeQuietly(socket);
        }
    }
    
    /**
     * request servletName 校验
     * @param transactionRequest
     * @throws HttpException
     */
    public boolean validateServletName(TransactionRequest transactionRequest) throws HttpException {
        // Hook for subclasses; returning false makes run skip handleByTx.
        return true;
    }

    /**
     * 获取服务名称
     * @return
     */
    public abstract String getServerName();
    /**
     * 处理事务
     * @param transactionRequest
     * @return TransactionResponse
     */
    public abstract TransactionResponse handleByTx(TransactionRequest transactionRequest) throws Exception;

    /**
     * 将HttpRequest转换为TransactionRequest
     * @param httpRequest
     * @return
     */
    public TransactionRequest convertHttpRequestToTransactionRequest(HttpRequest httpRequest) throws Exception {
        TransactionRequest transactionRequest = new TransactionRequest();
        // Raw headers are copied first, then the method, servlet name and client IP are added to
        // the same header map.
        transactionRequest.getHttpHeader().putAll(httpRequest.headers().getHeadersMap());
        
        Map<String, Object> urlInfoMap = HttpRequestUtils.parseUrlInfo(httpRequest);
        String methodName = httpRequest.getMethod();
        String servletName = urlInfoMap.get("servletName").toString();
        String clientIP = HttpRequestUtils.getClientIP(httpRequest, socket);
        
        transactionRequest.setHttpHeaderParam("methodName", methodName);
        transactionRequest.setHttpHeaderParam("servletName", servletName);
        transactionRequest.setHttpHeaderParam("clientIP", clientIP);
        
        transactionRequest.setMethodName(methodName);
        transactionRequest.setServletName(servletName);
        transactionRequest.setClientIP(clientIP);
        
        // Body parameters go in before URL parameters, so for a duplicate key Map.putAll keeps the
        // value from the URL.
        setHttpBodyParamToTransactionRequest(httpRequest,transactionRequest);

        // url中的参数
        if(urlInfoMap.get("paramInUrl")!=null){
            transactionRequest.getParams().putAll((Map<String, String>) urlInfoMap.get("paramInUrl"));
        }
        return transactionRequest;
    }
    
    @SuppressWarnings("unchecked")
    public void setHttpBodyParamToTransactionRequest(HttpRequest httpRequest,TransactionRequest transactionRequest) throws Exception{
        
        // 生成HttpParam
        byte[] httpBodyBytes = httpRequest.body();
        HttpHeaders headers = httpRequest.headers();
        String jsonLengthStr = headers.getFirst("jsonLength");
        // With no jsonLength header, the whole body is parsed by HttpParamUtils into key/value
        // parameters and no JSON or file data is read.
        if (StringUtils.isEmpty(jsonLengthStr)) {
            Map<String, String> httpRequestParams = HttpParamUtils.parseHttpRequestParams(httpBodyBytes);
            transactionRequest.getParams().putAll(httpRequestParams);
        } else {
            // A non-numeric value throws NumberFormatException, which run reports as HTTP_000000.
            // A value of zero or less skips the body entirely: no parameters, no JSON and no
            // files.
            int jsonLength = Integer.parseInt(jsonLengthStr);
            // 读取不定长度的body数据
            if (jsonLength > 0) {
                // Decodes only the first jsonLength bytes as UTF-8. A jsonLength larger than the
                // body makes this constructor throw.
                String JSONRequestStr = new String(httpBodyBytes, 0, jsonLength, "UTF-8");
                logger.debug("get json request str:{}",JSONRequestStr);
                JSONRequest jsonRequest = (JSONRequest) JsonUtil.json2Obj(JSONRequestStr, JSONRequest.class);
                // Head and body are serialized again into separate JSON strings for the
                // transaction layer.
                transactionRequest.setHeadJsonStr(JsonUtil.obj2Json(jsonRequest.getHead()));
                logger.debug("get json request head:{}",jsonRequest.getHead());
                transactionRequest.setBodyJsonStr(JsonUtil.obj2Json(jsonRequest.getBody()));
                logger.debug("get json request body:{}",jsonRequest.getBody());
                
                // 获取附件相关信息
                String  fileDataLengthStrInfo = headers.getFirst("fileDataLength");
                logger.info("get file dataLength info:{}",fileDataLengthStrInfo);
                if(StringUtils.isNotEmpty(fileDataLengthStrInfo)){
                    // Lengths are separated by a literal "||". Example: jsonLength 10 with header
                    // "5||3" takes body bytes 10–14 as the first file and 15–17 as the second.
                    String [] fileDataLengthStrGroup = fileDataLengthStrInfo.split("\\|\\|");
                    logger.info("get file data list:{}",fileDataLengthStrGroup.length);
                    if(fileDataLengthStrGroup!=null &&fileDataLengthStrGroup.length>0){
                        List<byte[]> fileDataList = new ArrayList<byte[]>();
                        // File data starts immediately after the JSON bytes.
                        int position = jsonLength;
                        for(String fileDataLengthStr:fileDataLengthStrGroup){
                            int fileDataLength = Integer.parseInt(fileDataLengthStr);
                            // Compares against the remaining length instead of adding position and
                            // fileDataLength, so a large value cannot overflow int. Example: body
                            // length 17 at position 15 with length 3 gives 3 > 2, so it throws.
                            if (fileDataLength < 0 || fileDataLength > httpBodyBytes.length - position) {
                                throw new IndexOutOfBoundsException("fileDataLength out of body range: " + fileDataLength);
                            }
                            byte [] bodyBuffer = new byte[fileDataLength];
                            System.arraycopy(httpBodyBytes, position, bodyBuffer, 0, fileDataLength);
                            fileDataList.add(bodyBuffer);
                            // The next file begins where this one ends.
                            position +=fileDataLength;
                        }
                        // Any body bytes past the last declared file are left unread.
                        transactionRequest.setFileDataList(fileDataList);
                    }
                }
            }
        }
    }
    
}
