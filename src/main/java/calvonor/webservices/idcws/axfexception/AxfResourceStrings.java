/*
 * Looks up exception message text in the AxfExceptionMessages bundle for a locale that defaults to
 * English. getExceptionMessage hands the bundle field and the bundle name to getString. getString
 * loads the bundle whenever the bundle it is given is null, and returns a fixed fallback text
 * instead of throwing when the bundle or the key is missing.
 */
package calvonor.webservices.idcws.axfexception;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class AxfResourceStrings
{
		private Logger logger;
    private Locale locale; 
	  private ResourceBundle exceptionBundle;

    private final static String exceptionBundleName = "calvonor.webservices.idcws.axfexception.AxfExceptionMessages";
    public AxfResourceStrings()
    {
			    this(null);
    }
    
    public AxfResourceStrings(Locale locale)
    {
        if (locale == null)
        {
            this.locale = Locale.ENGLISH;
        }
        else
        {
            this.locale = locale;
        }
    }
    /**
     * get an exception message
     */
    public String getExceptionMessage(String errId)
    {
			  return getString(exceptionBundle, exceptionBundleName, errId);
		}
		
    public Locale getLocale()
    {
    	return locale;
    }
    
    private String getString(ResourceBundle bundle, final String baseName, final String key)
    {
        try
	{
	    AxfExceptionMessages obj=null;
	    if (bundle == null)
	    {
	        // The bundle is loaded for getLocale() with this class's own class loader, so
	        // AxfExceptionMessages must be visible to that loader.
	        bundle = ResourceBundle.getBundle(baseName, getLocale(), this.getClass().getClassLoader());
	    }
	    return bundle.getString(key);
	}
	catch (MissingResourceException ex)
	{
	    // bundle is still null here only when getBundle itself failed; otherwise the key was
	    // missing. In both cases a fixed text is returned, so AxfException always receives a
	    // message.
	    if (bundle == null)
	    {
System.out.println("Could not find bundle.. " + baseName);
	    }
	    else
	    {
System.out.println("Key \"" + key + "\" not found in bundle: " + baseName);
	    }
	    return "Unable to locate localized exception message";
	}
    }
    
    /**
     * @param arg never used
     * @return version information
     */
    public static Object idcVersionInfo(Object arg) {
      return AxfExceptionCode.IDC_VERSION_INFO;
    }

}
