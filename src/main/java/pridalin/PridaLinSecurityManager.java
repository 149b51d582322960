/*
 * Provisions security groups and roles by running content-server services in-process, each call on
 * a fresh DataBinder and without security checks, and keeps response binders in a table keyed by
 * caller-chosen tags. The OrIdentify variants make provisioning repeatable: when the add fails
 * because the group or role already exists, they fall back to a call that still registers a binder
 * under the tag. editRoleByTag depends on earlier calls: the role tag must hold a binder with
 * dRoleName in its local data, and the group tag one with a SECURITY_GROUPS result set. The add
 * and identify methods register both.
 */
package pridalin;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.util.IdcMessage;

import java.util.Enumeration;
import java.util.Hashtable;

public class PridaLinSecurityManager 
{

  private static String INDENT = "  ";
  private Workspace m_workspace;
  /**
   * Tag-to-binder registry; each register call replaces whatever the tag held, so a role tag ends
   * up holding the binder of the most recent add or edit for that role.
   */
  private Hashtable m_ObjectTable;
  
  /**
   * Constructor for the PridaLinSecurityManager class.
   */
  public PridaLinSecurityManager(Workspace ws)
  {
    super();
    m_workspace = ws;
    m_ObjectTable = new Hashtable();
  }

  public void identifySecurityGroup(String objectTag,
                                    String dGroupName) 
        throws ServiceException, DataException
  {
    // The QUERY_GROUP response binder, not just the request values, is what later lookups of
    // objectTag see; editRoleByTag reads its SECURITY_GROUPS result set.
    DataBinder d = new DataBinder();
    Service s = ServiceManager.getInitializedService(
                          "QUERY_GROUP", d, m_workspace);
    
    d.putLocal("IdcService", "QUERY_GROUP");
    d.putLocal("dGroupName", dGroupName);

    logRequest(d, "identifySecurityGroup:"+dGroupName);
    s.doUnsecuredRequestInternal( );
    logResponse(d, "identifySecurityGroup:"+dGroupName);

    registerObject(objectTag, d);
  }

    
  public void addSecurityGroupOrIdentify(String objectTag,
                                         String dGroupName,
                                         String dDescription) throws ServiceException, DataException 
  {
    String dPrivilege = "0";
    
    addSecurityGroupOrIdentify(objectTag, dGroupName, dDescription, dPrivilege);
  }
  
  public void addSecurityGroupOrIdentify(String objectTag,
                                         String dGroupName,
                                         String dDescription,
                                         String dPrivilege) throws ServiceException, DataException
  {
    try
    {
      addSecurityGroup(objectTag,
                       dGroupName, 
                       dDescription, 
                       dPrivilege);
      log("SecurityGroup was provisioned successfully: " + dGroupName);
    }
    catch(ServiceException se)
    {
      String msg = se.getMessage();
      // Only a failure whose message carries csOpssResourceAlreadyExists counts as an existing
      // group. The group is then queried and registered under objectTag, with its stored
      // description and privilege left unchanged. Every other failure propagates.
      if (msg.indexOf("csOpssResourceAlreadyExists") != -1)
      {
        identifySecurityGroup(objectTag, dGroupName);
      }
      else
      {
        throw se; // rethrow
      }        
    }
  }

  public void addSecurityGroup(String objectTag,
                               String dGroupName,
                               String dDescription) throws ServiceException, DataException {
    String dPrivilege = "0";
    addSecurityGroup(objectTag, dGroupName, dDescription, dPrivilege);
  }
  
  public void addSecurityGroup(String objectTag,
                                  String dGroupName,
                                  String dDescription,
                                  String dPrivilege) throws ServiceException, DataException {
    DataBinder d = new DataBinder();
    Service s = ServiceManager.getInitializedService(
                          "ADD_GROUP", d, m_workspace);
    
    d.putLocal("IdcService", "ADD_GROUP");
    d.putLocal("dGroupName", dGroupName);
    d.putLocal("dDescription", dDescription);
    d.putLocal("dPrivilege", dPrivilege);
    logRequest(d, "addSecurityGroup:"+dGroupName);
    s.doUnsecuredRequestInternal( );
    logResponse(d, "addSecurityGroup:"+dGroupName);

    // Registration goes through a follow-up QUERY_GROUP rather than the ADD_GROUP binder, so the
    // tag holds the same shape of data whether the group was just added or already existed.
    identifySecurityGroup(objectTag, dGroupName);
  }

