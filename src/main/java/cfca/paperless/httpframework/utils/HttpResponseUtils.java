/*
 * Builds error bodies and complete raw HTTP/1.1 responses as byte arrays. Error bodies are either
 * UTF-8 JSON that wraps a ResponseHeadBean or a small XML fragment with Code and Message elements.
 * The public response builders each fix a status (200 OK or 500 Internal Server Error) and whether
 * CORS headers are sent. They all go through one private method that writes the status line,
 * headers and blank line, then appends the body.
 */
package cfca.paperless.httpframework.utils;

import cfca.paperless.base.transaction.bean.ResponseHeadBean;
import cfca.paperless.base.util.JsonUtil;
import cfca.paperless.httpframework.bean.JSONRequest;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseUtils {
	private static final Logger logger = LoggerFactory.getLogger(HttpResponseUtils.class);

	/**
	 * A null transaction number becomes an empty string, and the JSON request's second part is
	 * null. The catch rethrows unchanged, so serialisation or encoding failures reach the caller.
	 */
	public static byte[] constructExceptionResponseJson(String errorCode, String errorMessage, String transactionNo)
			throws Exception {
		try {
			transactionNo = transactionNo != null ? transactionNo : "";
			ResponseHeadBean responseHeadBean = new ResponseHeadBean(transactionNo, errorCode, errorMessage);
			JSONRequest jsonRequest = new JSONRequest(responseHeadBean, null);
			String exceptionResponseJson = JsonUtil.obj2Json(jsonRequest);
			return exceptionResponseJson.getBytes("UTF-8");
		} catch (Exception e) {
			throw e;
		}
	}

	public static byte[] constructExceptionResponseXML(String errorCode, String errorMessage) throws Exception {
		try {
			String exceptionResponseXML = constructExceptionResponseXML(errorCode, errorMessage, null);
			return exceptionResponseXML.getBytes("UTF-8");
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A null root name falls back to Result, so ("E01", "Bad", null) gives
	 * <Result><Code>E01</Code><Message>Bad</Message></Result>. Code and message are appended as
	 * given.
	 */
	public static String constructExceptionResponseXML(String errorCode, String errorMessage, String rootElementName) {

		String rootName = rootElementName != null ? rootElementName : "Result";
		StringBuilder response = new StringBuilder(50);
		response.append("<" + rootName + ">");
		response.append("<Code>");
		response.append(errorCode);
		response.append("</Code>");
		response.append("<Message>");
		response.append(errorMessage);
		response.append("</Message>");
		response.append("</" + rootName + ">");
		return response.toString();
	}

	/**
	 * Sends status 500 with no CORS headers; the CORS variant below differs only in that flag.
	 */
	public static byte[] construct500InternalServerErrorResponse(byte[] responseBodyBytes, String contentType,
			String serverName) {
		return constructFakeResponse(500, "Internal Server Error", serverName, contentType, responseBodyBytes, false);
	}

	public static byte[] constructCORS500InternalServerErrorResponse(byte[] responseBodyBytes, String contentType,
			String serverName) {
		return constructFakeResponse(500, "Internal Server Error", serverName, contentType, responseBodyBytes, true);
	}

	public static byte[] constructFakeResponse(byte[] responseBodyBytes, String contentType, String serverName) {
		return constructFakeResponse(200, "OK", serverName, contentType, responseBodyBytes, false);
	}

	/**
	 * The two extra values become the custom jsonLength and fileDataLength headers.
	 */
	public static byte[] constructFakeResponse(byte[] responseBodyBytes, String contentType, String serverName,
			String jsonLength, String fileDataLength) {
		return constructFakeResponse(200, "OK", serverName, contentType, responseBodyBytes, jsonLength, fileDataLength,
				false);
	}

	public static byte[] constructCORSFakeResponse(byte[] responseBodyBytes, String contentType, String serverName) {
		return constructFakeResponse(200, "OK", serverName, contentType, responseBodyBytes, true);
	}

	/**
	 * Passes empty strings for both length values.
	 */
	private static byte[] constructFakeResponse(int statusCode, String responseDescription, String serverName,
			String contentType, byte[] responseBodyBytes, boolean CORSFlag) {
		return constructFakeResponse(statusCode, responseDescription, serverName, contentType, responseBodyBytes, "",
				"", CORSFlag);
	}

	private static byte[] constructFakeResponse(int statusCode, String responseDescription, String serverName,
			String contentType, byte[] responseBodyBytes, String jsonLength, String fileDataLength, boolean CORSFlag) {
		byte[] ret = null;

		StringBuilder responseHeadStr = new StringBuilder(2048);
		responseHeadStr.append("HTTP/1.1 ").append(statusCode).append(" ").append(responseDescription).append("\r\n");
		// GMT and Locale.US keep the zone and the day and month names as HTTP dates require.
		responseHeadStr.append("Date: ").append(DateFormatUtils.format(new Date(), "EEE, dd MMM yyyy HH:mm:ss zzz",
				TimeZone.getTimeZone("GMT"), Locale.US)).append("\r\n");
		responseHeadStr.append("Server: ").append(serverName).append("\r\n");
		// Content-Length counts only the body bytes, never the header, so a 12-byte body gives
		// Content-Length: 12 and a null body gives 0.
		int contentLength = responseBodyBytes == null ? 0 : responseBodyBytes.length;
		responseHeadStr.append("Content-Length: " + contentLength + "\r\n");
		// Connection: close tells the client the connection ends after this response.
		responseHeadStr.append("Connection: close\r\n");
		responseHeadStr.append("Content-Type: ").append(contentType).append("\r\n");
		// Lets any origin call, and lets browsers cache the preflight answer for 3600 seconds.
		if (CORSFlag) {
			responseHeadStr.append("Access-Control-Allow-Origin: *\r\n");
			responseHeadStr.append("Access-Control-Allow-Headers: x-requested-with\r\n");
			responseHeadStr.append("Access-Control-Allow-Methods: POST, GET, OPTIONS, DELETE\r\n");
			responseHeadStr.append("Access-Control-Max-Age: 3600\r\n");
		}
		if (StringUtils.isNotEmpty(jsonLength)) {
			responseHeadStr.append("jsonLength: ").append(jsonLength).append("\r\n");
		}
		if (StringUtils.isNotEmpty(fileDataLength)) {
			responseHeadStr.append("fileDataLength: ").append(fileDataLength).append("\r\n");
		}
		// The empty line ends the header section, and the body bytes follow directly after it.
		responseHeadStr.append("\r\n");
		try {
			byte[] responseHeadBytes = responseHeadStr.toString().getBytes("UTF-8");

			// With a null body, the result is the header bytes alone.
			if (responseBodyBytes == null) {
				ret = responseHeadBytes;
			} else {
				ret = new byte[responseHeadBytes.length + responseBodyBytes.length];
				System.arraycopy(responseHeadBytes, 0, ret, 0, responseHeadBytes.length);
				System.arraycopy(responseBodyBytes, 0, ret, responseHeadBytes.length, responseBodyBytes.length);
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
		}
		return ret;
	}

}
