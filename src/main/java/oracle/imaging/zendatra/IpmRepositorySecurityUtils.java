/*
 * Translates imaging application document security into repository roles and security groups, and
 * manages local user accounts. Group entries are encoded into a privilege bitmask: read 1, write
 * 2, delete 4, admin 8, and annotation and lock bits 64, 128, 256 and 512. The same bitmask is
 * decoded back into "1"/"0" flags for binder locals and result sets. The determine methods only
 * fill caller-supplied collections, which then drive the ADD_ROLE and EDIT_ROLE calls. User
 * helpers build comma-separated "type,name,privilege" attribute strings, run ADD_USER, EDIT_USER
 * and DELETE_USER as the configured admin user, and generate random passwords.
 */
package oracle.imaging.zendatra;

import zendatra.common.EnvUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.RoleDefinitions;
import zendatra.shared.RoleGroupData;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.SecurityMember;

public class IpmRepositorySecurityUtils implements IpmRepositoryConstants
{
  /**
   * Roles that determineRolesToRemove never zeroes, even when the application's security list no
   * longer names them.
   */
  static final List<String> SPECIAL_ROLES = new ArrayList();
  /**
   * Base set of roles hidden from the document security listing; getSystemRoles copies it and adds
   * the configured imaging admin role.
   */
  static final List<String> SYSTEM_ROLES = new ArrayList();

  static
  {
    SPECIAL_ROLES.add("admin");
    SYSTEM_ROLES.add("admin");
    SYSTEM_ROLES.add("guest");
    SYSTEM_ROLES.add("sysmanager");
  }

  static Hashtable<String, Vector<RoleGroupData>> getRoles()
  {
    RoleDefinitions roles = (RoleDefinitions)SharedObjects.getTable("RoleDefinition");

    return roles.getRoles();
  }

  /**
   * Loads role definitions from the workspace through getRoleDefinitions instead of the shared
   * RoleDefinition table, so load failures surface as a DataException.
   */
  static Vector<RoleGroupData> getGroupRoles(String groupName, Workspace ws)
    throws DataException
  {
    RoleDefinitions roles = getRoleDefinitions(ws);

    return roles.getGroupRoles(groupName);
  }

  static Vector<RoleGroupData> getGroupRoles(String groupName)
  {
    RoleDefinitions roles = (RoleDefinitions)SharedObjects.getTable("RoleDefinition");

    return roles.getGroupRoles(groupName);
  }

  static Vector<RoleGroupData> getRoleGroups(String roleName)
  {
    RoleDefinitions roles = (RoleDefinitions)SharedObjects.getTable("RoleDefinition");

    return roles.getRoleGroups(roleName);
  }

  /**
   * Builds the bitmask from a security entry. The access levels are exclusive and cumulative:
   * grant gives 15, delete 7, write 3 and view 1. Each annotation or lock flag adds its own bit
   * and forces at least read. For example, write with hidden annotations gives 3+256=259, and
   * standard annotation alone gives 1+64=65.
   */
  static int getRolePrivileges(Application.DocumentSecurity security)
  {
    Document.Permissions permissions = security.getPermissions();

    int permissionsLevel = 0;

    if (permissions.getGrantAccess()) {
      permissionsLevel += 15;
    } else if (permissions.getDelete()) {
      permissionsLevel += 7;
    } else if (permissions.getWrite()) {
      permissionsLevel += 3;
    } else if (permissions.getView()) {
      permissionsLevel++;
    }

    if (permissions.getAnnotateStandard()) {
      // Annotation or lock rights without any access level still imply read, so the bit-1 flag is
      // never 0 when a higher bit is set.
      if (permissionsLevel == 0) {
        permissionsLevel = 1;
      }
      permissionsLevel += 64;
    }
    if (permissions.getAnnotateRestricted()) {
      if (permissionsLevel == 0) {
        permissionsLevel = 1;
      }
      permissionsLevel += 128;
    }
    if (permissions.getAnnotateHidden()) {
      if (permissionsLevel == 0) {
        permissionsLevel = 1;
      }
      permissionsLevel += 256;
    }
    if (permissions.getLockAdministrator()) {
      if (permissionsLevel == 0) {
        permissionsLevel = 1;
      }
      permissionsLevel += IPMSYS_LOCKADMIN_PRIVLEVEL;
    }

    return permissionsLevel;
  }

