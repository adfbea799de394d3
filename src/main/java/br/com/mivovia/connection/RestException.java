package br.com.mivovia.connection;

/**
 * Error body sent to the server, a code and a message.
 */
public class RestException {

	private String code;
	private String message;

	public RestException() {
	}

	public RestException(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
