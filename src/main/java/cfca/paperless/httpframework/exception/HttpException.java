package cfca.paperless.httpframework.exception;

/**
 * Carries an error code and message that AbstractHandler sends to the client.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public HttpException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
