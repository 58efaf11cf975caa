/*
 * Stand-in (stubs/) for the response head bean of the maker's base module, which cannot be had
 * here: the "head" of an error JSON.
 */
package cfca.paperless.base.transaction.bean;

public class ResponseHeadBean {

    private final String transactionNo;

    private final String errorCode;

    private final String errorMessage;

    public ResponseHeadBean(String transactionNo, String errorCode, String errorMessage) {
        this.transactionNo = transactionNo;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getTransactionNo() {
        return transactionNo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
