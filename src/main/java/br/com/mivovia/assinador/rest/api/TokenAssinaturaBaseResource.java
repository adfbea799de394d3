/*
 * Root of the signing server's API under the path token: one run configuration, and one
 * sub-resource per token.
 */
package br.com.mivovia.assinador.rest.api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("token")
public interface TokenAssinaturaBaseResource {

	@GET
	@Path("configuracao")
	@Produces(MediaType.APPLICATION_JSON)
	ExecutionConfiguration getExecutionConfiguration();

	/**
	 * The token text becomes the path segment after token/.
	 */
	@Path("{token}")
	TokenAssinaturaResource getTokenAssinaturaResource(@PathParam("token") String token);

}
