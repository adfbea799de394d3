/*
 * Enumerates error codes for the REST signing path; each constant carries a fixed integer returned
 * through the ErrorCode contract.
 */
package br.com.mivovia.assinador.rest.signable;

import br.com.mivovia.exception.ErrorCode;

public enum RestServiceException implements ErrorCode {
    /**
     * Hash inválido
     */
    INVALID_DATA_HASH(1);

    private final int errorCode;

    private RestServiceException(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

}
