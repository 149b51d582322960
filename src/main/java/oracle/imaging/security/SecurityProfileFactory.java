/*
 * Loads security profile classes by name, creates and caches one instance of each, and picks a
 * default by trying a fixed list in order. A profile counts only when its class loads, its
 * no-argument constructor succeeds and the instance reports isAvailable. getProfile(String) and
 * getFirstAvailable both go through that check. Instances are reused from profileMap, so repeated
 * checks do not construct new objects. Failures are logged and turned into null results rather
 * than exceptions.
 */
package oracle.imaging.security;

import java.util.HashMap;
import java.util.logging.Level;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;

public class SecurityProfileFactory 
{
  
  public static final String INTERNAL_PROFILE   = "oracle.imaging.security.internal.InternalSecurityProfile";
  public static final String OPSS_PROFILE       = "oracle.imaging.security.opss.OpssSecurityProfile";
  public static final String OPSS_XML_PROFILE       = "oracle.imaging.security.opss.OpssXMLSecurityProfile";
  public static final String OPSS_FA_PROFILE          = "oracle.imaging.security.opss.OpssFASecurityProfile";
  /**
   * Preference order for getFirstAvailable: the FA profile is tried first and the XML profile
   * last.
   */
  String[] options = {OPSS_FA_PROFILE, INTERNAL_PROFILE, OPSS_PROFILE, OPSS_XML_PROFILE};
      
  private final IpmLogger logger = IpmLogger.getSecurityLogger(this);
  
  /**
   * Keyed by class. A failed construction is not stored, so the next request for that class tries
   * to construct it again.
   */
  private HashMap<Class, SecurityProfile> profileMap = new HashMap<Class, SecurityProfile>();

  SecurityProfileFactory() { }
  
  SecurityProfile getFirstAvailable()
  {
    LogPoint logPoint = logger.entering(this.getClass(), "getFirstAvailable");
    SecurityProfile selectedProfile = null;
    
    // Stops at the first entry that is both available and returned by getProfile. A failure on one
    // entry is logged and the loop moves on, so a later entry can still be picked. The result is
    // null when every entry fails.
    for (int x = 0; x < options.length; x++)
    {
      String profileClass = options[x];
      boolean available = isAvailable(profileClass);
      if (available)
      {
        selectedProfile = null;
        try
        {
          selectedProfile = getProfile(profileClass);
          logger.info(logPoint, "Security profile available: " + selectedProfile.getDisplayName());
          break;
        }
        catch (Exception e)
        {
          logger.severe(logPoint, "Security profile could not be instantiated: " + profileClass);
          logger.logException(logPoint, e);
        }
      }
      else
      {
        if (logger.isLoggable(Level.FINE))
          logger.fine(logPoint, "Security profile not available: " + profileClass);
      }
    }
    
    if (selectedProfile == null)
      logger.warning(logPoint, "No valid security profiles found.");
    
    logger.exiting(logPoint);
    return selectedProfile;
  }
  
  boolean isAvailable(String profileClassName)
  {
    Class<SecurityProfile> klass = getProfileClass(profileClassName);
    return (klass == null) ? false : isAvailable(klass);
  }
  
  boolean isAvailable(Class<SecurityProfile> profileClass)
  {
    LogPoint logPoint = logger.entering(this.getClass(), "isAvailable(Class,Object)");
    
    SecurityProfile instance = this.getProfile(profileClass);
    boolean available = ((instance != null) && instance.isAvailable());
    logger.exiting(logPoint);
    return available;
  }
  
  /**
   * Loads the security profile class by name; returns null if it cannot be loaded
   * @param profileClassName
   * @return
   */
  @SuppressWarnings("unchecked")
  private Class<SecurityProfile> getProfileClass(String profileClassName)
  {
    LogPoint logPoint = logger.entering(this.getClass(), "getProfileInstance");
    Class<SecurityProfile> klass = null;
    try
    {
      // Loads and initializes the class through the factory's own class loader. A missing class is
      // logged and gives null, which isAvailable treats as not available.
      klass = (Class<SecurityProfile>)Class.forName(profileClassName, true, this.getClass().getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      logger.warning("Security profile class not found: " + profileClassName);
      ExceptionHandler.logAndIgnoreException(e);
    }
    catch (ClassCastException e)
    {
      logger.warning("Class is not a SecurityProviderProfile: " + profileClassName);
      ExceptionHandler.logAndIgnoreException(e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
    return klass;
  }
  
  /**
   * Own object factory to prevent making the same profile instance over and over
   * @param profileClassName
   * @return
   */
  SecurityProfile getProfile(String profileClassName)
  {
    Class<SecurityProfile> profileClass = getProfileClass(profileClassName);
    SecurityProfile profile = null;
    if (profileClass != null)
    {
      // isAvailable constructs and caches the instance, so the getProfile call that follows reads
      // it back from profileMap.
      if(isAvailable(profileClass))
      {
        profile = this.getProfile(profileClass);
      }
    }
    return profile;
  }
  
  SecurityProfile getProfile(Class<SecurityProfile> profileClass)
  {
    LogPoint logPoint = logger.entering(this.getClass(), "getProfile");
    SecurityProfile instance = profileMap.get(profileClass);
    if (instance == null)
    {
      try
      {
        // Requires an accessible no-argument constructor. Any Throwable, including errors from
        // static initialization, is logged and leaves instance null.
        instance = profileClass.newInstance();
        profileMap.put(profileClass, instance);
      }
      catch (Throwable t)
      {
        logger.warning(logPoint, "Security profile " + profileClass + " could not be instantiated: " + t.getMessage());
      }
      finally
      {
        logger.exiting(logPoint);
      }
    }
    logger.exiting(logPoint);
    return instance;
  }
  
}
