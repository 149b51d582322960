/*
 * Service actions that read and change extended user attributes (EUAs) stored per user and
 * application, default attribute sets, and generic extended config properties, all against the
 * "user" workspace set in init. Attribute data travels through the binder result set
 * ExtUserAttribInfo, whose AttributeInfo column holds a comma list of type, name and privilege
 * values. validateUserData fills in or checks its dUserName column before edits.
 * modifyEllaVo then turns each attribute into binder locals and runs queries
 * chosen by the action parameter and by service condition variables. Default attributes and config
 * properties share one store keyed by "key:subkey", with the default helpers setting the key and
 * delegating to the property methods, and several actions hand control on to the next handler
 * through doCodeEx.
 */
package ellavo;

import zendatra.common.EnvUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.WorkspaceUtils;
import zendatra.jdbc.JdbcManager;
import zendatra.server.IdcServiceAction;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.UserService;
import zendatra.server.UserStorage;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
* Service handler for extended user attributes, default attributes and
* extended config properties.
*/
public class EllaVoHandler extends ServiceHandler
{

  /**
   * Binder or environment key naming the privilege update mode; getEuaPrivilegeUpdateMode checks
   * the request's local value first.
   */
  public static final String EUA_PrivilegeUpdate = "EuaPrivilegeUpdate";

  /**
   * Privilege update modes: replace overwrites the stored privilege, extend ORs the new bits in,
   * and demote clears them, deleting the row once no bits remain.
   */
  static final int PRIVILEGE_REPLACE = 0;
  static final int PRIVILEGE_EXTEND = 1;
  static final int PRIVILEGE_DEMOTE = 2;

  @Override
  public void init(Service service) throws ServiceException, DataException
  {
    super.init(service);
    // Every query and execute in this handler goes to the user workspace, not to the service's
    // default one.
    m_workspace = WorkspaceUtils.getWorkspace("user");
  }



  /**
   * Requests only the security attributes unless getAllAttributes is set,
   * then runs the next loadUserAndCheckEditAllowed implementation.
   */
  public void loadUserAndCheckEditAllowed() throws ServiceException, DataException
  {
    // Defaults to false, so a request without getAllAttributes asks the next implementation to
    // load only security attributes.
    boolean getAllAttributes = DataBinderUtils.getBoolean(m_binder,
      "getAllAttributes", false);
    m_binder.putLocal("getOnlySecurityAttributes", getAllAttributes ? "0" : "1");
    m_service.doCodeEx("loadUserAndCheckEditAllowed", this);
  }

