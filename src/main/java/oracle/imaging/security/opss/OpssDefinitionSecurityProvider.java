/*
 * Maps each imaging definition to a resource in the OPSS application policy and keeps
 * per-principal permissions on it as grants. The resource name comes from the definition's type
 * name and id, and the resource type name from the type name alone. Reads turn the resource's
 * grant entries into sorted Definition.Security items. Updates refresh the resource's display
 * text, remove every grant and then grant again from definition.getSecurity(). Listing intersects
 * the current user's granted resources with the definitions the internal provider returns. One
 * shared instance, created lazily under the class lock, owns an
 * InternalDefinitionSecurityProvider, which handles ignoreSecurity listing, part of deletion and
 * the granter check.
 */
package oracle.imaging.security.opss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import oracle.imaging.Application;
import oracle.imaging.BasePermissions;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.internal.InternalDefinitionSecurityProvider;
import oracle.imaging.session.SessionContext;
import oracle.imaging.system.SystemManager;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

/**
 * Definition security provider, OPSS implementation.
 */
class OpssDefinitionSecurityProvider
  implements DefinitionSecurityProvider
{
  protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);
      
  // For overriding util methods in automated unit test mock support class
  protected ResourceUtil resourceUtil = new ResourceUtil();
  
  /**
   * Collaborating provider that works without the policy store; reset() nulls it on the discarded
   * instance.
   */
  private InternalDefinitionSecurityProvider internalDefSecProvider = 
      new InternalDefinitionSecurityProvider();

  /**
   * Shared instance, read and written only while holding the class monitor.
   */
  private static OpssDefinitionSecurityProvider _instance;
  
  /**
   * Every call takes the class lock, so at most one instance is built between resets and
   * concurrent callers always receive the same object.
   */
  public static OpssDefinitionSecurityProvider getInstance()
  {
    synchronized(OpssDefinitionSecurityProvider.class)
    {
      if (_instance == null)
      {
        _instance = new OpssDefinitionSecurityProvider();
      }
      return _instance;
    }
  }
  

  private OpssDefinitionSecurityProvider()
  {
    super();
  }

  /**
   * Detaches the internal provider from the current instance and drops the instance; the next
   * getInstance() builds a fresh one, while code still holding the old reference keeps an object
   * whose internal provider is null.
   */
  public static void reset() 
  {
    synchronized(OpssDefinitionSecurityProvider.class)
    {
      if (_instance != null)
      {
        _instance.internalDefSecProvider = null;
        _instance = null;
      }
    }
  }

  // ------------------------------------------------------------------------  
  // DefinitionSecurityProvider interface methods

  @Override
  public List<NameId> listDefinitions(DefinitionManager.Ability ability,
                                      Object abilityFilter,
                                      String defClassName,
                                      boolean ignoreSecurity)
                                      throws ImagingException
  {
    // Result is built in one of three ways: the internal provider alone when security is ignored,
    // an intersection with the user's granted resource ids otherwise, or an empty list when the
    // user holds no matching grant.
    LogPoint logPoint = logger.entering(getClass(), "listDefinitions");
    
    // Stays the returned value when no granted resource matches or when the first internal lookup
    // below fails.
    List<NameId> definitionIds = new ArrayList<NameId>(0);

    // Bypasses the policy store completely; the internal provider applies its own rules with
    // ignoreSecurity passed through.
    if ( ignoreSecurity )
    {
      definitionIds = internalDefSecProvider.listDefinitions(ability, 
        abilityFilter, defClassName,ignoreSecurity);
        
      return definitionIds;
    }

    // Build up list of name ids of all definitions user is authorized to perform ability on.


    // First, get request by class of definition and related ability to limit defs.
    List<NameId> resourceIds = getGrantedResourceIds(ability, defClassName);

    // With no granted resource ids, the internal provider is never consulted and the empty list is
    // returned.
    if ( !resourceIds.isEmpty() ) 
    {
      try 
      {

        // Without a filter, the granted ids are resolved straight to definitions and sorted by
        // name. With a filter, every matching definition is listed and retainAll keeps those equal
        // to a granted id. Example: filter yields ids 1, 2 and 3 and grants cover 2 and 3, so two
        // remain, relying on NameId.equals matching the id-only NameId built in
        // getGrantedResourceIds.
        if (abilityFilter == null)
        {
          // Ability filter not present, so just validate each returned definition 
          // through collaborating internal provider
          definitionIds = internalDefSecProvider.getDefinitionNameIds(defClassName, resourceIds);
        	
       	  // Sort list by name
          Collections.sort(definitionIds, NameId.NAME_COMPARATOR);
        }
        else
        {
          // Get list of definitions matching request
          definitionIds = internalDefSecProvider.listDefinitions(ability, abilityFilter, defClassName,true);

          // Ensure name id is in the list of resource ids authorized.
          definitionIds.retainAll(resourceIds);
        }
      } 
      catch (Throwable t)
      {
          // Any failure, including runtime errors, is only logged, so the caller gets either the
          // empty initial list or a partly processed one and never an exception from this block.
          logger.warning(logPoint, t.getMessage());
      } 
    }
    return definitionIds;
  }

  /**
   * Replaces the definition's security list with one item per usable grant on its resource. Only
   * grants with exactly one principal of a recognised member type are kept, and the rest are
   * logged and skipped. The list is sorted in Definition.Security's natural order before being
   * set.
   */
  @Override
  public void getDefinitionSecurity(Definition definition) 
    throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "getDefinitionSecurity");
    try
    {
      List<Definition.Security> definitionSecurity = new ArrayList<Definition.Security>();
      
      // Get list of IPM grant entries for definition resource
      ResourceEntry resource = getDefinitionResourceEntry(definition, true);
      // The resource was fetched with autoCreate true, so reading security of a definition that
      // has no resource yet creates the resource, and if needed its type, in the policy store.
      List<GrantEntry> grantEntries = 
        PolicyManager.getInstance().getGrantEntries(resource);
      
      // Loop over grant entries adding to definition security collection
      for (GrantEntry grantEntry : grantEntries)
      {
        // Verify have only one principal entry for grantee (IPM impl only expects one)
        if (grantEntry.getGranteeEntry().getPrincipalEntries().size() == 1)
        {
          // Get security member collaboration info for grant entry
          PrincipalEntry principalEntry = 
            grantEntry.getGranteeEntry().getPrincipalEntries().get(0);
          // A null type means IdentityManager does not recognise the principal, and the grant
          // contributes nothing.
          SecurityMember.Type type = 
            IdentityManager.getInstance().getSecurityMemberType(principalEntry);
          if (type != null)
          {
            // Create security member for grant entry principal
            SecurityMember securityMember =
              new SecurityMember(principalEntry.getName(), type);

            //  Create definition security item containing securty member and permissions
            Definition.Security definitionSecurityItem =
              new Definition.Security(securityMember,
                           PolicyManager.getInstance().createDefinitionPermissions(
                             grantEntry.getPermissionEntries()));
              
            // Add definition security item to list
            definitionSecurity.add(definitionSecurityItem);
          }
          else
          {
            logger.warning(logPoint, 
                "Ignoring grantEntry for unknown principalEntry type: " + 
                 principalEntry);
          }
        }
        else
        {
          logger.warning(logPoint, 
              "Ignoring grantEntry with multiple principalEntries: " + 
               grantEntry);
        }
      }
      
      // Sort security list on security member
      Collections.sort(definitionSecurity);
      
      // Set up security on the passed definition
      definition.setSecurity(definitionSecurity);     
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Rebuilds all grants for the definition. It first refreshes or creates the resource, then
   * removes every current grant, then grants each listed member anew. Members absent from the new
   * list lose access, and an empty security list leaves the resource with no grants.
   */
  @Override
  public void updateDefinitionSecurity(Definition definition,
                                       EntityManager em)
    throws ImagingException
  {
    LogPoint logPoint = 
      logger.entering(getClass(), "updateDefinitionSecurity");

    try
    {
      // Make sure definition resource info is up to date
      updateDefinitionResourceInfo(definition);

      // First remove current grants
      ResourceEntry resourceEntry = getDefinitionResourceEntry(definition, true);
      // Must run before the loop; the grants added below would otherwise sit beside the old ones
      // instead of replacing them.
      PolicyManager.getInstance().removeGrants(resourceEntry, false);

      // Now, create new grants for each security member
      ApplicationPolicy appPolicy = 
        PolicyManager.getInstance().getAppPolicy();      
      // Each member gets a separate privileged grant whose permission entries target the same
      // resource type name and resource name as the entry found above.
      for (Definition.Security definitionSecurity : definition.getSecurity())
      {
        // Get principal entry for security identity
        PrincipalEntry principalEntry = 
          IdentityManager.getInstance().getPrincipalEntry(definitionSecurity);

        // Create permission entries 
        List<PermissionEntry> permissionEntries =
          PolicyManager.getInstance().createPermissionEntries(
            getDefinitionResourceTypeName(definition),
            getDefinitionResourceName(definition),
            definitionSecurity.getPermissions());
      
        PolicyManager.getInstance().privilegedGrant(appPolicy, 
            principalEntry, permissionEntries);
      }
    } 
    catch (JpsException e)
    {
      // Policy store errors reach callers as ImagingException with the session user's locale.
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Order matters: the internal provider clears any security it controls first, then the policy
   * store resource is removed.
   */
  @Override
  public void deleteDefinitionSecurity(Definition definition, EntityManager em)
    throws ImagingException
  {
    LogPoint logPoint = logger.entering(getClass(), "deleteDefinitionSecurity");
    try
    {
      // Delegate to internal provider in case controlled by it,
      // then delete the definition resource.
      internalDefSecProvider.deleteDefinitionSecurity(definition, em);
      deleteDefinitionResource(definition);
    } finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Computes the current user's permissions on the definition. An administrator of the
   * definition's security area gets every permission. Otherwise each permission key becomes a
   * separate policy check, using the key's property name as the action on the definition's
   * resource.
   */
  @Override
  public void loadDefinitionPermissions(Definition definition,
                                        EntityManager em)
    throws ImagingException
  {
    LogPoint logPoint = 
        logger.entering(getClass(), "loadDefinitionPermissions");
    try
    {
      Definition.Permissions definitionPermissions = new Definition.Permissions();
      
      // Check if user has administrator permission on the definition's
      // security area
      SystemManager systemManager = new SystemManager();
      boolean Administrator = 
        systemManager.getPermissions(
          definition.getDefinitionSecurityArea()).getAdministrator();
      // Administrator rights short-circuit the per-key checks, so no policy store query is made
      // for them.
      if ( Administrator )
      {
        // User has administration permission, so set all on
        definitionPermissions.setAll(true);
      }
      else
      {
        // Load permissions one by one to set on authorization object
        // wrapped by definition permissions.
        for (BasePermissions.Permission key : definitionPermissions.getKeys())
        {
          // Create permission entry with needed resource and action details
          PermissionEntry entry = 
            InfoFactory.newPermissionEntry(
              getDefinitionResourceTypeName(definition),
              ResourceConstants.RESOURCE_PERM_CLASS, 
              getDefinitionResourceName(definition),
              key.getPropName());
        
          // Check if user is granted the permission and set on authorization object
          definitionPermissions.setPermission(
              key, 
              PolicyManager.getInstance().hasPermission(
               entry.getPermission()));
        }
      }
      definition.setPermissions(definitionPermissions);
    }
    catch (JpsException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }    
  }

  // ------------------------------------------------------------------------  
  // util methods

  /**
   * Utility to return definition resource entry associated with 
   * passed definition and autoCreate flag.
   * 
   * 
   * @param definition
   * @param autoCreate
   * @return definition resource entry object
   * @throws ImagingException
   */
  protected ResourceEntry getDefinitionResourceEntry(
                                 Definition definition,
                                 boolean autoCreate)
    throws ImagingException 
  {
    // Looks up or creates the resource type first, then the resource. A not-found resource is
    // created only when autoCreate is set, with display name and description formatted from the
    // definition type name and definition name. Any other policy store error is wrapped and thrown
    // even with autoCreate set.
    LogPoint logPoint = 
        logger.entering(getClass(), "getDefinitionResourceEntry");
    try
    {
      // Get resource type entry for definition
      ResourceTypeEntry resourceTypeEntry = 
          getDefinitionResourceTypeEntry(definition, autoCreate);  

      // Get resource entry for definition
      ResourceEntry resourceEntry = null;
      try
      {
        // Get resource entry using name derived from definition
        resourceEntry = 
            resourceUtil.privilegedGetResource(
              resourceTypeEntry.getName(),
              getDefinitionResourceName(definition),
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
          // Exception for any other policy store problem
        throw new ImagingException(SessionContext.getUserLocale(), e);
      }
      
      // Null here when the lookup reported not-found with autoCreate set, or otherwise returned
      // nothing.
      if (resourceEntry == null)
      {
        // Create needed resource entry using resource name derived 
        // from the definition, with display name and description 
        // based on definition type and definition name.
        String name = getDefinitionResourceName(definition);
        String displayName = 
          ResourceConstants.DefinitionResource.formatDisplayName(
              new String[] {definition.getDefinitionTypeName(),definition.getName()}); 
        String description = 
          ResourceConstants.DefinitionResource.formatDescription(
            new String[] {definition.getDefinitionTypeName(),definition.getName()});
        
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
   * Utility method to obtain resource type entry for specified definition and 
   * autoCreate flag. 
   * 
   * @param definition
   * @param autoCreate
   * 
   * @return Resource type entry associated with definition
   * 
   * @throws ImagingException
   */
  public ResourceTypeEntry getDefinitionResourceTypeEntry(Definition definition,
      boolean autoCreate) throws ImagingException
  {
    // Same lookup-or-create pattern as for resources. One type exists per definition type name and
    // is shared by all definitions of that type. Only the not-found case is handled here, and it
    // throws unless autoCreate is set.
    LogPoint logPoint =
        logger.entering(getClass(), "getDefinitionResourceTypeEntry");
    try
    {
      // Get resource type entry associated with definition
      ResourceTypeEntry resourceTypeEntry = null;
      try
      {
        // Get resource type entry using name derived from definition
        resourceTypeEntry =
            resourceUtil.privilegedGetResourceType(
                getDefinitionResourceTypeName(definition),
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
        // Create resource type entry for definition resource type, with name
        // for resource type derived from definition
        String name = getDefinitionResourceTypeName(definition);
        // The new type carries the action set from DefinitionResourceType.getActions(); permission
        // names checked later must be among these actions to be granted.
        resourceTypeEntry =
            resourceUtil.privilegedCreateResourceTypeEntry(
                name,
                ResourceConstants.DefinitionResourceType.formatDisplayName(
                    new String[] {name}),
                ResourceConstants.DefinitionResourceType.formatDescription(
                    new String[] {name}),
                ResourceConstants.DefinitionResourceType.getActions(),
                PolicyManager.getInstance().getAppPolicy());
      }

      return resourceTypeEntry;
    } finally
    {
      logger.exiting(logPoint);
    }
  }

  // ------------------------------------------------------------------------  
  // protected util methods
  
  /**
   * Utility method to delete (if exists) definition resource of 
   * definition for which security provided. 
   * 
   * @param definition
   * @throws ImagingException
   */
  protected void deleteDefinitionResource(Definition definition) 
    throws ImagingException 
  {
    // Works from the derived names alone, without calling getDefinitionResourceEntry, so a delete
    // never creates a resource or resource type.
    LogPoint logPoint = 
        logger.entering(getClass(), "deleteDefinitionResource");
    try
    {
      // Delete the definition resource if exists
      PolicyManager policyManager = PolicyManager.getInstance();
      policyManager.deleteResource(
          getDefinitionResourceTypeName(definition),
          getDefinitionResourceName(definition),
          true);
    } finally
    {
      logger.exiting(logPoint);
    }
  }
  

  
  /**
   * Utility method to update any changed resource info for 
   * resource associated with definition.
   * 
   * @param definition
   * @throws ImagingException
   */
  protected void updateDefinitionResourceInfo(Definition definition) 
    throws ImagingException 
  {
    // Ensures the resource exists, then rewrites its display name and description only when the
    // text formatted from the definition's current type name and name differs. This keeps renamed
    // definitions in step with their policy store resource.
    LogPoint logPoint = logger.entering(getClass(), "updateDefinitionResourceInfo");
    try
    {
      // Get definition resource entry (autocreate if missing)
      ResourceEntry resourceEntry = getDefinitionResourceEntry(definition, true);
      
      // Compare definition changes with existing resource info
      String displayName = 
        ResourceConstants.DefinitionResource.formatDisplayName(
            new String[] {definition.getDefinitionTypeName(),definition.getName()}); 
      String description = 
        ResourceConstants.DefinitionResource.formatDescription(
          new String[] {definition.getDefinitionTypeName(),definition.getName()});
      // Lets an unchanged definition skip the policy store write entirely.
      boolean changed = false;
      if (!displayName.equals(resourceEntry.getDisplayName()))
      {
        // Update display name and set changed flag
        resourceEntry.setDisplayName(displayName);
        changed = true;
      }
      if (!description.equals(resourceEntry.getDescription()))
      {
        // Update description and set changed flag
        resourceEntry.setDescription(description);
        changed = true;
      }
      
      if (changed)
      {
        // Trigger update on resource entity
        resourceUtil.modifyResource(resourceEntry,
                                     PolicyManager.getInstance().getAppPolicy());
      }
    }
    catch(Throwable e)
    {
      // Every failure, including an ImagingException from the lookup, is wrapped in a new
      // ImagingException.
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

   
  /**
   * Utility method to list all definitions of given type (defClassName) for 
   * which the current user is granted based on the ability specified. 
   * 
   * @param ability
   * @param defClassName
   * 
   * @return list of resources ids corresponding to definitions granted to user
   * 
   * @throws ImagingException
   */
  protected List<NameId> getGrantedResourceIds(DefinitionManager.Ability ability, String defClassName) 
    throws ImagingException
  {
    // Get list of accessible resource ids with needed entity type and related permission.
    LogPoint logPoint = logger.entering(getClass(), "updateDocumentResourceInfo");
    // Scans all resources granted to the current user. It keeps those whose resource type name
    // equals defClassName and which have at least one action matching the ability. Each kept
    // resource yields a NameId built from the id that ResourceConstants.getDefinitionId extracts
    // from the resource name.
    try
    {
      // Get list of granted resources for the current user
      List<NameId> nameIds = new ArrayList<NameId>();
      Set<ResourceActionsEntry> resourceActionsEntries = 
          PolicyManager.getInstance().getCurrentUserGrantedResources();

      for (ResourceActionsEntry resourceActionsEntry : resourceActionsEntries)
      {
        // Override incoming defClassName to use document resource type
        // if ability class requires access to document security.
        if ( ability.getAbilityClass() == Application.DocumentSecurity.class )
          defClassName = ResourceConstants.DocumentResourceType.formatName(new String[]{});
        
        // Filter for resources associated with the requested resource type
        ResourceEntry resourceEntry = resourceActionsEntry.getResourceEntry();
        // defClassName is compared with resource type names exactly as stored, so it must be in
        // that form.
        if (resourceEntry.getResourceTypeName().equals(defClassName))
        {
          // Filter for resource permissions related to request. Note use of
          // name becomes derived name of definition id object from resource name.
          for (String action : resourceActionsEntry.getActions())
            if ( hasAbility(ability, action) )
            {
              nameIds.add(new NameId(
                ResourceConstants.getDefinitionId(resourceEntry.getName())));
              // Stops after the first matching action, so a resource contributes one id however
              // many of its actions match.
              break;
            }
        }
      }
  
      return nameIds;
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }
  
  /**
   * utility method to determine definition property-resource security 
   * action related to passed ability.
   * @param ability
   * @param action
   * @return
   */
  protected boolean hasAbility(DefinitionManager.Ability ability, 
                               String action)
  {
    // Three exclusive cases. MANAGE matches the MODIFY, DELETE or GRANTDOCUMENT action and nothing
    // else. Any other ability with a property value matches only VIEW's action. The rest match
    // only their own ability property. Example: MANAGE with VIEW's action falls through to false,
    // because MANAGE never reaches the later branches.
    if ( ability.equals(DefinitionManager.Ability.MANAGE) )
    {
      // Manage includes delete and modify, also doc grant ability
      if (action.equals(DefinitionManager.Ability.MODIFY.getAbilityProperty()) || 
          action.equals(DefinitionManager.Ability.DELETE.getAbilityProperty()) ||
          action.equals(DefinitionManager.Ability.GRANTDOCUMENT.getAbilityProperty()))
        return true;
    }

    else if ( ability.getPropertyValue() != null )
    {
      // Special property value is view
      if (action.equals(DefinitionManager.Ability.VIEW.getAbilityProperty()))
        return true;
    }
    else if (ability.getAbilityProperty().equals(action))
    {
      // Similar ability properties match
      return true;
    }

    // Permission not related to ability
    return false;
  }
  
  /**
   * Example: type name T and id 42 pass {T, "42"} to formatName, so the resource name is unique
   * per definition within its type.
   */
  protected String getDefinitionResourceName(String definitionTypeName, long definitionId)
  {
    // Return derived name of definition resource for passed definition values
    return ResourceConstants.DefinitionResource.formatName(
        new String[] { definitionTypeName, Long.toString(definitionId)});
  }

  protected String getDefinitionResourceName(Definition definition)
  {
    // Return derived name of definition resource for passed definition
    return getDefinitionResourceName(definition.getDefinitionTypeName(),
                                           definition.getId());
  }

  /**
   * Depends only on the definition type name, which is why every definition of one type shares a
   * single resource type.
   */
  protected String getDefinitionResourceTypeName(Definition definition)
  {
    // Return derived name of resource type for passed definition
    return ResourceConstants.DefinitionResourceType.formatName(new String[]
      { definition.getDefinitionTypeName() });
  }

  /**
   * Answered entirely by the internal provider; the policy store is not consulted.
   */
  @Override
  public boolean isUserGranterForAnyDefinition(DefinitionManager.Ability ability)
    throws ImagingException
  {
    // Delegate to internal provider
    return 
        internalDefSecProvider.isUserGranterForAnyDefinition(ability);
  }

}
