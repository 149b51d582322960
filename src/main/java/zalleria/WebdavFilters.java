/*
 * Filter hook that reads a "filterParameter" string from the execution context and does work for
 * several startup phases and for enterprise search. After config init it can append exported
 * WebDAV settings to the auth extra-config parameters and register the cookie login web filter.
 * Before cache load it hands the workspace to WebdavLocksManager and, once, moves lock records
 * from a serialized locks.hda file into database tables. After services load it starts the
 * background unlocker thread and publishes the computed WebDAV base URL. For WebDAV search
 * requests it fills in missing path and ETag columns on each result row.
 */
package zalleria;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.filter.WebFilterConfigUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class WebdavFilters
  implements FilterImplementor
{
  /**
   * The workspace, binder and context of the current doFilter call are kept in fields so the
   * helpers can reach them; each call overwrites them.
   */
  public Workspace m_workspace = null;

  public DataBinder m_binder = null;
  public ExecutionContext m_cxt = null;

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    this.m_workspace = ws;
    this.m_binder = binder;
    this.m_cxt = cxt;

    // A missing or non-String parameter matches none of the handled hooks, and 0 is returned.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if ((paramObj != null) && 
      (paramObj instanceof String)) {
      int returnCode = 0;
      String param = (String)paramObj;
      if (param.equals("extraAfterConfigInit"))
      {
        String strFilterCookies = SharedObjects.getEnvironmentValue("WebDAVEnableFilterCookie");

        // Cookie filtering defaults to on; only an explicit false value in
        // WebDAVEnableFilterCookie skips it.
        boolean enableFilterCookies = StringUtils.convertToBool(strFilterCookies, true);
        if (enableFilterCookies) {
          String config = SharedObjects.getEnvironmentValue("IdcAuthExtraConfigParams");
          ResultSet rset = SharedObjects.getTable("WebdavExportedConfigs");
          if (config == null) {
            config = "";
          }
          IdcStringBuilder sb = new IdcStringBuilder(config);
          // Each non-empty first-column value from WebdavExportedConfigs is appended, with a comma
          // only when text already exists, so an empty base with rows "x" and "y" gives "x,y".
          for (rset.first(); rset.isRowPresent(); rset.next())
          {
            String newConfig = rset.getStringValue(0);
            if ((newConfig == null) || (newConfig.length() == 0))
            {
              continue;
            }
            if (sb.length() > 0)
            {
              sb.append(",");
            }
            sb.append(newConfig);
          }

          SharedObjects.putEnvironmentValue("IdcAuthExtraConfigParams", sb.toString());

          WebFilterConfigUtils.addWebServerFilter("CookieLoginPlugin");
        }

        // When hosted in an application server, session cookies are disabled by default, but an
        // existing WebDAVDisableSessionCookie value is left as configured.
        if ((EnvUtils.isHostedInAppServer()) && 
          (SharedObjects.getEnvironmentValue("WebDAVDisableSessionCookie") == null))
        {
          SharedObjects.putEnvironmentValue("WebDAVDisableSessionCookie", "1");
        }
      }
      else if (param.equals("extraBeforeCacheLoadInit"))
      {
        // Stores the startup workspace in the lock manager's static field, then runs the one-time
        // lock migration check.
        WebdavLocksManager.m_workspace = this.m_workspace;
        checkUpdateDatabaseForComponent();
      }
      else if (param.equals("extraAfterServicesLoadInit"))
      {
        // The context is cast to IdcExtendedLoader, so this phase must be reached from the loader;
        // the unlocker starts only if it supplies a workspace.
        Workspace workspace = ((IdcExtendedLoader)cxt).getLoaderWorkspace();
        if (workspace != null)
        {
          WebdavLocksManager.WebdavUnlocker unlocker = null;
          String sweepTimeStr = SharedObjects.getEnvironmentValue("WebDAVUnlockSweepTimeMillis");
          try
          {
            // An absent or non-numeric WebDAVUnlockSweepTimeMillis makes Long.valueOf throw
            // NumberFormatException, and the unlocker is built with its default sweep time
            // instead.
            Long sweepTime = Long.valueOf(sweepTimeStr);
            unlocker = new WebdavLocksManager.WebdavUnlocker(workspace, sweepTime.longValue());
          }
          catch (NumberFormatException e)
          {
            unlocker = new WebdavLocksManager.WebdavUnlocker(workspace);
            unlocker.setName("WebDAVUnlocker");
          }
          unlocker.init();
          unlocker.start();
        }
        // The base URL include writes webdavbaseurl into the binder; copying it into the shared
        // environment makes it available beyond this binder.
        PageMerger pm = new PageMerger(binder, cxt);
        try
        {
          pm.evaluateResourceInclude("calculate_webdav_base_url");
          String webdavbaseurl = binder.getLocal("webdavbaseurl");
          SharedObjects.putEnvironmentValue("webdavbaseurl", webdavbaseurl);
        }
        catch (IOException e) {
          throw new ServiceException(e);
        }
      }
      else if (param.equals("getEnterpriseSearchResults"))
      {
        returnCode = getEnterpriseSearchResults();
      }
      return returnCode;
    }

    return 0;
  }

  private void checkUpdateDatabaseForComponent()
    throws DataException, ServiceException
  {
    // The Config row named Webdav2 records the migration level; a missing row or unparsable value
    // counts as 0, and 2 or more means migration already ran.
    ResultSet rset = this.m_workspace.createResultSetSQL("SELECT dValue FROM Config WHERE dName='Webdav2'");
    String curVersionStr = null;
    if ((rset != null) && (rset.first()))
    {
      curVersionStr = ResultSetUtils.getValue(rset, "dValue");
    }
    if (NumberUtils.parseInteger(curVersionStr, 0) >= 2)
    {
      return;
    }

    // Locks are migrated before the Config row is rewritten, so if migration throws, the level
    // stays below 2 and the migration runs again on the next start.
    migrateWebdavLocks();
    updateConfigTable();
  }

  private void migrateWebdavLocks() throws DataException, ServiceException
  {
    DataBinder data = new DataBinder(true);
    // Reads locks.hda from the webdav directory under the app-data directory into an empty binder.
    ResourceUtils.serializeDataBinder(DirectoryLocator.getAppDataDirectory() + "webdav", "locks.hda", data, false, false);

    DataResultSet locks = (DataResultSet)data.getResultSet("WebdavLocks");
    if (locks != null)
    {
      // Column indexes are looked up by name once; infos[k] matches the k-th name in this list.
      FieldInfo[] infos = ResultSetUtils.createInfoList(locks, new String[] { "id", "type", "scope", "owner", "depth", "isVirtual", "contentServerUser", "isSaved", "expirationDate", "timeout" }, true);

      locks.first();
      while (locks.isRowPresent())
      {
        String id = locks.getStringValue(infos[0].m_index);
        String type = locks.getStringValue(infos[1].m_index);
        String scope = locks.getStringValue(infos[2].m_index);
        String owner = locks.getStringValue(infos[3].m_index);
        String depth = locks.getStringValue(infos[4].m_index);
        String isVirtualStr = locks.getStringValue(infos[5].m_index);
        String contentServerUser = locks.getStringValue(infos[6].m_index);
        String isSavedStr = locks.getStringValue(infos[7].m_index);
        String expirationDate = locks.getStringValue(infos[8].m_index);
        String timeout = locks.getStringValue(infos[9].m_index);

        boolean isVirtual = StringUtils.convertToBool(isVirtualStr, false);
        boolean isSaved = StringUtils.convertToBool(isSavedStr, false);

        Map args = new HashMap();
        // The old ID passes through sha1HexEncodeHash to form lID, while the unhashed ID is kept
        // in lPath or dDocName.
        args.put("lID", WebdavLocksManager.sha1HexEncodeHash(id));
        args.put("lType", type);
        // A virtual lock's old ID becomes its path with an empty dDocName; a real lock's ID
        // becomes dDocName with an empty path.
        if (isVirtual)
        {
          args.put("lIsVirtual", "1");
          args.put("lPath", id);
          args.put("dDocName", "");
        }
        else
        {
          args.put("lIsVirtual", "0");
          args.put("dDocName", id);
          args.put("lPath", "");
        }
        args.put("lScope", scope);
        args.put("lOwner", owner);
        args.put("dUser", contentServerUser);
        args.put("lDepth", depth);

        if (isSaved)
        {
          args.put("lIsSaved", "1");
        }
        else
        {
          args.put("lIsSaved", "0");
        }
        args.put("lExpirationDate", expirationDate);
        args.put("lTimeout", timeout);

        this.m_workspace.execute("IwebdavLock", new MapParameters(args));

        locks.next();
      }

    }

    // Each association row pairs a virtual ID with a static ID and is inserted as read, without
    // hashing.
    DataResultSet associations = (DataResultSet)data.getResultSet("LockAssociations");

    if (associations != null)
    {
      FieldInfo[] infos = ResultSetUtils.createInfoList(associations, new String[] { "virtualId", "staticId" }, true);

      associations.first();
      while (associations.isRowPresent())
      {
        String virtualId = associations.getStringValue(infos[0].m_index);
        String staticId = associations.getStringValue(infos[1].m_index);

        Map args = new HashMap();
        args.put("lVirtualID", virtualId);
        args.put("lStaticID", staticId);

        this.m_workspace.execute("IwebdavLockAssociation", new MapParameters(args));

        associations.next();
      }
    }
  }

  public void updateConfigTable() throws DataException
  {
    // Deleting before inserting leaves a single Webdav2 row even when one already exists.
    this.m_workspace.executeSQL("DELETE from Config WHERE dName='Webdav2'");

    String insertSql = "INSERT INTO Config (dSection, dName, dVersion, dValue) values ('ComponentUpdate', 'Webdav2', '2011_09_12', '2')";
    this.m_workspace.executeSQL(insertSql);
  }

  public int getEnterpriseSearchResults()
    throws DataException, ServiceException
  {
    // Runs only for service requests whose binder sets IsWebdav; otherwise the results are left
    // untouched.
    if (!(this.m_cxt instanceof Service))
      return 0;
    Service service = (Service)this.m_cxt;
    if (DataBinderUtils.getBoolean(service.getBinder(), "IsWebdav", false))
    {
      DataResultSet searchResults = (DataResultSet)service.getBinder().getResultSet("SearchResults");
      if (searchResults != null)
      {
        Vector v = new IdcVector();
        FieldInfo pathField = new FieldInfo();
        // Columns already present are reused; only missing ones are collected and merged into the
        // result set, after which pathField and etagField give the indexes used below.
        if (!(searchResults.getFieldInfo("webdavPath", pathField)))
        {
          pathField.m_name = "webdavPath";
          v.addElement(pathField);
        }
        FieldInfo etagField = new FieldInfo();
        if (!(searchResults.getFieldInfo("webdavEtag", etagField)))
        {
          etagField.m_name = "webdavEtag";
          v.addElement(etagField);
        }
        if (v.size() > 0)
        {
          searchResults.mergeFieldsWithFlags(v, 2);
        }

        int dOriginalNameIndex = searchResults.getFieldInfoIndex("dOriginalName");
        int dDocNameIndex = searchResults.getFieldInfoIndex("dDocName");
        int dIDIndex = searchResults.getFieldInfoIndex("dID");
        int dInDateIndex = searchResults.getFieldInfoIndex("dInDate");
        for (searchResults.first(); searchResults.isRowPresent(); searchResults.next())
        {
          String curPath = searchResults.getStringValue(pathField.m_index);

          // A row with no path gets /core/tip/ followed by dDocName and dOriginalName, so DOC1
          // with report.pdf gives "/core/tip/DOC1/report.pdf".
          if ((curPath == null) || (curPath.length() == 0))
          {
            String docName = searchResults.getStringValue(dDocNameIndex);
            String originalName = searchResults.getStringValue(dOriginalNameIndex);
            String path = "/core/tip/" + docName + "/" + originalName;
            searchResults.setCurrentValue(pathField.m_index, path);
          }

          String curEtag = searchResults.getStringValue(etagField.m_index);

          // A missing ETag is built from the revision ID and the check-in time in milliseconds, so
          // dID 42 at millisecond 1000 gives "vault-42-1000".
          if ((curEtag == null) || (curEtag.length() == 0))
          {
            String dID = searchResults.getStringValue(dIDIndex);
            Date dInDate = searchResults.getDateValue(dInDateIndex);
            String etag = "vault-" + dID + "-" + dInDate.getTime();

            searchResults.setCurrentValue(etagField.m_index, etag);
          }
        }

      }

    }

    // Returns 0 whether or not any rows were changed.
    return 0;
  }

  public static Object idcVersionInfo(Object caller) {
    return "releaseInfo=dev,releaseRevision=$Rev: 94928 $";
  }
}
