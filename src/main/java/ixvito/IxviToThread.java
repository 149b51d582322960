/*
 * Exports an initial snapshot of the latest released content items as batches of XML data feeds,
 * running on its own thread after init has been called. init copies the caller's service into a
 * private Service, reads the batch limits from configuration, and clears the stored source
 * locations. run calls executeAction, which walks the dRevClassID range in fixed-size windows with
 * one query per window. For each row that matches this source, it writes a per-item .hda file,
 * renders an item template into a buffer, and records the item's source location. It then wraps
 * the buffer with a header and footer into one feed file and bulk-writes the locations. Progress,
 * cancellation and the in-progress flag are plain fields shared with the threads that poll
 * reportProgress, inProgress and cancel.
 */
package ixvito;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.shared.SharedObjects;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * This class executes the logic for performing an Initial Crawl snapshot, and
 * runs on a separate thread. The batch of feeds it creates is specified by
 * various tuning parameters.
 */
public class IxviToThread extends Thread
{
  protected boolean    m_init = false;
  protected volatile int        m_progress = 0;
  protected volatile boolean    m_inprogress = false;
  protected volatile boolean    m_cancel;
  /**
   * Set when the export stops before every item is covered: either sceMaxFeedsPerSource is 0, or
   * the feed limit is reached while rows remain.
   */
  protected boolean    m_trucated;
  protected int        m_maxItemsPerFeed;
  /**
   * Limit on feeds written per run; a negative value means no limit (the count is only checked
   * when it is >= 0), and 0 truncates before any batch runs.
   */
  protected int        m_maxFeedsPerSource;
  protected String     m_source;
  /**
   * A master thread also clears and records locations for items whose destination set contains
   * "#all"; other threads still export such items but don't record them.
   */
  protected boolean    m_masterThread;
  protected BufferedWriter  m_out;
  /**
   * Paths deleted by cleanupExport on cancel; entries are removed as they are deleted.
   */
  protected List      m_fileList = new ArrayList();
  protected Workspace  m_workspace = null;
  protected ExecutionContext  m_cxt = null;
  /**
   * Created in init and used both to decide each item's destination sources and to store the
   * docName-to-source map per batch.
   */
  protected IxviToSourceLocation  m_sceSourceLocation = null;


  public IxviToThread()
  {
  }

  /**
   * Must run before start(): it fixes m_source, the limits and m_cxt, which all later queries
   * depend on. A non-numeric or missing sceMaxItemsPerFeed/sceMaxFeedsPerSource makes parseInt
   * throw here.
   */
  public void init(Workspace ws, ExecutionContext cxt, String source, boolean setMaster) throws DataException, ServiceException
  {
    SystemUtils.trace(null, "IxviTo: Initial snapshot requested for source: " + source);
    m_cancel = false;
    m_trucated = false;
    m_masterThread = setMaster;
    m_source = source;
    IxviToErrorFeed.clear(source);
    m_maxItemsPerFeed = Integer.parseInt(IxviToUtils.m_config.getParam("sceMaxItemsPerFeed"));
    m_maxFeedsPerSource = Integer.parseInt(IxviToUtils.m_config.getParam("sceMaxFeedsPerSource"));
    m_workspace = ws;

    // The query helpers put dataSource, resultName and whereClause into m_cxt's binder. Running
    // them on a new Service, whose environment and local data are clones, keeps those keys out of
    // the caller's binder while keeping the caller's user, locale, time zone and condition
    // variables.
    if (cxt instanceof Service) {
      Service inService = (Service)cxt;
      Service exportService = new Service();
      DataBinder exportBinder = new DataBinder();
      DataBinder serviceBinder = inService.getBinder();
      exportBinder.m_environment = (Properties)serviceBinder.m_environment.clone();
      exportBinder.m_localData = (Properties)serviceBinder.m_localData.clone();
      exportService.init(ws, null, exportBinder, new ServiceData());
      exportService.initDelegatedObjects();
      exportService.setUserData(inService.getUserData());
      exportService.setCachedObject("UserLocale", inService.getCachedObject("UserLocale"));
      exportService.setCachedObject("UserTimeZone", inService.getCachedObject("UserTimeZone"));
      Object userDateFormat = inService.getCachedObject("UserDateFormat");
      if (userDateFormat != null) {
      exportService.setCachedObject("UserDateFormat", userDateFormat);
      }
      // ConditionVariables is cast and cloned without a null check, so the incoming service must
      // have that cached object.
      exportService.setCachedObject("ConditionVariables", (((Properties)inService.getCachedObject("ConditionVariables")).clone()));
      m_cxt = exportService;
    }
    else {
      // The helper methods cast m_cxt to Service, so any other context must still be a Service
      // when they run.
      m_cxt = cxt;
    }
    
    m_sceSourceLocation = new IxviToSourceLocation();
    m_sceSourceLocation.init(m_cxt);
    // Clears previously stored locations for this source before they are rebuilt batch by batch in
    // executeAction; the master also clears the "#all" entries it alone re-records.
    m_sceSourceLocation.truncateSource(ws, source);
    if (m_masterThread) {
      m_sceSourceLocation.truncateSource(ws, "#all");
    }
  }

