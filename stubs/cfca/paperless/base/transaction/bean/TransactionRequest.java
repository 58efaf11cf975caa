/*
 * Stand-in (stubs/) for the transaction request of the maker's base module, which cannot be had
 * here: what AbstractHandler sets, with getters for an application's handleByTx.
 */
package cfca.paperless.base.transaction.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionRequest {

    /** The parsed HTTP headers and the values of setHttpHeaderParam, in one map. */
    private final Map<String, Object> httpHeader = new HashMap<String, Object>();

    private final Map<String, String> params = new HashMap<String, String>();

    private String methodName;

    private String servletName;

    private String clientIP;

    private String headJsonStr;

    private String bodyJsonStr;

    private List<byte[]> fileDataList = new ArrayList<byte[]>();

    public Map<String, Object> getHttpHeader() {
        return httpHeader;
    }

    public Object getHttpHeaderParam(String name) {
        return httpHeader.get(name);
    }

    public void setHttpHeaderParam(String name, Object value) {
        httpHeader.put(name, value);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getServletName() {
        return servletName;
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getHeadJsonStr() {
        return headJsonStr;
    }

    public void setHeadJsonStr(String headJsonStr) {
        this.headJsonStr = headJsonStr;
    }

    public String getBodyJsonStr() {
        return bodyJsonStr;
    }

    public void setBodyJsonStr(String bodyJsonStr) {
        this.bodyJsonStr = bodyJsonStr;
    }

    public List<byte[]> getFileDataList() {
        return fileDataList;
    }

    public void setFileDataList(List<byte[]> fileDataList) {
        this.fileDataList = fileDataList;
    }
}
