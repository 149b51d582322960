/*
 * Holds the HttpSession attribute names that the login and request web methods share. It also
 * resolves a web key to the IntegrateWrapper of the classloader configuration whose WebKey matches
 * it, ignoring case and one leading or trailing slash.
 */
package calvonor.webservices;

import zendatra.loader.IdcClassLoaderConfigurations;

import java.util.Map;

/**
 * Utility functions and constants used by the web service classes.
 */
public class WebServiceUtils {
	/*
	 * Property names of objects stored in HttpSession.
	 */
	public static final String ACCESS_CONTROL_CONTEXT = "accessControlContext";
	/**
	 * IdcWebLogin stores the caller's Subject under this key, and IdcWebRequest reads it back to
	 * run the request as that subject.
	 */
	public static final String SUBJECT = "subject";

	/**
	 * Retrieve an integrate wrapper object from the idc classloader based
	 * on the specified web key value.
	 */
	public static Object getIntegrateWrapper(String webKey) {
		String strippedWebKey = stripWebKey(webKey);

		// try to map web key to idcnative integrate wrapper object
		for (String key: IdcClassLoaderConfigurations.m_configurations.keySet()) {
			Map config = IdcClassLoaderConfigurations.m_configurations.get(key);
			String configWebKey = (String)config.get("WebKey");
			String strippedConfigWebKey = stripWebKey(configWebKey);
			// For example, "CS" matches a configured "/cs/" because both strip to "cs". A
			// configuration without a WebKey strips to null and never matches, and the first match
			// found is returned.
			if (strippedWebKey.equalsIgnoreCase(strippedConfigWebKey)) {
				return config.get("IntegrateWrapper");
			}
		}

		return null;
	}

	/**
	 * If web key contains a prefixed and/or a suffixed "/", this method strips the
	 * prefix and/or suffix if they exist in the specified webKey and returns it.
	 */
	public static String stripWebKey(String webKey) {
		if ( webKey == null )
			return null;
		
		int startIndex = 0;
		int endIndex = webKey.length();
		
		if ( webKey.startsWith("/") )
			startIndex = 1;
		
		if ( webKey.endsWith("/") )
			endIndex = webKey.length() - 1;
			
		// Covers keys that are only slashes: "/" gives start 1 and end 0, and "//" gives start 1
		// and end 1, so both return "".
		if ( startIndex > endIndex )
			return "";
			
		return webKey.substring( startIndex, endIndex );
	}
	
	public static Object idcVersionInfo( Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 77661 $";
	}
}