  /**
   * Keeps inProgress() true for the whole export; exceptions are printed rather than rethrown, and
   * the flag is cleared in every case. After a failure m_progress keeps its last value.
   */
  public void run()
  {
    try {
      m_inprogress = true;
      executeAction();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      m_inprogress = false;
    }
  }

  /**
   * Batches are defined by dRevClassID windows, not by row counts. With min 1, max 250 and 100
   * items per feed, the windows are [1,101), [101,201) and [201,251). The window shrinks on the
   * last pass (250-201+1 = 50), and curdRevClassID then becomes 301 > 250, which ends the loop.
   */
  public void executeAction() throws DataException, ServiceException
  {
    try {
    int mindRevClassID = getMindRevClassID();
    int maxdRevClassID = getMaxdRevClassID();
    int curdRevClassID = mindRevClassID;

    IxviToUtils.trace("Export Thread executing...");

    // Make sure max items is in sane range. Otherwise set progress to 100
    // and return.
    if (m_maxItemsPerFeed <= 0) {
      // Without this exit, curdRevClassID would never advance (it grows by m_maxItemsPerFeed), so
      // the batch loop would never end.
      m_progress = 100;
      IxviToUtils.trace("sceMaxItemsPerFeed is set to invalid value : " + m_maxItemsPerFeed + " . Export thread is exiting.");
      return;
    }
    // The released-item count drives progress and the finish test; 0 means nothing is exported and
    // no feed is written.
    int count = getLatestReleasedItemCount();
    if (count == 0) {
      m_progress = 100;
    }
    else {
      m_progress = 0;
      IxviToUtils.trace("Export Thread detected: " + count + " items.");
      boolean done = false;
      if (count == 0 || m_maxFeedsPerSource == 0)
      {
        m_trucated = true;
        done = true;
      }
      int totalItemsProcessed = 0;
      int totalFeedsProcessed = 0;
      String feedPath = IxviToUtils.m_feedLoc + m_source;
      // One bundle ID, formatted from the start time, is shared by every feed in this run; the
      // file counter below tells the feeds apart.
      String bundleID = IxviToUtils.m_bundleFormat.format(new Date());
      String feedType = "full";
      Properties sourceLocations = new Properties();

      // Each pass queries one window, writes at most one feed file, and reuses the batch binder
      // for every item in it.
      while (!done && !m_cancel) {
        DataBinder binder = new DataBinder();
        binder.putLocal("isInitialSnapshot", "true");
        int bundleItemID = 0;
        // Need for unique filename
        long uniqueID = DataBinder.getNextFileCounter();
        // DataBinder.getNextFileCounter gives a different number per batch, so feed names don't
        // collide even though bundleID is the same for the whole run.
        String dataFeedName = "df" + bundleID + "-" + uniqueID + ".xml";

        // Works out how many items we will get in this bundle.
        int numOfItemsInBatch = m_maxItemsPerFeed;
        // Clips the last window so its upper bound is maxdRevClassID + 1; e.g. cur 201, max 250
        // gives 50 items.
        if ((curdRevClassID + m_maxItemsPerFeed) >= maxdRevClassID) {
          numOfItemsInBatch = maxdRevClassID - curdRevClassID + 1;
        }

        // One round trip to the database.
        ResultSet query = getNextBatch(curdRevClassID, numOfItemsInBatch);
        // Date columns from this result are parsed with the result's own format before being
        // converted to the SES form.
        IdcDateFormat parseDateFormat = query.getDateFormat();

        // Declare various variables we will reuse so
        // garbage collection is optimised.
        DataBinder curFileMetadata = new DataBinder();
        PageMerger pm = new PageMerger(binder,m_cxt);
        String curFileName = "";
        StringBuffer items = new StringBuffer();
        boolean itemInBatchProcessed = false;

        // Iterate through the query, putting the relevant info
        // in the metadata binder.
        IxviToUtils.trace("Extracting bundle:" + bundleID + "-" + uniqueID);

        String root = IxviToUtils.m_feedLoc;
        // Same directory as the one built into curFileName below (feed location + source +
        // "/content" + bundle-unique), created only when an item actually matches.
        String subdir = root + FileUtils.directorySlashes(m_source + "/content" + bundleID + "-" + uniqueID);

        // A cancel stops after the current row; the partly built batch is then not written,
        // because the write step also checks m_cancel.
        while (query.isRowPresent() && !m_cancel) {
          int col = query.getNumFields();
          // curFileMetadata is reused across rows; every column is overwritten on each row, so no
          // stale value survives from the previous row of the same query.
          for (int i =0; i < col; i++) {
            String field = query.getFieldName(i);
            String value = query.getStringValue(i);

            if (field.equals("dCreateDate") || field.equals("dReleaseDate") ||
                field.equals("dInDate") ||  field.equals("dOutDate") ||
                field.equals("dDocLastModifiedDate") ||   field.equals("dDocCreateDate"))
            {
              String newdate = IxviToUtils.convertToSESDateTime(value, parseDateFormat);
              curFileMetadata.putLocal(field, newdate);
            }
            else {
              curFileMetadata.putLocal(field, value);
            }
          }

          Set destSource = m_sceSourceLocation.getSource(curFileMetadata.getLocalData());
          // Only rows whose destination set names this source or "#all" are exported; others are
          // still counted toward progress at the end of the loop.
          if (destSource.contains("#all") || destSource.contains(m_source))
          {
            if (!destSource.contains("#all")) {
              IxviToUtils.trace("Extracting item:" + bundleItemID);
              sourceLocations.put(curFileMetadata.get("dDocName"), m_source);
            } else if(m_masterThread) {
              IxviToUtils.trace("Extracting item:" + bundleItemID);
              sourceLocations.put(curFileMetadata.get("dDocName"), "#all");
            }

            // create and populate subdirectories.
            try {
              IxviToUtils.checkOrCreateDirectory(subdir);
            } catch (Exception e) {
              SystemUtils.trace(null, "IxviTo: error creating directory: " + subdir);
              SystemUtils.trace(null, "IxviTo: " + e.getLocalizedMessage());
            }

            // Per-item file name is df<bundle>-<unique>_content<n>.hda, where n counts only
            // exported items in this batch, starting at 0.
            curFileName = IxviToUtils.directorySlashes(feedPath + "/content" + bundleID + "-" + uniqueID + "/") + "df"
                + bundleID + "-" + uniqueID + "_content" + bundleItemID + ".hda";
            IxviToUtils.trace("curFileName:" + curFileName);
            IxviToUtils.writeContentItemBinder(curFileMetadata, curFileName);
            m_fileList.add(curFileName);

            if (curFileName != null) {
              itemInBatchProcessed = true;

              String feedDelivery = IxviToUtils.m_config.getParam("sceFeedType");
              if (null == feedDelivery) {
                feedDelivery = "control";
              }
              // "directory" delivery uses the full path; any other value, including the default
              // "control", gives the bare file name plus the source name.
              if (feedDelivery.equalsIgnoreCase("directory")) {
                binder.putLocal("fileName", curFileName);
                binder.putLocal("feedDelivery", "directoryFeed");
              }
              else {
                binder.putLocal("fileName", FileUtils.getName(curFileName));
                binder.putLocal("sourceName", m_source);
                binder.putLocal("feedDelivery", "controlFeed");
              }
              binder.putLocal("hostdir", FileUtils.getDirectory(curFileName));
              String now = IxviToUtils.m_sesDateFormat.format(new Date());
              binder.putLocal("now", now.toString());
              binder.putLocal("dataFeedName", dataFeedName);

              // ACL
              String docAccount = curFileMetadata.getLocal("dDocAccount");
              DataResultSet accounts = IxviToUtils.generateAccounts(docAccount);
              binder.addResultSet("dDocAccountSet", accounts);

              // Add all metadata fields needed for this feed
              Map fieldInfos = null;
              fieldInfos = IxviToUtils.getInitialMetadataTypes(m_cxt);

              DataResultSet modifiedMetadata = IxviToUtils.extractMetadata(curFileMetadata.getLocalData(), fieldInfos, parseDateFormat);
              binder.addResultSet("contentMetadata", modifiedMetadata);

              // Add item specific metadata for this feed
              binder.merge(curFileMetadata);

              // Build up ACL for the feed.
              String collabACL = curFileMetadata.getLocal("xClbraUserList");
              IxviToUtils.addACL("xClbraUserList", collabACL, binder);
              collabACL = curFileMetadata.getLocal("xClbraAliasList");
              IxviToUtils.addACL("xClbraAliasList", collabACL, binder);
              collabACL = curFileMetadata.getLocal("xClbraRoleList");
              IxviToUtils.addACL("xClbraRoleList", collabACL, binder);

              // Add special authorization groups to the ACL
              String specialAuthGroup = SharedObjects.getEnvironmentValue("SpecialAuthGroups");
              if (null != specialAuthGroup) {
                // SpecialAuthGroups is a comma-separated list (escape '^'), and each entry becomes
                // a one-column "name" row.
                Vector<String> authGroups = StringUtils.parseArray(specialAuthGroup, ',', '^');
                DataResultSet authGroupsDR = new DataResultSet(new String[] {"name"});
                for (String group : authGroups) {
                  Vector singleGroup = new Vector();
                  singleGroup.add(group);
                  authGroupsDR.addRow(singleGroup);
                }
                binder.addResultSet("SpecialAuthGroups", authGroupsDR);
              }

              // Generate URL to content item.
              binder.putLocal("sceHostname", IxviToUtils.m_hostname);
              String webUrl = IxviToUtils.getFilePath((Service)m_cxt,binder,true);
              binder.putLocal("URL",webUrl);

              if(IxviToUtils.m_config.includeThumbnail())
              {
                  binder.putLocal("includeThumbnail","true");
              }
              
              String isWebless = binder.getLocal("xWebFlag");
              // Any xWebFlag other than "N", including a missing one, publishes the URL. The
              // removal branch matters because the binder is shared by all items in the batch and
              // would otherwise keep the previous item's DocUrl.
              if (!"N".equalsIgnoreCase(isWebless)) {
                binder.putLocal("DocUrl", webUrl);
                binder.putLocal("HasUrl", "true");
              }
              else {
                binder.removeLocal("DocUrl");
                binder.removeLocal("HasUrl");
              }

             // Load view values into the binder
              IxviToUtils.loadViewValues(binder);
             
              // Execute template for individual items and add the included
              // template to the items StringBuffer.
              binder.m_javaEncoding = "UTF8";
              PageMerger pmItem = new PageMerger(binder, m_cxt);
              String resInc = IxviToUtils.m_dataFeedItm;

              String feedsyntax = "";
              try {
                feedsyntax = pmItem.evaluateResourceInclude(resInc);
              } catch (IOException e) {
                SystemUtils.dumpException("IxviTo", e);
              } finally {
                IxviToUtils.releasePageMergerMemory(pmItem);
              }
              IxviToUtils.trace("adding item to feed syntax - item:" + bundleItemID);
              // Each rendered item is passed through encodeXmlOmitIllegalChars before it joins the
              // buffer; an IOException from the template leaves an empty string for that item.
              items.append(IxviToUtils.encodeXmlOmitIllegalChars(feedsyntax));
              bundleItemID++;
            }
            else {
              IxviToUtils.trace("Error extracting item");
            }
          } // source specific ifs
          totalItemsProcessed++;
          query.next();
          // Integer percentage of the released count, e.g. 37 of 250 items gives 14.
          m_progress = totalItemsProcessed * 100 / count;
        }
        // Work out the next batch of Rev IDs
        IxviToUtils.trace("query.isRowPresent:" + query.isRowPresent());
        IxviToUtils.trace("m_cancel:" + m_cancel);
        IxviToUtils.trace("totalItemsProcessed:" + totalItemsProcessed);
        // Always advances by the full window size, so a clipped final window still pushes past
        // maxdRevClassID.
        curdRevClassID  += m_maxItemsPerFeed;

        // Check if we are finished.
        if (totalItemsProcessed >= count || curdRevClassID > maxdRevClassID) {
          IxviToUtils.trace("TOTAL items processed = " + totalItemsProcessed);
          IxviToUtils.trace("count = "+count);
          IxviToUtils.trace("thread done");
          done = true;
          m_progress = 100;
        }

        // Write the file if there are items to write.
        if (!m_cancel && itemInBatchProcessed) {
          IxviToUtils.trace("generating xml header");

          // Write the file header.
          binder.putLocal("feedType", feedType);
          binder.putLocal("sourceName", m_source);
          StringBuffer dataFeed = new StringBuffer();
          String resInc = IxviToUtils.m_dataFeedHdr;
          String feedsyntax = "";

          try {
            feedsyntax = pm.evaluateResourceInclude(resInc);
          } catch (IOException e) {
            SystemUtils.dumpException("IxviTo", e);
          } finally {
            IxviToUtils.releasePageMergerMemory(pm);
          }
          dataFeed.append(feedsyntax);

          dataFeed.append(items);

          // Write the file footer.
          resInc = IxviToUtils.m_dataFeedFtr;
          feedsyntax = "";

          try {
            feedsyntax = pm.evaluateResourceInclude(resInc);
          } catch (IOException e) {
            SystemUtils.dumpException("IxviTo", e);
          } finally {
            IxviToUtils.releasePageMergerMemory(pm);
          }
          dataFeed.append(feedsyntax);
          IxviToUtils.createFile(dataFeedName, dataFeed, m_source);
          m_fileList.add(IxviToUtils.directorySlashes(feedPath) + dataFeedName);
          // Bulk database write for this set of feed items.
          // IE. Add the sourceLocations Properties object
          // to the database.
          try{
            // Location records are written only after the feed file is created; a runtime failure
            // is logged and the export continues with the next batch.
            m_sceSourceLocation.bulkAdd(sourceLocations, m_workspace);
          }catch (RuntimeException e){
            SystemUtils.trace(null, "Error bulk adding!!!!!");
            e.printStackTrace();
          }
          sourceLocations.clear();

          // For initial snapshot we only build a few bundles. We track this
          // max
          // number with the totalFeedsProcessed variable.
          if (m_maxFeedsPerSource >= 0) {
            totalFeedsProcessed++;
            if (totalFeedsProcessed >= m_maxFeedsPerSource) {
              IxviToUtils.trace("TOTAL feeds processed = " + totalFeedsProcessed);

              // If we didn't process all feeds then we are truncating.
              if (!done) {
                m_trucated = true;
                IxviToUtils.trace("SES Export Complete - Truncated");
              }
              done = true;
              m_progress = 100;
            }
          }
          // Only the first written feed of a run is "full"; every later one is "incremental".
          feedType = "incremental";
        } // Did we need to write anything
      } // End of while (!done && !m_cancel)

      // Reached both when the limits finish the run and when it is cancelled; only cancellation
      // deletes the listed files.
      if (m_cancel) {
        IxviToUtils.trace("Initial Snapshot cancelled by user.");
        cleanupExport();
      }
      SystemUtils.trace(null, "IxviTo: Initial snapshot finished for source: " + m_source);
      // Progress ends at 100 on every path through this branch, including after a cancel where
      // cleanupExport has just set it to 0.
      m_progress = 100;
      IxviToUtils.resetFieldInfos();
    }
    } finally {
      m_workspace.releaseConnection();
    }
  }
  
