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

  /** Entity (access list) security is off here: the lists stay empty. */
  public java.util.List<EntityValue> createEntityList()
  {
    return new java.util.ArrayList<>();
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

  /** With no entity lists, the group privilege alone decides. */
  public boolean hasEntityPrivilege(String user, java.util.List<EntityValue> list, int priv)
  {
    return true;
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

  /** The user's privilege on the security group of the row, else of the binder. */
  public int determineBestPrivilege(Service service, zendatra.data.DataBinder binder, zendatra.data.ResultSet rset)
    throws zendatra.data.DataException, zendatra.common.ServiceException
  {
    String group = (rset != null && rset.isRowPresent()) ? rset.getStringValueByName("dSecurityGroup")
      : binder.getAllowMissing("dSecurityGroup");
    if (group == null)
    {
      group = (rset != null && rset.isRowPresent()) ? rset.getStringValueByName(fieldName("dSecurityGroup"))
        : binder.getAllowMissing(fieldName("dSecurityGroup"));
    }
    return zendatra.shared.SecurityUtils.determineGroupPrivilege(service.getUserData(), group);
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
    return fieldName("dSecurityGroup") + " IN (" + (clause.length() == 0 ? "''" : clause.toString()) + ")";
  }
}
