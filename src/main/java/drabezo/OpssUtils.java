/*
 * Bridges the content server's security model and an OPSS policy store. Security groups, accounts
 * and app rights are OPSS resources, roles are application roles in the IDCCS stripe, and
 * per-group privilege bitmasks become permission entries whose action strings the converter
 * methods near the end map to and from bits. The load methods fill caller-supplied maps from OPSS
 * and from the RoleDefinition and security-group schema data in the same shape (role, then group,
 * then OR-combined bits), so the two sides can be compared. The create, update and delete methods
 * write back through one lazily built ApplicationPolicy, cached in static fields that every caller
 * shares. OPSS JpsExceptions are wrapped in ServiceExceptions carrying csOpss* message keys, and
 * pseudo groups starting with '#' or '$' are translated to and from Rights.* app right resources.
 */
package drabezo;

import zendatra.common.EnvUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.security.auth.Subject;

import oracle.igf.ids.IdentityDirectory;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.config.ExtendedProperty;
import oracle.security.jps.internal.api.util.JpsPrincipalUtil;
import oracle.security.jps.principals.JpsPrincipalType;
import oracle.security.jps.runtime.AppSecurityContext;
import oracle.security.jps.search.SearchQuery;
import oracle.security.jps.service.idstore.IdentityStoreService;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.ApplicationRoleInUseException;
import oracle.security.jps.service.policystore.PolicyObjectAlreadyExistsException;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStore;
import oracle.security.jps.service.policystore.PolicyStoreOperationNotAllowedException;
import oracle.security.jps.service.policystore.PolicyStoreType;
import oracle.security.jps.service.policystore.entitymanager.GrantManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceManager;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.AppRoleEntry;
import oracle.security.jps.service.policystore.info.GrantEntry;
import oracle.security.jps.service.policystore.info.GranteeEntry;
import oracle.security.jps.service.policystore.info.InfoFactory;
import oracle.security.jps.service.policystore.info.PermissionEntry;
import oracle.security.jps.service.policystore.info.PrincipalEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceActionsEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;
import oracle.security.jps.service.policystore.search.AppRoleSearchQuery;
import oracle.security.jps.service.policystore.search.ComparatorType;
import oracle.security.jps.service.policystore.search.GrantSearchQuery;
import oracle.security.jps.service.policystore.search.ResourceSearchQuery;
import oracle.security.jps.service.policystore.search.ResourceTypeSearchQuery;
import oracle.security.jps.util.JpsAuth;

/**
 * Utility class used as helper between UCM and OPSS functions
 *
 */
public class OpssUtils
{
  /**
   * Resource type names used in OPSS searches and permission entries; the two grant readers match
   * SECURITY_GROUP_TYPE and ACCOUNT_TYPE case-insensitively but APPLICATION_RIGHT_TYPE exactly.
   */
  public static final String SECURITY_GROUP_TYPE = "SecurityGroup";
  public static final String APPLICATION_RIGHT_TYPE = "ApplicationRight";
  public static final String ACCOUNT_TYPE = "Account";
  /**
   * String form of the JPS application-role principal type; the GrantManager reader compares it
   * with PrincipalEntry.getType() to keep only grantees that are application roles.
   */
  public static final String APP_ROLE_TYPE =
    JpsPrincipalType.JPS_APPLICATION_ROLE.toString();

  /**
   * Stripe identifier: it selects the ApplicationPolicy in getAppPolicy and is the application ID
   * placed on the thread's AppSecurityContext before JpsAuth lookups.
   */
  protected static final String APP_ID = "IDCCS";

  /**
   * Cached policy store service, filled by whichever of getAppPolicy or isSupportedPolicyStore
   * runs first; both are static synchronized, so they hold the class lock while filling it.
   */
  protected static PolicyStore m_policyStore = null;
  /**
   * Cached policy for the APP_ID stripe; once set, every read and write in this class reuses it.
   */
  protected static ApplicationPolicy m_appPolicy = null;

  /**
   * Identity store handle kept by getIdentityDirectory after its first successful lookup.
   */
  protected static IdentityDirectory m_identityDirectory = null;

  /**
   * Lazy instantiates and returns the OPSS ApplicationPolicy.
   * 
   * @return the OPSS ApplicationPolicy object
   * @throws JpsException
   */
  public static synchronized ApplicationPolicy getAppPolicy()
    throws JpsException
  {
    // Each lookup happens only while its field is null; if getContext or getApplicationPolicy
    // throws, the JpsException reaches the caller and the still-null field makes the next call try
    // again. A policy store already built by isSupportedPolicyStore is reused.
    if (m_appPolicy == null)
    {
      if (m_policyStore == null)
      {
        JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
        JpsContext ctx = ctxFactory.getContext();
        m_policyStore = (PolicyStore) ctx.getServiceInstance(PolicyStore.class);
      }
      m_appPolicy = m_policyStore.getApplicationPolicy(APP_ID);
    }
    return m_appPolicy;
  }

  /**
   * Tests whether we are using a supported (non XML backed) OPSS policy
   * store.
   */
  public static synchronized boolean isSupportedPolicyStore()
    throws ServiceException
  {
    // Only an XML-backed store is reported as unsupported; any other PolicyStoreType value yields
    // true.
    boolean result = false;

    try
    {
      // Same lazy construction as in getAppPolicy, so either method may be the one that fills
      // m_policyStore.
      if (m_policyStore == null)
      {
        JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
        JpsContext ctx = ctxFactory.getContext();
        m_policyStore = (PolicyStore) ctx.getServiceInstance(PolicyStore.class);
      }
      PolicyStoreType type = m_policyStore.getPolicyStoreType();
      result = (type != PolicyStoreType.XML);
    }
    catch (JpsException e)
    {
      // Lookup failures surface as csOpssSystemError rather than as a false result, so a caller
      // can tell an unsupported store from an unreachable one.
      throw new ServiceException(e, "csOpssSystemError");
    }
    return result;
  }

  public static IdentityDirectory getIdentityDirectory()
    throws ServiceException
  {
    // The lookup runs only while the field is null; any failure, not just a JpsException, is
    // logged at error level and rethrown as csOpssSystemError, leaving the field null for a later
    // retry.
    if (m_identityDirectory == null)
    {
      try
      {
        Report.trace("opss", "Invoking JpsContextFactory.getContextFactory().getContext()", null);
        JpsContext context =
          JpsContextFactory.getContextFactory().getContext();
        IdentityStoreService idstore =
          (IdentityStoreService) context.getServiceInstance(IdentityStoreService.class);
        m_identityDirectory = idstore.getIdentityStore();
      }
      catch (Exception e)
      {
        Report.error("opss", "Error Retrieving identity directory", e);
        throw new ServiceException(e, "csOpssSystemError");
      }
    }
    return m_identityDirectory;
  }

  /**
   * Retrieves the application roles present in the policy store and the
   * grants associated with them.  Application roles (and the preexisting
   * groups for which the grants are made) names are represented in resolved
   * form, that is, with OPSS app rights names resolved back into the group and
   * permission as used in 'normal' UCM.  This ensures that resolved names
   * match those present in the UCM schema tables, which in turn makes it
   * possible for the OPSS sync process to do logical comparisions of OPSS-side
   * and schema-side configuration data.
   *
   * Map key/value for OpssGrants is:
   *   - key is the Application role name
   *   - value is a Map with:
   *     - key is UCM Security Group name
   *     - value is set of UCM privileges
   *
   * Map key/value for OpssRoles is:
   *   - key is role name
   *   - value is role display name (can be null)
   *
   * @param opssGrants - the map of (disjoint) OPSS grants
   * @param opssRoleDefinitions - map of the application roles encountered
   * @throws ServiceException
   */
  public static void loadOpssGrants(Map<String, Map<String, Long>> opssGrants,
                                    Map<String, String> opssRoleDefinitions)
    throws ServiceException
  {
    Report.trace("opss",
      "Obtaining list of Application Roles from OPSS ...", null);

    // Both output maps are filled in place and never cleared, so entries the caller put there
    // beforehand are kept and merged with what OPSS holds.
    List<AppRoleEntry> roles = getAppRoleEntriesFromPolicyStore();
    if ( (roles == null) || (roles.size() == 0))
    {
      Report.trace("opss",
        "  No Application Roles were found in policy store stripe '" +
        APP_ID + "'", null);
    }
    else
    {
      // OpssSyncUsingGrantManager, default true, chooses between one GrantManager search for all
      // roles, run after this loop, and one JpsAuth lookup per role inside the loop.
      boolean useGrantManagerAPI =
        SharedObjects.getEnvValueAsBoolean("OpssSyncUsingGrantManager", true);
      for (AppRoleEntry role: roles)
      {
        String appRoleName = role.getName();
        String roleDisplayName = role.getDisplayName();
        Report.trace("opss", String.format(
          "  OPSS search located Application Role '%s' with display name '%s'.",
          appRoleName, roleDisplayName), null);
        // The first display name seen for a role wins; a repeated role name does not overwrite it.
        if ((appRoleName != null) &&
            (!opssRoleDefinitions.containsKey(appRoleName)))
        {
          opssRoleDefinitions.put(appRoleName, roleDisplayName);
        }
        Principal appRolePrincipal = role.getPrincipal();
        String principalName = appRolePrincipal.getName();
        // Every role gets an entry in opssGrants, even one with no grants, so a role that exists
        // in OPSS with an empty map still takes part in the comparison.
        Map<String, Long> permissions = opssGrants.get(appRoleName);
        if (permissions == null)
        {
          permissions = new HashMap<String, Long>();
          opssGrants.put(appRoleName, permissions);
        }
        if (!useGrantManagerAPI)
        {
          // use JpsAuth to get the role's grants - potentially many calls.
          Report.trace("opss", String.format(
            "  Looking up resource grants associated with Application Role " +
            "'%s' (/ Principal '%s') using JpsAuth",
            appRoleName, principalName), null);
          // Fills this role's map directly; privileges reached for the same group through several
          // resources are OR-combined there.
          getGroupPermissionsForAppRoleUsingJpsAuth(appRoleName, appRolePrincipal,
            permissions);
        }
      }
      if (useGrantManagerAPI)
      {
        // use a single GrantManager search to obtain all the app roles' grants.
        Report.trace("opss",
                     "  Looking up Application Roles group grants using GrantManager",
                     null);

        // Merges into the maps created in the loop above; a role that holds grants but was not
        // returned by the role search gets a new map there, but no display-name entry in
        // opssRoleDefinitions.
        getApplicationRolesGroupPermissionsUsingGrantManager(opssGrants);
      }
    }
  }

  /**
   * Retrieves the UCM Security Group resource names present in the policy
   * store. The map returned has the group name as key and the group's
   * description as the value.
   *
   * @param opssGroupDefinitions - result map
   * @throws ServiceException
   */
  public static void loadOpssGroupDefinitions(Map<String, String> opssGroupDefinitions)
    throws ServiceException
  {
    Report.trace("opss",
      "Obtaining Security Groups present in OPSS ...", null);

    List<ResourceEntry> resources = null;
    try
    {
      ResourceManager resourceMgr =
        (ResourceManager) getAppPolicy().getEntityManager(ResourceManager.class);
      // An ANY matcher with a null value on NAME is used here to request every resource of the
      // SecurityGroup type.
      ResourceSearchQuery query = new ResourceSearchQuery();
      query.addQuery(ResourceSearchQuery.SEARCH_PROPERTY.NAME, false, ComparatorType.EQUALITY,
                     null, SearchQuery.MATCHER.ANY);
      Report.trace("opss",
        "  Invoking ResourceManager.getResources(SecurityGroup, query)", null);
      resources = resourceMgr.getResources(SECURITY_GROUP_TYPE, query);
      Report.trace("opss", "  ResourceManager.getResources() done.", null);
    }
    catch (JpsException e)
    {
      Report.trace("opss", "  Exception trying to load Security Groups" +
        " from OPSS policy store.", null);
      throw new ServiceException(e, "csOpssSystemError");
    }

    // A null result leaves the map untouched; a name already in the map is overwritten with the
    // OPSS description, so the later entry wins.
    if (resources != null)
    {
      for (ResourceEntry resource: resources)
      {
        String name = resource.getResourceName();
        String description = resource.getDescription();
        opssGroupDefinitions.put(name, description);
      }
    }
  }

