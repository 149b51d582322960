/*
 * Keeps a per-node registry of subjects in the system database and runs a lock-and-process cycle
 * over them. init stores the shared subject tables and node id in static fields and opens the
 * system workspace; several methods return early, or skipCheck reports true, when that workspace
 * is null. A typical pass runs touchSubject to stamp a change, then
 * checkServiceInstanceForChangeAndLock or getChangedServiceInstances to claim work for this node,
 * and finally finishHandleChange or FailedHandleChange to record the outcome. Each query method
 * releases the connection in a finally block unless a transaction is open.
 */
package zendatra.server;

import zendatra.common.IdcThreadLocalUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class DefaultSubjectLoaderImplementor implements SubjectLoader
{
  /**
   * These fields are static, so every instance shares one workspace, subject table, name map and
   * node id, and each init call replaces them for all instances.
   */
  private static Workspace m_workspace = null;
  private static Hashtable m_subjects;
  /**
   * Maps a subject name to a Boolean taken from bit 0 of dSubjectFlags;
   * registerAllSubjectsOnTenant treats true as service-instance based, and registerSubject always
   * stores false.
   */
  private static Map m_registeredSubjects;
  private static String m_nodeId;

  public DefaultSubjectLoaderImplementor()
  {
  }

  /**
   * Must run before the other methods, since they all read these static fields; the maps are kept
   * by reference, so entries added later are visible to whoever passed them in.
   */
  public void init(Hashtable subjects,Map registeredSubjects,String nodeId) throws ServiceException
  {
    m_subjects = subjects;
    m_registeredSubjects = registeredSubjects;
    m_nodeId = nodeId;
    m_workspace = WorkspaceUtils.getWorkspace("system");    //get system database
  }

  public void loadRegisteredSubjects() throws ServiceException
  {
    if ( null == m_workspace )
    {
      return;
    }
    // Load subjects from database.
    try
    {
      ResultSet rset = WorkspaceUtils.createResultSet("QallSubjectManager", null);
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      int nameIndex = drset.getFieldInfoIndex("dSubjectName");
      int flagIndex = drset.getFieldInfoIndex("dSubjectFlags");
      for (drset.first(); drset.isRowPresent(); drset.next())
      {
        String name = drset.getStringValue(nameIndex);
        String flagsStr = drset.getStringValue(flagIndex);

        if ( m_registeredSubjects.containsKey(name) )
        {
          continue;//"already registered";
        }

        // A name already in the map keeps its value; otherwise an unparsable flags string counts
        // as 0. For example, flags "3" gives 3 & 1 = 1, so true, while "2" gives false.
        long flags = NumberUtils.parseLong(flagsStr,0);
        m_registeredSubjects.put(name, (flags & 1) > 0);
      }

      //reset all unfinished subjects.
      DataBinder data = new DataBinder();
      // Runs only after the registry load has finished, with this node's id as its only local
      // parameter.
      data.putLocal("dLastActionNodeID", m_nodeId);
      WorkspaceUtils.execute("UsubjectManagerCleanUp", data);

    }
    catch (DataException ex)
    {
      // Wrapped so the caller sees a ServiceException; the finally block still releases the
      // connection.
      throw new ServiceException(ex);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  public void registerSubject(String name)
  {
    if ( null == m_workspace )
    {
      return;
    }

    try
    {
      DataBinder binder = new DataBinder();
      binder.putLocal("dSubjectName", name);
      // A subject mapped to true is deleted from the table and removed from the map first, so the
      // containsKey test below fails and the subject is inserted again with flag false; a subject
      // already mapped to false is left untouched.
      if ( m_registeredSubjects.containsKey(name) && (boolean)m_registeredSubjects.get(name))
      {
        WorkspaceUtils.execute("DsubjectManager", binder);
        m_registeredSubjects.remove(name);
      }
      // The new row gets one timestamp for both the modified and processed dates, so it starts
      // with no pending change.
      if ( !m_registeredSubjects.containsKey(name) )
      {
        Date date = new Date();
        binder.putLocal("dLastModifiedDate", LocaleUtils.formatODBC(date));
        binder.putLocal("dLastProcessedDate", LocaleUtils.formatODBC(date));
        WorkspaceUtils.execute("IsubjectManager", binder);
        m_registeredSubjects.put(name,false);
        Report.debug("subjectmanager","Register subject '"+name+"'.", null);
      }
    }
    catch (Exception ex)
    {
      // Failures are only logged, so the caller cannot tell whether the insert or delete happened.
      Report.error("system", "Failed to register subject " + name + ".", ex);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  /**
   * Returns true only when init found no system workspace.
   */
  public boolean skipCheck()
  {
    if ( null == m_workspace )
    {
      return true;
    }

    return false;
  }

  /**
   * Returns the stored dLastModifiedDate in milliseconds since the epoch, or 0 when the query
   * yields null, has no rows, or throws a DataException, which is traced rather than rethrown.
   */
  public long getLastModifiedDate(String subject)
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dSubjectName",subject);
    try
    {
      ResultSet rset = WorkspaceUtils.createResultSet("QsubjectManagerLastModifiedDate",binder);
      if ( null == rset || rset.isEmpty() )
      {
        return 0;
      }
      int modifiedDataIndex = rset.getFieldInfoIndex("dLastModifiedDate");
      return rset.getDateValue(modifiedDataIndex).getTime();
    }
    catch (DataException ex)
    {
      Report.trace("subjectmanager","Unable to get subject '"+subject+"' last modified date.",ex);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }

    return 0;
  }

  public HashMap getSubjectsModifiedDate() throws DataException
  {
    // Builds subject name to ("tenant-serviceInstance" to last modified date). For a row S, t1,
    // si2, d the result gives get("S").get("t1-si2") == d; a later row with the same three keys
    // replaces the earlier date.
    HashMap<String, HashMap<String, Date>> subjectsMod = new HashMap<String, HashMap<String, Date>>();

    try
    {
      // Load subjects from database.
      ResultSet rset = WorkspaceUtils.createResultSet("QsubjectManagerLastModifiedDate", null);

      int subjectIndex = rset.getFieldInfoIndex("dSubjectName");
      int tenantIndex = rset.getFieldInfoIndex("dTenantID");
      int serviceIndex = rset.getFieldInfoIndex("dServiceInstanceID");
      int modifiedDateIndex = rset.getFieldInfoIndex("dLastModifiedDate");
      for (rset.first(); rset.isRowPresent(); rset.next())
      {
        String subject = rset.getStringValue(subjectIndex);
        String tenantId = rset.getStringValue(tenantIndex);
        String serviceInstanceId = rset.getStringValue(serviceIndex);
        java.util.Date modifiedDate = rset.getDateValue(modifiedDateIndex);

        // get subject's entry.
        HashMap map = (HashMap)subjectsMod.get(subject);
        if ( map == null )
        {
          map = new HashMap();
          subjectsMod.put(subject, map);
        }

        map.put(tenantId+"-"+serviceInstanceId, modifiedDate);
      }
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
    return subjectsMod;
  }
  /**
   * Stamps the current time as the subject's last modified date and returns that same time in
   * milliseconds.
   */
  public long touchSubject(String name, Vector serviceInstances) throws DataException
  {
    // Modifiy the dLastModifiedDate field.
    String query = "UsubjectManagerLastModifiedDate";
    DataBinder binder = new DataBinder();
    binder.putLocal("dSubjectName",name);
    Date date = new Date();
    binder.putLocal("dLastModifiedDate",LocaleUtils.formatODBC(date));
    // With no instances, a single batch entry is keyed by subject name alone; otherwise the
    // ByServiceInstanceID query gets one entry per instance.
    if ( serviceInstances == null || serviceInstances.isEmpty() )
    {
      m_workspace.addBatch(query,binder);
    }
    else
    {
      query += "ByServiceInstanceID";

      for ( Iterator it = serviceInstances.iterator(); it.hasNext(); )
      {
        String identifier = (String)it.next();
        // Each identifier is expected in the "tenant-serviceInstance" form that
        // getSubjectsModifiedDate builds; value[0] becomes the tenant and value[1] the service
        // instance.
        String[] value = StringUtils.makeStringArrayFromSequenceEx(identifier,'-','-',32);
        binder.putLocal("dTenantID",value[0]);
        binder.putLocal("dServiceInstanceID",value[1]);
        m_workspace.addBatch(query,binder);
      }
    }
    try
    {
      // The queued entries run only here; if executeBatch throws, the DataException reaches the
      // caller after the connection release.
      m_workspace.executeBatch();
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
    return date.getTime();
  }

  public void notifyLastAction(String subject)
  {
    String query = "UsubjectManagerLastActionDate";
    DataBinder binder = new DataBinder();
    binder.putLocal("dSubjectName",subject);
    Date date = new Date();
    binder.putLocal("dLastActionDate",LocaleUtils.formatODBC(date));
    // Tenant and service instance come from the current thread's local state and are added only
    // when both are non-empty; otherwise the update is keyed by subject name and date alone.
    String tenantId = (String)IdcThreadLocalUtils.get("TL_TENANT_ID");
    String serviceInstanceId = (String)IdcThreadLocalUtils.get("TL_SERVICE_INSTANCE_ID");
    if ( tenantId != null && !tenantId.isEmpty() && serviceInstanceId != null && !serviceInstanceId.isEmpty() )
    {
      binder.putLocal("dTenantID",tenantId);
      binder.putLocal("dServiceInstanceID",serviceInstanceId);
    }
    try
    {
      WorkspaceUtils.execute(query,binder);
    }
    catch (DataException ex)
    {
      // Failures are traced and not rethrown, so the caller gets no signal.
      Report.trace(null,null,ex);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  // return: true - lock success; false - lock fail.
  public boolean checkServiceInstanceForChangeAndLock(String name, String serviceInstance, String tenant, boolean isForced)
  {
    if ( null == m_workspace )
    {
      return false;
    }

    try
    {
      // A name missing from the shared subject table counts as not registered and returns false
      // without touching the database.
      SubjectData data = (SubjectData)m_subjects.get(name);
      if ( null == data )
      {
        // Subject is not registered.
        return false;
      }

      DataBinder binder = new DataBinder();
      binder.putLocal("dSubjectName",name);
      binder.putLocal("dServiceInstanceID",serviceInstance);
      binder.putLocal("dTenantID",tenant);
      binder.putLocal("dLastActionNodeID",m_nodeId);
      Date date = new Date();
      binder.putLocal("dLastActionDate",LocaleUtils.formatODBC(date));
      // The expiry threshold is now minus the subject's timeout in milliseconds; for example, now
      // = 1,000,000 ms with m_timeout 60,000 gives 940,000 ms, sent as dLastActionExpiredDate
      // together with this node's id.
      Date expiredDate = new Date(date.getTime() - data.m_timeout);
      binder.putLocal("dLastActionExpiredDate",LocaleUtils.formatODBC(expiredDate));

      // isForced picks the forced variant; the lock counts as taken only when exactly one row was
      // updated, so zero or several updated rows both give false.
      String query = isForced ? "UsubjectManagerForcedLockByTenant" : "UsubjectManagerLockByTenant";
      long count = WorkspaceUtils.execute(query, binder);
      if ( count != 1 )
      {
        return false;
      }
      return true;
    }
    catch (DataException ex2)
    {
      Report.trace("subjectmanager", "Failed to update subject processing status.", ex2);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
    return false;
  }

  public DataResultSet getChangedServiceInstances(SubjectData data) throws DataException
  {
    if ( null == m_workspace )
    {
      return null;
    }
    try
    {
      Date date = new Date();
      DataBinder binder = new DataBinder();
      binder.putLocal("dSubjectName",data.m_name);
      binder.putLocal("dLastActionNodeID",m_nodeId);
      binder.putLocal("dLastActionDate",LocaleUtils.formatODBC(date));

      Date expiredDate = new Date(date.getTime() - data.m_timeout);
      binder.putLocal("dLastActionExpiredDate",LocaleUtils.formatODBC(expiredDate));

      long count = WorkspaceUtils.execute("UsubjectManagerLock",binder);
      if ( count <= 0 )
      {
        return null;
      }
      ResultSet rset = WorkspaceUtils.createResultSet("QsubjectManagerByLastActionNodeID",binder);

      DataResultSet drset = new DataResultSet();
      // The rows are copied before the finally block releases the connection, so the caller gets
      // the DataResultSet copy rather than the live query result; a missing workspace or zero
      // locked rows gives null instead.
      drset.copy(rset);
      return drset;
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  public void finishHandleChange(String name, long date, String serviceInstance, String tenant ) {
    DataBinder binder = new DataBinder();
    binder.putLocal("dSubjectName",name);
    // A date of -1 means now, so finishHandleChange(name, -1, null, null) stamps the current time
    // for the subject with no tenant or service filter.
    if ( date == -1 )
    {
      date = System.currentTimeMillis();
    }
    binder.putLocal("dLastProcessedDate",LocaleUtils.formatODBC(new Date(date)));

    // A null or empty service instance or tenant leaves that field out of the binder entirely.
    if ( serviceInstance != null && !serviceInstance.isEmpty() )
    {
      binder.putLocal("dServiceInstanceID",serviceInstance);
    }

    if ( tenant != null && !tenant.isEmpty() )
    {
      binder.putLocal("dTenantID",tenant);
    }
    try
    {
      WorkspaceUtils.execute("UsubjectManagerLastProcessedDate",binder);
    }
    catch (DataException ex)
    {
      // Failed to update last processed date.
      String msg = LocaleUtils.encodeMessage("csSubjectFailedToUpdateProcessedDate", null, name);
      Report.trace("subjectmanager", LocaleResources.localizeMessage(msg, null), ex);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  /**
   * Clears the last-action fields for the subject, filtered by tenant and service instance only
   * when they are non-empty; failures are traced with a localized message and not rethrown.
   */
  public void FailedHandleChange(String name, String serviceInstance, String tenant )
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dSubjectName",name);

    if ( serviceInstance != null && !serviceInstance.isEmpty() )
    {
      binder.putLocal("dServiceInstanceID",serviceInstance);
    }

    if ( tenant != null && !tenant.isEmpty() )
    {
      binder.putLocal("dTenantID",tenant);
    }
    try
    {
      WorkspaceUtils.execute("UsubjectManagerCleanLastAction",binder);
    }
    catch ( DataException ex)
    {
      // Failed to clean last action fields.
      String msg = LocaleUtils.encodeMessage("csSubjectFailedToCleanLastAction", null, name);
      Report.trace("subjectmanager", LocaleResources.localizeMessage(msg, null), ex);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  public void registerAllSubjectsOnTenant(String tenantID, String serviceInstanceID) throws DataException
  {
    try
    {
      DataBinder data = new DataBinder();
      data.putLocal("dTenantID", tenantID);
      data.putLocal("dServiceInstanceID", serviceInstanceID);

      String msg = "Register subjects [";
      // Only subjects mapped to true are inserted, each with flags "0". The batch runs whenever
      // the map is non-empty, even if no entry was true. With A true and B false, the log reads
      // "Register subjects [ A,] on tenant t1-si2.".
      if ( m_registeredSubjects != null && !m_registeredSubjects.isEmpty() )
      {
        for ( Iterator it = m_registeredSubjects.keySet().iterator(); it.hasNext(); )
        {
          String subject = (String)it.next();
          boolean isServiceInstanceBased = (boolean)m_registeredSubjects.get(subject);
          if ( isServiceInstanceBased )
          {
            data.putLocal("dSubjectName",subject);
            Date date = new Date();
            data.putLocal("dLastModifiedDate",LocaleUtils.formatODBC(date));
            data.putLocal("dLastProcessedDate",LocaleUtils.formatODBC(date));
            data.putLocal("dSubjectFlags","0");

            m_workspace.addBatch("IsubjectManager",data);

            msg += " " + subject + ",";
          }
        }
        m_workspace.executeBatch();

        msg += "] on tenant " + tenantID + "-" + serviceInstanceID + ".";
        Report.debug("subjectmanager",msg, null);
      }
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  public void unregisterAllSubjectsOnTenant(String tenantID, String serviceInstanceID) throws DataException
  {
    try
    {
      DataBinder data = new DataBinder();
      data.putLocal("dTenantID", tenantID);
      data.putLocal("dServiceInstanceID", serviceInstanceID);

      // The binder carries only tenant and service instance, so the delete is not narrowed to any
      // subject name.
      WorkspaceUtils.execute("DsubjectManagerByTenantServiceInstanceID", data);
      Report.debug("subjectmanager","Unregister all subjects on tenant " + tenantID + "-" + serviceInstanceID + ".", null);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  public void unregisterAllSubjectsOnTenants(List tenantServiceInstancesList) throws DataException
  {
    try
    {
      DataBinder data = new DataBinder();
      // Each list element must be a Properties holding dTenantID and dServiceInstanceID, or the
      // cast throws ClassCastException; all pairs are queued and run in one executeBatch.
      for ( Object tenantServiceInstance : tenantServiceInstancesList )
      {
        String tenantID = ((Properties)tenantServiceInstance).getProperty("dTenantID");
        String serviceInstanceID = ((Properties)tenantServiceInstance).getProperty("dServiceInstanceID");
        data.putLocal("dTenantID", tenantID);
        data.putLocal("dServiceInstanceID", serviceInstanceID);

        m_workspace.addBatch("DsubjectManagerByTenantServiceInstanceID", data);
      }
      m_workspace.executeBatch();
      Report.debug("subjectmanager","Unregister all subjects on tenants " + tenantServiceInstancesList + ".", null);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  public int getProcessingSubjectsCountOnTenant(String tenantID, String serviceInstanceID) throws DataException
  {
    try
    {
      DataBinder data = new DataBinder();
      data.putLocal("dTenantID",tenantID);
      data.putLocal("dServiceInstanceID",serviceInstanceID);
      ResultSet rset = WorkspaceUtils.createResultSet("QsubjectManagerProcessingCount",data);
      // Returns 0 when there is no first row; the COUNT column is read by name, and an unparsable
      // value also gives 0.
      if ( !rset.first() )
      {
        return 0;
      }
      String subjectCount = rset.getStringValueByName("COUNT");
      return NumberUtils.parseInteger(subjectCount, 0);
    }
    finally
    {
      releaseConnectionIfNotInTransaction();
    }
  }

  public void releaseConnectionIfNotInTransaction()
  {
    if ( null != m_workspace )
    {
      Map<String,String> state = new HashMap<String,String>();
      m_workspace.getConnectionState(state);
      // A missing isInTransaction entry counts as false, so the connection is released; while a
      // transaction is open the connection is kept for the rest of that transaction.
      boolean isInTransaction = ScriptUtils.convertObjectToBool((Object)state.get("isInTransaction"), false);
      if ( !isInTransaction )
      {
        // Not inside a transaction, so the connection can be released.
        m_workspace.releaseConnection();
      }
    }
  }

  /**
   * Returns a fixed version string and ignores its argument.
   */
  static public Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172821 $";
  }

}