  public void addRoleOrIdentify(String objectTag, String dRoleName) throws ServiceException, DataException 
  {
    try
    {
      addRole(objectTag, dRoleName);
      log("Role was provisioned successfully: " + dRoleName);
    }
    catch(ServiceException se)
    {
      String msg = se.getMessage();
      // For an existing role, the display-name edit stands in for the add, so objectTag still gets
      // a binder carrying dRoleName, which editRoleByTag needs; other failures propagate.
      if (msg.indexOf("csOpssRoleExists") != -1)
      {
        // Role already exists: register it by editing its display
        // name to an empty value.
        String dRoleDisplayName = "";
        
        editRoleDisplayNameByName(objectTag,
                                  dRoleName,
                                  dRoleDisplayName);
      }
      else
      {
        throw se; // rethrow
      }        
    }
  }

  public void addRole(String objectTag, String dRoleName) throws ServiceException, DataException 
  {
    // Uses privilege "0" and no display name.
    addRole(objectTag, dRoleName, "0", null);
  }
  
  public void addRole(String objectTag,
                      String dRoleName,
                      String dPrivilege,
                      String dRoleDisplayName) throws ServiceException, DataException {
    DataBinder d = new DataBinder();
    Service s = ServiceManager.getInitializedService(
                          "ADD_ROLE", d, m_workspace);
    
    d.putLocal("IdcService", "ADD_ROLE");
    d.putLocal("dRoleName", dRoleName);
    d.putLocal("dPrivilege", dPrivilege);
    // A null or blank display name leaves the field out of the request rather than sending an
    // empty value.
    if (dRoleDisplayName != null &&
        dRoleDisplayName.trim().length() > 0)
    {
      d.putLocal("dRoleDisplayName", dRoleDisplayName);
    }
    logRequest(d, "addRole:"+dRoleName);
    s.doUnsecuredRequestInternal( );
    logResponse(d, "addRole:"+dRoleName);

    // The ADD_ROLE binder keeps dRoleName in its local data, which is what editRoleByTag reads
    // back through the tag.
    registerObject(objectTag, d);
  }

  public void editRoleByTag(String objectTag, String groupTag, String dPrivilege) 
                                                   throws ServiceException, DataException 
  {
    // Extract role name from role data binder
    DataBinder d = (DataBinder) lookupObject(objectTag);
    String dRoleName = d.getLocal("dRoleName");
    if (dRoleName == null || dRoleName.trim().length() == 0)
    {
      throw new RuntimeException("Object found at tag is not a role: " + objectTag + "; missing dRoleName.");
    }

    // Extract group name from security group binder
    d = (DataBinder) lookupObject(groupTag);
    String dGroupName = null;

    // Extract security group name; the last row wins
    ResultSet sGroupRs = d.getResultSet("SECURITY_GROUPS");
    if (sGroupRs != null && !sGroupRs.isEmpty())
    {
      // getIndexMustExist fails if the column is absent. When several rows exist, only the last
      // row's group name survives the loop: rows g1 then g2 give g2. An empty or missing result
      // set leaves dGroupName null and triggers the exception below.
      int sGroupIndex = ResultSetUtils.getIndexMustExist(sGroupRs,"dGroupName");
      // Rewinding is needed because logResultSet, run when the group binder's response was logged,
      // leaves the cursor past the last row.
      sGroupRs.first();
      while (sGroupRs.isRowPresent())
      {
        dGroupName = sGroupRs.getStringValue(sGroupIndex);
        sGroupRs.next();
      }
    }
    if (dGroupName == null || dGroupName.trim().length() == 0)
    {
      throw new RuntimeException("Object found at group tag is not a security group: " + groupTag + "; missing dGroupName.");
    }

    // ensure role is mapped to group
    editRoleByName(objectTag, dRoleName, dGroupName, dPrivilege, null);
  }
  
  public void editRoleByName(String objectTag, 
                             String dRoleName, 
                             String dGroupName, 
                             String dPrivilege,
                             String dRoleDisplayName) throws ServiceException, DataException {
    DataBinder d = new DataBinder();
    Service s = ServiceManager.getInitializedService(
                          "EDIT_ROLE", d, m_workspace);
    
    d.putLocal("IdcService", "EDIT_ROLE");
    d.putLocal("dRoleName", dRoleName);
    d.putLocal("dGroupName", dGroupName);
    d.putLocal("dPrivilege", dPrivilege);
    if (dRoleDisplayName != null &&
        dRoleDisplayName.trim().length() > 0)
    {
      d.putLocal("dRoleDisplayName", dRoleDisplayName);
    }
    logRequest(d, "editRoleByName:"+dRoleName);
    s.doUnsecuredRequestInternal( );
    logResponse(d, "editRoleByName:"+dRoleName);

    registerObject(objectTag, d);
  }

