/*
 * Maps a token status reported by the REST service to an error code used when the token cannot be
 * used for signing.
 */
package br.com.mivovia.assinador.rest.signable;

import br.com.mivovia.assinador.rest.api.StatusToken;
import br.com.mivovia.exception.ErrorCode;

public enum TokenLifeCycleException implements ErrorCode {
    ERRO(StatusToken.ERRO, 1)
    ,DESCONHECIDO(null, 2)
    ,EXPIRADO(StatusToken.EXPIRADO, 3)
    ,SUCESSO(StatusToken.SUCESSO, 4)
    ;

    private final int errorCode;
    private final StatusToken statusToken;

    private TokenLifeCycleException(StatusToken statusToken, int errorCode) {
        this.statusToken = statusToken;
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Linear search over the constants. A null status, or one with no matching constant such as
     * AGUARDANDO_ASSINATURA, yields DESCONHECIDO (code 2).
     */
    public static TokenLifeCycleException fromStatusToken(StatusToken statusToken){
        for(TokenLifeCycleException ex : values()){
            if(statusToken != null && statusToken.equals(ex.statusToken)){
                return ex;
            }
        }
        return DESCONHECIDO;
    }

}
