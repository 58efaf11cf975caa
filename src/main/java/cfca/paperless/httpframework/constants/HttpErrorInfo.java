package cfca.paperless.httpframework.constants;

/**
 * Codes and messages are paired by their numeric suffix and placed together on a
 * TransactionResponse.
 */
public class HttpErrorInfo {

    /**
     * code:HTTP_000000
     * message:Http request happen system error
     */
	public static final String CODE_HTTP_000000="HTTP_000000";
	/**
	 * AbstractHandler appends the cause in parentheses, e.g. "Http request happen system
	 * error!(Read timed out)".
	 */
	public static final String MESSAGE_HTTP_000000= "Http request happen system error!";
	
    /**
     * code:HTTP_000001
     * message: Http Transaction response is null
     */
	public static final String CODE_HTTP_000001="HTTP_000001";
	public static final String MESSAGE_HTTP_000001= "Http Transaction response is null!";
	
	/**
	 * code:HTTP_000002
	 * message:Http return result is null
	 */
	public static final String CODE_HTTP_000002="HTTP_000002";
	public static final String MESSAGE_HTTP_000002= "Http return result is null!";

	
	
}
