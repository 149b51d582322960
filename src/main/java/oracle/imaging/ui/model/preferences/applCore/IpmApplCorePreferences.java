/*
 * Exposes a user's display preferences (language, date, time and number formats) as a read-only
 * Map for expression-language lookups. When Fusion Apps libraries are present it pulls the
 * preferences through reflection; otherwise it falls back to locale defaults. The constructor runs
 * init(), which decides the Fusion Apps mode, loads the extractor class and resolves preference
 * keys from static fields, each step depending on flags set by the step before. A get call first
 * checks mapApplValues, then sends keys starting with "ipm" to a same-named public getter and all
 * other keys to getFusionPreference, which refreshes userPreferences and cacheKey through the
 * extractor before reading the value map from UserPrefsUtil. Results, including nulls stored as a
 * marker, are cached per instance, and the format helpers build SimpleDateFormat and DecimalFormat
 * objects from the cached strings.
 */
package oracle.imaging.ui.model.preferences.applCore;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.Principal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dss.util.BASE64Decoder;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.ui.model.common.ExpressionLanguageEvaluator;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Read-only Map view of the user preferences stored in Fusion Apps (ApplCore),
 * with defaults derived from the locale when a preference is not available.
 */
public class IpmApplCorePreferences implements java.util.Map
{
    /** The String contatining the line separator value. */
    final private static String LINE_SEP = System.getProperty("line.separator");

    final private static boolean USE_DEBUG_VALUES = false;

    /* Statics for accessing objects via reflection.
     */
    final private static String PREFERENCES_EXTRACTOR_CLASS_NAME = "oracle.apps.fnd.applcore.common.prefs.PreferencesExtractor";

    /**
     * Loaded by resolvePreferenceKeys; the public static String fields it names in faProps supply
     * the keys under which preference values are looked up.
     */
    final private static String USER_PREFERENCES_CLASS_NAME = "oracle.apps.fnd.applcore.common.prefs.UserPreferences";

    // The empty value string
    //
    final private static String EMPTY_VALUE = "<empty_value>";
    
    //
    // Initialized flag.
    //
    private boolean initPerformed = false;

    //
    // Preference keys resolved flag.
    //
    private boolean keysResolved = false;

    // Class resolved for accessing preferences via reflection.
    //
    private Class preferencesExtractorClass = null;

    // Fusion Apps mode
    //
    private boolean fusionAppsMode = false;

    //
    // Flag indicating whether preferences libraries have been found.
    //
    private boolean preferencesLibrariesFound = false;

    /**
     * Utility class used to associate a property name, a field name, and a key
     * 
     * in reference to the UserPreferences class.
     */
    private static class PropField
    {
        // Property name.
        //
        private String property;

        // Field name in reference to the UserPreferences class. 
        // 
        private String fieldName;

        // Key value.
        //
        private String key;

        /**
         * The key stays null until resolvePreferenceKeys reads it from the UserPreferences field
         * named by _fld; a null key makes getPropertyKey return null, so the property resolves to
         * no value.
         */
        PropField(String _prop, String _fld)
        {
            property = _prop;
            fieldName = _fld;
        }

        public String getProperty()
        {
            return property;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }

    }

    //
    // Array containing the Fusion properties whose field names must be resolved.
    //
    private ArrayList<PropField> faProps;
    
    //
    // Logger to use with this class.
    //
    private IpmLogger logger;
    
    //
    // The previous Applcore cache key.
    //
    private String cacheKey;
    
    //
    // The latest user preferences obtained.
    //
    private Object userPreferences;
    
    /**
     * Per-instance cache of looked-up values, keyed by the requested name such as "dateFormat" or
     * "locale"; nulls are stored as EMPTY_VALUE, and getLocale(HttpServletRequest) stores the
     * resolved Locale under "locale".
     */
    private Map<String, Object> mapApplValues;
   
    /**
     * Constructor.
     */
    public IpmApplCorePreferences()
    {
        // Only these four property names can ever resolve through getFusionPreference; any other
        // non-"ipm" key, such as "groupingSeparator", finds no PropField and yields null.
        faProps = new ArrayList<PropField>();
        faProps.add(new PropField("language","LANGUAGE"));
        faProps.add(new PropField("dateFormat","DATE_FORMAT"));
        faProps.add(new PropField("timeFormat","TIME_FORMAT"));
        faProps.add(new PropField("numberFormat","NUMBER_FORMAT"));

        logger = IpmLogger.getUILogger();
        cacheKey = null;
        userPreferences = null;   
        
        mapApplValues = new HashMap();   
        // init() must run after faProps and the logger are set, because resolvePreferenceKeys
        // walks faProps and every step logs.
        init();
    }

    /**
     * Initializes the state.
     */
    private void init()
    {
        // The three steps must run in this order: getPreferencesExtractorClass loads only when
        // fusionAppsMode is already true, and resolvePreferenceKeys runs only after that load has
        // set preferencesLibrariesFound. initPerformed is set only when no exception escapes the
        // steps.
        if (!initPerformed)
        {
            TimingLogPoint lp = logger.entering(getClass(), "init");
            try
            {
                determineFusionAppsMode();
                getPreferencesExtractorClass();
                resolvePreferenceKeys();
                initPerformed = true;
            }
            finally
            {
                logger.exiting(lp);
            }
        }
    }