  static String getRoleName(String groupName)
  {
    return groupName;
  }

  static String getGroupName(String roleName)
  {
    return roleName;
  }

  /**
   * Checks the global role table only, not whether the role is attached to any particular group.
   */
  static boolean doesRoleExist(String roleName)
  {
    Hashtable allRoles = getRoles();

    return allRoles.get(roleName) != null;
  }

  /**
   * For each GROUP entry it computes the privilege. A role absent from the global table goes into
   * both addRoles and editRoles, so it can be created and then given its privilege. A known role
   * goes into editRoles only when an existing application role of that name has a different
   * privilege. A known role missing from existingRolesForApplication gets no entry. User entries
   * are only traced.
   */
  static void determineRolesToAddOrEdit(List<Application.DocumentSecurity> documentSecurity, Vector<RoleGroupData> existingRolesForApplication, List<String> addRoles, Hashtable<String, Integer> editRoles)
  {
    Hashtable allRoles = getRoles();

    for (Application.DocumentSecurity security : documentSecurity) {

      if (security.getType().equals(SecurityMember.Type.GROUP)) {
        String roleName = getRoleName(security.getName());
        int privilege = getRolePrivileges(security);

        if (allRoles.get(roleName) != null)
        {
          boolean hasGroupEntry = false;
          for (RoleGroupData roleData : existingRolesForApplication) {
            hasGroupEntry |= roleData.m_roleName.equals(roleName);
            // Several matching rows for one name write the same key with the same value, so the
            // map keeps a single entry.
            if ((roleData.m_roleName.equals(roleName)) && (roleData.m_privilege != privilege)) {
              editRoles.put(roleName, Integer.valueOf(privilege));
            }
          }
          if (!hasGroupEntry) {
            editRoles.put(roleName, Integer.valueOf(privilege));
          }
        }
        else
        {
          addRoles.add(roleName);
          editRoles.put(roleName, Integer.valueOf(privilege));
        }
      }
      else
      {
        IpmRepositoryUtils.trace(" skipping user " + security.getName());
      }
    }
  }

  /**
   * Every application role with a nonzero privilege that no GROUP entry names is put into
   * editRoles with privilege 0, unless it is in SPECIAL_ROLES.
   */
  static void determineRolesToRemove(List<Application.DocumentSecurity> documentSecurity, Vector<RoleGroupData> existingRolesForApplication, Hashtable<String, Integer> editRoles)
  {
    for (RoleGroupData roleData : existingRolesForApplication)
    {
      // Roles already at 0 are skipped, so no redundant zero edits are queued.
      if (roleData.m_privilege != 0)
      {
        boolean roleFound = false;

        for (Application.DocumentSecurity security : documentSecurity)
        {
          if (!security.getType().equals(SecurityMember.Type.GROUP))
          {
            continue;
          }
          else {
            if (!security.getName().equals(roleData.m_roleName))
              continue;
            roleFound = true;

            break;
          }

        }

        if ((!roleFound) && (!SPECIAL_ROLES.contains(roleData.m_roleName)))
        {
          editRoles.put(roleData.m_roleName, Integer.valueOf(0));
        }
      }
    }
  }

  static void addRole(String roleName, String roleDisplayName, Workspace workspace, String userName)
    throws DataException, ServiceException
  {
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();

    binder.putLocal("IdcService", "ADD_ROLE");
    binder.putLocal("dRoleName", roleName);
    binder.putLocal("dRoleDisplayName", roleDisplayName);
    // New roles start with privilege 0; the real privilege for the application group comes later
    // through editRole.
    binder.putLocal("dPrivilege", "0");

    IpmRepositoryUtils.traceVerbose(" adding role " + roleName);
    IpmRepositoryUtils.executeService(binder, workspace, userName, false);
  }