  public void editRoleDisplayNameByName(String objectTag,
                                        String dRoleName,
                                        String dRoleDisplayName) throws ServiceException, DataException {
    // Registers the EDIT_ROLE_DISPLAY_NAME binder under objectTag; unlike addRole and
    // editRoleByName, this call always sends dRoleDisplayName, even when it is empty.
    DataBinder d = new DataBinder();
    Service s = ServiceManager.getInitializedService(
                          "EDIT_ROLE_DISPLAY_NAME", d, m_workspace);
    
    d.putLocal("IdcService", "EDIT_ROLE_DISPLAY_NAME");
    d.putLocal("dRoleName", dRoleName);
    d.putLocal("dRoleDisplayName", dRoleDisplayName);
    logRequest(d, "editRoleDisplayNameByName:"+dRoleName);
    s.doUnsecuredRequestInternal( );
    logResponse(d, "editRoleDisplayNameByName:"+dRoleName);

    registerObject(objectTag, d);
  }
    
  public void logRequest(DataBinder db, String prefix)
  {
    // Nothing is written unless verbose tracing is on; the binder dump nests local data and each
    // result set under the prefix, two spaces deeper per level.
    if (!Report.m_verbose) return;
    String service = db.getLocal("IdcService");
    log(prefix + " Request data for service: " + service);
    logDataBinder(db, prefix + INDENT);
  }

  public void logResponse(DataBinder db, String prefix)
  {
    if (!Report.m_verbose) return;
    String service = db.getLocal("IdcService");
    log(prefix + " Response data for service: " + service);
    logDataBinder(db, prefix + INDENT);
  }
  
  public void logDataBinder(DataBinder db, String prefix) 
  {
    if (db == null)
    {
      log(prefix + "** DataBinder is NULL");
      return;
    }

    // Iterate over local data
    log(prefix + "<localdata>");
    Enumeration enumKeys = db.getLocalData().keys();
    while (enumKeys.hasMoreElements()) 
    {
        String key = (String) enumKeys.nextElement();
        String value = db.getLocalData().getProperty(key);
        log(prefix + INDENT + key + ": " + value);
    }
    log(prefix + "</localdata>");

    // Iterate over all result sets
    Enumeration enumRsets = db.getResultSetList();
    while (enumRsets.hasMoreElements())
    {
      String rsName = (String) enumRsets.nextElement();
      log(prefix + "<resultset name='" + rsName + "'>");
      logResultSet(db.getResultSet(rsName), prefix + INDENT);
      log(prefix + "</resultset>");
    }

  }

  public void logResultSet(ResultSet rs, String prefix)
  {
    if (rs == null)
    {
      log(prefix + "** DataResultSet is NULL");
      return;
    }

    // Moves the cursor to the end of the set; callers reading it afterwards must call first()
    // again.
    rs.first();
    while (rs.isRowPresent())
    {
        FieldInfo fi = new FieldInfo();
        int numFields = rs.getNumFields();
        for (int i = 0; i < numFields; i++)
        {
            rs.getIndexFieldInfo(i, fi);
            String key = fi.m_name;
            String value = rs.getStringValue(i);
            log(prefix + INDENT + key + ": " + value);
        }

        // Get next row
        rs.next();
    }
  }
  
  public void log(String message)
  {
    Report.trace("pridalin", message, null);
  }
  private void registerObject(String tag, Object obj)
  {
    if (obj == null)
    {
      // A null object is reported and not stored, so any earlier entry under the tag stays.
      Report.error(null,
                   null,
                   new IdcMessage("csPridaLinObjectCouldNotBeRegistered", new Object[]
                                  { tag }));
      return;
    }
    m_ObjectTable.put(tag, obj);
  }

  protected Object lookupObject(String tag)
  {
    Object obj = m_ObjectTable.get(tag);
    if (obj == null)
    {
      // An unknown tag is reported through Report.error and yields null rather than an exception.
      Report.error(null,
                   null,
                   new IdcMessage("csPridaLinObjectUnknown", new Object[]
                                  { tag }));
      return null;
    }
    
    return obj;
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 145494 $";
  }

}
