/*
 * Stand-in (stubs/) for the transaction response of the maker's base module, which cannot be had
 * here: what a handler's handleByTx returns and AbstractHandler sends.
 */
package cfca.paperless.base.transaction.bean;

public class TransactionResponse {

    private byte[] result;

    private String errorCode;

    private String errorMessage;

    private String transactionNo;

    private String contentTypeName = "text/plain;charset=UTF-8";

    private String jsonLength;

    private String fileDataLength;

    private boolean jsonRequestFlag = false;

    public byte[] getResult() {
        return result;
    }

    public void setResult(byte[] result) {
        this.result = result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTransactionNo() {
        return transactionNo;
    }

    public void setTransactionNo(String transactionNo) {
        this.transactionNo = transactionNo;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public void setContentTypeName(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public String getJsonLength() {
        return jsonLength;
    }

    public void setJsonLength(String jsonLength) {
        this.jsonLength = jsonLength;
    }

    public String getFileDataLength() {
        return fileDataLength;
    }

    public void setFileDataLength(String fileDataLength) {
        this.fileDataLength = fileDataLength;
    }

    public boolean getJSONRequestFlag() {
        return jsonRequestFlag;
    }

    public void setJSONRequestFlag(boolean jsonRequestFlag) {
        this.jsonRequestFlag = jsonRequestFlag;
    }
}
