/*
 * Error codes for configuration failures, exposed through ErrorCode: 1 when loading the file fails
 * and 2 when storing it fails.
 */
package br.com.mivovia.assinador.configuracao;

import br.com.mivovia.exception.ErrorCode;

public enum ConfigurationException implements ErrorCode {
    CONFIGURATION_LOAD_EXCEPTION(1),
    CONFIGURATION_STORE_EXCEPTION(2);

    private final int errorCode;

    ConfigurationException(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }
}
