/*
 * Answers security filter callbacks for the "role" entity type, which grants document access by
 * the user's roles. doFilter reads the callback name from the context's filterParameter and routes
 * it to one method. All inputs arrive as cached context objects, and answers go back through the
 * context return value, the cached clause builder or the binder. determineRoleEntityValues caches
 * the role list as UserRoles, which buildRoleUserClause reuses when present. buildRoleUserClause
 * caps the roles per clause with static limits that are read once from the environment and shared
 * by all instances.
 */
package roleentity;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.EntityValue;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.util.Calendar;
import java.util.Vector;

public class RoleEntityFilter implements FilterImplementor
{
  /**
   * Static state shared by all instances; m_maxRolesInSecurityClause stays 0 until
   * initMaxSecurityAttributes runs, so callers must check this flag first.
   */
  public static boolean m_isMaxSecurityAttributesInitialized = false;
  public static int m_maxSecurityAttributesByType = 50;
  public static int m_maxRolesInSecurityClause = 0;

  public RoleEntityFilter()
  {
  }

  /**
   * Filter Implementor entry point.
   *
   * @param ws Workspace to use to get extra information
   * @param binder the current data binder
   * @param cxt execution context
   * @return int status of filter
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    if (cxt == null)
    {
      return 0;
    }

    // An unknown parameter, or a non-role entity for the entity-specific calls, falls through to
    // return 0 with nothing done.
    String parameter = (String) cxt.getCachedObject("filterParameter");
    if (parameter.equals("hasEntityValues"))
    {
      determineRoleEntityValues(cxt);
    }
    else
    {
      EntityValue entity = (EntityValue) cxt.getCachedObject("EntityValue");
      if (!entity.m_type.equals("role"))
      {
        return 0;
      }

      if (parameter.equals("hasEntityPrivilege"))
      {
        hasRoleEntityPrivilege(entity, cxt);
      }
      else if (parameter.equals("buildUserClause"))
      {
        buildRoleUserClause(entity, binder, cxt);
      }
      else if (parameter.equals("determineBestEntityPrivilege"))
      {
        determineBestRoleEntityPrivilege(entity, binder, cxt);
      }
    }
    return 0;
  }

  /**
   * Caches the roles of the entity user and returns true if there are any.
   *
   */
  public void determineRoleEntityValues(ExecutionContext cxt)
  {
    UserData userData = (UserData) cxt.getCachedObject("EntityUserData");
    Vector roles = SecurityUtils.getRoleList(userData);
    int nroles = roles.size();
    // The return value is set only when the user has roles; with none the context return value is
    // left as it was.
    if (nroles > 0)
    {
      cxt.setCachedObject("UserRoles", roles);
      Boolean retValue = new Boolean(true);
      cxt.setReturnValue(retValue);
    }
    return;
  }

  /**
   * Returns true if the current user in the workspace has any one of the roles
   * assigned to the referenced entity.
   */
  public void hasRoleEntityPrivilege(EntityValue entity,
      ExecutionContext cxt)
  {
    Boolean result = new Boolean(false);
    // Entity list entries are matched as symbol, lower-cased role name, '(' and the privilege
    // string, by plain substring search.
    String entityList = entity.m_entityListStr.toLowerCase();
    String privStr = (String) cxt.getCachedObject("PrivilegeString");

    UserData userData = (UserData) cxt.getCachedObject("EntityUserData");
    Vector<UserAttribInfo> roles = SecurityUtils.getRoleList(userData);
    // Every role is checked even after a match; any match sets the result, and false is never
    // written back to the context.
    for (UserAttribInfo uai : roles)
    {
      String role = uai.m_attribName;
      String roleClause = entity.m_symbol + role.toLowerCase() + "(" +
          privStr;
      if (entityList.indexOf(roleClause) >= 0)
      {
        result = true;
      }
    }
    if (result)
    {
      cxt.setReturnValue(result);
    }
    return;
  }

  public void initMaxSecurityAttributes()
  {
    // Default value can be modified using config or environment variables
    m_maxSecurityAttributesByType = SharedObjects.
        getEnvironmentInt("MaxSecurityAttributesByType",
        m_maxSecurityAttributesByType);
    // If MaxRolesInSecurityClause is unset it defaults to the by-type limit, which itself defaults
    // to 50, so a plain setup allows 50 roles per clause.
    m_maxRolesInSecurityClause = SharedObjects.getEnvironmentInt(
        "MaxRolesInSecurityClause", m_maxSecurityAttributesByType);
    m_isMaxSecurityAttributesInitialized = true;
  }

