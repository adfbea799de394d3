package br.com.mivovia.assinatura.assinador.signable;

/**
 * Interface para modelar um 'documento' assinavel.
 *
 */
public interface SignableIO {
	
	/**
	 * Deve retornar o vetor de bytes do documento assinavel.<br>
	 * Obs.: Se o membro 'isHash', o conteudo assinavel pode ser o hash do conteudo.
	 * @return byte[] - o vetor de bytes do documento assinavel.
	 */
	public byte[] getData();
	
	/**
	 * Este método deverá ser chamado pelo assinador para transmitir a assinatura.
	 * @param signature - os bytes da assinatura.
	 */
	public void setSignature(byte[] signature);
	
	/**
	 * Modelo se o valor assinavel representa o hash do conteudo a ser assinado.
	 * @return boolean
	 */
	public boolean isHash();
	
	/**
	 * Modela o encapsulamento/concatenamento da assinatura junto com o conteudo/hash assinavel.
	 * @return boolean
	 */
	public boolean isAppendSignature();

}
