package br.com.mivovia.assinatura.signingCertificate;

import br.com.mivovia.assinatura.AtributoCMS;
import br.com.mivovia.assinatura.crypto.algorithms.DigestAlgorithm;

/**
 * Representa o atributo ESS signing-certificate.
 *
 */
public interface ESSSigningCertificate extends AtributoCMS {
    
    /**
     * Recupera o algoritmo de hash associado ao OID do atributo ESS signing-certificate. 
     * Essa informação é importante para calcular o hash do contéudo do certificado.
     */
    DigestAlgorithm getAlgorithm();

}