  /**
   * Removes initial snapshot files which have already been written to the file system
   * when the user clicks the cancel button. 
   */
  protected void cleanupExport() {
    while (m_fileList.size() != 0) {
      File clean = new File((String) m_fileList.remove(0));
      clean.delete();
    }
    m_progress = 0;
  }
  
  /**
   * Polled by other threads; the value is a 0–100 percentage written by the export thread.
   */
  public int reportProgress() {
    return m_progress;
  }
  
  public boolean inProgress() {
    return m_inprogress;
  }
  
  /**
   * Only sets the flag; the worker notices it at the next row or batch check, so the export stops
   * soon after this returns rather than at once.
   */
  public void cancel() {
    SystemUtils.trace(null, "IxviTo: Initial snapshot cancelled for source: " + m_source);
    m_cancel = true;
  }

  /*
   * Get the latest released count
   */
  protected int getLatestReleasedItemCount() throws DataException, ServiceException
  {
    int count = 0;
    IxviToUtils.trace("Getting latest released content item count");
    DataBinder queryBinder = ((Service)m_cxt).getBinder();
    queryBinder.putLocal("dataSource", "sceCountLatestReleasedDocuments");
    queryBinder.putLocal("resultName", "count");
    ((Service)m_cxt).createResultSetSQL();
    ResultSet countResult = queryBinder.getResultSet("count");
    countResult.first();
    // The count query is expected to return one non-empty numeric value; anything else makes
    // parseInt throw.
    count = Integer.parseInt(countResult.getStringValue(0));
    IxviToUtils.trace("Query reports " + count + " items ready for export");
    return count;
  }

