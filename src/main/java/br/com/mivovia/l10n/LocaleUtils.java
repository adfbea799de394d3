/*
 * Builds resource keys of the form SimpleClassName.suffix and looks them up in the Pivot Resources
 * tree, descending one dot-separated segment at a time. Error codes become keys by formatting
 * their numeric code as zero-padded hex.
 */
package br.com.mivovia.l10n;

import br.com.mivovia.exception.ErrorCode;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.pivot.collections.Dictionary;
import org.apache.pivot.util.Resources;

public class LocaleUtils {

    private LocaleUtils() { }

    public static String getLocaleKey(final Class<?> type, final String relative) {
        return String.format("%1$s.%2$s", type.getSimpleName(), relative);
    }

    @SuppressWarnings("unchecked")
    public static String getLocalizedMessage(final String key) {

        if (key == null)
            return "";

        Object o = ResourcesLoader.instance();

        // Each segment indexes the current dictionary: a String ends the search, a nested
        // Dictionary becomes the next level, and a missing segment returns the key itself. For
        // example, "ConnectException.0x0001" reads the ConnectException dictionary and then its
        // 0x0001 entry.
        for (final String k : key.split("\\.")) {
            Object object = ((Dictionary<String, ?>)o).get(k);
            if (object == null) {
                return key;
            }
            if (object instanceof String) {
                return (String)object;
            } else if (object instanceof Dictionary<?, ?>) {
                o = object;
            }
        }
        // Reached when the segments run out without finding a String; the whole key is then looked
        // up at the last level, falling back to ?key?.
        return ObjectUtils.defaultIfNull(((Dictionary<String, ?>)o).get(key), String.format("?%s?", key)).toString();
    }

    public static Resources getResources() {
        return ResourcesLoader.instance();
    }

    public static String getLocalizedMessage(final ErrorCode errorCode) {
        return getLocalizedMessage(getLocaleKey(errorCode));
    }

    public static String getLocalizedMessage(final Class<?> type, final String relativeString) {
        return getLocalizedMessage(getLocaleKey(type, relativeString));
    }

    public static String getLocaleKey(final ErrorCode errorCode) {
        String radixString = Integer.toString(errorCode.getErrorCode(), 16);
        // %4s sets a minimum width of four: code 0x1 gives "1", then "0x   1", then "0x0001".
        // Codes above 0xffff keep all of their digits.
        String longRadix = String.format("0x%4s", radixString).replace(' ', '0'); 
        // getClass of an enum constant without a body is the enum type itself, so
        // CONNECTION_REFUSED maps to ConnectException.0x0001.
        String localeKey = getLocaleKey(errorCode.getClass(), longRadix);
        System.out.println(localeKey);
        return localeKey;
    }

}