  /**
   * Sends one EDIT_ROLE request for a single role and security group pair, run as userName.
   */
  static void editRole(String roleName, String roleDisplayName, String securityGroup, int privilege, Workspace workspace, String userName)
    throws DataException, ServiceException
  {
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "EDIT_ROLE");
    binder.putLocal("isAnnotatedPrivileges", "1");
    binder.putLocal("dRoleName", roleName);
    binder.putLocal("dGroupName", securityGroup);
    // The bitmask travels as its decimal text, for example 65 becomes "65".
    binder.putLocal("dPrivilege", privilege + "");
    binder.putLocal("dRoleDisplayName", roleDisplayName);

    IpmRepositoryUtils.traceVerbose(" editing role " + roleName + ", " + securityGroup + ", " + privilege);
    IpmRepositoryUtils.executeService(binder, workspace, userName, false);
  }

  static String getApplicationDocumentSecurityGroup(String applicationId)
  {
    String prefix = Config.applicationSecurityGroupPrefix();

    // The group name is the configured prefix followed by the id, which getApplicationId strips
    // off again.
    return prefix + applicationId;
  }

  /**
   * Scans the SecurityGroups table and returns every group name that starts with the application
   * prefix, in table order.
   */
  static List<String> getAllApplicationSecurityGroups()
  {
    String prefix = Config.applicationSecurityGroupPrefix();

    List<String> appGroups = new ArrayList();

    DataResultSet sg = SharedObjects.getTable("SecurityGroups");
    sg.first();

    while (sg.isRowPresent())
    {
      String groupName = ResultSetUtils.getValue(sg, "dGroupName");

      if (groupName.startsWith(prefix)) {
        appGroups.add(groupName);
      }
      sg.next();
    }

    return appGroups;
  }

  /**
   * Drops as many leading characters as the prefix is long without checking that they match; a
   * name shorter than the prefix throws StringIndexOutOfBoundsException.
   */
  static String getApplicationId(String securityGroup) {
    return securityGroup.substring(Config.applicationSecurityGroupPrefix().length());
  }

  /**
   * Returns an empty list for a null or empty id; otherwise it returns a single-element list
   * holding the application group.
   */
  static List<String> getSecurityGroupNames(String appId)
  {
    List groupNames = new ArrayList();

    if ((appId != null) && (appId.length() > 0)) {
      groupNames.add(getApplicationDocumentSecurityGroup(appId));
    } else {
      return groupNames;
    }

    return groupNames;
  }

  /**
   * Produces the IpmDocumentSecurity result set, one row per role on the application group. System
   * roles and zero privileges are left out. Each mask bit becomes a "1"/"0" column in the same
   * order as the header. For example, 65 yields read 1, standard 1 and every other column 0.
   */
  static void getApplicationDocumentSecurity(DataBinder binder, String appId)
    throws DataException
  {
    DataResultSet documentSecurity = new DataResultSet(new String[] { "group", "read", "write", "delete", "admin", "standard", "restricted", "hidden", "lockAdmin" });

    String groupName = getApplicationDocumentSecurityGroup(appId);

    Vector<RoleGroupData> roles = getGroupRoles(groupName);

    for (RoleGroupData roleData : roles) {
      int groupPrivilege = roleData.m_privilege;
      // getSystemRoles builds a fresh list on each iteration, so any change to the configured
      // admin role is seen for every row.
      if ((!getSystemRoles().contains(roleData.m_roleName)) && (groupPrivilege > 0))
      {
        Vector row = new Vector();

        row.add(getGroupName(roleData.m_roleName));
        row.add((groupPrivilege & 0x1) != 0 ? "1" : "0");
        row.add((groupPrivilege & 0x2) != 0 ? "1" : "0");
        row.add((groupPrivilege & 0x4) != 0 ? "1" : "0");
        row.add((groupPrivilege & 0x8) != 0 ? "1" : "0");
        row.add((groupPrivilege & 0x40) != 0 ? "1" : "0");
        row.add((groupPrivilege & 0x80) != 0 ? "1" : "0");
        row.add((groupPrivilege & 0x100) != 0 ? "1" : "0");
        row.add((groupPrivilege & 0x200) != 0 ? "1" : "0");

        documentSecurity.addRow(row);
      }

    }

    // The result set is added even when no rows qualify, so callers always find
    // IpmDocumentSecurity.
    binder.addResultSet("IpmDocumentSecurity", documentSecurity);
  }

  /**
   * Copies SYSTEM_ROLES so that adding the configured admin role never changes the shared static
   * list.
   */
  private static List<String> getSystemRoles()
  {
    List systemRoles = new ArrayList();
    systemRoles.addAll(SYSTEM_ROLES);
    systemRoles.add(Config.imagingAdminRole());
    return systemRoles;
  }

  /**
   * Stores the current user's eight permission flags for the application group as binder locals.
   */
  static void getApplicationDocumentPermissions(DataBinder binder, UserData userData, String appId) {
    try {
      int groupPrivilege = getUserPrivilege(userData, getApplicationDocumentSecurityGroup(appId));
      binder.putLocal("IpmRead", getReadPrivilege(groupPrivilege));
      binder.putLocal("IpmWrite", getWritePrivilege(groupPrivilege));
      binder.putLocal("IpmDelete", getDeletePrivilege(groupPrivilege));
      binder.putLocal("IpmAdmin", getAdminPrivilege(groupPrivilege));
      binder.putLocal("IpmStandard", getStandardPrivilege(groupPrivilege));
      binder.putLocal("IpmRestricted", getRestrictedPrivilege(groupPrivilege));
      binder.putLocal("IpmHidden", getHiddenPrivilege(groupPrivilege));
      binder.putLocal("IpmLockAdmin", getLockAdminPrivilege(groupPrivilege));
    }
    catch (ServiceException e)
    {
      // When the privilege cannot be determined, every flag is written as "0" and nothing is
      // rethrown, so callers always find all eight keys.
      binder.putLocal("IpmRead", "0");
      binder.putLocal("IpmWrite", "0");
      binder.putLocal("IpmDelete", "0");
      binder.putLocal("IpmAdmin", "0");
      binder.putLocal("IpmStandard", "0");
      binder.putLocal("IpmRestricted", "0");
      binder.putLocal("IpmHidden", "0");
      binder.putLocal("IpmLockAdmin", "0");
    } catch (DataException e) {
      binder.putLocal("IpmRead", "0");
      binder.putLocal("IpmWrite", "0");
      binder.putLocal("IpmDelete", "0");
      binder.putLocal("IpmAdmin", "0");
      binder.putLocal("IpmStandard", "0");
      binder.putLocal("IpmRestricted", "0");
      binder.putLocal("IpmHidden", "0");
      binder.putLocal("IpmLockAdmin", "0");
    }
  }

  /**
   * Adds the eight Ipm permission columns to drset, then fills them for the current row only from
   * that row's dSecurityGroup. The caller must position the row first and call this once per row.
   */
  static void addDocPermissions(DataResultSet drset, UserData userData)
    throws DataException, ServiceException
  {
    drset.mergeFieldsWithFlags(getSecurityDocInfoFields(), 2);

    // getIndexMustExist confirms that the merge produced each column before any value is written.
    int readIndex = ResultSetUtils.getIndexMustExist(drset, "IpmRead");
    int writeIndex = ResultSetUtils.getIndexMustExist(drset, "IpmWrite");
    int deleteIndex = ResultSetUtils.getIndexMustExist(drset, "IpmDelete");
    int adminIndex = ResultSetUtils.getIndexMustExist(drset, "IpmAdmin");
    int standardIndex = ResultSetUtils.getIndexMustExist(drset, "IpmStandard");
    int restrictedIndex = ResultSetUtils.getIndexMustExist(drset, "IpmRestricted");
    int hiddenIndex = ResultSetUtils.getIndexMustExist(drset, "IpmHidden");
    int lockAdminIndex = ResultSetUtils.getIndexMustExist(drset, "IpmLockAdmin");

    int groupPriv = getUserPrivilege(userData, drset.getStringValueByName("dSecurityGroup"));
    drset.setCurrentValue(readIndex, getReadPrivilege(groupPriv));
    drset.setCurrentValue(writeIndex, getWritePrivilege(groupPriv));
    drset.setCurrentValue(deleteIndex, getDeletePrivilege(groupPriv));
    drset.setCurrentValue(adminIndex, getAdminPrivilege(groupPriv));
    drset.setCurrentValue(standardIndex, getStandardPrivilege(groupPriv));
    drset.setCurrentValue(restrictedIndex, getRestrictedPrivilege(groupPriv));
    drset.setCurrentValue(hiddenIndex, getHiddenPrivilege(groupPriv));
    drset.setCurrentValue(lockAdminIndex, getLockAdminPrivilege(groupPriv));
  }

  /**
   * Describes the eight permission columns that addDocPermissions merges into a result set; all
   * share the same field type.
   */
  private static Vector getSecurityDocInfoFields() {
    Vector v = new Vector();
    FieldInfo fi = new FieldInfo();

    fi = new FieldInfo();
    fi.m_name = "IpmRead";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IpmWrite";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IpmDelete";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IpmAdmin";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IpmStandard";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IpmRestricted";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IpmHidden";
    fi.m_type = 6;
    v.addElement(fi);

    fi = new FieldInfo();
    fi.m_name = "IpmLockAdmin";
    fi.m_type = 6;
    v.addElement(fi);

    return v;
  }

  /**
   * Creates a local account whose roles come from the single UserAttribInfo row. The service runs
   * as Config.adminRoleUser(), not as the caller.
   */
  static void createUser(String userName, String userFullName, String password, String roleInfo, Workspace ws)
    throws DataException, ServiceException
  {
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();

    binder.putLocal("IdcService", "ADD_USER");

    binder.putLocal("dName", userName);
    binder.putLocal("dUserAuthType", "Local");
    binder.putLocal("dFullName", userFullName);
    binder.putLocal("dPassword", password);

    // AttributeInfo carries the whole "type,name,privilege,..." string, such as the output of
    // getImagingAdminUserRoles.
    DataResultSet userAttributeInfo = new DataResultSet(new String[] { "dUserName", "AttributeInfo" });

    Vector row = new Vector(2);

    row.add(userName);
    row.add(roleInfo);

    userAttributeInfo.addRow(row);

    binder.addResultSet("UserAttribInfo", userAttributeInfo);

    IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
  }

  /**
   * Same request shape as createUser but with EDIT_USER and no name or password; roleInfo is
   * typically the string returned by getDesiredUserAttributeInfo.
   */
  static void modifyUser(String userName, String roleInfo, Workspace ws)
    throws DataException, ServiceException
  {
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "EDIT_USER");
    binder.putLocal("dName", userName);
    binder.putLocal("dUserAuthType", "Local");
    DataResultSet userAttributeInfo = new DataResultSet(new String[] { "dUserName", "AttributeInfo" });
    Vector row = new Vector(2);
    row.add(userName);
    row.add(roleInfo);
    userAttributeInfo.addRow(row);
    binder.addResultSet("UserAttribInfo", userAttributeInfo);

    IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
  }

  /**
   * Merges the user's stored security attributes with the wanted roles and returns the full new
   * attribute string, or null when nothing would change. For example, stored role,guest,1 and
   * role,sysmanager,15 with roleInfo "role,guest,15" and deleteSysmanagerRole true give
   * "role,guest,15".
   */
  static String getDesiredUserAttributeInfo(String userName, String roleInfo, Workspace ws, boolean deleteSysmanagerRole)
    throws DataException
  {
    boolean attributesHaveChanged = false;
    StringBuilder sb = new StringBuilder();
    Map<String, String> roleMap = createRoleMap(roleInfo);
    DataBinder binder = new DataBinder();
    binder.putLocal("dUserName", userName);

    ResultSet rset = ws.createResultSet("QuserSecurityAttributes", binder);
    for (rset.first(); rset.isRowPresent(); rset.next()) {
      String type = ResultSetUtils.getValue(rset, "dAttributeType");
      String name = ResultSetUtils.getValue(rset, "dAttributeName");
      String privilege = ResultSetUtils.getValue(rset, "dAttributePrivilege");

      if ((type.equals("role")) && (roleMap.containsKey(name)))
      {
        // Each matched role is removed, so whatever is left in the map afterwards is a role the
        // user does not yet have.
        String desiredPrivilege = roleMap.remove(name);
        if (!desiredPrivilege.equals(privilege))
        {
          privilege = desiredPrivilege;
          attributesHaveChanged = true;
        }

      }

      // This runs after any privilege update above, so a sysmanager role is dropped even if
      // roleInfo asked for it.
      if ((type.equals("role")) && (deleteSysmanagerRole) && (name.equals("sysmanager")))
      {
        attributesHaveChanged = true;
      }
      else
      {
        // Non-role attributes and unmatched roles are copied through unchanged, so EDIT_USER keeps
        // them.
        appendUserSecurityAttributeInfo(sb, type, name, privilege);
      }
    }

    if (!roleMap.isEmpty())
    {
      attributesHaveChanged = true;

      // HashMap order is unspecified, so new roles may be appended in any order.
      for (String roleName : roleMap.keySet()) {
        appendUserSecurityAttributeInfo(sb, "role", roleName, roleMap.get(roleName));
      }

    }

    if (attributesHaveChanged)
    {
      return sb.toString();
    }
    return null;
  }

  /**
   * Adds one "type,name,privilege" triple, with a comma separator only after the first triple.
   */
  private static void appendUserSecurityAttributeInfo(StringBuilder sb, String type, String roleName, String currentPrivilege)
  {
    if (sb.length() > 0) {
      sb.append(",");
    }
    sb.append(type + "," + roleName + "," + currentPrivilege);
  }

  /**
   * Reads roleInfo as consecutive triples and maps the second field to the third, ignoring the
   * type field. For example, "role,guest,15" maps guest to 15. A later duplicate name overwrites
   * an earlier one. A field count that is not a multiple of three throws
   * ArrayIndexOutOfBoundsException.
   */
  private static Map<String, String> createRoleMap(String roleInfo) {
    Map roleMap = new HashMap();

    String[] roleArray = roleInfo.split(",");
    for (int i = 0; i < roleArray.length; i += 3)
    {
      roleMap.put(roleArray[(i + 1)], roleArray[(i + 2)]);
    }
    return roleMap;
  }

  /**
   * Deletes the account by name, running as the configured admin role user.
   */
  static void deleteUser(String userName, Workspace ws)
    throws DataException, ServiceException
  {
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();

    binder.putLocal("IdcService", "DELETE_USER");

    binder.putLocal("dName", userName);

    IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
  }

  /**
   * Always grants guest at 15, adds the configured imaging admin role when it is set, and adds
   * sysmanager when configured. With admin role R and both set, the result is
   * "role,guest,15,role,R,15,role,sysmanager,15".
   */
  static String getImagingAdminUserRoles()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("role,guest,15");
    String imagingAdminRole = Config.imagingAdminRole();
    if (imagingAdminRole != null) {
      sb.append(",role," + imagingAdminRole + ",15");
    }

    if (Config.imagngUserIsSysManager()) {
      sb.append(",role,sysmanager,15");
    }

    return sb.toString();
  }

  /**
   * Same as getImagingAdminUserRoles but never adds sysmanager.
   */
  static String getImagingAgentUserRoles()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("role,guest,15");
    String imagingAdminRole = Config.imagingAdminRole();
    if (imagingAdminRole != null) {
      sb.append(",role," + imagingAdminRole + ",15");
    }

    return sb.toString();
  }

  static Vector<UserAttribInfo> getUserRoles(UserData userData)
  {
    SecurityUtils.init();
    return SecurityUtils.getRoleList(userData);
  }

  static int getUserPrivilege(UserData userData, String groupName)
    throws DataException, ServiceException
  {
    SecurityUtils.init();
    return SecurityUtils.determineGroupPrivilege(userData, groupName);
  }

  /**
   * Each getter tests one bit of the mask. For example, 259 (256+2+1) gives read "1", write "1"
   * and hidden "1", and "0" for all the others.
   */
  static String getReadPrivilege(int groupPrivilege)
  {
    return (groupPrivilege & 0x1) != 0 ? "1" : "0";
  }

  static String getWritePrivilege(int groupPrivilege) {
    return (groupPrivilege & 0x2) != 0 ? "1" : "0";
  }

  static String getDeletePrivilege(int groupPrivilege) {
    return (groupPrivilege & 0x4) != 0 ? "1" : "0";
  }
  static String getAdminPrivilege(int groupPrivilege) {
    return (groupPrivilege & 0x8) != 0 ? "1" : "0";
  }

  static String getStandardPrivilege(int groupPrivilege) {
    return (groupPrivilege & 0x40) != 0 ? "1" : "0";
  }

  static String getRestrictedPrivilege(int groupPrivilege) {
    return (groupPrivilege & 0x80) != 0 ? "1" : "0";
  }

  static String getHiddenPrivilege(int groupPrivilege) {
    return (groupPrivilege & 0x100) != 0 ? "1" : "0";
  }

  static String getLockAdminPrivilege(int groupPrivilege) {
    return (groupPrivilege & 0x200) != 0 ? "1" : "0";
  }

  /**
   * Builds a GROUP security entry named after the configured imaging admin role.
   */
  static Application.DocumentSecurity createImagingAdminSecurity()
  {
    SecurityMember imagingAdminGroup = new SecurityMember(Config.imagingAdminRole(), SecurityMember.Type.GROUP);
    return new Application.DocumentSecurity(imagingAdminGroup, true);
  }

  /**
   * Returns a one-column copy of the user names, leaving out the admin role user and the four
   * fixed service account names. A null set throws a ServiceException whose csResultSetNotFound
   * message names rsName.
   */
  static DataResultSet getImagingUsers(String rsName, DataResultSet drset)
    throws ServiceException
  {
    if (drset == null) {
      IdcMessage errMsg = new IdcMessage("csResultSetNotFound", new Object[] { rsName });
      throw new ServiceException(null, errMsg);
    }

    DataResultSet filterSet = new DataResultSet(new String[] { "dUserName" });

    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      String userName = drset.getStringValueByName("dUserName");
      if ((!Config.adminRoleUser().equals(userName)) && (!"IPM_SystemServiceUser".equals(userName)) && (!"IPM_AgentServiceUser".equals(userName)) && (!"FUSION_APPS_IPM_UCM_SYSTEM_APPID".equals(userName)) && (!"FUSION_APPS_IPM_UCM_AGENT_APPID".equals(userName)))
      {
        Vector newRow = new Vector(1);
        newRow.add(userName);
        filterSet.addRow(newRow);
      }

    }

    return filterSet;
  }

  static boolean isAdmin(UserData userData)
  {
    SecurityUtils.init();
    return SecurityUtils.isUserOfRole(userData, "admin");
  }

  /**
   * Fills a random-length lowercase password, then overwrites distinct random positions with the
   * required uppercase letters, digits and special characters. Positions are tracked so that no
   * class overwrites another. For min 8, max 12 and 1 of each class, the result has 8 to 12
   * characters with exactly one of each extra class.
   */
  static String generatePassword(int min, int max, int upper, int number, int special)
  {
    String lowerChars = "abcdefghijklmnopqrstuvwxyz";
    int lowerLength = "abcdefghijklmnopqrstuvwxyz".length();
    String upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    int upperLength = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".length();
    String numberChars = "0123456789";
    int numberLength = "0123456789".length();
    String specialChars = "!\"#$%&'()*+-,./:;<=>?@[\\]^_`{|}~";
    int specialLength = "!\"#$%&'()*+-,./:;<=>?@[\\]^_`{|}~".length();

    if (min > max) {
      throw new IllegalArgumentException("min must be <= max");
    }
    if (upper > min) {
      throw new IllegalArgumentException("upper must be <= min");
    }
    if (number > min) {
      throw new IllegalArgumentException("number must be <= min");
    }
    if (special > min) {
      throw new IllegalArgumentException("special must be <= min");
    }
    // Because the sum is at most min-1, which is at most length-1, positions 1 to length-1 always
    // have room for every replacement, so the retry loops below end. This also forces min to be at
    // least 1.
    if (upper + number + special > min - 1) {
      throw new IllegalArgumentException("upper + number + special must be <= min - 1");
    }

    SecureRandom sRandom = new SecureRandom();
    // The length is uniform over min to max inclusive.
    int length = min + sRandom.nextInt(max - min + 1);

    StringBuffer pw = new StringBuffer(length);

    for (int i = 0; i < length; i++) {
      pw.append("abcdefghijklmnopqrstuvwxyz".charAt(sRandom.nextInt(lowerLength)));
    }

    // Positions already replaced, so each required character class keeps its count
    List modifiedIndexes = new ArrayList(upper + number + special);
    if (upper > 0) {
      // Uppercase letters may land on any position, including index 0.
      int numUppers = Math.min(upper, length);
      for (int i = 0; i < numUppers; i++)
      {
        int charIndex;
        for (charIndex = sRandom.nextInt(length); 
          modifiedIndexes.contains(Integer.valueOf(charIndex)); charIndex = sRandom.nextInt(length));
        modifiedIndexes.add(Integer.valueOf(charIndex));
        pw.setCharAt(charIndex, "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(sRandom.nextInt(upperLength)));
      }
    }

    // Numbers and specials never go in the first position
    if (number > 0) {
      // Because number is greater than 0, min is at least 2, so length-1 is positive and nextInt
      // never gets a zero bound.
      int numNumbers = Math.min(number, length);
      for (int i = 0; i < numNumbers; i++)
      {
        int charIndex;
        for (charIndex = sRandom.nextInt(length - 1) + 1; 
          modifiedIndexes.contains(Integer.valueOf(charIndex)); charIndex = sRandom.nextInt(length - 1) + 1);
        modifiedIndexes.add(Integer.valueOf(charIndex));
        pw.setCharAt(charIndex, "0123456789".charAt(sRandom.nextInt(numberLength)));
      }
    }

    if (special > 0) {
      int numSpecial = Math.min(special, length);
      for (int i = 0; i < numSpecial; i++)
      {
        int charIndex;
        for (charIndex = sRandom.nextInt(length - 1) + 1; 
          modifiedIndexes.contains(Integer.valueOf(charIndex)); charIndex = sRandom.nextInt(length - 1) + 1);
        modifiedIndexes.add(Integer.valueOf(charIndex));
        pw.setCharAt(charIndex, "!\"#$%&'()*+-,./:;<=>?@[\\]^_`{|}~".charAt(sRandom.nextInt(specialLength)));
      }
    }

    return pw.toString();
  }

  /**
   * Returns an encoded csIpmRoleDisplayName message with the role name as its argument, for
   * localisation when displayed.
   */
  static String getRoleDisplayName(String roleName)
  {
    return LocaleUtils.encodeMessage("csIpmRoleDisplayName", null, roleName);
  }

  /**
   * Reads the role table straight from the workspace into a new RoleDefinitions object.
   */
  private static RoleDefinitions getRoleDefinitions(Workspace ws)
    throws DataException
  {
    RoleDefinitions roles = new RoleDefinitions();
    try
    {
      ResultSet rset = ws.createResultSet(roles.getTableName(), null);
      // An empty table is accepted only when the AllowEmtpyUsersList environment flag is true; a
      // null result set is always rejected.
      if ((rset == null) || ((!rset.isRowPresent()) && (!SharedObjects.getEnvValueAsBoolean("AllowEmtpyUsersList", false))))
      {
        throw new DataException("!csUnableToFindRoleDefinitions");
      }
      roles.load(rset);
    }
    catch (DataException e) {
      // Every load failure, including the one thrown just above, is rethrown with a
      // csUnableToLoadTable message naming RoleDefinitions.
      String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", e.getMessage(), "RoleDefinitions");
      throw new DataException(msg);
    }
    return roles;
  }

  /**
   * Null gives false. Otherwise the group is an imaging group if it is the annotation group, the
   * supporting content group, or any name with the application prefix.
   */
  public static boolean isImagingSecurityGroup(String group) throws DataException
  {
    if (group == null) {
      return false;
    }
    return (group.equals(Config.annotationSecurityGroup())) || (group.equals(Config.supportingContentSecurityGroup())) || (group.startsWith(Config.applicationSecurityGroupPrefix()));
  }

  static boolean userDoesNotExist(String userName, Workspace ws)
    throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dName", userName);

    String userQuery = "Quser";
    // With schema consolidation enabled, the QuserSC query is used instead of Quser.
    if (EnvUtils.isSchemaConsolidationEnabled()) {
      userQuery = "QuserSC";
    }

    ResultSet rset = ws.createResultSet(userQuery, binder);

    // A null result set and an empty one both count as the user being absent.
    return (rset == null) || (rset.isEmpty());
  }

  /**
   * Ignores its argument and always returns the same fixed descriptor string.
   */
  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 155477 $";
  }
}
