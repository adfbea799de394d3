/*
 * Defines a CMS signature policy that is itself a CMS attribute, builds the signing-certificate
 * attribute for a given certificate and supplies the signature algorithm.
 */
package br.com.mivovia.assinatura;

import br.com.mivovia.assinatura.crypto.algorithms.SignatureAlgorithm;
import br.com.mivovia.assinatura.signingCertificate.ESSSigningCertificate;

import java.security.cert.X509Certificate;

/**
 * Política de assinatura CMS
 *
 */
public interface PoliticaAssinatura extends AtributoCMS {

	String OID = "1.2.840.113549.1.9.16.2.15";

	ESSSigningCertificate createCertificadoAssinatura(X509Certificate x509Certificate);

	SignatureAlgorithm getSignatureAlgorithm();
}
