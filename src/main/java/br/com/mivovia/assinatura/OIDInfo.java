/*
 * Source-retained field annotation documenting an object identifier in ASN.1, dotted and IRI
 * notation, plus optional description and information; it is absent at runtime.
 */
package br.com.mivovia.assinatura;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.SOURCE)
public @interface OIDInfo {
	
	String ASN1Notation();
	
	String dotNotation();
	
	String oidIriNotation();
	
	String description() default "";
	
	String information() default "";

}