  /**
   * After loading the user, load all of the EUAs into the userdata and then
   * run the special security checking code for editing users.
   */
  public void loadUserAndCheckEditAllowedWithExtendedAttributes()
    throws DataException, ServiceException
  {
    // Runs first so that a missing dName fails fast and ExtUserAttribInfo rows carry a matching
    // dUserName before anything is loaded.
    validateUserData();

    UserService us = (UserService)m_service;
    us.retrieveUserDatabaseProfileData();

    boolean userNotExistError = false;
    if (us.m_targetUserData == null)
    {
      // The user doesn't exist.
      userNotExistError = true;
    } else if (StringUtils.convertToBool(
      m_binder.getLocal("CheckUserMustExist"), false))
    {
      // The user must exist, so check the user storage and, failing that,
      // query the database directly.
      UserData tempUserData = UserStorage.getUserData(
        us.m_targetUserData.m_name);
      // A user absent from UserStorage may still have a database row, so the Quser or QuserSC
      // query, picked by schema consolidation, decides; only an empty result counts as missing.
      if (tempUserData == null)
      {
        String userQuery =
          (!EnvUtils.isSchemaConsolidationEnabled()) ? "Quser" : "QuserSC";

        ResultSet rset = m_workspace.createResultSet(userQuery, m_binder);
        if (rset.isEmpty())
        {
          userNotExistError = true;
        }
      }
    }

    //If we've determined the user should not exist, throw an error.
    if (userNotExistError)
    {
      String msg = LocaleUtils.encodeMessage("csUserCannotBeRetrieved", null,
        m_binder.getLocal("dName"));
      throw new ServiceException(msg);
    }

    // Permission checks use the calling user's data, while us.m_targetUserData is the user being
    // edited; admins skip the attribute comparison, but only after the existence check above.
    UserData userData = us.getUserData();
    if (SecurityUtils.isUserOfRole(userData, "admin"))
    {
      // Short circuit for administrators.
      return;
    }

    // Loads the caller's attributes once; the flag stops a second load.
    if (!userData.m_hasAttributesLoaded)
    {
      us.loadAttributeData(userData);
    }

    // Stored EUAs are loaded into the target before the request's ones are merged, so the check
    // below sees stored and requested attributes together.
    us.getUserAttributes();
    EllaVoUtils.loadAllEllaVo(
      m_workspace, us.m_targetUserData);

    // Merge the attributes given in the request into the target user.
    ResultSet extUserData = m_binder.getResultSet(
      "ExtUserAttribInfo");
    String[] keys = { "AttributeInfo" };
    // Each row's AttributeInfo string is parsed and merged, and rows for different applications
    // all merge into the same target user.
    String[][] table = (extUserData == null) ? new String[0][]
      : ResultSetUtils.createStringTable(extUserData, keys);
    for (int i = 0; i < table.length; i++)
    {
      // First turn the attribute info string into a list.
      List<UserAttribInfo> attribs
        = EllaVoUtils.parseAttribInfo(table[i][0]);
      // Now merge in the attributes
      EllaVoUtils.mergeInAttributes(
        attribs, us.m_targetUserData);
    }

    // Now we can check these attributes.
    SecurityUtils.checkUserAttributes(userData, us.m_targetUserData);
  }

  /**
   * If there is no dUserName in the result set, add one.
   * Also, if the dName doesn't match the equivalent dUserName
   * , throw an error.
   * If there is no dName, throw an error
   */
  public void validateUserData() throws DataException, ServiceException
  {
    // get looks beyond local data, so dName may also come from other binder sections; null or
    // empty aborts with csNoNameProvided.
    String dName = m_binder.get("dName");

    if (dName == null || dName.length() == 0)
    {
      String msg = LocaleUtils.encodeMessage("csNoNameProvided", null);
      throw new DataException(msg);
    }

    // The cast relies on the binder holding a DataResultSet under this name.
    DataResultSet extUserData = (DataResultSet)m_binder.getResultSet("ExtUserAttribInfo");

    // If there are no external attributes, we will not do anything here.
    if (extUserData == null)
    {
      return;
    }

    FieldInfo fi = new FieldInfo();
    boolean hasField = extUserData.getFieldInfo("dUserName", fi);
    if (!hasField)
    {
      // Without a dUserName column, one is added with every row set to dName.
      ResultSetUtils.addColumnsWithDefaultValues(extUserData, null,
                                                 new String[] { dName }, new String[] { "dUserName" });

    } else
    {
      // Walks all rows: a blank name gets dName written in place, and any other name that differs
      // aborts; e.g. dName "jsmith" with a row "jdoe" throws csMismatchingNamesProvided. The
      // comparison is case-sensitive.
      extUserData.first();
      while (extUserData.isRowPresent())
      {
        String dUserName = extUserData.getStringValue(fi.m_index);

        if (dUserName == null || dUserName.length() == 0)
        {
          extUserData.setCurrentValue(fi.m_index, dName);
        } else if (!dName.equals(dUserName))
        {
          String msg = LocaleUtils.encodeMessage("csMismatchingNamesProvided", null, dName, dUserName);
          throw new DataException(msg);
        }
        extUserData.next();
      }
    }
  }


