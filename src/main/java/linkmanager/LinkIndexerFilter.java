/*
 * Keeps managed link records in step with indexer events. doFilter returns at once when the
 * request binder reports isSuccess false; otherwise it stores the workspace, binder and context
 * and dispatches on the cached filterParameter. A web change adds or deletes a document's links by
 * running a link service on a binder of its own, and the end of a rebuild runs a dated workspace
 * query stamped with the rebuild's start time. The StartTime object cached on the indexer context
 * during the rebuild ties the two steps together and is also passed on to each service run.
 */
package linkmanager;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.indexer.IndexerState;
import zendatra.indexer.WebChange;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.Properties;

/**
 * Filter implementation on indexer events to maintain the managed links.
 */
public class LinkIndexerFilter implements FilterImplementor
{
  /**
   * Database connection to be used by all database queries.
   */
  protected Workspace m_workspace;

  /**
   * The binder for a given work object.
   */
  protected DataBinder m_binder;

  /**
   * The exectution context for a given work object.
   */
  protected ExecutionContext m_cxt;

  /**
   * True if doing a rebuild.
   */
  protected boolean m_isRebuild = false;


  /**
   * @see zendatra.shared.FilterImplementor#doFilter(zendatra.data.Workspace, zendatra.data.DataBinder, zendatra.common.ExecutionContext)
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // If the execution of the service was not successful, then bail
    // out right away.
    if (binder != null)
    {
      // The success check applies only when a binder is passed.
      boolean isSuccess = DataBinderUtils.getBoolean(binder, "isSuccess", false);
      if (!isSuccess)
      {
        return 0;
      }
    }

    init(ws, binder, cxt);

    // Handle the various types of filters that are called by indexer events.
    String param = (String)cxt.getCachedObject("filterParameter");
    // Any other filter parameter is ignored, and the filter still returns 0.
    if (param.equals("afterLoadRecordWebChange"))
    {
      handleWebChange();
    }
    else if (param.equals("finishRebuild"))
    {
      finishRebuild();
    }

    return 0;
  }

  /**
   * Initialize internal members.
   *
   * @param ws
   * @param binder
   * @param cxt
   */
  protected void init(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws ServiceException
  {
    m_workspace = ws;
    m_binder = binder;
    m_cxt = cxt;
  }

  /**
   * Handle addition/deletion of weblayout changes for a resource file.
   */
  protected void handleWebChange()
    throws DataException, ServiceException
  {
    IndexerState state = (IndexerState)m_cxt.getCachedObject("IndexerState");
    // During a rebuild, the LkDisableOnRebuild setting skips link maintenance altogether, and the
    // first change seen records the rebuild start time only once.
    if (state.isRebuild())
    {
      m_isRebuild = true;
      boolean isDisabled = SharedObjects.getEnvValueAsBoolean(
          "LkDisableOnRebuild", false);
      if (isDisabled)
      {
        return;
      }

      Object obj = m_cxt.getCachedObject("StartTime");
      if (obj == null)
      {
        m_cxt.setCachedObject("StartTime", new Date());
      }
    }

    WebChange webChange = (WebChange)m_cxt.getCachedObject("WebChange");
    Properties pairs = (Properties)m_cxt.getCachedObject("Pairs");

    // '+' marks an added weblayout file and '-' a removed one; all other change codes are ignored.
    switch (webChange.m_change)
    {
    case '+':
      addChange(pairs);
      break;

    case '-':
      deleteChange(pairs);
      break;

    default:
      break;
    }
  }

  /**
   * Add a record to managedLinks for a web addition.
   * @param pairs
   */
  protected void addChange(Properties pairs)
    throws DataException, ServiceException
  {
    String serviceName = "ADD_MANAGED_DOCLINKS";
    // Outside a rebuild, an addition always runs ADD_MANAGED_DOCLINKS.
    if (m_isRebuild)
    {
      boolean isReExtract = SharedObjects.getEnvValueAsBoolean(
          "LkReExtractOnRebuild", true);
      // Only optimize for the release case
      if (!isReExtract)
      {
        DataResultSet rset = (DataResultSet)m_binder.getResultSet("DOC_INFO");
        if (rset != null)
        {
          DataResultSet drset = rset.shallowClone();
          drset.first();
          String releaseState = ResultSetUtils.getValue(drset, "dReleaseState");
          String status = ResultSetUtils.getValue(drset, "dStatus");
          // With LkReExtractOnRebuild turned off, a document whose first DOC_INFO row has
          // dReleaseState Y and dStatus RELEASED goes through REFRESH_MANAGED_DOCLINKS instead of
          // ADD_MANAGED_DOCLINKS.
          if (releaseState.equals("Y") && status.equals("RELEASED"))
          {
            serviceName = "REFRESH_MANAGED_DOCLINKS";
          }
        }
      }
    }
    executeService(serviceName, pairs );
  }

  /**
   * Delete a record from managedLinks for a web deletion.
   * @param pairs
   */
  protected void deleteChange(Properties pairs)
    throws DataException, ServiceException
  {
    executeService("DELETE_MANAGED_DOCLINKS", pairs );
  }

  /**
   * Create and execute a service.
   *
   * @param command name of service to execute
   * @param pairs dynamic data properties to use
   * @throws DataException
   */
  protected void executeService( String command, Properties pairs )
    throws DataException, ServiceException
  {
    // Use a binder that has the secure environment
    DataBinder binder = new DataBinder(SharedObjects.getSecureEnvironment());

    // Copy binder date format
    binder.m_blDateFormat = m_binder.m_blDateFormat;

    // Copy mandatory fields into binder and then merge dynamic data
    binder.merge(m_binder);
    // The request binder is merged first, and a copy of the indexer pairs then becomes the local
    // data the service reads.
    binder.setLocalData((Properties)pairs.clone());

    // The named service is looked up, created on the filter's workspace and given its handlers
    // before any action runs.
    ServiceData serviceData = ServiceManager.getService(command);
    Service service = ServiceManager.createService(
       serviceData.m_classID, m_workspace, null, binder, serviceData);
    service.createHandlersForService();
    service.initHandlers();
    service.initDelegatedObjects();
    copyCachedObjects(service);

    // Perform the actions
    boolean isError = false;
    // A failing service is traced rather than rethrown, so the indexer event carries on, and
    // cleanUp still runs with the error flag set.
    try
    {
      service.preActions();
      service.doActions();
      service.postActions();
    }
    catch (Exception e)
    {
      Report.trace("linkmanager", "Unable to execute service "
          + command + " with indexer info pairs=" + pairs, e);
      isError = true;
      return;
    }
    finally
    {
      service.cleanUp(isError);
    }
  }

  /**
   * Copy cached information to the service from this filter.
   * @param cxt ExecutionContext instance
   */
  protected void copyCachedObjects(ExecutionContext cxt)
  {
    // StartTime and UserDateFormat are copied only when present, while IsRebuild is always passed
    // as the string true or false.
    String[] keys = { "StartTime", "UserDateFormat" };
    for(int i = 0; i < keys.length; i++)
    {
      String key = keys[i];
      Object obj = m_cxt.getCachedObject(key);
      if (obj != null)
      {
        cxt.setCachedObject(key, obj);
      }
    }
    cxt.setCachedObject("IsRebuild", ""+m_isRebuild);
  }

  /**
   * At the end of a rebuild, run the DmanagedLinksDated query with the
   * time the rebuild started.
   */
  public void finishRebuild()
  {
    boolean isDisabled = SharedObjects.getEnvValueAsBoolean("LkDisableOnRebuild", false);
    if (isDisabled)
    {
      return;
    }

    // Use the rebuild start time, or now if it is not known.
    Date dte = (Date)m_cxt.getCachedObject("StartTime");
    if (dte == null)
    {
      dte = new Date();
    }
    String dStr = LocaleUtils.formatODBC(dte);
    Properties props = new Properties();
    props.put("dLkUpdateTs", dStr);
    PropParameters params = new PropParameters(props);

    try
    {
      // Only execute the call if the rebuild was not a fast rebuild.
      IndexerState state = (IndexerState)m_cxt.getCachedObject("IndexerState");
      String fastRebuildStr = state.getStateValue("fastRebuild");
      boolean isFastRebuild = StringUtils.convertToBool(fastRebuildStr, false);
      // A fast rebuild skips the dated query, and a data error from the query is only traced.
      if (!isFastRebuild)
      {
        m_workspace.execute("DmanagedLinksDated", params);
      }
    }
    catch (DataException e)
    {
      Report.trace("linkmanager", null, e);
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 122357 $";
  }
}
