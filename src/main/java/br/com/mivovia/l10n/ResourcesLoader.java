/*
 * Loads the l10n/messages resources for pt_BR in UTF-8, with no parent, building a new Resources
 * on each call. Load and parse failures are rethrown unchecked, so callers need no checked
 * handling.
 */
package br.com.mivovia.l10n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.pivot.serialization.SerializationException;
import org.apache.pivot.util.Resources;

public class ResourcesLoader {

    public static synchronized Resources instance() {
        try {
            return new Resources(null, "l10n/messages", new Locale("pt", "BR"), StandardCharsets.UTF_8);
        } catch (IOException | SerializationException e) {
            throw new RuntimeException(e);
        }
    }

}