    /**
     * Gets an exception message that includes a stack trace.
     * 
     * @param msg The prefix message
     * @param e The exception
     * 
     * @return The formatted exception message.
     */
    private String getExceptionMessage(String msg, Exception e)
    {
        // Writes the prefix, the exception's message and one "\tat" line per stack frame into a
        // StringWriter; if building that text fails for any reason, the bare prefix message is
        // returned instead.
        try
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.append(msg).append(" The following error was caught: ").println(e.getMessage());
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < trace.length; i++)
                pw.println("\tat " + trace[i]);

            return sw.toString();
        }
        catch (Exception e2)
        {
        }
        return msg;

    }

    /**
     * Determines the Fusion Apps mode.
     */
    private void determineFusionAppsMode()
    {
        TimingLogPoint lp = logger.entering(this.getClass(), "determineFusionAppsMode");
        try
        {
            try
            {
                // Any failure while asking the server counts as not being in Fusion Apps mode.
                // That turns off every reflective lookup below and sends all format getters to
                // their locale defaults.
                fusionAppsMode = ServerInfo.isFusionAppsMode();
            }
            catch (Exception e)
            {
                fusionAppsMode = false;
                logger.logAndIgnoreException(e);
            }
            logger.finest(lp, "Fusion Apps Mode is " + fusionAppsMode);
        }
        finally
        {
        	logger.exiting(lp);
        }
    }

    /**
     * Gets the formatted string of the cookies contained in a cookie array.
     * 
     * @param cookies Array of cookies
     * 
     * @return String containing the cookies formatted.
     */
    private static String getCookiesString(Cookie[] cookies)
    {
        // Create the string buffer and put out the cookie details.
        //
        StringBuilder sb = new StringBuilder("Cookies");
        // Writes a header row, then one Name:Domain:Path:Value row per cookie, but only for
        // JSESSIONID, ORA_FUSION_PREFS and names ending in _fnd_session, ignoring letter case; all
        // other cookies are left out.
        sb.append(LINE_SEP).append("\t").append ("Name").append (":").append (
            "Domain").append (":").append ("Path").append (":").append ("Value")
            .append (LINE_SEP);

        // Put out the data for each cookie.
        //
        for ( Cookie cookie : cookies )
        {
            String name = cookie.getName ();
            if ( name.equalsIgnoreCase ("JSESSIONID") || 
                name.equalsIgnoreCase ("ORA_FUSION_PREFS") ||
                name.toLowerCase (Locale.ENGLISH).endsWith ("_fnd_session") )
            {
                sb.append ("\t").append (name).append (":").append (
                    cookie.getDomain ()).append (":").append (cookie.getPath ())
                    .append (":").append (cookie.getValue ()).append (LINE_SEP);
            }
        }
        return sb.toString ();
    }

    /**
     * Resolves the object bound to the EL name IpmApplCorePreferences and casts it to this type.
     */
    public static IpmApplCorePreferences getSessionBean() 
    {
        ExpressionLanguageEvaluator ele = new ExpressionLanguageEvaluator();
        return (IpmApplCorePreferences) ele.evaluateExpressionToObject("#{IpmApplCorePreferences}", IpmApplCorePreferences.class);
    }
    
    /**
     * Gets the Preferences Extractor class via reflection.  Ignores any 
     * exceptions.
     * 
     * @return the Preferences Extractor class or null if not found.
     */
    private Class getPreferencesExtractorClass()
    {
        // Loads the extractor class at most once, and only in Fusion Apps mode. On success
        // preferencesLibrariesFound becomes true, which gates both key resolution and
        // getUserPreferences. A missing class is logged and leaves the field null, so a later call
        // tries the load again.
        if ( fusionAppsMode && preferencesExtractorClass == null )
        {
            TimingLogPoint lp = logger.entering(this.getClass(), "getPreferencesExtractorClass");
            try
            {
                preferencesExtractorClass = Class.forName(PREFERENCES_EXTRACTOR_CLASS_NAME);
                preferencesLibrariesFound = true;
                logger.finest(lp, "Class " + PREFERENCES_EXTRACTOR_CLASS_NAME + " was found.");
            }
            catch (ClassNotFoundException e)
            {
                ExceptionHandler.logAndIgnoreException(lp, e);
            }
            if (preferencesExtractorClass == null)
            {
            }
            logger.exiting(lp);			    
        }
        return preferencesExtractorClass;
    }

    /**
     * Gets the user preferences from Oracle ATG, falling back to LDAP.
     * 
     * @return the latest UserPreferences object, or null if none was obtained
     *         or there was an exception
     */
    private Object getUserPreferences(HttpServletRequest httpRequest)
    {
        // Nothing is fetched unless Fusion Apps mode is on and the libraries were found; otherwise
        // the last stored userPreferences, initially null, is returned unchanged.
        if ( fusionAppsMode && preferencesLibrariesFound )
        {
            TimingLogPoint lp = logger.entering(this.getClass(), "getUserPreferences");
            try
            {
                // Check if an update of the preferences is required.
                //
            	Class preferencesExtractor = getPreferencesExtractorClass();
                
            	if ( preferencesExtractor != null )
                {
                    // Get the cookies from the HttpServletRequest
                    //
            		Cookie[] cookies = httpRequest.getCookies();                             
	                if ( cookies == null )
	                {
	                    cookies = new Cookie[0];
	                }
	                // The cookie listing is built only when FINEST logging is enabled.
	                if (logger.isLoggable(Level.FINEST))
	                {
	                    logger.finest(lp, getCookiesString(cookies));
	                }
	
	                // checkPrefsUpdateRequired(Cookie[] cookies, String lastCacheKey)
	                Boolean updateRequired = false;
	                Object result = null;
	                Method method = null;
	    		   
	                // The static checkPrefsUpdateRequired(Cookie[], String) receives the current
	                // cookies and the previous cacheKey, which is null on the first request. Only
	                // a Boolean result is used; anything else leaves updateRequired false, so the
	                // stored preferences are kept.
	                method = preferencesExtractor.getMethod("checkPrefsUpdateRequired", cookies.getClass(), String.class);
                	result = method.invoke(null,cookies, cacheKey);
	               	if ( result != null && result instanceof Boolean )
	               	{
	               		updateRequired = (Boolean)result;
	               	}
	
	                if ( updateRequired )
	                {
	                    logger.finest(lp, "Preferences update is required. Attempting to retrieve from Fusion Apps.");
	
	                    // Get the user preferences from Oracle ATG.
	                    //
	                    Object preferences = null;
	                    // Without a user name, neither the Fusion Apps lookup nor the LDAP lookup
	                    // is attempted, so preferences stays null and the stored userPreferences
	                    // is kept.
	                    String userName = getUserName(httpRequest);
	                    if ( userName != null )
	                    {
	                		// getPreferences(Cookie[], String) is the first source; LDAP is
	                		// consulted only when it yields null.
	                		method = preferencesExtractor.getMethod("getPreferences", cookies.getClass(), String.class);
	                		if ( method != null )
	                		{
	                			preferences = method.invoke(null, cookies, userName);
	                		}
	                		else
	                		{
	                            logger.warning(lp, "getPreferences method is null.");	                			
	                		}
	                    }
	
	                  	// If we could not find the user preferences in Oracle ATG, go to LDAP.
	                    //
	                    if ( preferences == null )
	                    {
	                    	// When the previous cacheKey equals "_FROM_LDAP", the LDAP lookup is
	                    	// skipped and the stored userPreferences is reused.
	                    	if (cacheKey != null && cacheKey.equals("_FROM_LDAP"))
	                    	{
	                    		logger.finest(lp, "Preferences not found in Fusion Apps. Will use existing LDAP preferences.");
	                    	}
	                    	else
	                    	{
	                    		logger.finest(lp, "Preferences not found in Fusion Apps. Attempting to retrieve from LDAP.");
	                    		
	                        	if ( userName != null )
	                        	{
	                        		// The LDAP variant takes only the user name, not the cookies.
	                        		method = preferencesExtractor.getMethod("getPreferencesFromLdap", String.class);
	                        		if ( method != null )
	                        		{
	                        			preferences = method.invoke(null,userName);
	                        		}
	                        		else
	                        		{
	                                    logger.warning(lp, "getPreferencesFromLdap method is null.");	                			
	                        		}
	                        	}
	
	                        	if ( preferences == null )
	                        	{
	                        		logger.finest(lp, "Preferences not found in LDAP.");
	                        	}
	                    	}
	                    }
	
	                    if ( preferences != null )
	                    {
	                    	// A fresh result replaces userPreferences and clears the values cached
	                    	// for the resolved properties. It also records the new object's cache key,
	                    	// so the next checkPrefsUpdateRequired call compares against it.
	                    	userPreferences = preferences;
	                        clearCachedPreferences();
	                        updateCacheKey(userPreferences);
	                        logger.finest(lp, "The value of userPreferences is " + userPreferences);	                    	
	                    }
	                }
	                else
	                {
	                    logger.finest(lp, "Preferences update is not required.");
	                }
                }
            }
            catch (Exception e)
            {
            	// Any failure, including a reflective one, clears preferencesLibrariesFound and
            	// userPreferences. Every later call then skips the extractor and returns null for
            	// the rest of this object's life.
            	preferencesLibrariesFound = false;
            	userPreferences = null;
                logger.finest(lp, getExceptionMessage("Unable to determine preferences.", e));
            }
            finally
            {
            	logger.exiting(lp);
            }
        }
        
        return userPreferences;
    }

    /**
     * Gets the current user name from the request.
     * 
     * @return The user name or null if one could not be found.
     */
    private String getUserName(HttpServletRequest httpRequest)
    {
        TimingLogPoint lp = logger.entering(this.getClass(), "getUserName");
        try
        {
            // The get the user name from the Principal object and return it.
            //
            String userName = null;
            // Returns null, with a warning, when the request has no authenticated principal or the
            // principal has no name.
            Principal userPrincipal = httpRequest.getUserPrincipal();
            if ( userPrincipal == null )
            {
                logger.warning(lp, "User principal is null.");
            }
            else
            {
                userName = userPrincipal.getName();
                if ( userName == null )
                {
                    logger.warning(lp, "User name is null.");
                }
            }
            return userName;
        }
        finally
        {
            logger.exiting(lp);
        }
    }

    /**
     * Resolves the preference keys.
     */
    private void resolvePreferenceKeys()
    {
        // Runs once, and only after the extractor class was found. Each PropField's key is read
        // from the public static field of UserPreferences named by its field name; for example,
        // PropField("dateFormat", "DATE_FORMAT") takes the String stored in
        // UserPreferences.DATE_FORMAT.
        if (!keysResolved && preferencesLibrariesFound)
        {
            TimingLogPoint lp = logger.entering(this.getClass(), "resolvePreferenceKeys");
            try
            {
                // Get the UserPreferences class.
                //
                Class userPreferencesClass = Class.forName(USER_PREFERENCES_CLASS_NAME);
                logger.finest(lp, "Class " + USER_PREFERENCES_CLASS_NAME + " was found.");
                
                // The public fields are listed only when FINEST logging is on, so the reflection
                // and string building are skipped otherwise.
                if (logger.isLoggable(Level.FINEST))
                {
                    String newLine = System.getProperty("line.separator");
                    StringBuilder fields = new StringBuilder();
                    fields.append("UserPreference Fields:");
                    fields.append (newLine);
                    for (Field field : userPreferencesClass.getFields())
                    {
                        fields.append(field);
                        fields.append(newLine);
                    }
                    logger.finest(lp,fields.toString());
                }
                
                // We now have to create a mapping from Fusion properties to 
                // preference keys.
                //
                for ( PropField propField : faProps )
                {
                    String fieldName = propField.getFieldName();
                    try
                    {
                        // field.get(null) reads a static field. A missing field or a non-String
                        // value leaves that PropField's key null, and the loop continues with the
                        // next one.
                        Field field = userPreferencesClass.getField(fieldName);
                        Object fieldValue = field.get(null);
                        if ( fieldValue instanceof String )
                        {
                            propField.setKey((String)fieldValue);
                        }
                        else
                        {
                            logger.finest(lp, "The value for field " + fieldName + " is not a String.");
                        }
                    }
                    catch (NoSuchFieldException e)
                    {
                        ExceptionHandler.logAndIgnoreException(e);
                    }
                    catch (IllegalAccessException e)
                    {
                        ExceptionHandler.logAndIgnoreException(e);
                    }
                }	            
                // Set even when some fields were missing, so those fields are not looked up again.
                keysResolved = true;
            }
            catch (ClassNotFoundException e)
            {
                // Ignore this exception as it can occur if the Oracle ATG 
                // libraries cannot be found.
                //
                ExceptionHandler.logAndIgnoreException(e);
                // Without UserPreferences the libraries are treated as absent, so
                // getUserPreferences never calls the extractor.
                preferencesLibrariesFound = false;
            }
        }
    }

    /**
     * The map never reports contents: size is 0, isEmpty is false, containsValue is false, and the
     * key and value views are empty, so values are reachable only through get.
     */
    @Override
    public int size()
    {
        return 0;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Every key is reported as present, so callers that test containsKey before get still reach
     * get, which resolves the value lazily.
     */
    @Override
    public boolean containsKey(Object key)
    {
        return true;
    }

    @Override
    public boolean containsValue(Object value)
    {
        return false;
    }

    @Override
    public Object get(Object key)
    {
        // The locale is always resolved through getLocale().
        if ( key.equals("locale") ) {
        	return getLocale();
        }
                
        // The key must not be null. Any key other than "locale" is resolved against the servlet
        // request of the current FacesContext, so this path needs an active JSF request.
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        return get((HttpServletRequest)externalContext.getRequest(), key);
    }

    /**
     * Gets the preference associated with the specified key.
     * 
     * @param httpRequest the current request.
     * @param key the key.
     * 
     * @return the preference, or null if the key is not valid.
     */
    private Object get (HttpServletRequest httpRequest, Object key)
    {
        // Each key is resolved once and then served from mapApplValues. Keys starting with "ipm"
        // go to a public getter by reflection, so "ipmDateFormat" calls getDateFormat(); all other
        // keys go through the Fusion preference lookup.
        Object value = mapApplValues.get(key);
        if ( null == value && null != key )
        {
            String keyName = key.toString ();
            TimingLogPoint lp =
                logger.entering (this.getClass (), "get(" + keyName + ")");
            try
            {
                if ( keyName.startsWith ("ipm") )
                {
                    value = getIpmPreference (keyName);
                }
                else
                {
                    value = getFusionPreference (httpRequest, keyName);
                }
                // A null value is cached as EMPTY_VALUE so that it can be told
                // apart from a value that has not been looked up yet.
                //
                if (value == null)
                {
                	value = EMPTY_VALUE;
                }
                logger.log(Level.FINEST, 
                            "Adding to ApplCore map " + keyName + ":" + value);
                // Stored under keyName, the String form of the key, so a later lookup with the
                // same String hits the cache instead of repeating the lookup.
                mapApplValues.put(keyName, value);
            }
            finally
            {
                logger.exiting (lp, value);
            }
        }
        
        // A cached EMPTY_VALUE stands for null.
        //
        if (value.equals(EMPTY_VALUE))
        {
        	value = null;
        }
        
        return value;
    }

    /**
     * Gets the string representing the Date Time format.
     * 
     * @return the string representing the Date Time format.
     */
    public String getDateTimeFormat ()
    {
        // In Fusion Apps mode the date and time preferences are joined with one space; for
        // example, "dd-MM-yyyy" and "HH:mm" give "dd-MM-yyyy HH:mm". If either one is missing, the
        // locale default is used instead.
        String dateTimeFormat = null;
        if ( fusionAppsMode )
        {
            // Get the date format.
            //
            String dateFormat = (String)get ("dateFormat");
            
            // Get the time format.
            //
            String timeFormat = (String)get ("timeFormat");
            
            if ( dateFormat != null && timeFormat != null )
            {
                dateTimeFormat = dateFormat + " " + timeFormat;
                if ( logger.isLoggable (Level.FINEST) )
                {
                    logger.log(Level.FINEST, "FusionAppsMode - date time format:" + dateTimeFormat);
                }
            }
        }

        if (dateTimeFormat == null)
        {
            // The fallback uses the SHORT date style and the MEDIUM time style for getLocale().
            // When the formatter is not a SimpleDateFormat, dateTimeFormat stays null and null is
            // returned.
            DateFormat dateTimeInstance = 
                DateFormat.getDateTimeInstance (DateFormat.SHORT, 
                                                DateFormat.MEDIUM, getLocale ());
            if (dateTimeInstance instanceof SimpleDateFormat)
            {
                dateTimeFormat = 
                        ((SimpleDateFormat)dateTimeInstance).toPattern ();
                //If dateTimeFormat doesn't contain "yyyy", replace "yy" with "yyyy"
                if (!dateTimeFormat.contains ("yyyy"))
                {
                    // Every "yy" is widened so two-digit years become four; for example, "M/d/yy
                    // h:mm:ss a" becomes "M/d/yyyy h:mm:ss a". A pattern that already has "yyyy"
                    // is skipped, because replacing it would give eight y's.
                    dateTimeFormat = 
                            ((SimpleDateFormat)dateTimeInstance).toPattern ().replaceAll ("yy", 
                                                                                          "yyyy");
                }
            }
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "Default date format:" + dateTimeFormat);
            }
        }
        return dateTimeFormat;
    }

    /**
     * Gets the string representing the date format.
     * 
     * @return the string representing the date format.
     */
    public String getDateFormat()
    {
        String dateFormat = null;
        if (fusionAppsMode)
        {
            // Get the date format.
            //
            dateFormat = (String)get ("dateFormat");
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "FusionAppsMode - date format:" + dateFormat);
            }
        }

        if (dateFormat == null)
        {
            // The fallback is the pattern of a no-argument SimpleDateFormat. It follows the JVM
            // default format locale rather than getLocale(), and it includes a time part as well
            // as the date.
            dateFormat = new SimpleDateFormat().toPattern();
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "Default date format:" + dateFormat);
            }
        }
        return dateFormat;
    }
    
    /**
     * Gets the string representing the number format.
     *  
     * @return the string representing the number format.
     */
    public String getNumberFormat()
    {
        String numberFormat = null;
        if (fusionAppsMode)
        {
            // Get the number format.
            //
            numberFormat = (String)get ("numberFormat");
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "FusionAppsMode - number format:" + numberFormat);
            }
        }

        if (numberFormat == null)
        {
            // The fallback is the pattern of a default-locale DecimalFormat, which is also
            // independent of getLocale().
            numberFormat = new DecimalFormat().toPattern();
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "Default number format:" + numberFormat);
            }
        }
        
        return numberFormat;
    }
    
    /**
     * Gets the thousands (grouping) separator.
     *  
     * @return the string representing the thousands separator.
     */
    public String getGroupingSeparator()
    {
        String groupingSeparator = null;
        if (fusionAppsMode)
        {
            // Get the grouping separator.
            //
            groupingSeparator = (String)get ("groupingSeparator");
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "FusionAppsMode - grouping separator:" + groupingSeparator);
            }
        }

        if (groupingSeparator == null)
        {
            // The default-locale grouping char from DecimalFormatSymbols, returned as a
            // one-character String.
            groupingSeparator = new Character(new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator()).toString();
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "Default grouping separator:" + groupingSeparator);
            }
        }
        
        return groupingSeparator;
    }
    
    /**
     * Gets the decimal separator.
     *  
     * @return the string representing the decimal separator.
     */
    public String getDecimalSeparator()
    {
        String decimalSeparator = null;
        if (fusionAppsMode)
        {
            // Get the decimal separator.
            //
            decimalSeparator = (String)get ("decimalSeparator");
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "FusionAppsMode - decimal separator:" + decimalSeparator);
            }
        }

        if (decimalSeparator == null)
        {
            decimalSeparator = new Character(new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator()).toString();
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "Default decimal separator:" + decimalSeparator);
            }
        }
        
        return decimalSeparator;
    }
    
    /**
     * Gets the string representing the time format.  Returns an empty string if
     * the time format could not be found.
     * 
     * @return the string representing the time format or an empty string if it 
     *         could not be found.
     */
    public String getTimeFormat()
    {
        String timeFormat = null;
        if (fusionAppsMode)
        {
            // Get the time format.
            //
            timeFormat = (String)get ("timeFormat");
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "FusionAppsMode - time format:" + timeFormat);
            }
        }

        if (timeFormat == null)
        {
        	// Unlike the date format, a missing time format falls back to an empty String rather
        	// than a locale pattern, so this method never returns null.
        	timeFormat = "";         
        	if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "Default time format:" + timeFormat);
            }
        }

        return timeFormat;
    }
    
    /**
     * Returns time zone format or "" (empty string)
     *
     * @return time zone format or "" (empty string)
     */
    public String getTimeZoneFormat()
    {
        String timeZoneFormat = null;
        if (fusionAppsMode)
        {
            // Get the timezone format.
            //
            timeZoneFormat = (String)get ("timeZoneFormat");
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "FusionAppsMode - time zone format:" + timeZoneFormat);
            }
        }
        
        if (timeZoneFormat == null)
        {
            timeZoneFormat = "";         
            if ( logger.isLoggable (Level.FINEST) )
            {
                logger.log(Level.FINEST, "Default time zone format:" + timeZoneFormat);
            }
        }
        
        return timeZoneFormat;
    }

    
    /**
     * Builds a locale from a locale code.
     * 
     * @param localeCode the ISO locale code.
     * 
     * @return the locale, or the default locale if none could be built.
     */
  
  private Locale getLocalePreference(String localeCode) 
  {
      TimingLogPoint lp = logger.entering(this.getClass(), "getLocalePreference");
      Locale locale = null;
      try 
      {
          // Get the locale code.
          //
          if ( null != localeCode ) 
          {
              // The code is split on any non-letter, so "en_US" and "en-US" both give ["en", "US"]
              // and a Locale with language en and country US. A single part gives a language-only
              // Locale, and for three or more parts only the first three are used.
              String[] localeParts = localeCode.split("[^a-zA-Z]");
              switch (localeParts.length) 
              {
                  case 1: 
                      locale = new Locale(localeParts[0]);
                      break;
                  case 2: 
                      locale = new Locale(localeParts[0], localeParts[1]);
                      break;
                  default: 
                      locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
                      break;
              }
          }
          
          // A null code yields the JVM default locale, and so does any exception while building
          // the Locale, after it is logged.
          if ( locale == null )
          {
              locale = Locale.getDefault();
          }
      }
      catch (Exception e)
      {
          logger.logException (null, e);
          if ( locale == null )
          {
              locale = Locale.getDefault();
          }
          return locale;
      }
      finally
      {
          logger.exiting(lp, locale);
      }
    return locale;
  }
 
  // Gets a preference starting with the string "ipm".  Also, note that the name
  // of the method to call must match the property name appended with "get".
  // This is because the method is determined directly via reflection.
  //
  private Object getIpmPreference (String keyName)
  {
      Object value = null;
      TimingLogPoint lpipm =
          logger.entering (this.getClass (), "getIpmPreference " + keyName);
      try
      {
          // A null parameter array asks getMethod for the no-argument overload. substring(3)
          // strips the "ipm" prefix, so "ipmTimeFormat" invokes getTimeFormat(). A missing or
          // failing getter is logged and yields null, which the caller caches as EMPTY_VALUE.
          Class[] noArgs = null;
          Method method = 
              getClass ().getMethod ("get" + keyName.substring (3), noArgs);
          value = method.invoke (this);
      }
      catch (NoSuchMethodException e)
      {
          logger.logAndIgnoreException (e);
          value = null;
      }
      catch (IllegalAccessException e)
      {
          logger.logAndIgnoreException (e);
          value = null;
      }
      catch (InvocationTargetException e)
      {
          logger.logAndIgnoreException (e);
          value = null;
      }
      finally 
      {
          logger.exiting (lpipm, value); 
      }
      return value;
  }
  
  // Gets a preference associated with the supplied preferenceKey by first 
  // mapping the preferenceKey to a corresponding Fusion property key and then
  // by retrieving this preference from the Fusion/LDAP property key map
  //
  private Object getFusionPreference (HttpServletRequest httpRequest, String keyName) 
  {
      TimingLogPoint lp = logger.entering(this.getClass(), "getFusionPreference " + keyName);
      Object value = null;
      try
      {
          // Get the property key from the preference key.
          //
          String propertyKey = getPropertyKey(keyName);
          if ( propertyKey != null )
          {
              // Get the stored user preferences
              //
              Object userPreferences = getUserPreferences(httpRequest);
              if ( userPreferences != null )
              {
                  try
                  {
                      HashMap<String, String> sessionProperties = getFusionPreferences (httpRequest);
                      if ( sessionProperties != null )
                          value = sessionProperties.get (propertyKey);
                  }
                  catch (IllegalArgumentException iae)
                  {
                      ExceptionHandler.logAndIgnoreException(iae);
                  }
              }
              else
              {
                  logger.finest(lp, "Unknown property key " + keyName + ".");
              }
              logger.exiting(lp, value);
          }
      }
      finally 
      {
          logger.exiting(lp, value); 
      }
      return value;      
  }
  
  
  private HashMap<String, String> getFusionPreferences (HttpServletRequest httpRequest)
 {
	
	 TimingLogPoint lp =
         logger.entering (this.getClass (), "getFusionPreferences");

     String  m_atgUserPrefsUtilClassName = "oracle.apps.fnd.applcore.common.UserPrefsUtil";

     // The set of preference names is rebuilt and sent to UserPrefsUtil on every call; this method
     // caches nothing itself.
     String PREFERENCE_SET_VALUES[] =
     { "DATE_FORMAT", "TIME_FORMAT", "LANGUAGE", "NUMBER_FORMAT",
         "TIMEZONE" };
     Set<String> PREFERENCE_SET =
         new HashSet<String> (Arrays.asList (PREFERENCE_SET_VALUES));
     
     HashMap<String, String> preferences = null;
     try
     {
         Class<?> c = null;
         // UserPrefsUtil is loaded and instantiated by reflection, which needs an accessible
         // no-argument constructor. getPreferences(Set, String, String) is then invoked with the
         // name set, null, and the user name in upper case. Any reflective failure is logged and
         // null is returned.
         c = Class.forName (m_atgUserPrefsUtilClassName);
         Object t = c.newInstance ();
         Method getPreferences = null;
         Class<?>[] getPreferencesParams = new Class[3];
         getPreferencesParams[0] = Class.forName ("java.util.Set");
         getPreferencesParams[1] = Class.forName ("java.lang.String");
         getPreferencesParams[2] = Class.forName ("java.lang.String");
         getPreferences =
                 c.getMethod ("getPreferences", getPreferencesParams);
         String userName = getUserName (httpRequest);
         if (userName == null)
         {
             return null;
         }
         preferences =
                 (HashMap)getPreferences.invoke (t, PREFERENCE_SET, null,
                                                 userName.toUpperCase ());
         if (logger.isLoggable (Level.FINEST))
         {
             String newLine = System.getProperty("line.separator");
             StringBuilder keyMap = new StringBuilder();
             keyMap.append("FusionPreference Key Values : ");
             keyMap.append(newLine);
             // The returned entries are logged only when FINEST logging is enabled.
             for(Map.Entry<String, String> entry  : preferences.entrySet())
             {
                 keyMap.append(entry.getKey());
                 keyMap.append(":");
                 keyMap.append(entry.getValue());
                 keyMap.append(newLine);
             }
             logger.finest(lp,keyMap.toString());
         }
     }
     catch (InvocationTargetException ite)
     {
         ExceptionHandler.logAndIgnoreException(ite);
     }
    catch (IllegalAccessException iae)
    {
        ExceptionHandler.logAndIgnoreException(iae);
    }
    catch (SecurityException se)
    {
        ExceptionHandler.logAndIgnoreException(se);
    }
    catch (NoSuchMethodException nsme)
    {
        ExceptionHandler.logAndIgnoreException(nsme);
    }
    catch (ClassNotFoundException nfe)
    {
        ExceptionHandler.logAndIgnoreException(nfe);
    }
    catch (InstantiationException ie)
    {
        ExceptionHandler.logAndIgnoreException(ie); 
    }
    finally 
    {
        logger.exiting(lp); 
    }
     
    return preferences;
 }
  
  
  //
  // Gets the preference key resolved for the supplied property name, or null
  // if the property is unknown or its key was not resolved.
  // 
  private String getPropertyKey(String keyName)
  {
      // A linear, case-sensitive match on the property name.
      for ( PropField propField : faProps )
      {
          if ( propField.getProperty().equals(keyName) )
          {
              return propField.getKey();
          }
      }
      return null;
  }

  //
  // Clears preference values that were previously cached to ensure that the most
  // up-to-date values are obtained when the preferences are reloaded.  
  //
  private void clearCachedPreferences()
  {
      // Removes from mapApplValues each entry stored under the property name of a property whose
      // preference key was resolved; properties whose key was never resolved are skipped.
      for ( PropField propField : faProps )
      {
          String key = propField.getKey();
          if ( key != null )
          {
              mapApplValues.remove(propField.getProperty());
          }
      }
  }

  //
  // Updates the cache key to use. The cache key is obtained from Applcore.
  //
  private void updateCacheKey(Object userPreferences)
  {
      TimingLogPoint lp = logger.entering (this.getClass (), 
                                           "updateCacheKey");
      try 
      {
         // A null object leaves the previous cacheKey in place. Otherwise its no-argument
         // getCacheKey() is invoked, and only a String result replaces cacheKey. A non-String
         // result or a reflective failure keeps the old key, which checkPrefsUpdateRequired then
         // receives on the next request.
         if (userPreferences == null)
         {
            return;
          }
          Class userPreferencesClass = userPreferences.getClass ();
          String methodName = "getCacheKey";
          try 
          {
              Class[] noArgs = null;
              Method method = userPreferencesClass.getMethod (
                                                        "getCacheKey", noArgs);
              Object returnValue = method.invoke (userPreferences);
              if ( returnValue instanceof String )
              {
                  cacheKey = (String)returnValue;
                  logger.finest (lp, "Cache Key value is " + cacheKey);
              }
              else
              {
                  logger.finest (lp, 
                                 "Cache Key is not a String instance!!");
              }
          }
          catch (InvocationTargetException ite)
          {
            ExceptionHandler.logAndIgnoreException(ite);
          }
        catch (IllegalAccessException iae)
        {
          ExceptionHandler.logAndIgnoreException(iae);
        }
        catch (IllegalArgumentException iae)
        {
          ExceptionHandler.logAndIgnoreException(iae);
        }
        catch (SecurityException se)
        {
          ExceptionHandler.logAndIgnoreException(se);
        }
        catch (NoSuchMethodException nsme)
        {
          ExceptionHandler.logAndIgnoreException(nsme);
        }
      }
      finally 
      {
          logger.exiting(lp);
      }
  }
  
    /**
     * Writes are ignored: put and remove return null without changing anything, and putAll and
     * clear do nothing. The cache changes only through get, getLocale and the preference refresh.
     */
    public Object put(Object key, Object value)
    {
        return null;
    }

    public Object remove(Object key)
    {
        return null;
    }

    public void putAll(Map m)
    {
    }

    public void clear()
    {
    }

    /**
     * The views stay empty even after values have been cached, matching size() of 0.
     */
    public Set<String> keySet()
    {
        return Collections.emptySet();
    }

    public Collection values()
    {
        return Collections.emptySet();
    }

    public Set entrySet()
    {
        return Collections.emptySet();
    }
    
    /**
     * Resolves the locale against the servlet request of the current FacesContext.
     */
    public Locale getLocale()
    {
        ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
        return getLocale((HttpServletRequest)externalContext.getRequest());
    }
    
    public Locale getLocale(HttpServletRequest httpRequest)
    {
        // The resolved Locale is cached under "locale" and reused on later calls. The request's
        // own locale is the starting value; then, in Fusion Apps mode, the "language" preference
        // is tried, then the language in the ORA_FUSION_PREFS cookie. The first language found is
        // turned into a Locale by getLocalePreference.
        Locale localePreference = (Locale)mapApplValues.get("locale");
        
        if (null == localePreference) 
        {
            String language = null;
            localePreference = httpRequest.getLocale();
            if (fusionAppsMode)
            {
                // Going through get also caches the "language" entry in mapApplValues.
                language = (String)get(httpRequest, "language");
            }
            if (language == null) {
                Cookie[] cookies = httpRequest.getCookies();
                Cookie ORA_FUSION_APP = getFusionAppCookie(cookies);
                if ( ORA_FUSION_APP != null )
                  language = getLanguageFromCookie(ORA_FUSION_APP.getValue());
            }
            if  (language != null) {
              localePreference = getLocalePreference(language);
            }
            // Whatever was chosen, including the plain request locale, is cached, so later
            // preference changes do not alter this object's locale unless the entry is removed.
            mapApplValues.put("locale", localePreference);
        }
        
        return localePreference;
    }

    /**
     * Returns the first cookie named ORA_FUSION_PREFS in any letter case, or null for a null array
     * or when no cookie matches.
     */
    private static Cookie getFusionAppCookie(Cookie[] cookies)
      {
        if ( cookies != null )
        {
          for ( Cookie cookie : cookies )
          {
            String name = cookie.getName ();
            if ( name.equalsIgnoreCase ("ORA_FUSION_PREFS") )
            {
              return cookie;
            }
          }
        }
        return null;
      }

    // The cookie value holds a Base64 encoded "name=language" part after the "~".
    private String getLanguageFromCookie(String cookieString)
    {
      String language = "";
      try 
      {
        // Takes the second "~"-separated part, decodes it from Base64 and keeps the text after the
        // first "=". With no "=", indexOf gives -1, so beginIndex is 0 and the whole decoded text
        // is kept. An IOException from decoding is logged and the initial value is returned.
        String[] base64StringArray = cookieString.split("~");
        String base64String = base64StringArray[1];
        BASE64Decoder myBase64Decoder = new BASE64Decoder();                             
        byte[] lbytes = myBase64Decoder.decode(base64String);
        String languageParam = new String (lbytes);
        int beginIndex = languageParam.indexOf("=")+1;
        language = languageParam.substring(beginIndex);
      }
    catch (IOException ioe)
    {
      ExceptionHandler.logAndIgnoreException(ioe);
    }
      return language;
    }    
   
    public String formatDate(Date value)
    {
        String valueText = null;
        if ( null != value )
        {
            // Only the "dateFormat" preference is used, with no locale fallback. Null is returned
            // for a null date, when the preference is missing (which is always the case outside
            // Fusion Apps mode), or when SimpleDateFormat rejects the pattern.
            String dateFormat = (String)get("dateFormat");
            if ( null != dateFormat )
            {
                try 
                {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                    valueText = simpleDateFormat.format(value);
                }
                catch (Exception e)
                {
                    valueText = null;
                    logger.logException(null, e);
                }
            }            
        }
        return valueText;
    }

    public DecimalFormat getDecimalFormat() throws Exception
    {
        // Returns null when there is no "numberFormat" preference. Otherwise the symbols start
        // from getLocale(), and separators written after a "[" override them. For "#,##0.00 [,.]",
        // pos is 9, the grouping separator is ',' and the decimal separator is '.'. The pattern
        // becomes substring(0, 8), "#,##0.00", which also drops the character just before the "[".
        DecimalFormat decimalFormat = null;
        String numberFormat = (String)get("numberFormat");
        if ( null != numberFormat )
        {
            Locale locale = getLocale();
            DecimalFormatSymbols newSymbols = new DecimalFormatSymbols(locale);

            Character chGrp = null;
            Character chDec = null;
            
            // A "[" marks the grouping and decimal separators appended to the pattern.
            int pos = numberFormat.indexOf('[');
            if (-1 < pos)
            {
                // When four or more characters follow the "[", the whole string is HTML-unescaped
                // before the separators are read at pos + 1 and pos + 2.
                if ( pos < numberFormat.length()-4 )
                    numberFormat = StringEscapeUtils.unescapeHtml(numberFormat);
                
                chGrp = numberFormat.charAt(pos + 1);
                chDec = numberFormat.charAt(pos + 2);
                
                numberFormat = numberFormat.substring(0, pos - 1);
            }
            else
            {
                // Without a "[", the separators come from get. Those keys have no PropField, so
                // both stay null and the locale symbols are kept.
                chGrp = (Character)get("groupingSeparator");
                chDec = (Character)get("decimalSeparator");
            }
                
            if ( null != chGrp )
                newSymbols.setGroupingSeparator(chGrp);
            
            if ( null != chDec )
                newSymbols.setDecimalSeparator(chDec);
            
            // An invalid pattern makes the DecimalFormat constructor throw; formatDecimal and
            // formatLong catch this and return null.
            decimalFormat = new DecimalFormat(numberFormat, newSymbols);
        }
        return decimalFormat;
    }

    public String formatDecimal(BigDecimal value)
    {
        String valueText = null;
        if ( null != value )
        {
            try 
            {
                // A new DecimalFormat is built on every call, so each result follows the current
                // cached preference. Null input, a missing format or any exception yields null.
                DecimalFormat decimalFormat = getDecimalFormat();
                if ( null != decimalFormat )
                    valueText = decimalFormat.format(value);
            }
            catch (Exception e)
            {
                valueText = null;
                logger.logException(null, e);
            }
        }
        return valueText;
	}

    public String formatLong(Long value)
    {
        String valueText = null;
        if ( null != value )
        {
            try 
            {
                DecimalFormat decimalFormat = getDecimalFormat();
                if ( null != decimalFormat )
                {
                    // Fraction digits are cut to zero only on this call's own instance, since
                    // getDecimalFormat builds a new one each time.
                    decimalFormat.setMaximumFractionDigits(0);
                    valueText = decimalFormat.format(value);
                }
            }
            catch (Exception e)
            {
                valueText = null;
                logger.logException(null, e);
            }
        }
        return valueText;
	} 
}