  /**
   * Adds, deletes or modifies the attributes in the ExtUserAttribInfo result set,
   * running the query given as the action's first parameter for each attribute.
   */
  public void modifyEllaVo()
    throws DataException, ServiceException
  {
    // The action's first parameter names the query run for each attribute, e.g.
    // IuserExtendedAttribute when called from addUserAttributes.
    String insertQuery = m_currentAction.getParamAt(0);
    ResultSet extUserData = m_binder.getResultSet(
      "ExtUserAttribInfo");
    // If there are no external attributes, we will not do anything here.
    if ((extUserData == null) || extUserData.isEmpty()) {
      return;
    }

    // Rows are keyed by dAttributeName when that column exists, otherwise by dUserName; either way
    // the value is written to the binder as dUserName.
    boolean hasAttributeField = extUserData.getFieldInfo(
      "dAttributeName", new FieldInfo() );
    String userNameField = (hasAttributeField)
      ? "dAttributeName"
      : "dUserName";

    String[] keys = { userNameField,
      "dApplication",
      "AttributeInfo" };
    String[][] table = ResultSetUtils.createStringTable(extUserData, keys);
    ResultSet rset = null;
    Properties tempProps = new Properties();
    // tempProps is reused across iterations; only dRoleName is set on it for the Qrole lookup.
    PropParameters roleTestParams = new PropParameters(tempProps);

    // If we want to not throw an error when deleting an attribute
    // that doesn't exist, set this to true
    boolean allowMissingAttributes = DataBinderUtils.getBoolean(
      m_binder, "allowMissingAttributes", false);

    boolean isRoleMapping = m_service.isConditionVarTrue("IsRoleMapping");

    for (int i = 0; i < table.length; i++)
    {
      String dUsername = table[i][0];
      // With role mapping the name gets the ":rolemap:" prefix and is also written to dName, e.g.
      // "editors" becomes ":rolemap:editors".
      if (isRoleMapping)
      {
        dUsername = ":rolemap:" + dUsername;
        m_binder.putLocal("dName", dUsername);
      }
      m_binder.putLocal("dUserName", dUsername);
      String dApplication = table[i][1];
      m_binder.putLocal("dApplication", dApplication);
      List<UserAttribInfo> attribs
        = EllaVoUtils.parseAttribInfo(table[i][2]);
      // Each attribute's type, name and privilege are written to binder locals that the queries
      // below read; the last values stay in the binder after the loop.
      for (UserAttribInfo attrib: attribs)
      {
        m_binder.putLocal("dAttributeType", attrib.m_attribType);
        m_binder.putLocal("dAttributeName", attrib.m_attribName);
        m_binder.putLocal("dAttributePrivilege", attrib.m_attribPrivilege+"");

        //Test to ensure we are not adding invalid roles.
        if (m_service.isConditionVarTrue("IsAddingAttributes"))
        {
          // Only role attributes are checked; a role with no Qrole row aborts the request with
          // csUnableToAddUserRole.
          if (attrib.m_attribType.equals("role"))
          {
            tempProps.put("dRoleName", attrib.m_attribName);
            ResultSet testRset = m_workspace.createResultSet("Qrole",
                                                           roleTestParams);
            if (!testRset.isRowPresent())
            {
              String msg = LocaleUtils.encodeMessage(
                                                 "csUnableToAddUserRole", null,
                                                 attrib.m_attribName);
              throw new ServiceException(msg);
            }
          }
        }
        else if (m_service.isConditionVarTrue("IsDeletingAttributes"))
        {
        //We can delete an attribute that isn't present without error.
          if (!allowMissingAttributes)
          {
            // We must check to make sure that this exists, otherwise throw
            // a service exception.
            rset = m_workspace.createResultSet(
              "QuserExtendedAttribute", m_binder);
            // When deleting without allowMissingAttributes, an attribute with no stored row aborts
            // with csExtAttributeDoesntExist.
            if (rset.isEmpty())
            {
              String[] args = new String[] { attrib.m_attribName,
                attrib.m_attribType, dApplication, dUsername };
              String msg = LocaleUtils.encodeMessage(
                                                 "csExtAttributeDoesntExist", null,
                                                 args);
              throw new ServiceException(msg);
            }
          }
        }

        // When modifying existing attributes, an attribute that already exists
        // has its privileges updated according to the privilege update mode
        // instead of being inserted again.
        boolean executeOriginalQuery = true;
        int privUpdateMode = getEuaPrivilegeUpdateMode();
        if (m_service.isConditionVarTrue("IsModifyExisting"))
        {
          // An existing row means the action's query is skipped and the privilege is updated in
          // place; with no row the action's query runs as usual, except in demote mode, where
          // nothing is written.
          rset = m_workspace.createResultSet("QuserExtendedAttribute", m_binder);
          rset.first();
          if (!rset.isEmpty())
          {
            executeOriginalQuery = false;
            int existingPrivilege = NumberUtils.parseInteger(
              rset.getStringValueByName("dAttributePrivilege"), 0);
            // An unchanged privilege needs no write, except in demote mode, where equal bits still
            // have to be cleared.
            if (existingPrivilege != attrib.m_attribPrivilege || privUpdateMode
              == PRIVILEGE_DEMOTE)
            {
              // Attributes exist.  Either replace the privileges with the new
              // values, mix the new ones in, or remove them from the existing
              // ones.  This is controlled by EuaPrivilegeUpdate in the request
              // or the environment.  If not provided, default is replace.

              boolean doUpdate = true;
              // With an existing privilege of 3: extend with 1 gives 3|1 = 3, unchanged, so no
              // update; demote with 1 gives 3 & ~1 = 2, written by UuserExtendedAttribute; demote
              // with 3 gives 0, so DuserExtendedAttribute deletes the row and no update follows.
              // Replace keeps the request's privilege already in the binder.
              if (privUpdateMode != PRIVILEGE_REPLACE)
              {
                // Mask in the privileges.
                int combinedPrivilege = existingPrivilege | attrib.m_attribPrivilege;
                //Delete the item from the db if no privileges are left
                if (privUpdateMode == PRIVILEGE_DEMOTE)
                {
                  //Remove the given privileges from the existing ones.
                  combinedPrivilege = existingPrivilege & (~attrib.m_attribPrivilege);
                  if (combinedPrivilege == 0)
                  {
                    m_workspace.execute("DuserExtendedAttribute", m_binder);
                    doUpdate = false;
                  }
                }

                // Also true when demote clears bits that were not set, e.g. 2 & ~1 = 2, so nothing
                // is written.
                if (combinedPrivilege == existingPrivilege)
                {
                  doUpdate = false;
                } else
                {
                  // Set the new value for this.
                  m_binder.putLocal(
                    "dAttributePrivilege",
                    Integer.toString(combinedPrivilege));
                }
              }
              if (doUpdate)
              {
                m_workspace.execute("UuserExtendedAttribute", m_binder);
              }
            }
          } //Else nothing to do
          // Demote never runs the action's query, so demoting an attribute the user lacks does
          // nothing.
          if (privUpdateMode == PRIVILEGE_DEMOTE)
          {
            executeOriginalQuery = false;
          }
        }

        if (executeOriginalQuery)
        {
          // Execute the query given to this action for this value.
          m_workspace.execute(insertQuery, m_binder);
        }
      }
    }
  }