  /*
   * Get the minimum dRevClassID
   */
  protected int getMindRevClassID() throws DataException, ServiceException
  {
    int min = 0;
    DataBinder queryBinder = ((Service)m_cxt).getBinder();
    queryBinder.putLocal("dataSource", "sceMindRevClassIDLatestReleasedDocuments");
    queryBinder.putLocal("resultName", "min");
    ((Service)m_cxt).createResultSetSQL();
    ResultSet minResult = queryBinder.getResultSet("min");
    minResult.first();
    String minValue = minResult.getStringValue(0);
    // An empty value (no released documents) leaves the minimum at 0.
    if ( minValue.compareTo("") != 0 ) {
      min = Integer.parseInt(minValue);
    }
    IxviToUtils.trace("MIN dRevClassID: " + min);
    return min;
  }
  
  /*
    * Get the maximum dRevClassID
    */
  protected int getMaxdRevClassID() throws DataException, ServiceException
  {
    int max = 0;
    DataBinder queryBinder = ((Service)m_cxt).getBinder();
    queryBinder.putLocal("dataSource", "sceMaxdRevClassIDLatestReleasedDocuments");
    queryBinder.putLocal("resultName", "max");
    ((Service)m_cxt).createResultSetSQL();
    ResultSet maxResult = queryBinder.getResultSet("max");
    maxResult.first();
    String maxValue = maxResult.getStringValue(0);
    // As with the minimum, an empty value yields 0, so with no documents both ends of the range
    // are 0.
    if ( maxValue.compareTo("") != 0 ) {
      max = Integer.parseInt(maxValue);
    }
    IxviToUtils.trace("MAX dRevClassID: " + max);
    return max;
  }
  
