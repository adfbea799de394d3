/*
 * Error codes for key-store loading, each with an explicit numeric code, plus resolve, which turns
 * a provider exception into a typed exception by matching its cause message against the constant
 * names.
 */
package br.com.mivovia.assinatura.keyStoreLoader;

import br.com.mivovia.exception.ErrorCode;
import br.com.mivovia.exception.SystemTypedException;

import java.security.ProviderException;

public enum KeyStoreLoaderException implements ErrorCode {
	UNKNOWN_PROVIDER_ERROR(0),
	LIBRARY_NOT_DEFINED(1),
	PASSWORD_NOT_DEFINED(2),
	FAILED_TO_LOAD_PROVIDER(3),
	FAILED_TO_LOAD_KEYSTORE(4),
	INVALID_PIN_LENGTH(5),
	INCORRECT_PIN(6),
	TOKEN_NOT_RECOGNIZED(7),
	TOKEN_REMOVED(8),
	DEVICE_ERROR(9),
	DEVICE_REMOVED(10),
	VALID_CERTIFICATE_NOT_FOUND(11),
	LOCKED_PIN(12);
	
	private final int errorCode;
	
	private KeyStoreLoaderException(final int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Each constant name, lower-cased, is searched for in the lower-cased cause message in
	 * declaration order, and the first hit wins; for example "CKR_DEVICE_REMOVED" contains
	 * "device_removed" and gives DEVICE_REMOVED.
	 */
	public static SystemTypedException resolve(ProviderException exception) {
		String causeMessage = null;
		if (exception.getCause() != null) {
			causeMessage = exception.getCause().getMessage().trim();
			for (KeyStoreLoaderException errorCode : values()) {
				if (causeMessage.toLowerCase().contains(errorCode.name().toLowerCase())) {
					return SystemTypedException.createException(errorCode, exception);
				}
			}
		} else if ("Token has been removed".equalsIgnoreCase(exception.getMessage())) {
			return SystemTypedException.createException(TOKEN_REMOVED, exception);
		}
		// Unmatched cases get UNKNOWN_PROVIDER_ERROR with the cause message attached, which is
		// null when there was no cause.
		return SystemTypedException.createException(UNKNOWN_PROVIDER_ERROR, exception).set("causeMessage", causeMessage);
	}
}
