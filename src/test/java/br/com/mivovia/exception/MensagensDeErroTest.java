/*
 * Checks three kinds of mapping. ExceptionResolver turns raw exceptions into typed error codes,
 * and TokenLifeCycleException.fromStatusToken turns token statuses into lifecycle codes. Every
 * error code, application status and startup-error key must also resolve to a localized message.
 * The last test gathers the keys from the enums and exception classes through LocaleUtils and
 * asserts that each one has text of its own.
 */
package br.com.mivovia.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import br.com.mivovia.assinador.configuracao.ConfigurationException;
import br.com.mivovia.assinador.gui.ApplicationStatus;
import br.com.mivovia.assinador.rest.api.StatusToken;
import br.com.mivovia.assinador.rest.signable.RestServiceException;
import br.com.mivovia.assinador.rest.signable.TokenLifeCycleException;
import br.com.mivovia.assinatura.keyStoreLoader.KeyStoreLoaderException;
import br.com.mivovia.exception.web.ConnectException;
import br.com.mivovia.exception.web.WebApplicationException;
import br.com.mivovia.l10n.LocaleUtils;

import com.google.gson.JsonSyntaxException;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.ProcessingException;

import org.junit.Test;

public class MensagensDeErroTest {

    @Test
    public void resolveCadaTipoDeExcecao() {
        assertEquals(ConnectException.CONNECTION_REFUSED,
                ExceptionResolver.resolve(new java.net.ConnectException("recusada")).getErrorCode());
        // A ConnectException that is only the cause of a JAX-RS ProcessingException maps to the
        // same code, so the resolver looks into causes.
        assertEquals(ConnectException.CONNECTION_REFUSED,
                ExceptionResolver.resolve(new ProcessingException(new java.net.ConnectException("recusada"))).getErrorCode());

        // A JAX-RS 404 becomes HTTP_ERROR, and its localized message includes the status number.
        SystemTypedException http = ExceptionResolver.resolve(new javax.ws.rs.WebApplicationException(404));
        assertEquals(WebApplicationException.HTTP_ERROR, http.getErrorCode());
        assertEquals("O servidor de assinatura respondeu com o erro HTTP 404.", http.getLocalizedMessage());

        // The token error is recognised by the cause's message text "CKR_TOKEN_NOT_RECOGNIZED"
        // inside a ProviderException.
        assertEquals(KeyStoreLoaderException.TOKEN_NOT_RECOGNIZED, ExceptionResolver.resolve(
                new ProviderException(new Exception("CKR_TOKEN_NOT_RECOGNIZED"))).getErrorCode());

        SystemTypedException tipada = new SystemTypedException(RestServiceException.INVALID_DATA_HASH);
        // An exception that is already typed is returned as the same instance and is not wrapped
        // again.
        assertSame(tipada, ExceptionResolver.resolve(tipada));
        // An exception that matches no rule falls back to UNEXPECTED_EXCEPTION.
        assertEquals(ErrorCode.UNEXPECTED_EXCEPTION, ExceptionResolver.resolve(new IllegalStateException()).getErrorCode());
    }

    @Test
    public void statusDoTokenViraErroDoCicloDeVida() {
        assertEquals(TokenLifeCycleException.ERRO, TokenLifeCycleException.fromStatusToken(StatusToken.ERRO));
        assertEquals(TokenLifeCycleException.EXPIRADO, TokenLifeCycleException.fromStatusToken(StatusToken.EXPIRADO));
        assertEquals(TokenLifeCycleException.SUCESSO, TokenLifeCycleException.fromStatusToken(StatusToken.SUCESSO));
        // Statuses with no code of their own, including a null status, map to DESCONHECIDO instead
        // of throwing.
        assertEquals(TokenLifeCycleException.DESCONHECIDO, TokenLifeCycleException.fromStatusToken(StatusToken.AGUARDANDO_ASSINATURA));
        assertEquals(TokenLifeCycleException.DESCONHECIDO, TokenLifeCycleException.fromStatusToken(null));
    }

    /**
     * LocaleUtils answers the key itself when a message is missing.
     */
    @Test
    public void cadaCodigoDeErroEStatusTemSuaMensagem() {
        // The list holds UNEXPECTED_EXCEPTION plus every value of each error-code enum, so a code
        // added to any of these enums is checked automatically.
        List<ErrorCode> codigos = new ArrayList<>(Arrays.asList(ErrorCode.UNEXPECTED_EXCEPTION));
        codigos.addAll(Arrays.asList(KeyStoreLoaderException.values()));
        codigos.addAll(Arrays.asList(ConfigurationException.values()));
        codigos.addAll(Arrays.asList(RestServiceException.values()));
        codigos.addAll(Arrays.asList(TokenLifeCycleException.values()));
        codigos.addAll(Arrays.asList(ConnectException.values()));
        codigos.addAll(Arrays.asList(WebApplicationException.values()));
        List<String> chaves = new ArrayList<>();
        for (ErrorCode codigo : codigos) {
            chaves.add(LocaleUtils.getLocaleKey(codigo));
        }
        for (ApplicationStatus status : ApplicationStatus.values()) {
            chaves.add(LocaleUtils.getLocaleKey(ApplicationStatus.class, status.name()));
        }
        for (Class<?> excecao : Arrays.asList(ArrayIndexOutOfBoundsException.class, JsonSyntaxException.class, SystemTypedException.class)) {
            // Startup failures are keyed by the exception class together with the
            // "SignerDesktopApplication.main" context.
            chaves.add(LocaleUtils.getLocaleKey(excecao, "SignerDesktopApplication.main"));
        }
        for (String chave : chaves) {
            // A failing assertion prints the key that has no message.
            assertNotEquals(chave, LocaleUtils.getLocalizedMessage(chave));
        }
    }
}
