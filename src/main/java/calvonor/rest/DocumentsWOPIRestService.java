/*
 * Finds the integration wrapper object registered for a web context root by scanning the
 * class-loader configurations, then uses the wrapper's own class loader to read a report class's
 * verbose flag by reflection. Web keys are compared case-insensitively after one leading and one
 * trailing slash are stripped.
 */
package calvonor.rest;

import calvonor.common.ClassHelperUtils;

import zendatra.loader.IdcClassLoaderConfigurations;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

public class DocumentsWOPIRestService {
    public static final String s_ContentServerContextRoot = "/cs/";
    private Object wrapper = null;
    private Class reportClass = null;
    private Boolean isVerbose = false;

    private void init() {

        // When no configuration matches, the reflective lookup is skipped and isVerbose stays
        // false.
        wrapper = DocumentsWOPIRestService.getIntegrateWrapper(s_ContentServerContextRoot);
        if (wrapper != null) {
            Class c = wrapper.getClass();
            ClassLoader cl = c.getClassLoader();
            try {
                reportClass = cl.loadClass("zendatra.common.Report");
                Field isVerboseField = reportClass.getDeclaredField("m_verbose");
                Object o = new Object();
                // Field.get ignores its object argument for a static field, so the new Object only
                // fills that parameter.
                isVerbose = (Boolean) isVerboseField.get(o);
            } catch (Exception ignore) {
                ClassHelperUtils.executeStaticMethodSuppressException(reportClass, "error", "idcrest", "JsonUtils.mapToJsonString Exception At wrapper:" + ignore.getStackTrace(), ignore);
            }
        }
    }

    public static Object getIntegrateWrapper(String webKey) {
        String strippedWebKey = stripWebKey(webKey);
        Iterator keys = IdcClassLoaderConfigurations.m_configurations.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Map config = IdcClassLoaderConfigurations.m_configurations.get(key);
            String configWebKey = (String) config.get("WebKey");
            String strippedConfigWebKey = stripWebKey(configWebKey);
            // The first matching configuration wins; a config without a WebKey strips to null, and
            // equalsIgnoreCase returns false for it.
            if (strippedWebKey.equalsIgnoreCase(strippedConfigWebKey)) return config.get("IntegrateWrapper");
        }
        return null;
    }

    public static String stripWebKey(String webKey) {
        if (webKey == null) return null;
        int startIndex = webKey.startsWith("/") ? 1 : 0;
        int endIndex = webKey.endsWith("/") ? webKey.length() - 1 : webKey.length();
        // A lone "/" gives startIndex 1 and endIndex 0, so it yields an empty string instead of
        // making substring throw; "/cs/" becomes "cs".
        if (startIndex > endIndex) return "";
        return webKey.substring(startIndex, endIndex);
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 172997 $";
    }

}
