/*
 * Unchecked exception that carries an ErrorCode and ordered named properties whose values fill the
 * localized message template. Callers either wrap a throwable with an explicit code or pass any
 * throwable to createException(Throwable), which delegates to ExceptionResolver. Chained set calls
 * attach the values for the template's placeholders.
 */
package br.com.mivovia.exception;

import br.com.mivovia.l10n.LocaleUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemTypedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /**
     * Insertion order matters because getLocalizedMessage passes the values by position: the first
     * value set fills the first %s, the second fills the next.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public SystemTypedException(final ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    private SystemTypedException(final ErrorCode errorCode, final Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public SystemTypedException set(final String property, final Object value) {
        properties.put(property, value);
        return this;
    }

    public Object get(final String property) {
        return properties.get(property);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getLocalizedMessage() {
        // The template comes from the error code's locale key; for example, the template "Host %s"
        // with one property value "db" gives "Host db". String.format ignores extra values but
        // throws MissingFormatArgumentException when there are too few.
        return String.format(LocaleUtils.getLocalizedMessage(getErrorCode()), properties.values().toArray());
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public static SystemTypedException createException(final Throwable throwable) {
        return ExceptionResolver.resolve(throwable);
    }

    public static SystemTypedException createException(final ErrorCode errorCode, final Throwable throwable) {
        // An existing typed exception comes back unchanged, and the given errorCode is ignored for
        // it.
        if (throwable instanceof SystemTypedException) {
            return (SystemTypedException) throwable;
        }
        return new SystemTypedException(errorCode, throwable);
    }

    @Override
    public String toString() {
        // Puts the message first, then one key=value line per property in insertion order.
        final StringBuilder sb = new StringBuilder();
        sb.append(getLocalizedMessage());
        for (final Map.Entry<String, Object> entry : properties.entrySet()) {
            sb.append(System.lineSeparator()).append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

}