  /**
   * Returns the next batch of items for the initial crawl snapshot.
   *
   * @param dRevClassID position where to start
   * @param numItems items to return
   */
  protected ResultSet getNextBatch(int dRevClassID, int numItems) throws DataException, ServiceException
  {
    DataBinder queryBinder = ((Service)m_cxt).getBinder();
    // These keys are cleared before the query runs; the binder's local data began as a copy of the
    // request's and also holds keys left by earlier helper calls.
    queryBinder.removeLocal("dSecurityGroup");
    queryBinder.removeLocal("dDocAccount");
    queryBinder.putLocal("dataSource", "sceLatestReleasedDocuments");
    queryBinder.putLocal("resultName", "fresh");
    int end = dRevClassID + numItems;
    // Half-open range: start inclusive, end = start + numItems exclusive, so adjacent windows
    // neither overlap nor skip an ID.
    String whereClause = "Revisions.dRevClassID >= " + dRevClassID + " AND Revisions.dRevClassID < " + end;
    queryBinder.putLocal("whereClause", whereClause);
    ((Service)m_cxt).createResultSetSQL();
    ResultSet fresh = queryBinder.getResultSet("fresh");
    IxviToUtils.trace("Query returns next batch where: " + whereClause);
    return fresh;
  }

  /**
   * Returns the fixed release-info string whatever obj is passed.
   */
  static public Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 133494 $";
  }
}
