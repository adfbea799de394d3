package br.com.mivovia.assinatura.assinador;

import br.com.mivovia.assinatura.PoliticaAssinatura;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Motor de assinatura de mensagem CMS
 * 
 */
public interface Assinador {

	/**
	 * Definição de política de assinatura.
	 * 
	 * @param politicaAssinatura
	 * @return o próprio Assinador.
	 */
	public abstract Assinador setPoliticaAssinatura(PoliticaAssinatura politicaAssinatura);

	/**
	 * Chave privada a ser utilizada para assinatura.
	 * 
	 * @param privateKey
	 * @return o próprio Assinador.
	 */
	public abstract Assinador setPrivateKey(PrivateKey privateKey);

	/**
	 * Conjunto de certificados.
	 * 
	 * @param certificateChain
	 * @return o próprio Assinador.
	 */
	public abstract Assinador setCertificateChain(
			Certificate[] certificateChain);

	/**
	 * Encapsular conteúdo
	 * 
	 * @param encapsulate
	 *            verdadeiro: Se o conteúdo DEVE ser anexado. Falso: Caso
	 *            contrário.
	 * @return o próprio Assinador.
	 */
	public abstract Assinador setEncapsulate(boolean encapsulate);

	/**
	 * Conteúdo hasheado
	 * 
	 * @param contentHashed
	 *            verdadeiro: Se o conteúdo é hash. Falso: Caso contrário.
	 * @return o próprio Assinador.
	 */
	public abstract Assinador setContentHashed(boolean contentHashed);

	/**
	 * Assina o conteúdo do objeto assinável e entrega a assinatura a ele
	 * 
	 * @param signable
	 * @return o próprio Assinador.
	 */
	public abstract Assinador sign(SignableIO signable);

}
