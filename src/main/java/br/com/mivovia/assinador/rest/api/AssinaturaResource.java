/*
 * JAX-RS sub-resource through which the client posts one document's signature as JSON.
 */
package br.com.mivovia.assinador.rest.api;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public interface AssinaturaResource {

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	Response assinar(Assinatura assinatura);

}
