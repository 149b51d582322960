/* Stand-in of the host server core: builds the SQL clauses that limit a query to what a user may see. */
package zendatra.server;

import zendatra.common.IdcStringBuilder;

public class DocumentAccessSecurity
{
  /** Joins the next element to what the clause holds with the conjunction (AND, OR). */
  public void buildClauseConjunction(String clauseType, String conjunction, IdcStringBuilder clause)
  {
    if (clause.length() > 0)
    {
      clause.append(' ').append(conjunction).append(' ');
    }
  }

  /** Appends "field op 'value'"; a LIKE looks for the value anywhere, unless it is a prefix match. */
  public void buildClauseElement(String clauseType, String field, String op, String value,
    boolean isPrefix, IdcStringBuilder clause)
  {
    String v = value.replace("'", "''");
    if (op.trim().equalsIgnoreCase("like"))
    {
      v = (isPrefix ? "" : "%") + v + "%";
    }
    clause.append(field).append(' ').append(op.trim()).append(" '").append(v).append('\'');
  }

  public Service m_service;
  public zendatra.data.DataBinder m_binder;
  public zendatra.data.ResultSet m_rset;
  public int m_desiredPriv;
  public int m_userPriv;
  public String m_group;
  public String m_account;
  public boolean m_accountAvailable;
  /** Document field names mapped to the names the rows use, when they differ. */
  public java.util.Map m_fieldNameMap;

  /**
   * The entity (access list) fields of EntitySecurityFields (field, type, symbol) that are metadata
   * fields; none unless entity security is on (UseEntitySecurity).
   */
  public java.util.List<EntityValue> createEntityList()
  {
    java.util.List<EntityValue> list = new java.util.ArrayList<>();
    zendatra.data.DataResultSet fields = zendatra.shared.SharedObjects.getTable("EntitySecurityFields");
    for (boolean more = isUseEntitySecurityForRequest() && fields != null && fields.first(); more; more = fields.next())
    {
      String field = fields.getStringValueByName("field");
      if (zendatra.shared.MetaFieldUtils.hasDocMetaDef(field))
      {
        EntityValue value = new EntityValue(field, fields.getStringValueByName("type"), fields.getStringValueByName("symbol"));
        value.m_clauseField = field;
        list.add(value);
      }
    }
    return list;
  }

  public java.util.List<EntityValue> createEntityList(boolean isAll)
  {
    return createEntityList();
  }

  /** Fills each entity value's list from the binder, else from the row. */
  public void populateEntityList(java.util.List<EntityValue> list, zendatra.data.DataBinder binder,
    zendatra.data.ResultSet rset, boolean isAll, boolean isPrefix)
  {
    m_rset = rset;
    for (EntityValue value : list)
    {
      String str = (binder != null) ? binder.getAllowMissing(value.m_field)
        : (rset == null ? null : rset.getStringValueByName(value.m_field));
      value.m_entityListStr = (str == null) ? "" : str;
    }
  }

  public boolean hasEntityFieldsChanged(String oldList, String newList)
  {
    return !java.util.Objects.equals(oldList == null ? "" : oldList, newList == null ? "" : newList);
  }

