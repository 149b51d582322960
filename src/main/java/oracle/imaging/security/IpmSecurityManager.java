/*
 * Holds the one SecurityProfile for the process in static state and hands out its definition,
 * document and system security providers. The profile is set once, either explicitly by
 * initializeSecurityProfile or lazily by getSecurityProfile, which takes the factory's first
 * available profile. Later attempts to set it are logged and ignored until reset clears it.
 * Document permissions bypass the profile and go to the UCM provider, with a per-session cache in
 * front.
 */
package oracle.imaging.security;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.security.ucm.UcmDocumentSecurityProvider;
import oracle.imaging.session.SessionContext;

public class IpmSecurityManager 
{
  /**
   * Null until the first successful set and again after reset; isInitialized reports exactly this
   * under the class lock.
   */
  protected static SecurityProfile securityProfile;
  
  protected static SecurityProfileFactory factory = new SecurityProfileFactory();
  
  protected static IpmLogger logger = IpmLogger.getSecurityLogger(IpmSecurityManager.class);
  
  private static DefinitionManager<Application> definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW);

  public static boolean isInitialized()
  {
    synchronized (IpmSecurityManager.class)
    {
      return (securityProfile != null);
    }
  }
  
  public static void initializeSecurityProfile(String profileClassName) 
    throws ImagingException
  {
    synchronized(IpmSecurityManager.class)
    {
      LogPoint logPoint = logger.entering(IpmSecurityManager.class, "initializeSecurityProfile");
      try
      {
        // factory.getProfile returns null for a class that cannot be loaded or constructed, or
        // that is not available. setSecurityProfile then throws, and the catch below turns that
        // into TCM-06021 naming the class. If a profile is already set, the new one is not applied
        // and no exception is raised.
        SecurityProfile profile = IpmSecurityManager.factory.getProfile(profileClassName);
        IpmSecurityManager.setSecurityProfile(profile);
      }
      catch (Exception e)
      {
        logger.severe(logPoint, "Could not instantiate SecurityProfile '" + profileClassName + "': " + e.getMessage());
        logger.logException(logPoint, e);
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06021", new String[] { profileClassName });
      }
      finally
      {
        logger.exiting(logPoint);
      }
    }
  }
  
  public static boolean isOPSSMode()
  {
    return getSecurityProfile().getProfileName().equals("OPSS");
  }
  
  public static String getSecurityProfileDisplayName()
  {
    if (isInitialized())
      return securityProfile.getDisplayName();
    return null;
  }
  
  protected static SecurityProfile getSecurityProfile()
  {
    synchronized (IpmSecurityManager.class)
    {
      // With no explicit initialization, the factory's preference order decides the profile on
      // first use. If none is available, setSecurityProfile throws a RuntimeException carrying
      // TCM-06020.
      if (securityProfile == null)
        IpmSecurityManager.setSecurityProfile(IpmSecurityManager.factory.getFirstAvailable());
      return securityProfile;
    }
  }
  protected static void setSecurityProfile(SecurityProfile profile)
  {
    LogPoint logPoint = logger.entering(IpmSecurityManager.class, "setSecurityProfile");
    // Only the first profile sticks; a different one can be installed only after reset has cleared
    // the field.
    if (IpmSecurityManager.securityProfile == null)
    {
      if (profile == null)
      {
        logger.severe(logPoint, "SecurityProfile cannot be null"); 
        throw new RuntimeException("TCM-06020");
      }
      
      IpmSecurityManager.securityProfile = profile;
      logger.info(logPoint, "Security profile set: "  + securityProfile.getDisplayName());
    }
    else
    {
      logger.severe( "IpmSecurityManagerFactory already initialized."); 
    }
    logger.exiting(logPoint);
  }
  
  public static DefinitionSecurityProvider getDefinitionSecurityProvider()
  {
    return getSecurityProfile().getDefinitionSecurityProvider();
  }
  
  @Deprecated
  public static DocumentSecurityProvider getDocumentSecurityProvider()
  {
    return getSecurityProfile().getDocumentSecurityProvider();
  }
  
  public static void getDocumentSecurity(Application application)
  throws ImagingException
  {
    UcmDocumentSecurityProvider.getInstance().getDocumentSecurity(application);
  }
  
  public static Document.Permissions getDocumentPermissions(long appId) 
  throws ImagingException
  {
    // If no definition is found for the id, the null branch of the overload below yields
    // Permissions(false).
    return getDocumentPermissions(definitionManager.findDefinition(new NameId(appId)));
  }
  
  public static Document.Permissions getDocumentPermissions(Application application) 
  throws ImagingException
  {
    Document.Permissions documentPermissions = null;
    // There are three outcomes. No application gives Permissions(false), and an agent session gets
    // Permissions(true) with no lookup. Anyone else gets the session cache entry, or a fresh UCM
    // lookup that is then stored in the session cache.
    if (application == null)
    {
      documentPermissions = new Document.Permissions(false);
    }
    //If user is agent, pass it on immediately.
    else if (SessionContext.getSessionData().isAgent())
    {
      documentPermissions = new Document.Permissions(true);
    }
    else
    {
      // Check to see if the permissions have already been retrieved
      documentPermissions = SessionContext.getSessionData().getDocumentPermissionsFromCache(application);
      if(documentPermissions == null)
      {
        documentPermissions = UcmDocumentSecurityProvider.getInstance().getDocumentPermissions(application.getId());
        SessionContext.getSessionData().setApplicationDocumentPermissionsCache(application,documentPermissions);
      }
    }
    
    return documentPermissions;
  }
  
  public static SystemSecurityProvider getSystemSecurityProvider()
  {
    return getSecurityProfile().getSystemSecurityProvider();
  }
  
  protected void reset() 
  {
    // Clearing the field lets the next getSecurityProfile select a profile again; the policy and
    // identity managers are reset alongside it.
    if (securityProfile != null)
    {
      securityProfile.reset();
      securityProfile = null;
    }
    PolicyManager.reset();
    IdentityManager.reset();
  }
  
}
