/*
 * Example handler that answers every transaction with a JSON echo of what it received: servlet
 * name, method, client address, parameters, head and body JSON strings, and each attachment's
 * size. handleByTx joins all attachments into one buffer while recording their sizes, then
 * serializes the echo map to UTF-8. When the request carried a head JSON string, the attachment
 * bytes are appended after the JSON and both lengths are reported so the client can split them;
 * otherwise only the JSON is sent. main loads a properties file and starts an HttpServer that
 * builds one EchoServer per accepted socket.
 */
package cfca.paperless.httpframework.example;

import cfca.paperless.base.transaction.bean.TransactionRequest;
import cfca.paperless.base.transaction.bean.TransactionResponse;
import cfca.paperless.base.util.JsonUtil;
import cfca.paperless.httpframework.handler.AbstractHandler;
import cfca.paperless.httpframework.server.HttpServer;
import cfca.paperless.httpframework.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example application: answers each request in JSON with what handleByTx was given and, for a
 * JSON request, sends the attachments back after that JSON.
 */
public class EchoServer extends AbstractHandler {

    private static final Logger logger = LoggerFactory.getLogger(EchoServer.class);

    public EchoServer(Socket socket) {
        super(socket);
    }

    @Override
    public String getServerName() {
        return "EchoServer";
    }

    @Override
    public TransactionResponse handleByTx(TransactionRequest transactionRequest) throws Exception {
        // Sizes are kept in attachment order so they line up with the bytes appended to fileData;
        // no attachments gives an empty list and no bytes.
        List<Integer> fileSizes = new ArrayList<Integer>();
        ByteArrayOutputStream fileData = new ByteArrayOutputStream();
        for (byte[] file : transactionRequest.getFileDataList()) {
            fileSizes.add(file.length);
            fileData.write(file);
        }
        // LinkedHashMap iterates in insertion order, so the keys below keep the order in which
        // they are put.
        Map<String, Object> echo = new LinkedHashMap<String, Object>();
        echo.put("servletName", transactionRequest.getServletName());
        echo.put("methodName", transactionRequest.getMethodName());
        echo.put("clientIP", transactionRequest.getClientIP());
        echo.put("params", transactionRequest.getParams());
        echo.put("headJsonStr", transactionRequest.getHeadJsonStr());
        echo.put("bodyJsonStr", transactionRequest.getBodyJsonStr());
        echo.put("fileSizes", fileSizes);
        // Encoded as UTF-8 first so that json.length counts bytes, not characters, which is what
        // jsonLength must report.
        byte[] json = JsonUtil.obj2Json(echo).getBytes("UTF-8");

        TransactionResponse transactionResponse = new TransactionResponse();
        transactionResponse.setContentTypeName("application/json;charset=UTF-8");
        // Example: a 10-byte JSON echo and attachments of 3 and 2 bytes give jsonLength "10",
        // fileDataLength "3||2" and a 15-byte result.
        if (StringUtils.isNotEmpty(transactionRequest.getHeadJsonStr())) {
            // 附件跟在JSON之后，jsonLength与fileDataLength供客户端拆分
            transactionResponse.setJsonLength(String.valueOf(json.length));
            StringBuilder fileDataLength = new StringBuilder();
            for (Integer fileSize : fileSizes) {
                // The first size goes in with no separator and each later one after "||"; with no
                // attachments the value stays empty.
                fileDataLength.append(fileDataLength.length() == 0 ? "" : "||").append(fileSize);
            }
            transactionResponse.setFileDataLength(fileDataLength.toString());
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            result.write(json);
            // Attachments follow the JSON bytes directly, in the same order as the sizes in
            // fileDataLength.
            fileData.writeTo(result);
            transactionResponse.setResult(result.toByteArray());
        } else {
            // Without a head JSON string no split lengths are set, and the JSON echo alone is the
            // result.
            transactionResponse.setResult(json);
        }
        return transactionResponse;
    }

    /**
     * @param args args[0]: properties file, default example/httpserver.properties
     */
    public static void main(String[] args) throws Exception {
        // A first argument replaces the default config path; any further arguments are ignored.
        String configPath = args.length > 0 ? args[0] : "example/httpserver.properties";
        PropertiesConfiguration config = new PropertiesConfiguration();
        new FileHandler(config).load(new File(configPath));
        logger.info("load config: {}", configPath);
        // EchoServer::new is the handler factory, so each accepted socket gets its own EchoServer;
        // start returns as soon as the accept thread is launched.
        new HttpServer(config, EchoServer::new).start();
    }
}