  /**
   * The request's local value wins over the environment, and matching ignores case; a missing
   * value means replace, and any unrecognised text, e.g. "merge", also falls back to replace.
   */
  int getEuaPrivilegeUpdateMode()
  {
    String privilegeUpdate = m_binder.getLocal(EUA_PrivilegeUpdate);
    if (privilegeUpdate == null)
    {
      privilegeUpdate = SharedObjects.getEnvironmentValue(EUA_PrivilegeUpdate);
    }
    if (privilegeUpdate == null)
    {
      privilegeUpdate = "replace";
    }
    if (privilegeUpdate.equalsIgnoreCase("extend"))
    {
      return PRIVILEGE_EXTEND;
    }
    if (privilegeUpdate.equalsIgnoreCase("demote"))
    {
      return PRIVILEGE_DEMOTE;
    }
    return PRIVILEGE_REPLACE;
  }

  /**
   * Remove all extended user attributes for a given user. Add new ones.
   */
  public void addUserAttributes()
    throws DataException, ServiceException
  {
    // First remove all existing attributes for this user.
    validateUserData();
    // Deleting first makes the request a full replacement of the user's attributes rather than an
    // addition.
    m_workspace.execute("DallExtendedAttributesForUser", m_binder);
    // Now add the user's new extended user attributes.  To do this, just
    // reuse the modifyEllaVo method.
    String insertQuery = m_currentAction.getParamAt(0);
    // Temporarily points the action's first parameter at the insert query so
    // modifyEllaVo inserts every row, then restores the caller's value before
    // chaining to the next addUserAttributes implementation.
    m_currentAction.m_params.set(0, "IuserExtendedAttribute");
    m_service.doCode("modifyEllaVo");
    m_currentAction.m_params.set(0, insertQuery);
    m_service.doCodeEx("addUserAttributes", this);
  }