  /**
   * Whether the user holds the privilege through one of the non-empty lists, as the
   * hasEntityPrivilege filters answer; with no such list (or for an admin) the group decides.
   */
  public boolean hasEntityPrivilege(String user, java.util.List<EntityValue> list, int priv)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    zendatra.shared.UserData userData = (m_service != null && m_service.getUserData() != null
      && m_service.getUserData().m_name.equals(user)) ? m_service.getUserData() : zendatra.host.Host.getUser(user);
    boolean hasList = false;
    for (EntityValue value : list)
    {
      if (value.m_entityListStr == null || value.m_entityListStr.isEmpty()
        || zendatra.shared.SecurityUtils.isUserOfRole(userData, "admin"))
      {
        continue;
      }
      hasList = true;
      zendatra.common.ExecutionContext cxt = fireEntityFilter("hasEntityPrivilege", userData, value,
        "PrivilegeString", privilegeString(priv));
      if (Boolean.TRUE.equals(cxt.getReturnValue()))
      {
        return true;
      }
    }
    return !hasList;
  }

  /** The letters of a privilege as access lists write them: r, rw, rwd, rwda. */
  static String privilegeString(int priv)
  {
    return (priv >= 8) ? "rwda" : (priv >= 4) ? "rwd" : (priv >= 2) ? "rw" : "r";
  }

  /** Fires the entity event for the user and entity value, with the cached values given (name, value, ...). */
  zendatra.common.ExecutionContext fireEntityFilter(String event, zendatra.shared.UserData user, EntityValue value,
    Object... cached) throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    zendatra.common.ExecutionContext cxt = new zendatra.common.ExecutionContextAdaptor();
    cxt.setCachedObject("EntityUserData", user);
    cxt.setCachedObject("EntityValue", value);
    cxt.setCachedObject("DocumentAccessSecurity", this);
    for (int i = 0; i < cached.length; i += 2)
    {
      cxt.setCachedObject((String) cached[i], cached[i + 1]);
    }
    zendatra.data.DataBinder binder = (m_binder != null) ? m_binder : new zendatra.data.DataBinder();
    zendatra.shared.PluginFilters.filter(event, IdcExtendedLoader.m_systemWorkspace, binder, cxt);
    return cxt;
  }

  /**
   * What the entity lists of the row (else of the binder) leave of the group privilege: the
   * determineBestEntityPrivilege filters compute the user's privilege from each non-empty list;
   * an admin, and a document without lists, keep the group privilege.
   */
  int applyEntityPrivilege(Service service, zendatra.data.DataBinder binder, zendatra.data.ResultSet rset, int priv)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    zendatra.shared.UserData user = service.getUserData();
    if (zendatra.shared.SecurityUtils.isUserOfRole(user, "admin"))
    {
      return priv;
    }
    boolean isRow = rset != null && rset.isRowPresent();
    java.util.List<EntityValue> list = createEntityList();
    populateEntityList(list, isRow ? null : binder, isRow ? rset : null, false, false);
    String entityPriv = null;
    for (EntityValue value : list)
    {
      if (!value.m_entityListStr.isEmpty())
      {
        Object computed = fireEntityFilter("determineBestEntityPrivilege", user, value, "CurrentPrivilege",
          (entityPriv == null) ? "0" : entityPriv).getReturnValue();
        entityPriv = (computed == null) ? entityPriv : computed.toString();
      }
    }
    return (entityPriv == null) ? priv : priv & zendatra.common.NumberUtils.parseInteger(entityPriv, 0);
  }

  public boolean isUseEntitySecurityForRequest()
  {
    return zendatra.shared.SecurityUtils.m_useEntitySecurity;
  }

  public int determineBestPrivilege() throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    return zendatra.shared.SecurityUtils.determineGroupPrivilege(m_service.getUserData(), m_group);
  }

  String fieldName(String name)
  {
    Object mapped = (m_fieldNameMap == null) ? null : m_fieldNameMap.get(name);
    return (mapped == null) ? name : mapped.toString();
  }

  /**
   * The user's privilege on the security group of the row, else of the binder; a service the
   * server's own code runs with no user runs as the system's user, an admin.
   */
  public int determineBestPrivilege(Service service, zendatra.data.DataBinder binder, zendatra.data.ResultSet rset)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    if (service.getUserData() == null)
    {
      return 15;
    }
    String group = (rset != null && rset.isRowPresent()) ? rset.getStringValueByName("dSecurityGroup")
      : binder.getAllowMissing("dSecurityGroup");
    if (group == null)
    {
      group = (rset != null && rset.isRowPresent()) ? rset.getStringValueByName(fieldName("dSecurityGroup"))
        : binder.getAllowMissing(fieldName("dSecurityGroup"));
    }
    // the skipAccessSecurityCheck filters, seeing the check (DocumentAccessSecurity: its group, row and
    // the user's privilege), may set the privilege
    DocumentAccessSecurity check = new DocumentAccessSecurity();
    check.m_service = service;
    check.m_rset = rset;
    check.m_group = group;
    check.m_userPriv = zendatra.shared.SecurityUtils.determineGroupPrivilege(service.getUserData(), group);
    service.setCachedObject("DocumentAccessSecurity", check);
    service.executeFilter("skipAccessSecurityCheck");
    return applyEntityPrivilege(service, binder, rset, check.m_userPriv);
  }

  public boolean checkAccess(Service service, zendatra.data.DataBinder binder, zendatra.data.ResultSet rset, int priv)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    return (determineBestPrivilege(service, binder, rset) & priv) == priv;
  }

  /** The clause that keeps the rows of the groups the user holds the privilege on; empty for an admin. */
  public String determineDocumentWhereClause(zendatra.shared.UserData user, Service service,
    zendatra.data.DataBinder binder, int priv, boolean isVerity)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    if (zendatra.shared.SecurityUtils.isUserOfRole(user, "admin"))
    {
      return "";
    }
    IdcStringBuilder clause = new IdcStringBuilder();
    for (Object group : zendatra.shared.SecurityUtils.getUserGroupsWithPrivilege(user, priv))
    {
      clause.append(clause.length() == 0 ? "" : ",").append("'" + group.toString().replace("'", "''") + "'");
    }
    return getSecurityGroupClauseField() + " IN (" + (clause.length() == 0 ? "''" : clause.toString()) + ")"
      + entityClause(user, priv);
  }

  /**
   * With entity lists: " AND (every list empty OR the user is in one)", the user's part built by
   * the buildUserClause filters for each entity the hasEntityValues filters find the user holds.
   */
  String entityClause(zendatra.shared.UserData user, int priv)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    IdcStringBuilder empty = new IdcStringBuilder();
    IdcStringBuilder match = new IdcStringBuilder();
    for (EntityValue value : createEntityList())
    {
      value.m_clauseField = fieldName(value.m_field);
      empty.append(empty.length() == 0 ? "" : " AND ").append("COALESCE(" + value.m_clauseField + ", '') = ''");
      zendatra.common.ExecutionContext cxt = fireEntityFilter("hasEntityValues", user, value);
      if (Boolean.TRUE.equals(cxt.getReturnValue()))
      {
        cxt.setCachedObject("Clause", match);
        cxt.setCachedObject("ClauseType", "sql");
        cxt.setCachedObject("Operator", "like");
        cxt.setCachedObject("PermissionString", privilegeString(priv));
        zendatra.shared.PluginFilters.filter("buildUserClause", IdcExtendedLoader.m_systemWorkspace,
          (m_binder != null) ? m_binder : new zendatra.data.DataBinder(), cxt);
      }
    }
    return (empty.length() == 0) ? "" : " AND (" + empty + (match.length() == 0 ? "" : " OR " + match) + ")";
  }

  /**
   * The revision the file parameters name (dID, else the latest of dDocName), when the service's
   * user may read it; its values go into the service's binder. Null when there is none.
   */
  public zendatra.data.DataResultSet mergeDocInfo(zendatra.data.DataBinder params, zendatra.data.Workspace ws)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    zendatra.data.DataBinder query = new zendatra.data.DataBinder();
    String id = params.getAllowMissing("dID");
    if ((id == null || id.length() == 0) && params.getAllowMissing("dDocName") != null)
    {
      query.putLocal("dDocName", params.getAllowMissing("dDocName"));
      zendatra.data.ResultSet revs = ws.createResultSet("QcontentRevisionsByName", query);
      id = (revs != null && revs.first()) ? revs.getStringValueByName("dID") : null;
    }
    if (id == null || id.length() == 0)
    {
      return null;
    }
    query.putLocal("dID", id);
    zendatra.data.ResultSet rset = ws.createResultSet("QdocInfos", query);
    if (rset == null || !rset.first())
    {
      return null;
    }
    zendatra.data.DataResultSet drset = new zendatra.data.DataResultSet();
    drset.copy(rset);
    drset.first();
    if (m_service != null)
    {
      if (!m_service.getSecurityImplementor().checkAccess(m_service, m_service.getBinder(), drset, 1))
      {
        throw new zendatra.common.ServiceException("!csDocumentNoAccess," + drset.getStringValueByName("dDocName"));
      }
      for (int i = 0; i < drset.getNumFields(); i++)
      {
        m_service.getBinder().putLocal(drset.getFieldName(i), drset.getStringValue(i));
      }
    }
    return drset;
  }

  /** The security implementor this belongs to. */
  public SecurityImplementor m_securityImpl;

  /** The columns a query's security clause names: the security group, account and access lists. */
  public String getSecurityGroupClauseField()
  {
    return fieldName("dSecurityGroup");
  }

  public String getDocAccountClauseField()
  {
    return fieldName("dDocAccount");
  }

  public String getClbraUserListClauseField()
  {
    return fieldName("xClbraUserList");
  }

  public String getClbraAliasListClauseField()
  {
    return fieldName("xClbraAliasList");
  }
}