  /**
   * Builds the user clause for a role.
   */
  public void buildRoleUserClause(EntityValue entity, DataBinder binder,
      ExecutionContext cxt)
      throws ServiceException
  {
    if (!m_isMaxSecurityAttributesInitialized)
    {
      initMaxSecurityAttributes();
    }

    IdcStringBuilder clause = (IdcStringBuilder) cxt.getCachedObject("Clause");
    String clauseType = (String) cxt.getCachedObject("ClauseType");
    String op = (String) cxt.getCachedObject("Operator");
    String permStr = (String) cxt.getCachedObject("PermissionString");
    // Reuses the list cached by determineRoleEntityValues; without it the roles are read from the
    // entity user's data.
    Vector<UserAttribInfo> roles = (Vector) cxt.getCachedObject("UserRoles");
    if (roles == null)
    {
        UserData userData = (UserData)cxt.getCachedObject("EntityUserData");
        roles = SecurityUtils.getRoleList(userData);
    }
    DocumentAccessSecurity das = (DocumentAccessSecurity)cxt.getCachedObject("DocumentAccessSecurity"); 
    int nroles = roles.size();
    // Example: 60 roles with a limit of 50 keeps the first 50 in the clause and reports the
    // remaining 10.
    if (nroles > m_maxRolesInSecurityClause)
    {
      // Log info about security attributes exceeding limit
      UserData userData = (UserData)cxt.getCachedObject("EntityUserData");
      // The environment value holds the minute, counted from the epoch, of the last log entry;
      // starting at 0 means the first overflow is always logged, later ones at most once per 1440
      // minutes, one day.
      int lastReportInMin = SharedObjects.getEnvironmentInt(
        "maxSecurityAttributesLimitReached", 0);
      Calendar rightNow = Calendar.getInstance();
      if ((rightNow.getTimeInMillis()/ 60000L) - lastReportInMin > 1440L)
      {
        IdcMessage msg = new IdcMessage(
          "csLogTooManySecurityAttributes", new Object[] { userData.m_name, 
          "Enterprise Roles" });
        Report.info(null, null, msg);
        SharedObjects.putEnvironmentValue(
          "maxSecurityAttributesLimitReached", 
          Long.toString(rightNow.getTimeInMillis()/ 60000L));
      }

      // Generate an alert about the issue
      IdcMessage msg = new IdcMessage("csAlertTooManySecurityAttributes",
        new Object[] { userData.m_name, Integer.valueOf(nroles), 
        "Enterprise Roles", Integer.valueOf(m_maxRolesInSecurityClause)});
      // Unlike the log entry above, the trace and one-time alert are issued on every overflow.
      Report.trace("alerts", null, msg);
      AlertUtils.createOneTimeAlert(msg, cxt, userData.m_name);

      // Set data to allow the UI to inform the user about the failed 
      // search also.
      binder.putLocal("IsMaxSecurityAttributesLimitReached", "true");
      String truncated = "";
      // Roles past the limit are joined with commas, e.g. indices 50 to 59 give "r50,r51,...,r59",
      // so the UI can show what was left out.
      for (int i=m_maxRolesInSecurityClause; i<nroles; ++i)
      {
        truncated += (i == m_maxRolesInSecurityClause)                   
          ? roles.elementAt(i).m_attribName 
          : "," + roles.elementAt(i).m_attribName;
      }
      binder.putLocal("TruncatedRoles", truncated); 
      // Lowers the loop bound below so only the allowed roles reach the clause.
      nroles = m_maxRolesInSecurityClause;     
    }


    for (int i = 0; i < nroles; i++)
    {
      // Each role adds an OR conjunction and then one element to the shared clause builder, so the
      // roles form alternatives.
      das.buildClauseConjunction(clauseType, "OR", clause);

      String val = null;
      // Security fields compare against symbol plus role name; other fields add '(' and the
      // permission string to match a role's entry inside an entity list.
      if (entity.m_isSecurityField)
      {
        val = entity.m_symbol + roles.elementAt(i).m_attribName;
      }
      else
      {
        val = entity.m_symbol + roles.elementAt(i).m_attribName + '(' + permStr; 
      }

      das.buildClauseElement(clauseType, entity.m_clauseField, op, val, false,
          clause);
    }
    return;
  }

  /**
   * Determines the highest permission level the user has for the passed in
   * entity. This only considers the roles.
   */
  public void determineBestRoleEntityPrivilege(EntityValue entity,
      DataBinder binder, ExecutionContext cxt)
  {
    UserData userData = (UserData) cxt.getCachedObject("EntityUserData");
    Vector<UserAttribInfo> roles = SecurityUtils.getRoleList(userData);
    String entityStr = entity.m_entityListStr.toLowerCase();
    // Starts from the privilege that earlier callers passed in, 0 if missing or unparsable, and
    // ORs in bits from each matching role entry.
    int currentPriv = NumberUtils.parseInteger((String) cxt.
        getCachedObject("CurrentPrivilege"), 0);

    for (UserAttribInfo role : roles)
    {
      String roleName = role.m_attribName;
      String clause = entity.m_symbol + roleName.toLowerCase() + "(";
      int index = entityStr.indexOf(clause);

      // Go through each permission to see what is given.
      while (index >= 0)
      {
        index += clause.length();
        // Letters between '(' and the next ')' are the granted privileges; an entry with no
        // closing ')' adds nothing.
        int endIndex = entityStr.indexOf(")", index);
        if (endIndex >= 0)
        {
          String priv = entityStr.substring(index, endIndex);
          for (int i = 0; i < priv.length(); i++)
          {
            char c = priv.charAt(i);
            // Example: an entry "(rwh)" adds 1, 2 and 0x100, giving 0x103 (259) from a start of 0;
            // unknown letters are ignored.
            switch (c)
            {
            case 'r':
              currentPriv |= 1;
              break;
            case 'w':
              currentPriv |= 2;
              break;
            case 'd':
              currentPriv |= 4;
              break;
            case 'h':
              currentPriv |= 0x100;
              break;
            case 'a':
              currentPriv |= 8;
              break;
            case 's':
              currentPriv |= 0x40;
              break;
            case 't':
              currentPriv |= 0x80;
              break;
            default:
              break;
            }
          }
        }
        // Searches on from just past the privilege letters for the next occurrence of the same
        // role entry.
        index = entityStr.indexOf(clause, index);
      }
    }
    // The combined bits are returned as a decimal string.
    cxt.setReturnValue("" + currentPriv);
    return;
  }

  /**
   *
   * @return what version of the code we currently are
   */
  public static Object idcVersionInfo(Object gObj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 134824 $";
  }
}
