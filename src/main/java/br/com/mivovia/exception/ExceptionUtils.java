/*
 * Helpers that search a throwable's cause chain for the first instance of a given type, following
 * getCause links until null.
 */
package br.com.mivovia.exception;

public class ExceptionUtils {

    private ExceptionUtils() { }

    public static final <T extends Throwable> T getCauseOfType(final Throwable e, final Class<T> type) {
        // Starts from the cause, not from e itself, so an IOException with no IOException among
        // its causes gives null here.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }

    public static final boolean hasCauseOfType(final Throwable e, final Class<? extends Throwable> type) {
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> T extractType(final Throwable t, final Class<T> type) {
        // Checks t before its causes, so the outermost match wins.
        if (type.isInstance(t))
            return (T)t;
        return getCauseOfType(t, type);
    }

}
