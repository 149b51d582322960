/*
 * Records, lists and removes pages that users mark for publishing, keeping one .hda data file per
 * site in the publish info directory. Each service method first reserves the site's SiteInfo (for
 * writing to change it, for reading to list it) and checks node security. It then enters the
 * static m_publishSyncObject monitor and reserves the directory before loading the site's file
 * into a fresh DataBinder. Marking appends a row with a new page id and writes the file back;
 * clearing deletes rows by id and writes only on change; listing copies the rows into the request
 * binder. The site is released in an outer finally and the directory in an inner one, so both are
 * freed even when a step throws.
 */
package jalvivex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.resource.ResourceUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SSPublishServiceHandler extends SSSearchServiceHandler
{
  public static final String SS_PUBLISH_INFO_RESULT_SET = "PublishInfo";
  /**
   * Column order is fixed: ssPublishThisPage fills a new row by position, with index 0 the page id
   * and index 3 the publish time, so reordering this array would misplace values.
   */
  public static final String[] SS_PUBLISH_INFO_FIELDS   = {
    "ssPageId", "siteRelativeUrl", "queryString", "publishTime" };

  /**
   * Static, so one monitor is shared by every handler instance. It keeps the load, change and save
   * of a publish info file from interleaving between threads, even when they work on different
   * sites.
   */
  protected static final Object m_publishSyncObject = new Object();

  public void ssPublishThisPage() throws ServiceException, DataException
  {
    String nodeId = SSCommon.getRequiredLocal(m_binder, "nodeId");
    boolean isSecondaryPage = StringUtils.convertToBool(
      m_binder.getLocal("isSecondaryPage"), false);
    String docId = m_binder.getLocal("docId");
    String queryString = m_binder.getLocal("queryString");
    // A leading "?" is stripped so only the parameters are stored, e.g. "?a=1&b=2" becomes
    // "a=1&b=2".
    if (((queryString != null) && (queryString.startsWith("?"))))
    {
        queryString = queryString.substring(1);
    }
    // Taken before any lock is obtained, so the stored time is when this request started
    // processing, not when the file was written.
    String publishTime = LocaleUtils.formatODBC(new Date());

    // get SiteInfo
    SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(true);
    try
    {
      // verify user permission (write)
      verifyNodeSecurity(getNode(siteInfo, nodeId), 2);

      // verify site allows page marking for publishing
      boolean allowSitePublishMarking = StringUtils.convertToBool(
        getSiteProperty(siteInfo.m_siteId, "siteAllowPagePublishMarking", false), false);
      // The site property is read with a default of false, so a site that never set it rejects
      // marking.
      if (!allowSitePublishMarking)
      {
        // entering here means this site does not allow marking of pages for publishing
        String errMsg = LocaleUtils.encodeMessage("csSSSitePublishMarkingNotAllowed", null);
        throw new ServiceException(errMsg);
      }

      // get the SiteRelativePublishUrl for this page
      String siteRelativeUrl = getSiteRelativePublishUrl(siteInfo.m_siteId, nodeId,
        isSecondaryPage, true);

      // for a secondary page associated with an existing doc name, use the
      // friendly URL computed for that doc name instead
      if (isSecondaryPage && (( docId != null) && (docId.trim().length() != 0)))
      {
        // The URL is replaced only when the friendly docId resolves to a name that has a latest
        // document ID; otherwise the node's secondary-page URL is kept.
        String docName = SSCommon.getDocNameFromFriendlyName(m_service, m_binder, docId);
        if (null != SSCommon.getLatestDocumentID(m_workspace, docName))
        {
            siteRelativeUrl = computeFriendlyUrlForDocName(docName, siteInfo.m_siteId,
              nodeId, nodeId);
        }
      }

      // synchronize on m_publishSyncObject
      synchronized (m_publishSyncObject)
      {
        String publishInfoDir = SSCommon.getPublishInfoDir();
        // Reserved inside the monitor and released in the finally below, so the directory is held
        // only while the file is read and rewritten.
        FileUtils.reserveDirectory(publishInfoDir);
        try
        {
          // serialize DataBinder from a hda file into DataBinder object
          DataBinder binder = new DataBinder();
          String publishInfoFileName = getPublishInfoFileName(siteInfo.m_siteId);
          ResourceUtils.serializeDataBinder(publishInfoDir, publishInfoFileName, binder,
            false, false);
          DataResultSet drset = (DataResultSet)binder.getResultSet(SS_PUBLISH_INFO_RESULT_SET);
          // When the file has no PublishInfo set yet, as for a site's first marked page, an empty
          // one with the four columns is created and added.
          if (drset == null)
          {
            drset = new DataResultSet(SS_PUBLISH_INFO_FIELDS);
            binder.addResultSet(SS_PUBLISH_INFO_RESULT_SET, drset);
          }

          // get/increment nextPageId value
          long nextPageId = NumberUtils.parseLong(
            binder.getLocal("nextPageId"), 1L);
          Vector row = drset.createEmptyRow();
          row.setElementAt("" + nextPageId, 0);      // nextPageId
          row.setElementAt(siteRelativeUrl, 1);      // siteRelativeUrl
          // When no query string was sent, the column keeps the empty row's default value.
          if (queryString != null)
            row.setElementAt(queryString, 2);        // queryString
          row.setElementAt(publishTime, 3);          // publishTime

          // add row with copied information to resultSet and update indexing information
          drset.addRow(row);
          // Returns the new id to the caller through the request binder.
          m_binder.putLocal("ssPageId",""+nextPageId);
          // The file stores the id after the one just used. With no stored nextPageId the parse
          // defaults to 1, so a site's first marked page gets 1 and the file then holds 2. The
          // read and increment both happen under the monitor, so ids within a site's file are not
          // handed out twice.
          binder.putLocal("nextPageId", ""+(nextPageId+1));

          // serialize binder
          ResourceUtils.serializeDataBinder(publishInfoDir, publishInfoFileName, binder,
            true, false);
        }
        catch (Exception ex)
        {
          // Read or write failures are dumped and reported to the caller as a ServiceException.
          SystemUtils.dumpException(null, ex);
          throw new ServiceException(ex.toString());
        }
        finally
        {
          FileUtils.releaseDirectory(publishInfoDir);
        }
      }
    }
    finally
    {
      // unlock the site for writing
      releaseSiteInfo(siteInfo, true);
    }
  }


  public void ssGetPublishPages() throws ServiceException
  {
    // get SiteInfo
    SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(false);
    // Read permission is checked on the hierarchy root, so the listing covers the whole site
    // rather than one node.
    try
    {
      // verify user permission (read)
      verifyNodeSecurity(getHierarchyRootNode(siteInfo), 1);

      // synchronize on m_publishSyncObject
      synchronized (m_publishSyncObject)
      {
        String publishInfoDir = SSCommon.getPublishInfoDir();
        FileUtils.reserveDirectory(publishInfoDir);
        try
        {
          // serialize DataBinder from a hda file into DataBinder object
          DataBinder binder = new DataBinder();
          String publishInfoFileName = getPublishInfoFileName(siteInfo.m_siteId);
          ResourceUtils.serializeDataBinder(publishInfoDir, publishInfoFileName, binder,
            false, false);
          DataResultSet drset = (DataResultSet)binder.getResultSet(SS_PUBLISH_INFO_RESULT_SET);
          // When the site has no file or no marked rows, SSUserMarkedPages is not added to the
          // response at all.
          if (drset != null)
          {
            if (!drset.isEmpty())
            {
              // even though we are only reading information here, copy the resultSet so
              // that caller can iterate over the DataResultSet, even if another thread adds
              // a row in the original DataResultSet object
              DataResultSet publishedPagesResultSet = new DataResultSet();
              publishedPagesResultSet.copy(drset);

              m_binder.addResultSet("SSUserMarkedPages", publishedPagesResultSet);
            }
          }
        }
        catch (Exception ex)
        {
          SystemUtils.dumpException(null, ex);
        }
        finally
        {
          FileUtils.releaseDirectory(publishInfoDir);
        }
      }
    }
    finally
    {
      // unlock the site for reading
      releaseSiteInfo(siteInfo, false);
    }
  }


  public void ssClearPublishPages() throws ServiceException
  {
    // get SiteInfo
    SSHierarchyServiceHandler.SiteInfo siteInfo = reserveSiteInfo(true);
    try
    {
      // verify user permission (write)
      verifyNodeSecurity(getHierarchyRootNode(siteInfo), 2);

      // identify pageIds present in passed result set and put into a hashmap
      Map pageIdMap = new HashMap();
      // Ids to delete come from the request's PageIds result set, read through its ssPageId
      // column.
      ResultSet rset = m_binder.getResultSet("PageIds");
      String pageId;
      FieldInfo pageIdFieldInfo = new FieldInfo();
      // Nothing is deleted when PageIds is missing, empty, or lacks an ssPageId column.
      if ((rset != null) && (!rset.isEmpty()) && (rset.first()) &&
          (rset.getFieldInfo("ssPageId", pageIdFieldInfo)))
      {
        // The map is used as a set of ids; every key shares this one placeholder value.
        Object value = new Object();
        rset.first();
        while (rset.isRowPresent())
        {
          pageId = rset.getStringValue(pageIdFieldInfo.m_index);
          pageIdMap.put(pageId, value);
          rset.next();
        }
      }

      if (pageIdMap.size() > 0)
      {
        // synchronize on m_publishSyncObject
        synchronized (m_publishSyncObject)
        {
          String publishInfoDir = SSCommon.getPublishInfoDir();
          FileUtils.reserveDirectory(publishInfoDir);
          try
          {
            // serialize DataBinder from a hda file into DataBinder object
            DataBinder binder = new DataBinder();
            String publishInfoFileName = getPublishInfoFileName(siteInfo.m_siteId);
            ResourceUtils.serializeDataBinder(publishInfoDir, publishInfoFileName, binder,
              false, false);
            DataResultSet drset = (DataResultSet)binder.getResultSet(SS_PUBLISH_INFO_RESULT_SET);

            FieldInfo fInfo = new FieldInfo();
            FieldInfo siteRelativeUrlFieldInfo = new FieldInfo();
            if (drset != null)
            {
              // The URL column is looked up only to confirm the file has the expected layout; its
              // value is never read.
              if ((!drset.isEmpty()) && (drset.first()) &&
                  (drset.getFieldInfo(SS_PUBLISH_INFO_FIELDS[0], fInfo)) &&
                  (drset.getFieldInfo(SS_PUBLISH_INFO_FIELDS[1], siteRelativeUrlFieldInfo)))
              {
                boolean isModified = false;
                // The cursor advances only when a row is kept. The loop relies on the delete
                // leaving the cursor on the following row, so calling next() after a delete would
                // skip a row.
                while (drset.isRowPresent())
                {
                  pageId = drset.getStringValue(fInfo.m_index);
                  if (pageIdMap.containsKey(pageId))
                  {
                    drset.deleteCurrentRow();
                    isModified = true;
                  }
                  else
                    drset.next();
                }
                // The file is rewritten only if at least one id matched, so a request naming
                // unknown ids causes no write.
                if (isModified)
                {
                  // serialize binder
                  ResourceUtils.serializeDataBinder(publishInfoDir, publishInfoFileName,
                    binder, true, false);
                }
              }
            }
          }
          catch (Exception ex)
          {
            SystemUtils.dumpException(null, ex);
            throw new ServiceException(ex.toString());
          }
          finally
          {
            FileUtils.releaseDirectory(publishInfoDir);
          }
        }
      }
    }
    finally
    {
      // unlock site for writing
      releaseSiteInfo(siteInfo, true);
    }
  }

  @Override
  protected boolean doStartupTasks() throws ServiceException
  {
    /* make sure publish info files location path is available */
    try
    {
      String tempFileDir = SSCommon.getPublishInfoDir();
      // Ensures the directory exists before any service call reserves it. A failure is dumped, and
      // startup still proceeds to the superclass.
      FileUtils.checkOrCreateDirectoryWithLock(tempFileDir, 4, true);
    }
    catch (Exception ex)
    {
      SystemUtils.dumpException(null, ex);
    }

    return super.doStartupTasks();
  }

  public String getPublishInfoFileName(String siteId)
  {
    // Lowercased so the file name does not depend on the case of the site id: "MySite" and
    // "mysite" both map to "mysite.hda".
    String compatibleRegionId = siteId.toLowerCase();
    return compatibleRegionId + ".hda";
  }
}