  /**
   * Get the set of attributes that apply to this user, optionally,
   * we can filter it based on the application name and/or type of attribute.
   */
  public void getUserExtendedAttributes() throws DataException, ServiceException
  {
    ResultSet rset;

    boolean isRoleMapping = m_service.isConditionVarTrue("IsRoleMapping");
    // Read from local data only; the role-mapping prefix matches the one
    // modifyEllaVo writes.
    String dUserName = m_binder.getLocal("dUserName");
    if (isRoleMapping)
    {
      dUserName = ":rolemap:" + dUserName;
    }
    // The SQL is built as text, so every binder value goes through escapeSqlLiteral before it is
    // placed in quotes.
    StringBuffer sb = new StringBuffer("SELECT * FROM UserExtendedAttributes WHERE ");
    JdbcManager manager = (JdbcManager)m_workspace.getManagerObject();
    // On Oracle and PostgreSQL the user name is compared case-insensitively through UPPER on both
    // sides; other databases use plain equality.
    if (manager.isOracle() || manager.isPostgreSQL())
    {
      sb.append("UPPER(");
      sb.append("dUserName");
      sb.append(")=UPPER('");
      sb.append(escapeSqlLiteral(dUserName));
      sb.append("')");
    } else
    {
      sb.append("dUserName");
      sb.append("='");
      sb.append(escapeSqlLiteral(dUserName));
      sb.append("'");
    }

    String[] whereClauses = { "dAttributeType",
      "dAttributeName",
      "dApplication" };

    // Each filter is added only when its local value is non-empty, e.g. dApplication "app1"
    // appends AND dApplication='app1'; an omitted filter matches every type, name or application.
    for (int k = 0; k < whereClauses.length; k++)
    {
      String curr = m_binder.getLocal(whereClauses[k]);
      if (curr != null && curr.length() > 0)
      {
        sb.append(" AND ");
        sb.append(whereClauses[k]);
        sb.append("='");
        sb.append(escapeSqlLiteral(curr));
        sb.append("'");
      }
    }

    rset = m_workspace.createResultSetSQL(sb.toString());

    // Collect the attributes of each application into one string.
    String[] keys = { "dApplication",
      "dAttributeName",
      "dAttributeType",
      "dAttributePrivilege" };
    String[][] table = ResultSetUtils.createStringTable(rset, keys);
    // Groups rows by application: rows (app1, admin, role, 15) and (app1, x, account, 1) give
    // "role,admin,15,account,x,1" for app1, in type, name, privilege order.
    HashMap appAttribs = new HashMap();
    for (int i = 0; i < table.length; i++)
    {
      //Put all attribs configured for a unique application together.
      String dApplication = table[i][0];
      String dAttributeName = table[i][1];
      String dAttributeType = table[i][2];
      String dAttributePrivilege = table[i][3];
      StringBuffer attribs = null;
      if (appAttribs.containsKey(dApplication))
      {
        attribs = (StringBuffer)appAttribs.get(dApplication);
        attribs.append(",");
      }
      else
      {
        attribs = new StringBuffer();
        appAttribs.put(dApplication, attribs);
      }
      attribs.append(
        dAttributeType + "," + dAttributeName + "," + dAttributePrivilege);
    }
    // One row per application, carrying the user name with any role-mapping prefix; row order
    // follows HashMap iteration and is not stable.
    DataResultSet extUserAttribInfo = new DataResultSet(
      new String[] {"dUserName",
                    "dApplication",
                    "AttributeInfo"});

    // Parse these attributes into a new ResultSet
    Iterator it = appAttribs.keySet().iterator();
    while (it.hasNext())
    {
      String key = (String)it.next();
      Vector v = new Vector();
      v.add(dUserName);
      v.add(key);
      v.add(appAttribs.get(key));
      extUserAttribInfo.addRow(v);
    }

    m_binder.addResultSet(
      "ExtUserAttribInfo", extUserAttribInfo);
    return;
  }

