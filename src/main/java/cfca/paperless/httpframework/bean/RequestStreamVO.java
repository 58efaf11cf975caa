/*
 * Holds the state of reading one request from a stream: a parse flag, whether reading the length
 * or the content timed out, a declared data length and the data bytes. The byte array is copied on
 * the way in and on the way out, so callers never share it with the object.
 */
package cfca.paperless.httpframework.bean;

/**
 * 请求流VO类
 * 
 */
public class RequestStreamVO {
    private boolean parse=false;
    
    // 读取内容长度是否超时
    private boolean readLengthTimeout = false;
    
    // 读取实际内容是否超时
    private boolean readContentTimeout = false;
    
    /**
     * Set on its own and never checked against requestData.length, so the two can disagree.
     */
    private int requestDataLength=0;
    
    /**
     * Starts as an empty array, but setRequestData(null) stores null, after which getRequestData
     * returns null.
     */
    private byte[] requestData=new byte[0] ;

    public boolean isParse() {
        return parse;
    }

    public void setParse(boolean parse) {
        this.parse = parse;
    }

    public int getRequestDataLength() {
        return requestDataLength;
    }

    public void setRequestDataLength(int requestDataLength) {
        this.requestDataLength = requestDataLength;
    }

    /**
     * Returns a fresh copy on each call, so changes to the returned array leave the stored bytes
     * untouched.
     */
    public byte[] getRequestData() {
        byte[] tempBytes=null;
        if(requestData!=null){
            tempBytes=new byte[requestData.length];
            System.arraycopy(requestData, 0, tempBytes, 0, requestData.length);
        }
        return tempBytes;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach this object.
     */
    public void setRequestData(byte[] requestData) {
        byte[] tempBytes=null;
        if(requestData!=null){
            tempBytes=new byte[requestData.length];
            System.arraycopy(requestData, 0, tempBytes, 0, requestData.length);
        }
        this.requestData = tempBytes;
    }

    public boolean isReadLengthTimeout() {
        return readLengthTimeout;
    }

    public void setReadLengthTimeout(boolean readLengthTimeout) {
        this.readLengthTimeout = readLengthTimeout;
    }

    public boolean isReadContentTimeout() {
        return readContentTimeout;
    }

    public void setReadContentTimeout(boolean readContentTimeout) {
        this.readContentTimeout = readContentTimeout;
    }

    @Override
    public String toString() {
        // Leaves out the data bytes, so logging this object never prints request content.
        return "RequestStreamVO [parse=" + parse + ", requestDataLength=" + requestDataLength
                + ", readLengthTimeout=" + readLengthTimeout + ", readContentTimeout=" + readContentTimeout + "]";
    }
    
}
