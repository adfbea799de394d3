package br.com.mivovia.assinatura.icpBrasil;

import br.com.mivovia.assinatura.PoliticaAssinatura;
import br.com.mivovia.assinatura.QualificadorPoliticaAssinatura;

public interface PoliticaAssinaturaICPBrasil extends PoliticaAssinatura{
	
	/**
	 * Esta constante declara o caminho da politica
	 * de assinatura disponibilizada pelo iti. 
	 */
	public static final String ICP_BRASIL_POLITICAS_ASSINATURA_ITI = "2.16.76.1.7.1";
	
	/**
	 * Estas constantes identificam as versoes das
	 * politicas de assinatura dentro deste namespace.
	 */
	public static final String AD_RB_CMS_V_1_0 = ICP_BRASIL_POLITICAS_ASSINATURA_ITI + ".1.1";
	public static final String AD_RB_CMS_V_1_1 = AD_RB_CMS_V_1_0 + ".1";
	
	public static final String AD_RB_CMS_V_2_0 = ICP_BRASIL_POLITICAS_ASSINATURA_ITI + ".1.2";
	public static final String AD_RB_CMS_V_2_1 = AD_RB_CMS_V_2_0 + ".1";
	
	public static final String AD_RT_CMS_V_2_0 = ICP_BRASIL_POLITICAS_ASSINATURA_ITI + ".2.2";
	public static final String AD_RT_CMS_V_2_1 = AD_RT_CMS_V_2_0 + ".1";

	/**
	 * Esta constante carrega o qualificador URI presente no cms environment da politica de assinatura
	 * da ICP-BRASIL. Neste qualificador, carregamos o caminho em formato URI do documento de politica da ICP-BRASIL.
	 */
	public static final QualificadorPoliticaAssinatura SIGNATURE_POLICY_QUALIFIER_URL = QualificadoresPoliticaAssinaturaICPBrasil.URL; 
		
	/**
	 * Efetua a validacao da assinatura nos sistemas infox.
	 * Caso seja aprovado, segue o fluxo de comportamento do sistema.
	 * Caso nao seja aprovado, lanca uma runtime-exception.
	 * @Throws RuntimeException
	 */
	public void validate(byte[] conteudoAssinavel, byte[] assinatura);
	
}
