/*
 * Holds a bundle base name, a key and optional arguments, and resolves them to text only when
 * needed, using the default locale. toString() gives the plain message, and toExceptionString()
 * puts the key in front of it. The static getString helpers do the bundle lookup and the
 * MessageFormat step and can also be called directly. The two-argument getString turns a missing
 * bundle or key into a marker string, while the locale variant lets the exception through.
 */
package oracle.ucm.dbconfig.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessageWrapper {

    private String bundle = null;

    private String key = null;

    /**
     * Stays null when the two-argument constructor is used; MessageFormat then writes each {n} as
     * it stands instead of failing.
     */
    private Object[] parameters = null;

    public LocalizedMessageWrapper(String bundle, String key, Object[] parameters) {
        setBundle(bundle);
        setKey(key);
        setParameters(parameters);
    }

    public LocalizedMessageWrapper(String bundle, String key) {
        setBundle(bundle);
        setKey(key);
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return getString(bundle, key, parameters);
    }

    public String toExceptionString() {
        // For example, the SQL exception message gives "DBCONFIG_SQL_EXCEPTION: SQL Exception.".
        return getKey() + ": " + getString(bundle, key, parameters);
    }

    /**
     * Get the value of a key directly
     * 
     * @param bundleName
     * @param key
     */
    public static String getString(String bundleName, String key) {
        try {
            return getResourceBundle(bundleName).getString(key);
        } catch (MissingResourceException exception) {
            // Both a missing bundle and a missing key raise MissingResourceException, so either
            // one yields a marker such as "!KEY! : Not Found." and never an exception.
            return "!" + key + "! : Not Found.";
        }
    }

    /**
     * Get the value of a key formatted with the given parameters
     * 
     * @param bundleName
     * @param key
     */
    public static String getString(String bundleName, String key, Object... parameters) {
        // Even the marker string passes through MessageFormat; it has no braces or quotes, so it
        // comes out unchanged.
        String string = getString(bundleName, key);
        StringBuffer buf = new StringBuffer();

        MessageFormat mf = new MessageFormat(string);
        // The parameters are substituted by index into the buffer; extra parameters are ignored.
        mf.format(parameters, buf, null);

        return buf.toString();
    }

    public static String getString(Locale locale, String bundleName, String key, Object... parameters) {
        StringBuffer buf = new StringBuffer();
        // This variant does not catch MissingResourceException, so an unknown bundle or key throws
        // to the caller.
        String string = getResourceBundle(bundleName, locale).getString(key);
        MessageFormat mf = new MessageFormat(string, locale);
        mf.format(parameters, buf, null);

        return buf.toString();
    }

    public static ResourceBundle getResourceBundle(String bundleName) {
        // Uses the JVM's default locale at the moment of the call.
        return ResourceBundle.getBundle(bundleName);
    }

    public static ResourceBundle getResourceBundle(String bundleName, Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale);
    }

    // IDC Version Information
    public static Object idcVersionInfo(Object isReleaseInfoMode) {
        // Constant version string.
        return "releaseInfo=dev,releaseRevision=$Rev: 139172 $";
    }

}
