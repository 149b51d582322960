/*
 * Keeps each application's document-level security as grants on one OPSS resource per application,
 * under a single shared document resource type. The resource name comes from the application id.
 * Its display text comes from the application name and the documents security group read from the
 * application context. Reading security creates the type and resource when missing and turns each
 * single-principal grant into a sorted Application.DocumentSecurity item. Deletion lets the
 * internal provider clear its part before the resource is removed. Like the definition provider,
 * one lazily built instance is shared under the class lock.
 */
package oracle.imaging.security.opss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.security.DocumentSecurityProvider;
import oracle.imaging.security.internal.InternalDocumentSecurityProvider;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

/**
 * Document security provider, OPSS implementation.
 */
public class OpssDocumentSecurityProvider implements DocumentSecurityProvider
{
  protected final IpmLogger logger =
      IpmLogger.getSecurityLogger(this);

  // For overriding util methods in automated unit test mock support class
  protected ResourceUtil resourceUtil = new ResourceUtil();

  /**
   * Type name, display name and description are formatted once at class load from empty argument
   * arrays and shared by all applications.
   */
  static String DOCUMENT_RESOURCE_TYPE_NAME =
      ResourceConstants.DocumentResourceType.formatName(new String[] {});

  static String DOCUMENT_RESOURCE_TYPE_DISPLAYNAME = 
      ResourceConstants.DocumentResourceType.formatDisplayName(new String[] {});
  
  static String DOCUMENT_RESOURCE_TYPE_DESCRIPTION = 
      ResourceConstants.DocumentResourceType.formatDescription(new String[] {});
  
  /**
   * Collaborating provider used for deletion; reset() nulls it on the discarded instance.
   */
  private InternalDocumentSecurityProvider internalDocSecProvider =
      new InternalDocumentSecurityProvider();

  private static OpssDocumentSecurityProvider _instance;

  /**
   * The class lock guarantees a single instance between resets.
   */
  public static OpssDocumentSecurityProvider getInstance()
  {
    synchronized (OpssDocumentSecurityProvider.class)
    {
      if (_instance == null)
      {
        _instance = new OpssDocumentSecurityProvider();
      }
      return _instance;
    }
  }

  private OpssDocumentSecurityProvider()
  {
    super();
  }

  /**
   * Drops the shared instance and its internal provider; the next getInstance() builds a fresh
   * one.
   */
  public static void reset()
  {
    synchronized (OpssDocumentSecurityProvider.class)
    {
      if (_instance != null)
      {
        _instance.internalDocSecProvider = null;
        _instance = null;
      }
    }
  }

  // ------------------------------------------------------------------------  
  // DocumentSecurityProvider interface methods

  @Override
  public List<Application.DocumentSecurity> getDocumentSecurity(Application application) 
    throws ImagingException
  {
    // Reads grants on the application's document resource, creating the resource and its type if
    // absent. Grants with other than one principal, or with an unrecognised principal type, are
    // skipped without logging. Each kept item passes through Document.getIpmManagedDocSecurity
    // before being added, and the list is sorted in natural order.
    LogPoint logPoint = logger.entering(getClass(), "getDocumentSecurity");

    try
    {
      List<Application.DocumentSecurity> documentSecurity = 
          new ArrayList<Application.DocumentSecurity>();

      // Get list of IPM grant entries for application document resource
      ResourceEntry resource = getDocumentResourceEntry(application, true);
      List<GrantEntry> grantEntries = 
          PolicyManager.getInstance().getGrantEntries(resource);

      // Loop over grant entries adding to document security collection
      for (GrantEntry grantEntry : grantEntries)
      {
        // Verify have only one principal entry for grantee (IPM impl only expects one)
        if (grantEntry.getGranteeEntry().getPrincipalEntries().size() == 1)
        {
          // Get security member collaboration info for grant entry
          PrincipalEntry principalEntry =
              grantEntry.getGranteeEntry().getPrincipalEntries().get(0);
          SecurityMember.Type type =
              IdentityManager.getInstance().getSecurityMemberType(
                  principalEntry);

          if (type != null)
          {
            // Create security member for grant entry principal
            SecurityMember securityMember =
                new SecurityMember(principalEntry.getName(), type);

            //  Create document security item containing securty member 
            // and permissions for the principal.
            Application.DocumentSecurity documentSecurityItem =
                new Application.DocumentSecurity(
                    securityMember,
                    PolicyManager.getInstance().createDocumentPermissions(
                        grantEntry.getPermissionEntries()));

            // Add the IPM managed version of the document security
            documentSecurity.add(
                Document.getIpmManagedDocSecurity(documentSecurityItem));
          }
        }
      }

      // Sort security list on security member
      Collections.sort(documentSecurity);

      // Return the document security
      return documentSecurity;
    } finally
    {
      logger.exiting(logPoint);
    }
  }