  /**
   * Doubles single quotes so a value can be placed inside a SQL string literal.
   */
  private static String escapeSqlLiteral(String value)
  {
    // Null passes through unchanged; e.g. O'Brien becomes O''Brien.
    if (value == null)
    {
      return value;
    }
    return value.replace("'", "''");
  }


  /**
   * Requires dECPropKey; a missing or empty key throws csNoECPropKeyProvided.
   */
  public void setExtendedConfigProperty()
    throws ServiceException, DataException
  {
    String key = m_binder.getLocal("dECPropKey");
    String subkey = m_binder.getLocal("dECPropSubKey");
    if (key == null || key.length() == 0)
    {
      throw new ServiceException(
        LocaleUtils.encodeMessage("csNoECPropKeyProvided", null));
    }
    else
    {
      if (subkey == null)
      {
        subkey = "";
      }
      // A null subkey counts as empty, so key "k" with no subkey and with an empty subkey both map
      // to "k:".
      m_binder.putLocal("dECPropFullKey", key + ":" + subkey);

      // Insert when no row holds the full key, otherwise update the existing one.
      ResultSet rset = m_workspace.createResultSet("QECproperty", m_binder);
      if (rset.isEmpty())
      {
        m_workspace.execute("IECproperty", m_binder);
      }
      else
      {
        m_workspace.execute("UECproperty", m_binder);
      }
    }
  }

  public void deleteExtendedConfigProperty()
    throws ServiceException, DataException
  {
    String key = m_binder.getLocal("dECPropKey");
    String subkey = m_binder.getLocal("dECPropSubKey");
    if (key == null || key.length() == 0)
    {
      throw new ServiceException(
        LocaleUtils.encodeMessage("csNoECPropKeyProvided", null));
    }
    else
    {
      if (subkey == null)
      {
        subkey = "";
      }
      m_binder.putLocal("dECPropFullKey", key + ":" + subkey);
      m_workspace.execute("DECproperty", m_binder);
    }
  }

  public void getExtendedConfigProperty()
    throws ServiceException, DataException
  {
    String key = m_binder.getLocal("dECPropKey");
    String subkey = m_binder.getLocal("dECPropSubKey");
    if (key == null || key.length() == 0)
    {
      throw new ServiceException(
        LocaleUtils.encodeMessage("csNoECPropKeyProvided", null));
    }
    else
    {
      if (subkey == null)
      {
        subkey = "";
      }
      m_binder.putLocal("dECPropFullKey", key + ":" + subkey);
      // The result set name comes from the action's first parameter; the rows are copied into a
      // DataResultSet before being added to the binder.
      String rsetName = m_currentAction.getParamAt(0);

      ResultSet rset = m_workspace.createResultSet("QECproperty", m_binder);
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      m_binder.addResultSet(rsetName, drset);
    }
  }

