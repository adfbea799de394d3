/*
 * Adapts one item from the REST service to the SignableIO contract. The signer pulls a digest from
 * the service, signs it as a hash without attaching content, and pushes the signature back.
 * Failures while sending the signature are caught, reported to the service's error endpoint and
 * logged rather than rethrown.
 */
package br.com.mivovia.assinador.rest.signable;

import br.com.mivovia.assinador.rest.api.Assinatura;
import br.com.mivovia.assinador.rest.api.Assinavel;
import br.com.mivovia.assinador.rest.api.AssinavelResource;
import br.com.mivovia.assinatura.assinador.signable.SignableIO;
import br.com.mivovia.connection.RestException;
import br.com.mivovia.exception.SystemTypedException;
import br.com.mivovia.log.LogProvider;
import br.com.mivovia.log.Logging;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * Objeto assinavel via REST 
 *
 */
public class SignableIORest implements SignableIO{
	
	private static final LogProvider LOG = Logging.getLogProvider(SignableIORest.class);

	private Assinavel assinavel;
	private AssinavelResource assinavelResource;

	public SignableIORest(Assinavel assinavel, AssinavelResource assinavelResource){
		this.assinavel = assinavel;
		this.assinavelResource = assinavelResource;
	}


	@Override
	public byte[] getData() {
		// The value returned by getSHA256Hex is decoded as Base64, and a null decode result raises
		// INVALID_DATA_HASH with the item's uuid.
		String sha256Hex = this.assinavelResource.getSHA256Hex(this.assinavel.getUuid());
		byte[] sha256 = Base64.decodeBase64(sha256Hex);
		if(sha256 == null){
			throw new SystemTypedException(RestServiceException.INVALID_DATA_HASH)
			.set("sha256", sha256)
			.set("documentUuid", this.assinavel.getUuid());
		}
		return sha256;
	}

	@Override
	public void setSignature(byte[] signature) {
		Assinatura assinatura = new Assinatura(signature);
		try {
			Response response = this.assinavelResource.getAssinaturaResource(this.assinavel.getUuid()).assinar(assinatura);
			// A status outside 200–299, such as 404 or 500, is logged with its body and turned
			// into a WebApplicationException, which the catch below then reports to the service.
			if(response != null && ( response.getStatus() > 299 || response.getStatus() < 200 )){ //not 200
				LOG.error(getResponseContent(response));
				throw new WebApplicationException(response);
			}
			// On success, the status, status info, dates and body are gathered into one JSON
			// object for a single debug log entry.
			Gson gson = new Gson();
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("status", new JsonPrimitive(response.getStatus()));
			jsonObject.add("statusInfo", gson.toJsonTree(response.getStatusInfo()));
			jsonObject.add("date", gson.toJsonTree(response.getDate()));
			jsonObject.add("lastModified", gson.toJsonTree(response.getLastModified()));
			jsonObject.add("responseContent", getResponseContent(response));
			LOG.debug(gson.toJson(jsonObject));
		} catch (Exception e) {
			// The exception's stack trace is captured as text and sent, with code CE0001 and the
			// exception class name, to the service's error endpoint for this item's uuid.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(byteArrayOutputStream, true, StandardCharsets.UTF_8));
			// The stack trace is written and decoded as UTF-8.
			CharBuffer stackTrace = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(byteArrayOutputStream.toByteArray()));
			RestException erro = new RestException("CE0001", String.format("%s : %s",e.getClass().getName(), stackTrace.toString()));
			this.assinavelResource.erro(this.assinavel.getUuid(), erro);
			LOG.error(String.format("Erro ao tentar assinar objeto %s", this.assinavel.getUuid().toString()), e);
		}
	}

	/**
	 * Tries to parse the body as a JSON object; text that is not valid JSON is wrapped as a JSON
	 * string primitive instead.
	 */
	private JsonElement getResponseContent(Response response) {
		Gson gson = new Gson();
		String textResponse = getTextResponse(response);
		try{
			return gson.fromJson(textResponse, JsonObject.class);
		}catch(JsonSyntaxException e){
			return new JsonPrimitive(textResponse);
		}
	}

	/**
	 * A null entity yields null; otherwise the entity is cast to InputStream and read in full,
	 * with an IOException rethrown unchecked.
	 */
	private String getTextResponse(Response response) {
		if(response.getEntity() == null){
			return null;
		}
		try {
			return IOUtils.toString((InputStream) response.getEntity());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isHash() {
		return true;
	}

	@Override
	public boolean isAppendSignature() {
		return false;
	}

}