  @Override
  public void deleteDocumentSecurity(Application application)
    throws ImagingException
  {
    // The internal provider clears its security first, then the policy store resource is deleted.
    LogPoint logPoint = logger.entering(getClass(), "deleteDocumentSecurity");
    try
    {
      // Delegate to internal provider in case controlled by it,
      // then delete the document resource.
      internalDocSecProvider.deleteDocumentSecurity(application);
      deleteDocumentResource(application);
    } finally
    {
      logger.exiting(logPoint);
    }
  }

  // ------------------------------------------------------------------------ 
  // private util methods

  /**
   * Utility method to delete (if exists) document resource of 
   * document application for which datatype support provided. 
   * 
   * @param application
   * @throws ImagingException
   */
  private void deleteDocumentResource(Application application) 
    throws ImagingException 
  {
    // Uses the fixed type name and derived resource name directly, so deleting never creates a
    // resource or type.
    LogPoint logPoint = 
        logger.entering(getClass(), "deleteDocumentResource");
    try
    {
      // Delete the document resource associated with application if exists
      PolicyManager.getInstance().deleteResource(
          DOCUMENT_RESOURCE_TYPE_NAME,
          getDocumentResourceName(application),
          true);
    } finally
    {
      logger.exiting(logPoint);
    }
  }

/**
 * Utility method for getting document resource entry, create flag available.
 * 
 * @param application
 * @param autoCreate
 * 
 * @return document resource entry
 * 
 * @throws ImagingException
 */
private ResourceEntry getDocumentResourceEntry(
    Application application, 
    boolean autoCreate) 
  throws ImagingException
{
  // Fetches or creates the shared type, then the application's resource. Not-found is tolerated
  // only with autoCreate set. Any other policy store error is always wrapped in an
  // ImagingException.
  LogPoint logPoint = logger.entering(getClass(), "getDocumentResourceEntry");
  try
  {
    // Get resource type entry for document
    ResourceTypeEntry resourceTypeEntry =
    getDocumentResourceTypeEntry(autoCreate);

    // Get resource entry for document
    ResourceEntry resourceEntry = null;
    try
    {
      // Get resource entry using name derived from application
      resourceEntry =
          resourceUtil.privilegedGetResource(
            resourceTypeEntry.getName(),
            getDocumentResourceName(application),
            PolicyManager.getInstance().getAppPolicy());
    } catch (PolicyObjectNotFoundException e)
    {
      if (!autoCreate)
      {
        // If not creating, just exception for not found
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }
    }
    catch (PolicyStoreException e)
    {
      //Throw any other policy store problem
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }

    // The security group and application name are read only when the resource is created; nothing
    // in this class updates an existing resource's display text afterwards.
    if (resourceEntry == null)
    {
      // Create needed resource entry using resource name 
      // derived from application id.
      String name = getDocumentResourceName(application);
      
      // Derive security group from app context
      String appDocSecGroup = getSecurityGroup(application);
      
      // Create resource with derived display name and description
      String displayName =        
          ResourceConstants.DocumentResource.formatDisplayName(
            new String[] {application.getName(),appDocSecGroup});
      String description =
          ResourceConstants.DocumentResource.formatDescription(
              new String[] {application.getName(),appDocSecGroup});

      resourceEntry = resourceUtil.privilegedCreateResourceEntry(
          name,
          displayName,
          description,
          resourceTypeEntry,
          PolicyManager.getInstance().getAppPolicy());
    }
    
    return resourceEntry;
  } finally
  {
    logger.exiting(logPoint);
  }
}

/**
 * Utility method to obtain resource type entry for 
 * document resources, with autoCreate flag. 
 *   
 * @param autoCreate
 * 
 * @return resource type entry for document resources 
 * 
 * @throws ImagingException
 */
private ResourceTypeEntry getDocumentResourceTypeEntry(boolean autoCreate)
    throws ImagingException
{
    // Only the not-found case is handled; with autoCreate false it becomes an ImagingException.
    LogPoint logPoint =
      logger.entering(getClass(), "getDocumentResourceTypeEntry");
    try
    {
      // Get resource type entry associated with document resources
      ResourceTypeEntry resourceTypeEntry = null;
      try
      {
        // Get resource type entry using document resource type name
        resourceTypeEntry =
            resourceUtil.privilegedGetResourceType(
                DOCUMENT_RESOURCE_TYPE_NAME,
                PolicyManager.getInstance().getAppPolicy().getResourceTypeManager());
      } catch (PolicyObjectNotFoundException e)
      {
        if (!autoCreate)
        {
          // If not creating, just exception
          throw new ImagingException(SessionContext.getUserLocale(), e);
        }
      }

      if (resourceTypeEntry == null)
      {
        // Create resource type entry for document resource type
        resourceTypeEntry =
            resourceUtil.privilegedCreateResourceTypeEntry(
                DOCUMENT_RESOURCE_TYPE_NAME,
                DOCUMENT_RESOURCE_TYPE_DISPLAYNAME,
                DOCUMENT_RESOURCE_TYPE_DESCRIPTION,
                ResourceConstants.DocumentResourceType.getActions(),
                PolicyManager.getInstance().getAppPolicy());
      }

      return resourceTypeEntry;
    } finally
    {
      logger.exiting(logPoint);
    }
  }
  
  
/**
 * Utility method to derive resource name from application id.
 * 
 * @param applicationId
 * 
 * @return name of document resource, derived from app id.
 */
private String getDocumentResourceName(long applicationId)
{
  // Example: application id 7 passes {"7"} to formatName, giving one resource per application.
  return ResourceConstants.DocumentResource.formatName(
      new String[] { Long.toString(applicationId)});
}

/**
 * Utility method to derive resource name from application object.
 * Uses simple internal derived method from ID. 
 * 
 * @param application
 * 
 * @return name of document resource, derived from passed app id
 */
private String getDocumentResourceName(Application application)
{
  return getDocumentResourceName(application.getId());
}

/**
 * Utility to return application security group from context data.
 * 
 * @param application
 * 
 * @return security group name, "UNKNOWN" if no application context exists.
 * 
 * @throws ImagingException
 */
private String getSecurityGroup(Application application) 
  throws ImagingException
{
  // Application context is fetched through a DefinitionManager built for the Application class on
  // every call.
  DefinitionManager defMan = 
      new DefinitionManager<Application>(Application.class);
  ApplicationContext applicationContext =
      defMan.getApplicationContextData(application);

  String appDocSecGroup = null;

  // Without context data, "UNKNOWN" stands in; otherwise the stored value for the documents
  // security group key is returned.
  if (applicationContext == null)
  {
    appDocSecGroup = "UNKNOWN";  
  }
  else
  {
    appDocSecGroup = applicationContext.get("IpmSecurityGroupAppDocuments");
  }
  
  return appDocSecGroup;  
}


}