  public void getExtendedConfigPropertyByKey()
    throws ServiceException, DataException
  {
    String key = m_binder.getLocal("dECPropKey");
    if (key == null || key.length() == 0)
    {
      throw new ServiceException(
        LocaleUtils.encodeMessage("csNoECPropKeyProvided", null));
    }
    else
    {
      // Uses "key:%" instead of a single full key, e.g. "k:%", to cover every subkey stored under
      // k.
      m_binder.putLocal("dECPropFullKey", key + ":%");
      String rsetName = m_currentAction.getParamAt(0);

      ResultSet rset = m_workspace.createResultSet("QECpropertyByKey", m_binder);
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      m_binder.addResultSet(rsetName, drset);
    }
  }

  /**
   * Take the incoming attributes string, make sure it is well constructed,
   * then store it into the ECProperty under the default attribute key.
   */
  public void setDefaultAttributes() throws ServiceException, DataException
  {
    String defaultAccounts = m_binder.getLocal("dDefAttribs");
    // Parse to make sure the string is well constructed
    EllaVoUtils.parseAttribInfo(defaultAccounts);

    // Put the necessary items into the binder
    m_binder.putLocal("dECPropType",
      "defaults");
    m_binder.putLocal("dECPropKey",
      EllaVoUtils.getDefaultAttributeKey(m_binder));
    m_binder.putLocal("dECPropValue", defaultAccounts);

    // Set and done.
    setExtendedConfigProperty();
  }

  public void removeDefaultAttributes() throws ServiceException, DataException
  {
    m_binder.putLocal("dECPropType",
      "defaults");
    m_binder.putLocal("dECPropKey",
      EllaVoUtils.getDefaultAttributeKey(m_binder));
    deleteExtendedConfigProperty();
  }

  public void getDefaultAttributes()
    throws DataException, ServiceException
  {
    m_binder.putLocal("dECPropType",
      "defaults");
    m_binder.putLocal("dECPropKey",
      EllaVoUtils.getDefaultAttributeKey(m_binder));
    String subkey = m_binder.getLocal("dECPropSubKey");
    // Without a subkey, every default entry under the key is returned; with one, only that entry
    // is.
    if (subkey == null || subkey.length() == 0)
    {
      getExtendedConfigPropertyByKey();
    }
    else
    {
      getExtendedConfigProperty();
    }
  }

  public void cleanDefaultAttributeCache() throws DataException, ServiceException
  {
    EllaVoUtils.cleanDefaultAttributeCache();
  }

  @IdcServiceAction
  public void getEUAScheduledJobInfo()
    throws ServiceException, DataException
  {
    String jobName = m_binder.getLocal("dSjName");
    if (jobName == null || jobName.length() == 0)
    {
      IdcMessage message =
        new IdcMessage("csEUAScheduledJobNameMissing",
                       new Object[0]);
      m_service.createServiceException(message);
    }

    // Job rows come from the shared table EUAScheduledJobs, matched on its euaSjName column; the
    // current row's values are then merged into the request's local data.
    DataResultSet jobSet = SharedObjects.getTable("EUAScheduledJobs");
    int nameIndex = ResultSetUtils.getIndexMustExist(jobSet, "euaSjName");
    if (jobSet.findRow(nameIndex, jobName) == null)
    {
      IdcMessage message
        = new IdcMessage("csEUAScheduledJobNotExists",
                         new Object[] {jobName});
      m_service.createServiceException(message);
    }

    Properties jobProps = jobSet.getCurrentRowProps();
    DataBinder.mergeHashTables(m_binder.m_localData, jobProps);
  }

  @IdcServiceAction
  public void deleteOpssAllUserAttributes()
    throws ServiceException, DataException
  {
    Report.trace("ellavo",
      "Deleting all roles from multiple OPSS Policies.", null);
    // A fresh binder keeps request values out of the delete, so it targets role attributes of
    // application OPSS for all users.
    DataBinder db = new DataBinder();
    db.putLocal("dAttributeType",
      "role");
    db.putLocal("dApplication",
      "OPSS");
    m_workspace.execute("DallExtendedAttributesByApplication",db);
  }

  public void cleanMappedRoleCache() throws DataException, ServiceException
  {
    EllaVoUtils.cleanMappedRoleCache();
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 165339 $";
  }
}