  /**
   * Retrieves the application roles present in the schema and the
   * grants associated with them from the schema, i.e. the data in
   * the RoleDefinition table.
   *
   * Map key/value for SchemaGrants is:
   *   - key is the Application role name
   *   - value is a Map with:
   *     - key is UCM Security Group name
   *     - value is set of UCM privileges
   *
   * Map key/value for SchemaRoles is:
   *   - key is role name
   *   - value is role display name (can be null)
   *
   * Read locks need to be already taken out against the RoleDefinition
   * table.
   *
   * @param ws - ws that has already been locked.
   * @param schemaGrants - the map of (disjoint) schema grants
   * @param schemaRoleDefinitions - map of the application roles encountered
   * @throws ServiceException
   */
  public static void loadSchemaGrants(Workspace ws,
      Map<String, Map<String, Long>> schemaGrants,
      Map<String, String> schemaRoleDefinitions)
    throws ServiceException
  {
    Report.trace("opss",
        "Obtaining RoleDefinition details from schema ...", null);

    ResultSet roleDefinitionData = null;
    try
    {
      // Runs the RoleDefinition result set with no parameters; nothing here takes locks, so the
      // caller must already hold read locks on the table.
      roleDefinitionData = ws.createResultSet("RoleDefinition", null);
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "csOpssSystemError");
    }

    // One row per role and group pair; the same role may appear on many rows with different
    // groups.
    for (boolean hasRow = roleDefinitionData.first(); hasRow; hasRow = roleDefinitionData.next())
    {
      String role = roleDefinitionData.getStringValueByName("dRoleName");
      String group = roleDefinitionData.getStringValueByName("dGroupName");
      String privStr = roleDefinitionData.getStringValueByName("dPrivilege");
      String displayName = roleDefinitionData.getStringValueByName("dRoleDisplayName");

      Map<String, Long> rolePermissions = schemaGrants.get(role);
      if (rolePermissions == null)
      {
          rolePermissions = new HashMap<String, Long>();
          schemaGrants.put(role, rolePermissions);
      }

      // dPrivilege must parse as a long; a non-numeric value throws NumberFormatException out of
      // this method, since only DataException is wrapped.
      long privileges = Long.parseLong(privStr);

      // Repeated rows for the same role and group are OR-combined: rows with privileges 1 and 2
      // for one role on Public leave 3, which the converters read as read and write.
      Long previous = rolePermissions.get(group);
      if (null != previous)
          privileges |= previous.longValue();
      rolePermissions.put(group, new Long(privileges));

      // Note, we may have multiple entries/dups for same role on different groups.
      if (!schemaRoleDefinitions.containsKey(role))
          schemaRoleDefinitions.put(role, displayName);
    }
  }

  /**
   * Retrieves the data from the schema's SecurityGroups table.  It simply
   * creates a map between the group name and the description.
   *
   * @param ws - ws that has already been locked.
   * @param schemaGroupDefinitions - the map of group name to group descriptions.
   * @throws ServiceException
   */
  public static void loadSchemaGroupDefinitions(Workspace ws,
      Map<String, String> schemaGroupDefinitions)
    throws ServiceException
  {
    Report.trace("opss",
        "Obtaining SecurityGroup details from schema ...", null);

    ResultSet securityGroupsData = null;
    try
    {
      // Each row maps group name to description; a later row with the same name replaces the
      // earlier one.
      securityGroupsData = ws.createResultSet("QsecurityGroups", null);
    }
    catch (DataException e)
    {
      throw new ServiceException(e, "csOpssSystemError");
    }

    for (boolean hasRow = securityGroupsData.first(); hasRow; hasRow = securityGroupsData.next())
    {
      String name = securityGroupsData.getStringValueByName("dGroupName");
      String description = securityGroupsData.getStringValueByName("dDescription");
      schemaGroupDefinitions.put(name, description);
    }
  }


  /**
   * Retrieves all the application roles present in the current policy store
   * stripe.
   *
   * @return the list of all Application Roles present in the policy store
   *  stripe.
   * @throws ServiceException
   */
  public static List<AppRoleEntry> getAppRoleEntriesFromPolicyStore()
    throws ServiceException
  {
    // Returns the store's list as is, which may be null or empty when the stripe has no roles;
    // callers check both.
    List<AppRoleEntry> roles = null;

    try
    {
      // get all roles from the policy store stripe (the JPS application
      // identifier is used for this purposes)
      Report.trace("opss",
        "  Constructing AppRoleSearchQuery to retrieve all roles in this stripe", null);
      // An ANY matcher with an empty value on NAME is how this asks for every role in the stripe,
      // unlike the EXACT name match used for single-role lookups.
      AppRoleSearchQuery query = new AppRoleSearchQuery(
        AppRoleSearchQuery.SEARCH_PROPERTY.NAME, false,
        ComparatorType.EQUALITY, "", SearchQuery.MATCHER.ANY);
      Report.trace("opss",
        "  Invoking getAppRoleManager().getAppRoles(query)", null);
      roles = getAppPolicy().getAppRoleManager().getAppRoles(query);
      Report.trace("opss",
        "  getAppRoleManager().getAppRoles(query) done.", null);
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to get all UCM Application Roles", null);
      throw new ServiceException(e, "csOpssSystemError");
    }

    return roles;
  }

  /**
   * Retrieves a specific application role from the policy store that have
   * the given name.
   *
   * @param name role name to look for, must not be null
   * @return the list of application roles matching the query (will at most
   *  contain one item, or be empty)
   * @throws ServiceException
   */
  public static List<AppRoleEntry> getAppRoleEntryFromPolicyStore(String name)
    throws ServiceException
  {
    List<AppRoleEntry> roles = null;

    // A null name is rejected before any OPSS call, as csOpssSystemError with no cause.
    if (name == null)
    {
      Report.trace("opss",
        "  Exception trying to get UCM Application Role with NULL name", null);
      throw new ServiceException(null, "csOpssSystemError");
    }
    try
    {
      // get a specific role from the policy store stripe (the JPS application
      // identifier is used for this purposes)
      Report.trace("opss",
        "  Constructing AppRoleSearchQuery to retrieve role with name '" +
        name + "'", null);
      // EXACT matching on the full name, so the list holds at most the one role with that name.
      AppRoleSearchQuery query = new AppRoleSearchQuery(
        AppRoleSearchQuery.SEARCH_PROPERTY.NAME, false,
        ComparatorType.EQUALITY, name, SearchQuery.MATCHER.EXACT);
      Report.trace("opss",
        "  Invoking getAppRoleManager().getAppRoles(query)", null);
      roles = getAppPolicy().getAppRoleManager().getAppRoles(query);
      Report.trace("opss",
        "  getAppRoleManager().getAppRoles(query) done.", null);
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to get UCM Application Role '" + name + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }

    return roles;
  }

  /**
   * Retrieves all the application roles present in the current policy store
   * stripe.
   *
   * @return the name, display name and description of each Application Role
   *  present in the policy store stripe.
   * @throws ServiceException
   */
  public static List<String[]> getAppRoles()
    throws ServiceException
  {
    // Always returns a list, empty when OPSS has no roles; each array holds name, display name and
    // description in that order, the same layout getAppRole returns.
    List<String[]> ucmAppRoles = new ArrayList<String[]>();
    List<AppRoleEntry> roles = getAppRoleEntriesFromPolicyStore();
    if (roles != null)
    {
      for (AppRoleEntry role: roles)
      {
        String[] roleEntry = new String[3];
        roleEntry[0] = role.getName();
        roleEntry[1] = role.getDisplayName();
        roleEntry[2] = role.getDescription();
        ucmAppRoles.add(roleEntry);
      }
    }
    return ucmAppRoles;
  }

  /**
   * Retrieves information about an existing Application Role.  The fields
   * returned are (in order): name, display name, description.
   *
   * @param name role name to look for, must not be null
   * @return the role data
   * @throws ServiceException if the role does not exist, or if another error
   *  occurs.
   */
  public static String[] getAppRole(String name)
    throws ServiceException
  {

    Report.trace("opss",
                 "  Invoking getAppRoleEntryFromPolicyStore('" + name +
                 "') inside getAppRole", null);
    List<AppRoleEntry> roles = getAppRoleEntryFromPolicyStore(name);
    // An absent role is an error here rather than a null result, under the key csOpssRoleNotFound.
    if ((roles == null) || roles.isEmpty())
    {
      throw new ServiceException(null, "csOpssRoleNotFound");
    }
    else
    {
      // Only the first match is used; exact name matching makes further entries unexpected.
      AppRoleEntry role = roles.get(0);

      String[] result = new String[3];

      result[0] = role.getName();
      result[1] = role.getDisplayName();
      result[2] = role.getDescription();

      return result;
    }
  }

  /**
   * Creates an OPSS application role with the specified role name, followed
   * by its default role mapping.
   *
   * @param roleName
   * @throws ServiceException
   */
  public static void createAppRole(String roleName, String displayName,
    String description)
    throws ServiceException
  {
    try
    {
      // An empty ExtendedProperty is passed as the role's extra attributes.
      ExtendedProperty attributes = new ExtendedProperty();
      Report.trace("opss",
        "  Invoking ApplicationPolicy.createAppRole('" + roleName + "')", null);
      getAppPolicy().createAppRole(roleName, displayName,
                                   description, attributes);
      // Role creation finishes before the default mapping below is attempted, so a mapping failure
      // leaves the new role in place and surfaces as csOpssSystemError.
      Report.trace("opss", "  ApplicationPolicy.createAppRole() done.", null);
    }
    catch (PolicyObjectAlreadyExistsException e)
    {
      Report.trace("opss", "  App role '" + roleName + "' already exists", null);
      // A duplicate role name maps to csOpssRoleExists; any other store error maps to
      // csOpssSystemError.
      throw new ServiceException(e, "csOpssRoleExists");
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to create app role '" + roleName + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }

    // create a default mapping with JPS application roles
    createDefaultRoleMapping(roleName);
  }

  /**
   * Creates an application role with the specified role name and its default
   * role mapping.  The role is assigned the supplied privileges on all the
   * existing security groups, via the creation of OPSS grants.
   *
   * @param roleName
   * @param displayName
   * @param description
   * @param privilege
   * @throws ServiceException
   */
  public static void createAppRole(String roleName, String displayName,
      String description, long privilege)
    throws ServiceException
  {
    // create the app role itself.
    createAppRole(roleName, displayName, description);

    // Entries for every group are collected first and granted in one addRolePermissions call; a
    // group whose privilege is 0 contributes nothing, because createPermissionEntries returns an
    // empty list for 0.
    List<PermissionEntry> permissions = new Vector<PermissionEntry>();

    // create a set of grants with the supplied priviledges for this role on
    // all existing security groups.
    List<String> securityGroups = getSecurityGroups();
    // getSecurityGroups lists only SecurityGroup resources, so app-right pseudo groups receive no
    // grants here.
    for (String securityGroup: securityGroups)
    {
      // add specified privileges and read from Public so the role can see all
      // content.
      long priv = privilege;
      // Public always gets the read bit added: privilege 2 (write) becomes 3, which
      // securityGroupPrivilegesToActions renders as read,write; with privilege 0, Public still
      // gets read alone.
      if (securityGroup.equals("Public"))
      {
          priv = priv | 1L;
      }
      List<PermissionEntry> entries = createPermissionEntries(securityGroup, priv);
      permissions.addAll(entries);
    }

    // add the grants to the new role
    addRolePermissions(roleName, permissions);
  }

  /**
   * Updates an existing Application Role, allowing the display name and
   * description to be changed.
   *
   * @param name role name to update (used as unique identifier)
   * @param displayName new display name
   * @param description new description
   * @throws ServiceException if the role does not exist, or if another error
   *  occurs.
   */
  public static void updateAppRole(String name, String displayName,
    String description)
    throws ServiceException
  {
    try
    {
      Report.trace("opss",
        "  Invoking ApplicationPolicy.alterAppRole('" + name + "')", null);
      // alterAppRole is called with description before displayName, the reverse of this method's
      // own parameter order; keep the two matched when editing.
      getAppPolicy().alterAppRole(name, description, displayName);
      Report.trace("opss",
        "  ApplicationPolicy.alterAppRole() done.", null);
    }
    catch (PolicyObjectNotFoundException e)
    {
      Report.trace("opss", "  App role '" + name + "' does not exist", null);
      // A missing role maps to csOpssRoleNotFound; other store errors map to csOpssSystemError.
      throw new ServiceException(e, "csOpssRoleNotFound");
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to update app role '" + name + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * Deletes the OPSS application role with the specified role name.
   *
   * @param roleName
   * @param removeGrants specify whether or not to also remove the grants
   *        associated with the role (throws if grants exist and set to false)
   * @throws ServiceException
   */
  public static void deleteAppRole(String roleName, boolean removeGrants)
    throws ServiceException
  {
    try
    {
      Report.trace("opss",
        "  Invoking ApplicationPolicy.removeAppRole('" + roleName + "')", null);
      // removeGrants is passed straight to OPSS; with false, a role that still holds grants is
      // refused, which surfaces here as csOpssRoleInUse.
      getAppPolicy().removeAppRole(roleName, removeGrants);
      Report.trace("opss",
        "  ApplicationPolicy.removeAppRole() done.", null);
    }
    catch (ApplicationRoleInUseException e)
    {
      Report.trace("opss",
        "  Application role '" + roleName + "' is in use and thus cannot be " +
        "deleted", null);
      throw new ServiceException(e, "csOpssRoleInUse");
    }
    catch (PolicyObjectNotFoundException e)
    {
      Report.trace("opss",
        "  Application role '" + roleName + "' does not exist", null);
      throw new ServiceException(e, "csOpssRoleNotFound");
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to delete application role '" + roleName + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * Creates a mapping between the given OPSS application role (must already
   * exist) and the specified 'equivalent' JPS role.
   *
   * @param roleName
   * @throws ServiceException
   */
  public static void createDefaultRoleMapping(String roleName)
    throws ServiceException
  {
    // in FA mode, no Enterprise Role <-> Application Role / CS grant mapping
    if (EnvUtils.isFusionAppsMode())
    {
      // In Fusion Apps mode the role gets no enterprise mapping and no OPSS call is made.
      Report.trace("opss", "  FA mode: App Role <> Enterprise Role mapping not applicable", null);
      return;

    }
    // get the Enterprise Role Principal corresponding to the Ucm Application
    // Role.  If this Enterprise Role does not exist, then no mapping will be
    // created.


    Principal role = null;
    try 
    {
      Report.trace("opss", "Getting group principal for role/group - '" + roleName + "'", null);
      // Looks up the enterprise role whose name equals the application role name; that
      // principal is what gets mapped into the role below.
      role = JpsPrincipalUtil.getEnterpriseRolePrincipal(roleName);
      Report.trace("opss", "The role/group principal is - "+role, null);
    }
    catch(JpsException e)
    {
      // swallow for now.
      Report.trace("opss", "Enterprise Role '"+roleName+"' does not exist", null);
      // A missing enterprise principal is not an error: the role stays unmapped and the caller is
      // not told.
      return;
    }

    // create the mapping between the role and enterprise role
    try
    {
      Report.trace("opss", "Invoking ApplicationPolicy.addPrincipalToAppRole('"+role+"','"+roleName+"')", null);
      // The enterprise principal becomes a member of the application role.
      getAppPolicy().addPrincipalToAppRole(role, roleName);
      Report.trace("opss", "ApplicationPolicy.addPrincipalToAppRole() done.", null);
    }
    catch (PolicyObjectAlreadyExistsException e)
    {
      // this is OK
      Report.trace("opss", "Mapping already exists", null);
      // An existing mapping counts as success, so repeated calls for the same role end without
      // error.
      return;
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "Exception trying to create role mapping for role '" + roleName + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * Obtains the application role identified by the supplied role name.
   *
   * @param roleName
   * @return Application Role entry
   * @throws JpsException
   */
  protected static AppRoleEntry getAppRoleEntry(String roleName)
    throws JpsException
  {
    Report.trace("opss",
      "  Invoking ApplicationPolicy.getAppRoles(query for '" + roleName + "')", null);

    // Unlike getAppRoleEntryFromPolicyStore, this returns the first match or null and lets a
    // JpsException reach the caller unwrapped.
    AppRoleSearchQuery query = new AppRoleSearchQuery(
      AppRoleSearchQuery.SEARCH_PROPERTY.NAME, false,
      ComparatorType.EQUALITY, roleName, SearchQuery.MATCHER.EXACT);

    List<AppRoleEntry> roles =
      getAppPolicy().getAppRoleManager().getAppRoles(query);

    Report.trace("opss",
      "  ApplicationPolicy.getAppRoles(query for '" + roleName + "') done.", null);

    return ((roles != null) && (!roles.isEmpty())) ? roles.get(0) : null;
  }

  /**
   * This method performs a create resource type operation on the OPSS
   * policy stripe associated with the CS application.
   *
   * The actions for a resource type are specified as a comma or space
   * separated string.
   *
   * @param name resource type name
   * @param displayName resource type's diplay name
   * @param description resource type's description
   * @param actions comma or space separated list of resource type specific
   *  actions.
   * @throws ServiceException
   */
  public static void createResourceType(String name, String displayName,
    String description, String actions)
    throws ServiceException
  {
    try
    {
      ResourceTypeManager typeMgr =
        (ResourceTypeManager) getAppPolicy().getEntityManager(ResourceTypeManager.class);

      // pull out the resource actions, specified as a comma or space-separated
      // list by the caller.
      String[] actionArray = actions.split("[ ,]+");
      // The split above treats any run of spaces and commas as one separator, so "read, write
      // delete" gives read, write and delete, while a leading separator leaves an empty first
      // action; the set drops repeats. A null actions string throws before the set is built.
      Set<String> actionSet = new HashSet<String>();
      for (String action: actionArray)
      {
        actionSet.add(action);
      }

      // Resource types are created with oracle.security.jps.ResourcePermission as their permission
      // class, the same class name that createPermissionEntries and the identity check in
      // updateRolePermission use.
      ResourceTypeEntry rte = InfoFactory.newResourceTypeEntry(
        name, displayName, description,
        null, "oracle.security.jps.ResourcePermission", actionSet, null);
      Report.trace("opss", "  Invoking ResourceTypeManager.createResourceType()", null);
      typeMgr.createResourceType(rte);
      Report.trace("opss", "  ResourceTypeManager.createResourceType() done.", null);
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying create resource type '" + name + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * This method performs a delete resource type operation on the OPSS
   * policy stripe associated with the CS application.
   *
   * @param name resource type name
   * @throws ServiceException
   */
  public static void deleteResourceType(String name)
    throws ServiceException
  {
    try
    {
      ResourceTypeManager typeMgr =
        (ResourceTypeManager) getAppPolicy().getEntityManager(ResourceTypeManager.class);

      // search using the complete name of the desired resource type
      ResourceTypeSearchQuery query = new ResourceTypeSearchQuery();

      // EXACT name match; when nothing matches, the method returns without deleting anything.
      query.addQuery(ResourceTypeSearchQuery.SEARCH_PROPERTY.NAME, false,
                     ComparatorType.EQUALITY, name, SearchQuery.MATCHER.EXACT);

      Report.trace("opss", "  Invoking ResourceTypeManager.getResourceTypes()", null);
      List<ResourceTypeEntry> types = typeMgr.getResourceTypes(query);
      Report.trace("opss", "  ResourceTypeManager.getResourceTypes() done.", null);

      if ((types != null) && (!types.isEmpty()))
      {
        // only expecting one hit if an exact complete name is sought
        ResourceTypeEntry type = types.get(0);
        Report.trace("opss", "  Invoking ResourceTypeManager.deleteResourceType()", null);
        // Only the first hit is deleted, through its entry reference.
        typeMgr.deleteResourceType(type.getEntryReference(), false);
        Report.trace("opss", "  ResourceTypeManager.deleteResourceType() done.", null);
      }
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying delete resource type '" + name + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * This method obtains a specific resource type. A complete match on
   * resource type name is needed to return a result.
   *
   * If null is returned, this means no resource type could be found
   * with the given name.  If a non-null is returned, the string array's
   * elements are as follows:
   *   0 - resource type name
   *   1 - display name
   *   2 - description
   *   3 - comma separated list of actions
   *
   * @param name resource type name
   * @return resource type string array (see above)
   * @throws ServiceException
   */
  public static String[] getResourceType(String name)
    throws ServiceException
  {
    try
    {
      ResourceTypeManager typeMgr =
        (ResourceTypeManager) getAppPolicy().getEntityManager(ResourceTypeManager.class);

      // search using the complete name of the desired resource type
      ResourceTypeSearchQuery query = new ResourceTypeSearchQuery();

      // Same EXACT name search as deleteResourceType.
      query.addQuery(ResourceTypeSearchQuery.SEARCH_PROPERTY.NAME, false,
                     ComparatorType.EQUALITY, name, SearchQuery.MATCHER.EXACT);

      Report.trace("opss", "  Invoking ResourceTypeManager.getResourceTypes()", null);
      List<ResourceTypeEntry> types = typeMgr.getResourceTypes(query);
      Report.trace("opss", "  ResourceTypeManager.getResourceTypes() done.", null);

      if ((types == null) || (types.isEmpty()))
      {
        // No match is reported as null, not as an exception.
        return null;
      }

      // Otherwise, we found an exact match

      // only expecting one hit if an exact complete name is sought
      ResourceTypeEntry type = types.get(0);

      String[] result = new String[4];
      result[0] = type.getName();
      result[1] = type.getDisplayName();
      result[2] = type.getDescription();

      // extract the actions for the resource from the type object
      result[3] = "";
      // Actions are joined with ", " in the set's iteration order, giving for example "read,
      // write"; createResourceType's separator pattern accepts that form back.
      Set<String> actionSet = type.getActions();
      if (actionSet != null)
      {
        // build the list of actions as a comma separated list
        for (String action: actionSet)
        {
          if (result[3].length() != 0)
          {
            result[3] = result[3] + ", ";
          }
          result[3] = result[3] + action;
        }
      }
      return result;
    }
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to get resource of type '" + name + "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }


  /**
   * This method creates a new resource having the specified type, name, display
   * name and description. The resource name must not exist.
   *
   * @param resourceType resource type name
   * @param resourceName
   * @param displayName
   * @param description
   * @throws ServiceException
   */
  public static void createResource(String resourceType, String resourceName,
    String displayName, String description)
    throws ServiceException
  {
    try
    {
      ResourceManager rm =
          (ResourceManager) getAppPolicy().getEntityManager(ResourceManager.class);
      // InfoFactory takes display name and description before type and name, unlike this method's
      // parameter order.
      ResourceEntry resourceEntry =
        InfoFactory.newResourceEntry(displayName, description,
                                     resourceType, resourceName);
      Report.trace("opss", "  Invoking ResourceManager.createResource('" + resourceName + "')", null);
      rm.createResource(resourceEntry);
      Report.trace("opss", "  ResourceManager.createResource() done.", null);
    }
    catch (PolicyObjectAlreadyExistsException e)
    {
      Report.trace("opss", "  Resource '" + resourceName + "' already exists", null);
      // An existing resource maps to csOpssResourceAlreadyExists; createPermissionEntries calls
      // this only after getResourceEntry reported the app right missing.
      throw new ServiceException(e, "csOpssResourceAlreadyExists");
    }
    catch (JpsException ex)
    {
      Report.trace("opss",
                   "  Exception trying to create resource '" + resourceName + "'", null);
      throw new ServiceException(ex, "csOpssSystemError");
    }
  }

  /**
   * This method updates the display name and description of the resource with
   * the specified resource type and name; the resource must already exist.
   *
   * @param resourceType resource type name
   * @param displayName
   * @param description
   * @throws ServiceException
   */
  public static void updateResource(String resourceType, String resourceName,
    String displayName, String description)
    throws ServiceException
  {
    try
    {
      ResourceManager rm =
          (ResourceManager) getAppPolicy().getEntityManager(ResourceManager.class);
      // Fetching the entry first is what turns a missing resource into
      // PolicyObjectNotFoundException and so into csOpssResourceNotFound.
      ResourceEntry resourceEntry = getResourceEntry(resourceType, resourceName);

      BasicAttribute displayAttr =
          new BasicAttribute(ResourceEntry.Properties.PROPERTY_DISPLAY_NAME.name(), displayName);
      BasicAttribute descAttr =
          new BasicAttribute(ResourceEntry.Properties.PROPERTY_DESCRIPTION.name(), description);

      // Both attributes are replaced in a single modifyResource call, so display name and
      // description are always written together.
      ModificationItem[] modifications = new ModificationItem[2];
      modifications[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, displayAttr);
      modifications[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, descAttr);

      Report.trace("opss", "  Invoking ResourceManager.modifyResource()", null);
      rm.modifyResource(resourceEntry.getEntryReference(), modifications);
      Report.trace("opss", "  ResourceManager.modifyResource() done.", null);
    }
    catch (PolicyObjectNotFoundException e)
    {
      Report.trace("opss", "  Resource '" + resourceName + "' does not exist", null);
      throw new ServiceException(e, "csOpssResourceNotFound");
    }
    catch (JpsException ex)
    {
      Report.trace("opss",
                   "  Exception trying to update resource '" + resourceName + "'", null);
      throw new ServiceException(ex, "csOpssSystemError");
    }
  }

  /**
   * This method deletes a resource given a resourceName
   *
   * @param resourceType resource type name
   * @param resourceName
   * @throws ServiceException
   */
  public static void deleteResource(String resourceType, String resourceName)
    throws ServiceException
  {
    try
    {
      ResourceManager rm =
          (ResourceManager) getAppPolicy().getEntityManager(ResourceManager.class);
      // A missing resource throws here, before any delete is attempted, and maps to
      // csOpssResourceNotFound below.
      ResourceEntry resourceEntry = getResourceEntry(resourceType, resourceName);

      Report.trace("opss", "  Invoking ResourceManager.deleteResource()", null);

      // we currently don't allow the deletion of resources that have active
      // grant associations, per the usual OPSS semantics of non-forced delete.
      rm.deleteResource(resourceEntry.getEntryReference(), false);

      Report.trace("opss", "  ResourceManager.deleteResource() done.", null);
    }
    catch (PolicyObjectNotFoundException e)
    {
      Report.trace("opss", "  Resource '" + resourceName + "' does not exist", null);
      throw new ServiceException(e, "csOpssResourceNotFound");
    }
    catch (PolicyStoreOperationNotAllowedException e)
    {
      Report.trace("opss", "  Exception trying to delete resource '" + resourceName + "'", null);
      // A refused non-forced delete maps to its own key, csOpssCanNotDeleteResource, so callers
      // can tell it apart from a missing resource or a general store error.
      throw new ServiceException(e, "csOpssCanNotDeleteResource");
    }
    catch (JpsException ex)
    {
      Report.trace("opss", "  Exception trying to delete resource '" + resourceName + "'", null);
      throw new ServiceException(ex, "csOpssSystemError");
    }
  }

  /**
   * This method retrieves a ResourceEntry from the OPSS policy store
   * given it's resource's name and resource type. It is assumed only
   * one such matching resource entry exist as record in the OPSS policy store
   *
   * @param resourceType resource type name
   * @param resourceName
   * @return Resource meeting the resourceType and resourceName criteria
   * @throws JpsException
   */
  protected static ResourceEntry getResourceEntry(String resourceType, String resourceName)
    throws PolicyObjectNotFoundException, JpsException
  {
    ResourceManager rm =
        (ResourceManager) getAppPolicy().getEntityManager(ResourceManager.class);
    Report.trace("opss", "  Invoking ResourceManager.getResource('" + resourceName + "')", null);
    // getResource declares PolicyObjectNotFoundException for a missing resource;
    // createPermissionEntries uses that exception as its existence test rather than checking for
    // null.
    ResourceEntry resource = rm.getResource(resourceType, resourceName);
    Report.trace("opss", "  ResourceManager.getResource() done.", null);
    return resource;
  }

  /**
   * Retrieves the security groups present in the policy store.
   *
   * @return the security groups defined
   * @throws ServiceException
   */
  public static List<String> getSecurityGroups()
    throws ServiceException
  {
    // A freshly built Vector of resource names from getName(), so callers may change it freely.
    List<String> result = new Vector<String>();
    try
    {
      ResourceManager rm =
          (ResourceManager) getAppPolicy().getEntityManager(ResourceManager.class);
      ResourceSearchQuery query = new ResourceSearchQuery();
      // Same all-resources search as loadOpssGroupDefinitions, keeping only the names.
      query.addQuery(ResourceSearchQuery.SEARCH_PROPERTY.NAME, false,
                     ComparatorType.EQUALITY, null, SearchQuery.MATCHER.ANY);
      Report.trace("opss", "  Invoking ResourceManager.getResources() for security groups", null);
      List<ResourceEntry> resources =
        rm.getResources(SECURITY_GROUP_TYPE, query);
      Report.trace("opss", "  ResourceManager.getResources() done.", null);
      for (ResourceEntry resource: resources)
      {
        result.add(resource.getName());
      }
      return result;
    }
    catch (JpsException e)
    {
      Report.trace("opss", "  Exception trying to get all security groups", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }


  /**
   * Creates a security group given a group name, display and description,
   * and grants the supplied privilege on it to all existing application roles
   * (the 'admin' role always receives full access).
   *
   * @param groupName
   * @param displayName
   * @param description
   * @param privilege
   * @throws ServiceException
   */
  public static void createSecurityGroup(String groupName, String displayName, String description,
      long privilege)
    throws ServiceException
  {
    // The group resource is created first; if it already exists, csOpssResourceAlreadyExists is
    // thrown and no grants are touched.
    createResource(SECURITY_GROUP_TYPE, groupName, displayName, description);

    // If a non-zero poeration set specified then create grants for any role linked
    // to this group.

    // get all roles,
    List<String[]> appRoles = getAppRoles();
 
    // for each role, grant permission to the group with the specified operations,
    for (String[] appRoleEntry: appRoles)
    {
       // Roles with a null or empty name are skipped, since they cannot be looked up.
       String roleName = appRoleEntry[0];
       if (roleName == null || roleName.length() == 0)
           continue;
 
       // Existing grants are not checked because the group was just created and cannot hold any
       // yet; this saves a grant search per role.
       boolean checkExistingPermission = false;

       // admin always gets 15, which securityGroupPrivilegesToActions turns into
       // admin,delete,read,write, whatever privilege was passed; other roles get a grant only for
       // a non-zero privilege.
       if (roleName.equals("admin"))
       {
           // default to admin having all access.
           updateRolePermission(roleName, groupName, 15L, checkExistingPermission);
       }
       else if (privilege != 0L)
           updateRolePermission(roleName, groupName, privilege, checkExistingPermission);
    }
  }

  /**
   * Updates the description of the security group having the specified
   * group name.
   *
   * @param groupName
   * @param displayName
   * @param description
   * @throws ServiceException
   */
  public static void updateSecurityGroup(String groupName, String displayName, String description)
    throws ServiceException
  {
    // Thin wrapper: a missing group surfaces as csOpssResourceNotFound from updateResource.
    updateResource(SECURITY_GROUP_TYPE, groupName, displayName, description);
  }

  /**
   * Deletes the specified security group.
   *
   * This will also include deletion of the currently associated OPSS grants
   * on the group by all existing application roles if removeGrants is true.
   * However, if grants exist and this is false, an exception is thrown.
   *
   * @param groupName
   * @param removeGrants
   * @throws ServiceException
   */
  public static void deleteSecurityGroup(String groupName, boolean removeGrants)
    throws ServiceException
  {
    // Grants are revoked before the resource is deleted, so the non-forced delete at the end finds
    // none on this group; with removeGrants false, that delete alone decides the outcome.
    try
    {
      // if removeGrants is true, grants on this group by any role need to be
      // deleted.
      if (removeGrants)
      {
        // retrieve all the grants on security groups and app rights
        List<GrantEntry> grants = getUcmGrants();

        if (grants != null)
        {
          for (GrantEntry grant: grants)
          {
            // Each grant's own principals are used for revocation, so a grant shared by several
            // roles is revoked for all of them.
            GranteeEntry grantee = grant.getGranteeEntry();
            List<PrincipalEntry> principals = grantee.getPrincipalEntries();
            List<PermissionEntry> permissionList = new Vector<PermissionEntry>();
            List<PermissionEntry> permissionEntries =
              grant.getPermissionEntries(null);

            if (permissionEntries != null)
            {
              // pull all the permission entries for grants/groups with names
              // equal to the group that is being removed.  Note that as the
              // permission entries for app rights are per resource (right name)
              // rather than per group, those entries will not be removed by
              // this processing.
              for (PermissionEntry permissionEntry: permissionEntries)
              {
                String resourceType = permissionEntry.getResourceTypeName();
                String resourceName = permissionEntry.getTargetName();
                if (resourceType.equals(SECURITY_GROUP_TYPE) &&
                    resourceName.equals(groupName))
                {
                  permissionList.add(permissionEntry);
                }
              }
            }

            // remove the collected permission entries, if any
            if (!permissionList.isEmpty())
            {
              // Revocation is per grant; an entry that is already gone is logged and skipped by
              // revokePermissions, so the remaining entries are still revoked.
              revokePermissions(principals, permissionList);
            }
          }
        }
      }
    }
    catch (JpsException e)
    {
      // Only revoke errors reach this catch; a failure in getUcmGrants is already a
      // ServiceException and passes straight through.
      throw new ServiceException(e, "csOpssSystemError");
    }

    // delete the group resource itself
    deleteResource(SECURITY_GROUP_TYPE, groupName);
  }
  
  /**
   * Retrieves the OPSS resource name of all of the defined accounts.
   *
   * @return the account resource names
   * @throws ServiceException
   */
  public static List<String> getAccounts()
    throws ServiceException
  {
    // Same all-resources search as getSecurityGroups, but over Account resources.
    List<String> result = new Vector<String>();
    try
    {
      ResourceManager rm =
          (ResourceManager) getAppPolicy().getEntityManager(ResourceManager.class);
      ResourceSearchQuery query = new ResourceSearchQuery();
      query.addQuery(ResourceSearchQuery.SEARCH_PROPERTY.NAME, false,
                     ComparatorType.EQUALITY, null, SearchQuery.MATCHER.ANY);
      Report.trace("opss", "  Invoking ResourceManager.getResources() for Accounts", null);
      List<ResourceEntry> resources =
        rm.getResources(ACCOUNT_TYPE, query);
      Report.trace("opss", "  ResourceManager.getResources() done.", null);
      for (ResourceEntry resource: resources)
      {
        result.add(resource.getName());
      }
      return result;
    }
    catch (JpsException e)
    {
      Report.trace("opss", "  Exception trying to get all accounts", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * Retrieves all grants explicitly held by application roles on security
   * groups and common application rights.
   *
   * @return the grants on security groups and application rights
   * @throws ServiceException
   */
  public static List<GrantEntry> getUcmGrants()
    throws ServiceException
  {
    List<GrantEntry> grants = null;
    try
    {
      GrantManager grantMgr =
        (GrantManager) getAppPolicy().getEntityManager(GrantManager.class);

      // search for all resources of type "Security Group" first
      GrantSearchQuery query1 = 
        new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.RESOURCETYPE_NAME, false,
                             ComparatorType.EQUALITY, SECURITY_GROUP_TYPE,
                             SearchQuery.MATCHER.EXACT);

      // and then repeat the search for application rights

      GrantSearchQuery query2 = 
        new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.RESOURCETYPE_NAME, false,
                             ComparatorType.EQUALITY, APPLICATION_RIGHT_TYPE,
                             SearchQuery.MATCHER.EXACT);

      // now form the disjunctive combination of the security groups and common
      // application rights using an OR query:  find all the security groups OR
      // the application rights grants.
      List<GrantSearchQuery> queries = new Vector<GrantSearchQuery>();
      queries.add(query1);
      queries.add(query2);

      // The true flag combines the two type queries as the comment above describes, as an OR;
      // getAccountGrants and findPermissionEntries pass false where every sub-query must match.
      GrantSearchQuery query =
        new GrantSearchQuery(queries, false, true);

      Report.trace("opss", "  Invoking GrantManager.getGrants() for all grants to Security Groups and Application Rights", null);
      grants = grantMgr.getGrants(query);
      Report.trace("opss", "  GrantManager.getGrants() done.", null);

      // The result may be null; callers wrap it with safeList or check for null.
      return grants;
    }
    catch (JpsException e)
    {
      Report.trace("opss", "  Exception trying to get all UCM grants", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * Returns a list of all grants to an Account or set of Accounts
   * @param principals
   * @return grant entries
   * @throws ServiceException
   */
  @Deprecated
  public static List<GrantEntry> getAccountGrants(Collection<Principal> principals)
    throws ServiceException
  {
    List<GrantEntry> grants = null;
    try
    {
      GrantManager grantMgr =
        (GrantManager) getAppPolicy().getEntityManager(GrantManager.class);

      List<GrantSearchQuery> principalQueries = new Vector<GrantSearchQuery>();
      // One EXACT principal query per supplied principal, later OR-combined, so a grant held by
      // any of them matches.
      for (Principal principal: principals)
      {
        GrantSearchQuery query =
          new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.PRINCIPAL, false,
                               ComparatorType.EQUALITY, principal,
                                 SearchQuery.MATCHER.EXACT);
        principalQueries.add(query);
      }

      // create a query that returns all grants held to any of the givem
      // accounts.
      GrantSearchQuery principalsQuery =
        new GrantSearchQuery(principalQueries, false, true);

      GrantSearchQuery typeQuery =
        new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.RESOURCETYPE_NAME, false,
                             ComparatorType.EQUALITY, ACCOUNT_TYPE,
                             SearchQuery.MATCHER.EXACT);

      // now combine principals AND account type into a single query.
      List<GrantSearchQuery> queries = new Vector<GrantSearchQuery>();
      queries.add(principalsQuery);
      queries.add(typeQuery);

      // false here makes the principal set and the Account type both required.
      GrantSearchQuery query =
        new GrantSearchQuery(queries, false, false);

      Report.trace("opss", "  Invoking GrantManager.getGrants() for all grants to Accounts", null);
      grants = grantMgr.getGrants(query);
      Report.trace("opss", "  GrantManager.getGrants() done.", null);

      return grants;
    }
    catch (JpsException e)
    {
      Report.trace("opss", "  Exception trying to get all UCM grants to Accounts", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }


  /**
   * This method retrieves grants pertaining to all UCM Application Roles.
   * For each role, grants on security groups and application rights are
   * aggregated and returned using group name / grant privilege key /
   * value pairs.
   *
   * @param opssScratch this will be the map container of the groups' permissions for each role
   * @throws ServiceException
   */
  private static void getApplicationRolesGroupPermissionsUsingGrantManager(
                        Map<String, Map<String, Long>> opssScratch)
    throws ServiceException
  {
    // One store search returns every grant on security groups and app rights; each grant's
    // privileges are resolved first and then copied to each application-role grantee.
    for (GrantEntry grant : safeList(getUcmGrants()))
    {
      if (grant == null)
        continue;

      // Holds this grant's resolved privileges, keyed by group or pseudo group, before they are
      // spread to the grantee roles.
      Map<String, Long> grantPermissions = new HashMap<String, Long>();

      for (PermissionEntry permissionEntry: safeList(grant.getPermissionEntries(null)))
      {
        String resourceType = permissionEntry.getResourceTypeName();
        String resourceName = permissionEntry.getTargetName();
        String actions = permissionEntry.getActions();

        // Entries with no type, target or actions carry nothing to compare and are skipped;
        // Account grants fall outside the role and group model and are skipped as well.
        if (resourceType == null)
            continue;
        if (resourceName == null || resourceName.length() == 0)
            continue;
        if (actions == null || actions.length() == 0)
            continue;
        if (resourceType.equalsIgnoreCase(ACCOUNT_TYPE))
            continue;

        if (resourceType.equalsIgnoreCase(SECURITY_GROUP_TYPE))
        {
          // A comma-separated action list becomes a bitmask, for example "read,write" gives 3;
          // unknown actions add 0.
          long privileges = securityGroupActionsToPrivileges(actions);

          Long previous = grantPermissions.get(resourceName);
          if (null != previous)
              privileges |= previous.longValue();
          grantPermissions.put(resourceName, new Long(privileges));
        }
        // We expect an application right grant are made on the right name and
        // not the 'resolved' group name.
        else if (resourceType.equals(APPLICATION_RIGHT_TYPE))
        {
          // App rights are filed under their pseudo group, so Rights.Apps.WebLayout goes to
          // #AppsGroup and Rights.#Foo.03 to #Foo, matching the group names used on the schema
          // side.
          String pseudoGroup = getAppRightGroup(resourceName);
          if ((pseudoGroup == null) || (pseudoGroup.length() == 0))
          {
            Report.warning("opss",
                String.format("  app right '%s' could not be resolved to pseudoGroup",
                              resourceName), null);
            continue;
          }

          // Only a single "allow" action resolves: Rights.#Foo.03 with allow gives bit 3, value 8,
          // while several actions or another verb give 0 and the entry is skipped.
          long privileges = appRightActionsToPrivileges(resourceName, actions);
          if (0 == privileges)
          {
            Report.trace("opss",
                String.format("  app right '%s' as pseudoGroup '%s' has resolved privilege value 0; skipping",
                          resourceName, pseudoGroup), null);
            continue;
          }

          Long previous = grantPermissions.get(pseudoGroup);
          if (null != previous)
              privileges |= previous.longValue();
          grantPermissions.put(pseudoGroup, new Long(privileges));
        }
      }

      // now that we have the mapping of groups and associated privileges.  we need
      // to associate it with all appRoles in the grantee list
      GranteeEntry grantee = grant.getGranteeEntry();
      // Only application-role principals receive the privileges; other principal types in the
      // grantee are ignored.
      for (PrincipalEntry principal : safeList(grantee.getPrincipalEntries()))
      {
        if (principal == null)
            continue;

        if (APP_ROLE_TYPE.equals(principal.getType()))
        {
          String appRoleName = principal.getPrincipalName();

          // A role missing from the map, because the role search did not return it, gets a new map
          // here.
          Map<String, Long> permissions = opssScratch.get(appRoleName);
          if (permissions == null)
          {
            permissions = new HashMap<String, Long>();
            opssScratch.put(appRoleName, permissions);
          }

          for (Map.Entry<String, Long> entry : grantPermissions.entrySet())
          {
            String resourceName = entry.getKey();
            long privileges = entry.getValue().longValue();
            // OR-merges with what earlier grants gave this role on the same group: 1 from one
            // grant and 2 from another leave 3.
            Long existing = permissions.get(entry.getKey());
            if (existing != null)
              privileges |= existing;
            Report.trace("opss",
                String.format("  Application Role '%s' has grant on resolved resource '%s' with" +
                          " current resolved privilege value '%s'",
                          appRoleName, resourceName, privileges), null);
            permissions.put(resourceName, new Long(privileges));
          }
        }
      }
    }
  }

  /**
   * This method maps the group permissions to the specified
   * permissions map.  It retrieves the permissions using JpsAuth given
   * the resource type, which can be "SecurityGroup" or "ApplicationRight".
   * 
   * The appRoleName and principal objects are needed to identify which 
   * grantee in the policy store to retrieve
   * 
   * @param appRoleName
   * @param appRolePrincipal
   * @param permissions
   * @throws ServiceException
   */
  @SuppressWarnings("unchecked")
  private static void getGroupPermissionsForAppRoleUsingJpsAuth(
            String appRoleName, Principal appRolePrincipal,
            Map<String, Long> permissions)
    throws ServiceException
  {
    // the getResources call below requires a list of principal objects
    List subjectPrincipals = new ArrayList(1);
    // The role's principal alone forms the subject, so only that role's grants come back.
    subjectPrincipals.add(appRolePrincipal);

    // request all the granted resources, but without checking for permissions
    // (this call takes a bit long without that parameter set to false)

    Set<ResourceActionsEntry> allResources =
      getResourceEntries(subjectPrincipals, false);
    // A null result from getResourceEntries is treated as no resources.
    Iterator it = (allResources != null) ? allResources.iterator() : null;
    ResourceActionsEntry resource;

    while ((it != null) && it.hasNext())
    {
        resource = (ResourceActionsEntry) it.next();

        String resourceType = (resource != null) ? resource.getResourceType() : null;
        String resourceName = (resource.getResourceEntry() != null) ?
                                resource.getResourceEntry().getName() : null;

        // Same skip rules as the GrantManager reader: no type, no name, or an Account resource.
        if (resourceType == null)
            continue;
        if (resourceName == null || resourceName.length() == 0)
            continue;
        if (resourceType.equalsIgnoreCase(ACCOUNT_TYPE))
            continue;

        if (resourceType.equalsIgnoreCase(SECURITY_GROUP_TYPE))
        {
            Set<String> actions = resource.getActions();
            if (actions == null || actions.size() == 0)
            {
              Report.warning("opss",
                  String.format("  Application Role '%s' has grant on security group '%s' " +
                                "without any associated actions", appRoleName, resourceName), null);
              continue;
            }

            // No support in CS/OPSS for filtered security groups (no group / privilege / secfilter triples)
            // so we don't have to worry about the permission entries associated with the resourceActions
            // entry.
            long privileges = 0;
            // Each action adds its bit; read and delete together give 5.
            for (String action: actions)
                privileges |= securityGroupActionToPrivilege(action);

            Long previous = permissions.get(resourceName);
            if (null != previous)
                privileges |= previous.longValue();

            Report.trace("opss", String.format(
                "  Application Role '%s' has grant on security group '%s' with current resolved privilege value '%s'",
                      appRoleName, resourceName, privileges), null);

            permissions.put(resourceName, new Long(privileges));
        }
        // We expect an application right grant are made on the right name and
        // not the 'resolved' group name.
        else if (resourceType.equals(APPLICATION_RIGHT_TYPE))
        {
          // Unlike the GrantManager reader, every action in the set is resolved and OR-combined,
          // not just a lone one; extra actions only produce a warning.
          String pseudoGroup = getAppRightGroup(resourceName);
          if ((pseudoGroup == null) || (pseudoGroup.length() == 0))
          {
            Report.warning("opss",
                String.format("  Application Role '%s' has grant on app right '%s' " +
                              "which could not be resolved to pseudoGroup",
                          appRoleName, resourceName), null);
            continue;
          }

          Set<String> actions = resource.getActions();
          if (actions == null || actions.size() == 0)
          {
            Report.warning("opss",
                String.format("  Application Role '%s' has grant on application right '%s' " +
                              "without any associated actions", appRoleName, resourceName), null);
            continue;
          }
          else
          {
            if (actions.size() > 1)
            {
              Report.warning("opss",
                  String.format("  Application Role '%s' has grant on application right '%s' " +
                                "with multiple actions", appRoleName, resourceName), null);
             }
          }

          long privileges = 0;
          for (String action: actions)
            privileges |= appRightActionToPrivilege(resourceName, action);

          // An app right that resolves to 0, with no "allow" or a name with no mapped bit, adds
          // nothing, so the pseudo group keeps whatever it already held.
          if (0 == privileges)
          {
            Report.trace("opss",
                String.format("  Application Role '%s' has grant on app right '%s' as pseudoGroup '%s'" +
                              " with resolved privilege value 0; skipping",
                          appRoleName, resourceName, pseudoGroup), null);
            continue;
          }

          // OR-merged with privileges already recorded for the pseudo group, as for security
          // groups above.
          Long previous = permissions.get(pseudoGroup);
          if (null != previous)
              privileges |= previous.longValue();

          Report.trace("opss", String.format(
              "  Application Role '%s' has grant on app right '%s' as pseudoGroup '%s'" +
              " with current resolved privilege value '%s'",
                      appRoleName, resourceName, pseudoGroup, privileges), null);

          permissions.put(pseudoGroup, new Long(privileges));
        }
    }
  }

  /**
   * This method retrieves the currently accessible resource entries given a
   * set of JPS Principal objects, optionally checking permissions.
   * 
   * @param principals
   * @param checkPermission
   * @return resource entries for which some access is proportionally allowed
   * @throws ServiceException
   */
  public static Set<ResourceActionsEntry> getResourceEntries(
                                    Collection<Principal> principals,
                                    boolean checkPermission)
    throws ServiceException
  {
    Set<ResourceActionsEntry> resources = null;

    if (principals != null)
    {
        // The principals are copied into a fresh Subject, which JpsAuth evaluates.
        Subject subject = new Subject();
        subject.getPrincipals().addAll(principals);

      // The thread's current application ID is read so that the switch to APP_ID happens only when
      // the ID differs.
      String threadOriginalAppID = AppSecurityContext.getApplicationID();

      // Passing checkPermission = false speeds up this getGrantedResources call
      // considerably, but needs the AppSecurityContext's application ID to be
      // set to "IDCCS".
      try
      {
        // The switch goes through setApplicationID, that is, inside a privileged block.
        if (!APP_ID.equals(threadOriginalAppID))
          setApplicationID(APP_ID);

        Report.trace("opss", "  Invoking JpsAuth.getGrantedResources()" , null);
        // checkPermission is passed through; the per-role JpsAuth reader in this class passes
        // false.
        resources = JpsAuth.getGrantedResources(subject, checkPermission);
        Report.trace("opss", "  Jps.getGrandedResources() done.", null);
      }
      finally
      {
        if (!APP_ID.equals(threadOriginalAppID))
        {
          setApplicationID(threadOriginalAppID);
        }
      }
    }

    // Returns null when principals is null.
    return resources;
  }

  /**
   * Runs AppSecurityContext.setApplicationID inside AccessController.doPrivileged, so the
   * permission check stops at this class's protection domain instead of requiring every caller on
   * the stack to hold the permission.
   */
  private static void setApplicationID(final String applicationID)
  {
    AccessController.doPrivileged(
      new PrivilegedAction()
      {
        public Object run()
        {
          AppSecurityContext.setApplicationID(applicationID);
          return null;
        }
      });
  }

  /**
   * This method grants a resolved group entry, which can be an app right
   * with the specified permissions to the application role supplied in the
   * method's argument, provided a role having the identifier exist and a
   * valid configuration is used.
   * 
   * Existing permissions are always checked (and removed where found).
   *
   * @param role resolved role name
   * @param group resolved group name
   * @param privileges new privilege value
   * @return true iff any OPSS grants changes were actually made.
   * @throws ServiceException 
   */
  public static boolean updateRolePermission(String role, String group,
      long privileges)
     throws ServiceException
  {
      // Defaults to checking existing grants, which any edit that may shrink privileges needs:
      // without it the old actions would stay beside the new ones, and a duplicate grant is
      // refused by the store.
      boolean checkExistingPermission = true;
      return updateRolePermission(role, group, privileges, checkExistingPermission);
  }


  /**
   * This method grants a resolved group entry, which can be an app right
   * with the specified permissions to the application role supplied in the
   * method's argument, provided a role having the identifier exist and a
   * valid configuration is used.
   * 
   * On role permission edits, the caller can specify whether to ignore
   * checking for permission existence.  Only true for additive cases is this
   * safe to do.
   *
   * @param role resolved role name
   * @param group resolved group name
   * @param privileges new privilege value
   * @param checkExistingPermission iff true, then check for pre-existing grants
   *       and delete where found.
   * @return true iff any OPSS grants changes were actually made.
   * @throws ServiceException
   */
  public static boolean updateRolePermission(String role, String group, long privileges,
      boolean checkExistingPermission)
    throws ServiceException
  {
    boolean opssChangesOccurred = false;
    try
    {
      Report.trace("opss", 
        "  Invoking getAppRoleEntryFromPolicyStore('" + role +
        "') inside updateRolePermission", null);
      // The role must exist; csOpssRoleNotFound is thrown inside the try, whose catches take only
      // AccessControlException and JpsException, so it passes straight to the caller.
      List<AppRoleEntry> roles = getAppRoleEntryFromPolicyStore(role);
      if ((roles == null) || roles.isEmpty())
      {
        throw new ServiceException(null, "csOpssRoleNotFound");
      }

      // The AppRoleEntry serves directly as the grantee's PrincipalEntry; it also keys the grant
      // search in findPermissionEntries.
      PrincipalEntry roleEntry = (PrincipalEntry) roles.get(0);
      List<PrincipalEntry> rolePrincipals = new Vector<PrincipalEntry>();
      rolePrincipals.add(roleEntry);

      if (checkExistingPermission)
      {
        // remove existing permission entries for that role (first fetch them)
        List<PermissionEntry> oldPermissions =
                findPermissionEntries(roleEntry, role, group);

        // Duplicate permission grants will throw, so we always remove
        // before adding.  But if there is only one existing entry which
        // exactly matches the correct privileges and requested group,
        // we can skip the edit.
        if (!oldPermissions.isEmpty())
        {
          // The shortcut applies only to one SecurityGroup entry with the ResourcePermission
          // class, the same target and the same bits; app-right pseudo groups always go through
          // revoke and regrant.
          if (oldPermissions.size() == 1)
          {
            // is this exactly the entry we'd add?
            PermissionEntry existing = oldPermissions.get(0);
            if (existing != null)
            {
              String actions = existing.getActions();
              // Actions are compared as bits, so "write,read" and "read,write" count as identical.
              long existingPrivilege = securityGroupActionsToPrivileges(actions);
              String className = existing.getClassName();
              String type = existing.getResourceTypeName();
              String target = existing.getTargetName();

              if (SECURITY_GROUP_TYPE.equals(type) &&
                  "oracle.security.jps.ResourcePermission".equals(className) &&
                  group.equals(target) &&
                  (privileges == existingPrivilege))
              {
                Report.trace("opss",
                             "  Existing role permission identical for group.  Skipping edit.",
                             null);
                opssChangesOccurred = false;
                return opssChangesOccurred;
              }
            }
          }
          // Every entry found is revoked, even when the new privilege is a superset of the old
          // one.
          revokePermissions(rolePrincipals, oldPermissions);
          opssChangesOccurred = true;
        }
      }

      // A privilege of 0 yields no entries, so with checkExistingPermission true the call only
      // removes the role's grants on the group.
      List<PermissionEntry> newPermissions =
        createPermissionEntries(group, privileges);
      if (!newPermissions.isEmpty())
      {
        Report.trace("opss", "  Invoking ApplicationPolicy.grant()" , null);
        getAppPolicy().grant(rolePrincipals, null, newPermissions);
        opssChangesOccurred = true;
        Report.trace("opss", "  ApplicationPolicy.grant() done." , null);
      }
    }
    catch(AccessControlException e)
    {
        // An AccessControlException is logged and not rethrown; the return value then reflects
        // only what happened before it, for example true if a revoke had already succeeded.
        Report.error("opss", "Grant failed due to access issues (likely policy lockdown)  for role: '" +
                    role + "'", null);

        e.printStackTrace();
    } 
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to update role permissions for role='" + role +
        "' and group='" + group + "'", null);
      // Store errors during lookup, revoke or grant become csOpssSystemError.
      throw new ServiceException(e, "csOpssSystemError");
    }

    return opssChangesOccurred;
  }


  /**
   * This method grants application role a set of permissions given a
   * rolename and a vector of permission entries.
   * @param role resolved role name
   * @param permissions vector of permissions to add
   * @throws ServiceException
   */
  @SuppressWarnings("unchecked")
  public static void addRolePermissions(String role,
    List<PermissionEntry> permissions)
    throws ServiceException
  {
    try
    {
      Report.trace("opss", 
        "  Invoking getAppRoleEntryFromPolicyStore('" + role +
        "') inside addRolePermissions", null);
      List<AppRoleEntry> roles = getAppRoleEntryFromPolicyStore(role);
      if ((roles == null) || roles.isEmpty())
      {
        throw new ServiceException(null, "csOpssRoleNotFound");
      }

      List<PrincipalEntry> rolePrincipals = new Vector();
      // The first exact-name match serves as the sole grantee.
      rolePrincipals.add((PrincipalEntry) roles.get(0));

      // grant all the supplied permissions to the role
      if (!permissions.isEmpty())
      {
        Report.trace("opss", "  Invoking ApplicationPolicy.grant()" , null);
        // All supplied entries are granted in one call.
        getAppPolicy().grant(rolePrincipals, null, permissions);
        Report.trace("opss", "  ApplicationPolicy.grant() done." , null);
      }
    }
    catch(AccessControlException e)
    {
        Report.error("opss", "Grant failed due to access issues (likely policy lockdown)  for role: '" +
                    role + "'", null);

        e.printStackTrace();
    } 
    catch(PolicyObjectAlreadyExistsException e)
    {
        // A grant that already exists is only traced and the method returns normally, so callers
        // are not told about duplicates.
        Report.trace("opss", "Grant already exists for role: '" +
                    role + "'", null);
    } 
    catch (JpsException e)
    {
      Report.trace("opss",
        "  Exception trying to add role permissions for role='" + role +
        "'", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * Creates a list of permission entries containing the specific privileges
   * for the resources specified via the given group name.
   * 
   * @param group
   * @param privileges set
   * @return a list of permission entries for the specified group
   */
  public static List<PermissionEntry> createPermissionEntries(
    String group, long privileges)
    throws ServiceException
  {
    try
    {
      // group must be non-empty once privileges are non-zero, since the pseudo-group test reads
      // its first character.
      List<PermissionEntry> permissions = new Vector<PermissionEntry>();

      // Zero privileges return an empty list before the group name is examined, so callers read an
      // empty result as nothing to grant.
      if (privileges == 0)
          return permissions;

      // Note that resolved group names starting with '#' of '$' are actually groups
      // using OPSS app rights and so need to be translated to the more complicated
      // app right permission representation mechanism.
      if ((group.charAt(0) == '#') || (group.charAt(0) == '$'))
      {
        // create or more permission entries for the similarly privileged app rights.
        Set<String> resources = getAppRightResources(group, privileges);
        // Each set bit becomes one app right resource: #Foo with 5 gives Rights.#Foo.00 and
        // Rights.#Foo.02, each granted with the action "allow".
        for (String resource: resources)
        {
          try
          {
            // app rights are dynamically created if needed.
            getResourceEntry(APPLICATION_RIGHT_TYPE, resource);
          }
          catch (PolicyObjectNotFoundException e)
          {
            // The right is created on demand with its own name as display name and an empty
            // description; getResourceEntry's not-found exception is the trigger.
            createResource(APPLICATION_RIGHT_TYPE, resource, resource, "");
          }

          // for app rights allow implies grant.
          PermissionEntry entry =
            InfoFactory.newPermissionEntry(APPLICATION_RIGHT_TYPE,
                                           "oracle.security.jps.ResourcePermission",
                                           resource, "allow");
          permissions.add(entry);
        }
      }
      else
      {
        // create a security group permission.
        String actions = securityGroupPrivilegesToActions(privileges);

        // One SecurityGroup entry carries all actions, for example 13 gives "admin,delete,read".
        PermissionEntry entry =
          InfoFactory.newPermissionEntry(SECURITY_GROUP_TYPE,
                                         "oracle.security.jps.ResourcePermission",
                                         group, actions);
        Report.trace("opss", String.format(
          "  Constructed permission entry for Security Group '%s' with actions value '%s'",
          group, actions), null);
        permissions.add(entry);
      }
      return permissions;
    }
    catch (JpsException e)
    {
      throw new ServiceException(e, "csOpssSystemError");
    }
  }

  /**
   * This method find and returns a vector of permission entries granted
   * to the given role entry (retrieved from the OPSS policy store)
   * 
   * @param role resolved role name
   * @param group resolved group name
   * @return a vector of permission entries granted to the specified role
   * @throws ServiceException
   */
  public static List<PermissionEntry> findPermissionEntries(
                            PrincipalEntry roleEntry, String role, String group)
    throws ServiceException
  {
    List<PermissionEntry> permissions = null;
    try
    {
      Report.trace("opss", String.format(
        "  findPermissionEntries for Role '%s' on Group '%s'", role, group), null);

      // Pseudo groups are searched by resource-name prefix instead of exactly, since one pseudo
      // group spans several app right resources.
      boolean isRightsGroup = false;
      if (group.equals("#AppsGroup"))
      {
          // special translation, since app rights are stored differently.
          isRightsGroup = true;
          // #AppsGroup becomes the prefix Rights.Apps., which matches every named Apps right.
          group = "Rights.Apps.";
      }
      else if ((group.charAt(0) == '#') || (group.charAt(0) == '$'))
      {
          // leading $ or # implies an app rights group.
          isRightsGroup = true;
          // #Foo becomes Rights.#Foo., which matches Rights.#Foo.00, Rights.#Foo.03 and so on,
          // every bit of that pseudo group; the trailing dot keeps #Foo from matching #FooBar.
          group = "Rights." + group + ".";
      }

      // search for all the grants for this role to the given group
      GrantSearchQuery query1 =
        new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.RESOURCETYPE_NAME, false,
                             ComparatorType.EQUALITY,
                             (isRightsGroup ? APPLICATION_RIGHT_TYPE : SECURITY_GROUP_TYPE),
                             SearchQuery.MATCHER.EXACT);
      GrantSearchQuery query2 =
        new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.RESOURCE_NAME, false,
                             ComparatorType.EQUALITY, group, (isRightsGroup ? SearchQuery.MATCHER.BEGINS_WITH : SearchQuery.MATCHER.EXACT));
      GrantSearchQuery query3 =
        new GrantSearchQuery(GrantSearchQuery.SEARCH_PROPERTY.PRINCIPAL_ENTRY, false,
                             ComparatorType.EQUALITY, roleEntry,
                             SearchQuery.MATCHER.EXACT);

      List<GrantSearchQuery> queries = new Vector<GrantSearchQuery>();
      queries.add(query1);
      queries.add(query2);
      queries.add(query3);

      // false requires all three to match: resource type, resource name and this role as grantee.
      GrantSearchQuery query =
        new GrantSearchQuery(queries, false, false);

      Report.trace("opss", "  Invoking GrantManager.getGrants() for role='" + role + "' and group='" + group + "'", null);
      GrantManager grantMgr =
        (GrantManager) getAppPolicy().getEntityManager(GrantManager.class);
      List<GrantEntry> grants = grantMgr.getGrants(query);
      Report.trace("opss", "  GrantManager.getGrants() done.", null);

      // A new list each call, so callers own it.
      permissions = new Vector<PermissionEntry>();
      for (GrantEntry grant: grants)
      {
        // retrieve all permission entries relevant to this grant, given
        // that grantee and grant name filters have been employed in the
        // search, in reality, only one permission should result.
        List<PermissionEntry> permissionEntries =
          grant.getPermissionEntries(null);
        // Entries from all matching grants are flattened into one list, which updateRolePermission
        // inspects and then revokes as a whole.
        for (PermissionEntry permissionEntry: permissionEntries)
        {
          permissions.add(permissionEntry);
        }
      }
    }
    catch (JpsException e)
    {
      Report.trace("opss", "  Exception trying to find permission entries", null);
      throw new ServiceException(e, "csOpssSystemError");
    }
    return permissions;
  }

  /**
   * Retrieves the roleEntry (PrincipalEntry) from the OPSS policy store and
   * then uses this roleEntry to search for the matching permission entries.
   * 
   * @param role resolved role name
   * @param group resolved group name
   * @return a list of permission entries for a specific role and resource
   * @throws ServiceException
   */
  public static List<PermissionEntry> findPermissionEntries(
    String role, String group)
    throws ServiceException
  {
    Report.trace("opss", 
      "  Invoking getAppRoleEntryFromPolicyStore('" + role +
      "') inside findPermissionEntries", null);
    // Looks the role up again on every call; a caller that already holds the PrincipalEntry can
    // use the three-argument form and skip this search.
    List<AppRoleEntry> roles = getAppRoleEntryFromPolicyStore(role);
    if ((roles == null) || roles.isEmpty())
    {
      throw new ServiceException(null, "csOpssRoleNotFound");
    }
    return findPermissionEntries((PrincipalEntry) roles.get(0), role, group);
  }

  /**
   * Revokes multiple permissions perperly using the PermissionEntry
   * entry references
   * @param principals
   * @param permissions
   * @throws JpsException
   */
  protected static void revokePermissions(List<PrincipalEntry> principals,
                                          List<PermissionEntry> permissions)
    throws JpsException
  {
    // Each permission is revoked in its own call, so a PolicyObjectNotFoundException affects only
    // that entry and the rest are still revoked; any other JpsException stops the loop and reaches
    // the caller.
    for (PermissionEntry permission: permissions)
    {
      List<PermissionEntry> singlePermissionList = new Vector<PermissionEntry>();
      singlePermissionList.add(permission);
      try
      {
        Report.trace("opss", "  Invoking ApplicationPolicy.revoke()" , null);
        getAppPolicy().revoke(principals, null, singlePermissionList);
        Report.trace("opss", "  ApplicationPolicy.revoke() done." , null);
      }
      catch (PolicyObjectNotFoundException e)
      {
        Report.trace("opss", "  Exception trying to revoke permissions", null);
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the privileges (bitset) corresponding to the given set of
   * actions.
   */
  public static long securityGroupActionsToPrivileges(String actions)
  {
    long privileges = 0;

    // Splits on runs of commas and trims each piece later, so "admin, read" gives 8 | 1 = 9;
    // actions must not be null.
    String[] actionArray = actions.split("[,]+");

    for (String action: actionArray)
    {
      // Unknown actions add nothing rather than failing.
      privileges |= securityGroupActionToPrivilege(action);
    }

    return privileges;
  }

  /**
   * Returns the bitset privilege corresponding to the given security group
   * action value.  Currently case insensitive comparisons are performed
   * to derive the resultant bitmask.
   */
  public static long securityGroupActionToPrivilege(String action)
  {
    if (action != null)
    {
      action = action.trim();
      if (action.length() > 0)
      {
        // Lowercasing with Locale.US keeps matching independent of the default locale, where for
        // example a Turkish locale would lowercase 'I' differently.
        action = action.toLowerCase(Locale.US);

        // It should be expected that a given action may represent more than one
        // privilege.  But for now we assume simple 1-1 correspondence
        // between the userAcitons field and a priviledge bit.

        if ("read".equals(action))
        {
          // This table must stay the inverse of securityGroupPrivilegesToActions: read 1, write 2,
          // delete 4, admin 8, the annotate actions 64, 128 and 256, and lockAdministrator 512;
          // bits 16 and 32 have no action here.
          return 1L;
        }
        else if ("write".equals(action))
        {
          return 2L;
        }
        else if ("delete".equals(action))
        {
          return 4L;
        }
        else if ("admin".equals(action))
        {
          return 8L;
        }
        else if ("annotatestandard".equals(action))
        {
          return 64L;
        }
        else if ("annotaterestricted".equals(action))
        {
          return 128L;
        }
        else if ("annotatehidden".equals(action))
        {
          return 256L;
        }
        else if ("lockadministrator".equals(action))
        {
          return 512L;
        }
      }
    }
    // Null, blank or unknown actions give 0.
    return 0;
  }

  /**
   * This method takes a bitseted privilege value as argument and converts
   * it into a comma separated string of matching allowed privilege action
   * names.  The actions matching privileges depervered by enabledness in
   * the supplied bitset privileges arguments.
   * 
   * @param privileges bit set value mapping to privileges to be formatted
   *        to string actions
   * @return a comma separated string representation of the specified
   *         privileges set
   */
  public static String securityGroupPrivilegesToActions(long privileges)
  {
    // Each set bit appends ",name" and the leading comma is cut at the end; the order is admin,
    // delete, read, write, then the annotate and lock actions, so 11 gives "admin,read,write".
    // Bits with no name here (16, 32, and above 512) are dropped, and 0 gives "".
    StringBuilder  actionsBuilder = new StringBuilder();

    // Until each action is uniquely mapped onto <- 1 bit, we depend on the
    // matching bit.
    if ((privileges & 8L) != 0L)
    {
      actionsBuilder.append(",admin");
    }
    if ((privileges & 4L) != 0L)
    {
      actionsBuilder.append(",delete");
    }
    if ((privileges & 1L) != 0L)
    {
      actionsBuilder.append(",read");
    }
    if ((privileges & 2L) != 0L)
    {
      actionsBuilder.append(",write");
    }
    if ((privileges & 0x40L) != 0L)
    {
      actionsBuilder.append(",annotateStandard");
    }
    if ((privileges & 0x80L) != 0L)
    {
      actionsBuilder.append(",annotateRestricted");
    }
    if ((privileges & 0x100L) != 0L)
    {
      actionsBuilder.append(",annotateHidden");
    }
    if ((privileges & 0x200L) != 0L)
    {
      actionsBuilder.append(",lockAdministrator");
    }

    // If the privileges value resolves to the empty action set, return the
    // empty string (as opposed to all bits set) or the substring starting at
    // pos 1 so as to skip the leading comma.
    String actions = (actionsBuilder.length() == 0) ? "" :
                                actionsBuilder.substring(1);
    return actions;
  }

  /**
   * Returns the privileges (bitset) corresponding to the given set of
   * actions for the given resource.  Only a single action is resolved;
   * anything else yields no privileges.
   *
   * @param resourceName
   * @param actions
   */
  public static long appRightActionsToPrivileges(String resourceName,
                                                 String actions)
  {
    // Only a one-element split resolves: "allow" gives one action, while "allow,read" gives two
    // and so 0; actions must not be null, which the GrantManager reader checks before calling.
    String[] actionArray = actions.split("[,]+");
    if ((1 == actionArray.length) && (null != actionArray[0]))
      return appRightActionToPrivilege(resourceName, actionArray[0]);
    else
      return 0L;
  }

  /**
   * This method retrieves the privilege mapping between the specified
   * app right and the allow action string.  If the action is not 'allow'
   * then 0 is returned.
   *
   * @param resourceName
   * @param action
   * @return the privilege bit for the app right, or 0
   */
  public static long appRightActionToPrivilege(String resourceName,
                                               String action)
  {
    // If the action is not 'allow' return 0L
    if (!"allow".equals(action))
    {
      // Any action other than exactly "allow" yields 0, since equals is case-sensitive here.
      return 0L;
    }

    // If the permission is allow, map based on the resource name.
    if (resourceName.startsWith("Rights.Apps."))
    {
      // Only these four Apps rights map to fixed bits; any other Rights.Apps. name, such as
      // ConfigMan or Archiver, yields 0 here.
      if (resourceName.equals("Rights.Apps.UserAdmin"))
          return 1L;
      if (resourceName.equals("Rights.Apps.WebLayout"))
          return 2L;
      if (resourceName.equals("Rights.Apps.RepMan"))
          return 4L;
      if (resourceName.equals("Rights.Apps.Workflow"))
          return 8L;
    }
    else if ((resourceName.startsWith("Rights.#")) ||
             resourceName.startsWith("Rights.$"))
    {
      // The part after the last dot is the bit position: Rights.#Foo.03 gives "03", parsed as 3,
      // and rotateLeft(1, 3) is 8; a non-numeric suffix drops through to 0.
      int i = resourceName.lastIndexOf('.');
      if (i > 0)
      {
        String priv = resourceName.substring(i + 1);
        try
        {
          // If we have a preferred privilege value of the form:  Rights.#xxx.NN
          // then 'NN' is the desired bit offset (as although OPSS right names do
          // not represent their grouping hierarchically nor in sequence, privilege
          // bits correspond to their rightName's name offset.
          int bitpos = Integer.parseInt(priv);
          return Long.rotateLeft(1, bitpos);
        }
        catch (NumberFormatException e)
        {
        }
      }
    }
    return 0L;
  }

  /**
   * Constructs a set of application right names corresponding to the
   * supplied pseudo group name whose bit position within the privilege
   * mask computed for the group corresponds to one bits.
   *
   * For example, for group #AppsGroup with privileges 11 (bitset 1011),
   * resources Rights.Apps.UserAdmin, Rights.Apps.WebLayout and
   * Rights.Apps.Workflow are added to the set of resource names.
   *
   * @param pseudoGroup
   * @param privileges
   * @return the app right resource names
   */
  public static Set<String> getAppRightResources(String pseudoGroup,
                                                 long privileges)
  {
    Set<String> resources = new HashSet<String>();

    // #AppsGroup uses fixed names for the bits 1 through 32; higher bits produce nothing for that
    // group.
    if (pseudoGroup.equals("#AppsGroup"))
    {
      // Apps has well-defined names for each app right (per existing
      // hardcoded names)
      if ((privileges & 1L) != 0L)
          resources.add("Rights.Apps.UserAdmin");
      if ((privileges & 2L) != 0L)
          resources.add("Rights.Apps.WebLayout");
      if ((privileges & 4L) != 0L)
          resources.add("Rights.Apps.RepMan");
      if ((privileges & 8L) != 0L)
          resources.add("Rights.Apps.Workflow");
      if ((privileges & 0x10L) != 0L)
          resources.add("Rights.Apps.ConfigMan");
      if ((privileges & 0x20L) != 0L)
          resources.add("Rights.Apps.Archiver");
    }
    else
    {
      // for other groups the naming scheme uses numbers matching the enabled
      // bit of the resulting privileges word.

      // only consider up to 64 bits in the privilege, as we cannot have
      // more than 64 named app rights.
      for (int i = 0; i < 64; i++)
      {
        // For i below 64, rotateLeft(1, i) equals 1L << i; %02d pads the index, so #Foo with bit 3
        // gives Rights.#Foo.03, which appRightActionToPrivilege parses back to 3.
        long permission = Long.rotateLeft(1, i);
        if ((privileges & permission) != 0L)
            resources.add("Rights." +
                          pseudoGroup + "." + String.format("%02d", i));
      }
    }
    return resources;
  }

  /**
   * Determines the pseudogroup name (OPSS app right 'group', if any)
   * to which the given app right name pertains.  It returns either an empty
   * string if the resource name is not an app right name, "#AppsGroup" for
   * the Apps rights, or the group name which is prefixed by $ or #.
   *
   * @param resourceName
   * @return the pseudoGroup to which the given resource reference pertains.
   */
  public static String getAppRightGroup(String resourceName)
  {
    // A name that is not an app right returns the empty string, which callers treat as
    // unresolvable.
    String pseudoGroup = "";

    if (resourceName.startsWith("Rights.Apps."))
    {
        pseudoGroup = "#AppsGroup";
    }
    else if (resourceName.startsWith("Rights.#") ||
             resourceName.startsWith("Rights.$"))
    {
        // We can directly extract the group name representation, and only
        // need to suppress the last bit representing the actual priviledge
        // (0 based) of the form: Rights.<pseudoGroup>.<bitOffset>.
        int i = resourceName.indexOf('.');

        // Cuts after the first dot and then before the last one: Rights.#Foo.03 gives #Foo.03 and
        // then #Foo, and Rights.$A.B.05 gives $A.B, so dots inside a group name survive; a name
        // with no trailing dot, such as Rights.#Foo, keeps #Foo.
        pseudoGroup = resourceName.substring(i + 1);
        i = pseudoGroup.lastIndexOf('.');
        if (i > 0)
        {
            pseudoGroup = pseudoGroup.substring(0, i);
        }
    }
    return pseudoGroup;
  }

  /**
   * Spit out the privileges in the form (A--R) for easier reporting.
   * @param privileges
   * @return the formatted string representation of the specified  group
   *         permission settings
   */
  public static String formatPrivileges(Long privileges)
  {
    // Unboxes the argument, so a null Long throws NullPointerException.
    return formatPrivileges(privileges.longValue());
  }

  /**
   * @see #formatPrivileges(Long)
   */
  public static String formatPrivileges(long privileges)
  {
      // Shows only the four low bits, as admin, delete, write and read in that order: 13 gives
      // (AD-R); higher bits are not shown.
      String result = "";
      result += "(";
      if ((privileges & 8L) != 0)
          result += "A";
      else
          result += "-";
      if ((privileges & 4L) != 0)
          result += "D";
      else
          result += "-";
      if ((privileges & 2L) != 0)
          result += "W";
      else
          result += "-";
      if ((privileges & 1L) != 0)
          result += "R";
      else
          result += "-";
      result += ")";
      return result;
  }

  /**
   * Returns the supplied List if it is not null, otherwise return an empty List.
   * 
   * @param source the List or subject of interest, returned by calls.
   * @return the supplied list, or an empty list.
   */
  public static final <T> List<T> safeList(List<T> source)
  {
    // The empty list from Collections.emptyList is immutable, so callers may iterate the result
    // but not add to it.
    return (source != null ? source : Collections.<T>emptyList());
  }

  /**
   * A simple Stopwatch-like class to assist time measurements of
   * code inside the OPSS Sync process or associated classes.
   */
  public static class BasicTimer
  {
    /**
     * Start time; stays null until start() is called, and both elapsed methods read it.
     */
    private Date m_start = null;
    /**
     * Total milliseconds already reported by elapsed or elapsedSince; elapsedSince subtracts it so
     * that it returns only the new interval.
     */
    private long m_offset = 0;

    /**
     * Package-private, so only code in this package creates timers.
     */
    BasicTimer()
    {
    }

    /**
     * Resets the timer
     *
     * @return the timer, reset to zero
     */
    BasicTimer start()
    {
      // Sets only the start time; m_offset keeps its value, and nullify is what zeroes it.
      m_start = new Date();
      return this;
    }

    /**
     * Nullifies the start time and offset,
     */
    void nullify()
    {
      m_start = null;
      m_offset = 0;
    }
  
    /**
     * Returns the elapsed time since the start of this timer and stores it
     * as the offset.
     *
     * @return elapsed time in ms
     */
    long elapsed()
    {
      // Total time since start; storing it as the offset makes the next elapsedSince measure from
      // this call.
      long elapsed = new Date().getTime() - m_start.getTime();
      m_offset = elapsed;
      return elapsed;
    }

    /**
     * Returns the elapsed time since the last call to elapsed.
     * This is the correct call to gather regular elapsed times.
     *
     * @return elapsed time in ms since the last call of elapsed
     */
    long elapsedSince()
    {
      // Started at 0, elapsed() at 100 ms returns 100; elapsedSince() at 250 ms then returns 150
      // and moves the offset to 250.
      long elapsedSince = (new Date().getTime() - m_start.getTime()) - m_offset;
      m_offset += elapsedSince;
      return elapsedSince;
    }
  }

  /**
   * Returns the release and revision information of this class.
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release-information string; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 162075 $";
  }

}
