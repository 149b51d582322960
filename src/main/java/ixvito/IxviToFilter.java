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
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.indexer.IndexerInfo;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceManager;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class IxviToFilter implements FilterImplementor
{
  public static final String[] FIELD_INFO = {"account"};
  protected DataResultSet m_accounts = null;
  static int m_maxItemsPerFeed = 0;
  static Map m_bundles = new HashMap();
  protected static IxviToSourceLocation m_sceSourceLocation = null;
  protected static Service m_service = null;
  protected BufferedWriter    m_out;

  class bundleInfo
  {
    String                  bundleID;                // datafeed ID
    int                     bundleItemID;            // content item per datafeed ID
    boolean                 dirCreated;
    boolean                 handlingResults;
    int                     bundleResultCnt;
    HashMap                bundle;
  }

  class contentItem
  {
    String xmlSyntax;
    String filename;
    boolean success;
  }

  protected static volatile boolean m_init = false;


  protected void init(Workspace ws, ExecutionContext cxt)
    throws ServiceException, DataException
  {
    if (m_init)
    {
      m_sceSourceLocation.load();
    }

    synchronized (IxviToFilter.class)
    {
    if (!m_init)
    {
      // Create a service context from PING_SERVER to run the handlers
      DataBinder sBinder = new DataBinder();
      ServiceData sData = ServiceManager.getService("PING_SERVER");
      if (sData != null)
      {
        m_service = ServiceManager.createService(sData.m_classID, ws, null, sBinder, sData);
        // initialize will expect service to have userData
        UserData userData = new UserData("sysadmin");

        // following emulates a 'sysadmin' login
        userData.m_attributes = 
          new Hashtable();
        userData.addAttribute("role" , "admin" , "15");
        userData.m_hasAttributesLoaded = true; 
        m_service.setUserData(userData);
        m_service.createHandlersForService();
        m_service.initHandlers();
        m_service.initDelegatedObjects();

        IxviToUtils.init(cxt);

        m_sceSourceLocation = new IxviToSourceLocation();
        m_sceSourceLocation.init(m_service);

        m_maxItemsPerFeed = Integer.parseInt(IxviToUtils.m_config.getParam("sceMaxItemsPerFeed"));
        m_init = true;
      }
    }
    }
  }

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) 
  throws DataException, ServiceException
  {
    int result = 0;

    init(ws, cxt);
    String invoker = (String) cxt.getCachedObject("filterParameter");

    if (invoker.equals("afterLoadRecordWebChange"))
      result = beginIndexingProcess(ws, binder, cxt);
    else if (invoker.equals("handleIndexerResult"))
      result = endIndexingProcess(ws, binder, cxt);
    else if (invoker.equals("scheduledSystemEvent"))
    {
      // Clean up the feeds of every source
      Iterator sourcename = IxviToUtils.m_sourceSet.iterator(); 

      for (int i=0; i < IxviToUtils.m_sourceSet.size(); i++)
      {
        String source = (String)sourcename.next();
        IxviToUtils.trace("Cleaning up source:" + source);
        IxviToUtils.cleanupFeeds(source);
      }
      IxviToUtils.m_notificationSent = false;
    }
    else if (invoker.equals("alterUserCredentials"))
    {
      String authDisabledStr = IxviToUtils.m_config.getParam("sceDisableSecureAPIs");
      boolean authDisabled = StringUtils.convertToBool(authDisabledStr, false);
  
      if (authDisabled && (cxt instanceof Service))
      {
        Service service = (Service)cxt;
        ServiceData serviceData = service.getServiceData();
        String serviceName = serviceData.m_name;
        if (serviceName.equals("SES_GET_USER_ATTRIBUTES") ||
            serviceName.equals("SES_CRAWLER_DOWNLOAD_FEED") ||
            serviceName.equals("SES_CRAWLER_DOWNLOAD_CONTROL") ||
            serviceName.equals("SES_CRAWLER_DOWNLOAD_CONTENT") ||
            serviceName.equals("SES_AUTHENTICATE"))
        {
          alterUserCredentials(service, serviceData);
        }
      }
    }
    else if (invoker.equals("servletStopServer"))
    {
       CompInstallUtils.executeService(ws, "SES_CRAWLER_CANCEL_EXPORT", binder);
    }

    return 0;
  }

  protected void alterUserCredentials(Service service, ServiceData serviceData)
        throws ServiceException
  {
    IxviToUtils.trace("alterUserCredentials");

    int overrideLevel = 24;

    int allDocPriveLevels = 15;

    // turn off all document privileges and set override flag
    serviceData.m_accessLevel =
      ((serviceData.m_accessLevel & ~allDocPriveLevels) | overrideLevel);

    // override role for SES crawler user
    UserData userData = service.getUserData();
    String user = userData.m_name;

    if (user.equals("anonymous") )
    {
      service.setPromptForLogin(true);
      service.createServiceException(null, "!csSystemNeedsLogin");
    }
    else
    {
      String crawlerRole = IxviToUtils.m_config.getParam("sceCrawlerRole");
      if ((crawlerRole != null) && (crawlerRole.length() > 0))
      {
        // check to see if user has crawler role
        if (SecurityUtils.isUserOfRole(userData, crawlerRole))
        {
          // grant admin role to SES crawler users
          Vector roles = SecurityUtils.getRoleList(userData);
          UserAttribInfo uai = new UserAttribInfo();
          uai.m_attribName = "admin";
          roles.add(uai);
          userData.putAttributes("role", roles);
        }
      }
    }

    return;
  }

  protected Set getPreviousSource(String docName, Workspace ws)
    throws DataException, ServiceException
  {    
    Set sources = new HashSet();

    String query = "SELECT dSceSourceLocation from sceSourceLocation ";
    String whereClause = "WHERE sceSourceLocation.dDocName = '" +
                          IxviToUtils.createQuotableString(docName.toUpperCase()) + "'";

    ResultSet previous = ws.createResultSetSQL(query + whereClause);

    while (previous.isRowPresent() )
    {
      String source = previous.getStringValue(0);   
      sources.add(source);
      previous.next();
    }

    return sources;
  }



  protected int beginIndexingProcess(Workspace ws, DataBinder binder, ExecutionContext cxt) 
  throws DataException, ServiceException
  { 
    IxviToUtils.trace("IxviToFilter.beginIndexingProcess() method Start");

    // Determine in there's any web viewable format in the doc_info
    boolean useNativeFormat =
      SharedObjects.getEnvValueAsBoolean("sceUseNativeInDataFeeds", false);
    
    // Convert this query so that it can be applied to a resultset
    String webFormatStr = (useNativeFormat)?"0":"1";

    // Check for error on feedlocation before processing item
    if (!IxviToUtils.m_feedLocWorking)
    {
      IxviToUtils.trace("IxviTo feedLocation parameter inaccessible - ignoring item");
      return 0;
    }

    if (cxt.getCachedObject("Pairs") == null)
    {
      return 0;
    }

    // Flag for refreshing mappedMetadata FieldInfos
    IxviToUtils.m_refreshMappedFields = true; 

    Iterator<String> sourcename = IxviToUtils.m_sourceSet.iterator(); 
    int numSources = IxviToUtils.m_sourceSet.size();
    int curSource = 1;
    boolean lastSource = false;

    // For every source, obtain the Set of destination source tag values
    // of the item from the source location and add the item to that
    // source's bundle if the item belongs to it now or did before
    while ( sourcename.hasNext() )
    {
      if (curSource == numSources)
        lastSource = true;

      String source = sourcename.next();

      // Check current number of pending feeds for this source
      int m_maxFeedsPerSource =
        Integer.parseInt(IxviToUtils.m_config.getParam("sceMaxFeedsPerSource"));

      if ( (m_maxFeedsPerSource >= 0) && 
           ( IxviToUtils.pendingFeedsPerSource.get(source) >= m_maxFeedsPerSource) )
      {
        DataResultSet webViewable = new DataResultSet();
        webViewable.copySimpleFiltered((DataResultSet) binder.getResultSet("DOC_INFO"),
                                          "dIsWebFormat", webFormatStr);

        IxviToUtils.trace("Item ( " + ResultSetUtils.getValue(webViewable, "dDocName").toLowerCase() + 
                                    " ) skipped : Pending feeds for this source ( " + source + 
                                    " ) reached the maximum limit.");
        curSource++;
        continue;
      }
      else
      {
        // Get or create the bundle of this source; items in it are
        // keyed by dDocName, which is assumed to be unique
        bundleInfo bInfo = (bundleInfo)m_bundles.get(source);
        if (bInfo == null)
        {
          bInfo = new bundleInfo();
          bInfo.bundle = new HashMap();
          // new bundle
        }
        else if (bInfo.handlingResults == true)
        {
          IxviToUtils.trace("handlingResults anomaly, new content item added while awaiting more results.  Writing feed<" + bInfo.bundleID + ">");
          writeDataFeed(bInfo, binder, source);
        }

        if (bInfo.bundle.isEmpty() == true)
        {
          bInfo.bundleID = IxviToUtils.m_bundleFormat.format(new Date()) + "-" + DataBinder.getNextFileCounter();
          bInfo.bundleItemID = 0;
          bInfo.bundleResultCnt = 0;
          bInfo.dirCreated = false;
          bInfo.handlingResults = false;
        }

        String docName = null;
        Properties pairs = (Properties) cxt.getCachedObject("Pairs");
        binder.setEnvironment(pairs);

        String feedType = null;
        String indexingState = null;
        DataResultSet contentMetadata = null;
        String newDate;

        ResultSet docInfo = binder.getResultSet("DOC_INFO");
        IdcDateFormat parseDateFormat = docInfo.getDateFormat();

        DataResultSet webViewable = new DataResultSet();
        DataResultSet tmpdrset = (DataResultSet) docInfo;
        webViewable.copySimpleFiltered(tmpdrset, "dIsWebFormat", webFormatStr);

        String docNameDOCINFO = ResultSetUtils.getValue(webViewable, "dDocName");
        String dRevClassID = ResultSetUtils.findValue(docInfo, "dIsWebFormat", webFormatStr, "dRevClassID");
        String dReleaseDate = ResultSetUtils.findValue(docInfo, "dIsWebFormat", webFormatStr, "dReleaseDate");

        pairs.setProperty("dRevClassID", dRevClassID);
        pairs.setProperty("dReleaseDate", dReleaseDate);
        
        IxviToUtils.trace("beginning work on: " + docNameDOCINFO.toLowerCase());
        IxviToUtils.trace("pairs contains: " + pairs.size() + " elements");

        pairs.setProperty("dFileSize", ResultSetUtils.getValue(webViewable,"dFileSize"));

        // For DELETE statements of no longer relevant locations
        // check and see if the source tag string of the item
        // has changed (ie. source tag values added/removed)
        // NOTE: add if not present the location of the
        //       current item to the sceSourceLocation table.

        Set destSource = m_sceSourceLocation.getSource(pairs);

        // Derive the document name of this item.  If name retrieved
        // from Pairs and value from DOC_INFO turn out to be different, then
        // give priority to value in Pairs, unless Pairs value is missing.
        // In that case, give priority to DOC_INFO value.
        String docNamePairs = pairs.getProperty("dDocName");
        String docName2 = null;
        if ( ((docNamePairs == null) || (docNamePairs.compareTo("") == 0)) && 
             ((docNameDOCINFO == null) || (docNameDOCINFO.compareTo("") == 0)) )
        {
          IxviToUtils.trace("ERROR - Both docNames from Pairs and DOC_INFO were missing - ignoring item");
          return 0;
        }
        if ( (docNameDOCINFO == null) || (docNameDOCINFO.compareTo("") == 0) )
        {
          IxviToUtils.trace("The dDocName from DOC_INFO was missing");
          docName2 = docNamePairs;
          docNameDOCINFO = "";
        }
        if ( (docNamePairs == null) || (docNamePairs.compareTo("") == 0) )
        {
          IxviToUtils.trace("The dDocName from Pairs was missing");
          docName2 = docNameDOCINFO;
          docNamePairs = "";
        }
        if (docNamePairs.compareTo(docNameDOCINFO) != 0)
        {
          IxviToUtils.trace("The dDocName from Pairs <" + docNamePairs + "> was different from DOC_INFO <" + 
                                      docNameDOCINFO + ">");
          if (docName2 == null)
            docName2 = docNamePairs;
        }
        else
          docName2 = docNamePairs;

        docName = docName2;

        IxviToUtils.trace("Using dDocName <" + docName + ">");

        // Get a set of previous destination sources from sourceLocation
        Set prevSource = getPreviousSource(docName, ws);

        // If destSource contains '#all' and previous location did not contain the current source name,
        // then extract metadata of last revision and write XML feed (Bypass DELETE on previous location)
        // If destSource did not contain '#all', but prevSource contains '#all' and curSource does not,
        // then extract metadata, but set statement as DELETE.
        // If destSource contains <value> and curSource = <value>, then extract metadta and BypassDELETE 
        // If destSource does not contain <value> but prevSource does and curSource = <value>, then extract 
        // metadata and set statement as DELETE.
        if ( destSource.contains("#all") || prevSource.contains("#all") || 
             destSource.contains(source) || prevSource.contains(source) )
        {
          Map fieldInfos = null;

          // create and load new resulset
          fieldInfos = IxviToUtils.getIndexingMetadataTypes(cxt);
          contentMetadata = IxviToUtils.extractMetadata(pairs, fieldInfos, parseDateFormat);

          // Locate collaboration ACLs.
          String collabACL = pairs.getProperty("xClbraUserList");      
          IxviToUtils.addACL("xClbraUserList", collabACL, binder);

          collabACL = pairs.getProperty("xClbraAliasList");      
          IxviToUtils.addACL("xClbraAliasList", collabACL, binder);

          collabACL = pairs.getProperty("xClbraRoleList");      
          IxviToUtils.addACL("xClbraRoleList", collabACL, binder);

          // Get dStatus DOC_INFO field value
          // Possible values: DELETED/DONE(for latest revision). Note: There's no DOC_INFO field for items
          // that have been deleted
          String operation = ResultSetUtils.getValue(webViewable, "dStatus");

          // Case 1: destSource does not contain 'all' (ie. source tags still exist),
          // but previous source contains 'all' and current source not listed as destination.
          if ( prevSource.contains("#all") && !destSource.contains(source) && 
               !destSource.contains("#all") )
          {
            operation = "DELETED";
            FieldInfo fi = new FieldInfo();
            if ( webViewable.getFieldInfo("dStatus", fi) )
            {
              webViewable.setCurrentValue(fi.m_index, "DELETED");
            }
          }

          // Case 2: destSource does not contain 'all' (ie. source tags still exist),
          // previous source contained current source, but current source not listed as destination
          if ( prevSource.contains(source) && !destSource.contains(source) && 
               !destSource.contains("#all") )
          {
            operation = "DELETED";
            FieldInfo fi = new FieldInfo(); 
            if ( webViewable.getFieldInfo("dStatus", fi) )
            {
              webViewable.setCurrentValue(fi.m_index, "DELETED");
            }
          }

          // Current time in the SES date format
          String now = IxviToUtils.m_sesDateFormat.format(new Date());

          // Only add the item to the bundle if its dReleaseState
          // in DOC_INFO is not "Y"
          indexingState = ResultSetUtils.getValue(webViewable, "dReleaseState");

          if (!indexingState.equals("Y") )
          {
            DataBinder webViewableBinder = new DataBinder();
            webViewableBinder.setLocalData(webViewable.getCurrentRowProps());
            binder.merge(webViewableBinder);
            binder.putLocal("itemLink", binder.getEnvironmentValue("URL"));

            String inputDate = ResultSetUtils.getValue(webViewable, "dDocLastModifiedDate");

            if (inputDate == null)
              inputDate = now;

            newDate = IxviToUtils.convertToSESDateTime(inputDate, parseDateFormat);

            binder.putLocal("dDocLastModifiedDate", newDate);

            DataBinder curFileMetadata = new DataBinder();
            String curFileName = "";
            if ( (operation.equals("DELETED") == false) && 
                 (operation.equals("EXPIRED") == false) )
            {
              // Only create item HDA file if we are ready to include item into feed
              // If directory structure needs to be built, no support for
              // multiple threads/calls into this binder to build different
              // directory structures.  dirCreated should enforce the existance
              // of the HDA files created in the binder-specified directory
              // before creating this from the primary binder
              if (bInfo.dirCreated == false)
              {
                // Create a directory to put the content export file in
                String root = IxviToUtils.m_feedLoc;
                String subdir = FileUtils.directorySlashes(source + "/content" + bInfo.bundleID);
                IxviToUtils.trace("checking/creating directory: " + root + subdir);
  
                // Check and create the directory item if it doesn't exit
                try
                {
                    IxviToUtils.checkOrCreateDirectory(root + subdir);
                }
                catch (Exception e)
                {
                    SystemUtils.trace(null, "IxviTo: error creating directory: " + root + subdir);
                    SystemUtils.trace(null, "IxviTo: " + e.getMessage());
                }
  
                bInfo.dirCreated = true;
              }

              // Write item metadata to hda file
              curFileMetadata.setLocalData(pairs);
              curFileName = IxviToUtils.directorySlashes(
                                              IxviToUtils.m_feedLoc + source + "/content" + bInfo.bundleID + "/") + 
                            "df" + bInfo.bundleID + "_content" + bInfo.bundleItemID + ".hda";

              IxviToUtils.writeContentItemBinder(curFileMetadata, curFileName);

              if (curFileName != null)
              {
                feedType = IxviToUtils.m_config.getParam("sceFeedType");
                if (feedType == null)
                {
                  feedType = "control";
                }
                binder.putLocal("feedType", feedType);
                if (feedType.equalsIgnoreCase("directory"))
                {
                  binder.putLocal("fileName", curFileName);
                  binder.putLocal("feedDelivery", "directoryFeed");
                }
                else
                {
                  binder.putLocal("fileName", FileUtils.getName(curFileName));
                  binder.putLocal("sourceName", source);
                  binder.putLocal("feedDelivery", "controlFeed");
                }
                binder.putLocal("hostdir", FileUtils.getDirectory(curFileName));
              }
              else
              {
                // Error creating XML file to be attached to DataFeed
                // log error and send template without attachment
                String filename = IxviToUtils.m_feedLoc + source + "/content" + bInfo.bundleID + "/df" + bInfo.bundleID + "_content" + bInfo.bundleItemID;
                IxviToUtils.trace("Error extracting file:" + filename);
              }   
            } // if for (operation="DELETED", operation="EXPIRED")
            binder.putLocal("now", now.toString());

            // Build the account list of this item, one account per row
            m_accounts = new DataResultSet(FIELD_INFO);

            // Parse and load accounts into a DataResultSet
            String docAccount = curFileMetadata.getAllowMissing("dDocAccount");
            if ((docAccount == null) || docAccount.equals("") ||
                !StringUtils.convertToBool(
                  SharedObjects.getEnvironmentValue("UseAccounts"),false))
            {
              docAccount = "#none";
            }

            // Parse and load sub-accounts into an ArrayList object
            ArrayList acctList = IxviToUtils.generateSubAccounts(docAccount);

            while (acctList.size() != 0)
            {
              Vector singleAcct = new Vector();
              singleAcct.add(acctList.remove(0));
              m_accounts.addRow(singleAcct);
            }

            binder.addResultSet("dDocAccountSet", m_accounts);

            // Process SpecialAuthGroups (if exists) and add them to binder
            String specialAuthGroup = SharedObjects.getEnvironmentValue("SpecialAuthGroups");

            // Parse item groups and place it in a Vector object of the DataResultSet
            if (specialAuthGroup != null)
            {
              Vector<String> authGroups = StringUtils.parseArray(specialAuthGroup, ',', '^');
              DataResultSet authGroupsDR = new DataResultSet(new String[] {"name"});
              for (String group : authGroups)
              {
                Vector singleGroup = new Vector();
                singleGroup.add(group);
                authGroupsDR.addRow(singleGroup);
              }

              binder.addResultSet("SpecialAuthGroups", authGroupsDR);
            }

            binder.addResultSet("contentMetadata", contentMetadata);

            IxviToUtils.loadViewValues(binder);
            String webUrl = IxviToUtils.getFilePath(m_service, binder, true);

            binder.putLocal("URL", webUrl);

            // Set a flag in local data if thumbnails are to be included
            if (IxviToUtils.m_config.includeThumbnail())
            {
              binder.putLocal("includeThumbnail", "true");
            }

            // Add the document URL unless the item is webless
            String isWebless = binder.getLocal("xWebFlag");
            IxviToUtils.trace("beginIndexingProcess():isWebless:" + isWebless);
            if (isWebless == null || !isWebless.equalsIgnoreCase("N"))
            {
              String webRoot = DirectoryLocator.getCgiWebUrl(true);
              String urlWeb = pairs.getProperty("URL");
              boolean isSSL = SharedObjects.getEnvValueAsBoolean("UseSSL", false);
              String docInfoCgiPath = null;
              if (isSSL)
              {
                docInfoCgiPath = webRoot.substring(0, webRoot.indexOf("/", 8)) + urlWeb;
              }
              else
              {
                docInfoCgiPath = webRoot.substring(0, webRoot.indexOf("/", 7)) + urlWeb;
              }
              IxviToUtils.trace("beginIndexingProcess():webRoot:" + webRoot + " urlWeb:" + urlWeb + " isSSL:" 
                                          + isSSL + " docInfoCgiPath:" + docInfoCgiPath);
              binder.putLocal("DocUrl", docInfoCgiPath);
              binder.putLocal("HasUrl", "true");
            }

            // Host name used in the feed
            binder.putLocal("sceHostname", IxviToUtils.m_hostname);

            // Encoded binder text uses UTF-8
            binder.m_javaEncoding = "UTF8";
            PageMerger pm = new PageMerger(binder, m_service);

            // Resource include for the feed item
            String resInc = IxviToUtils.m_dataFeedItm;
            String feedsyntax = "";
            try
            {
              feedsyntax = pm.evaluateResourceInclude(resInc);
            }
            catch(IOException e)
            {
              SystemUtils.dumpException("ixviTo", e);
            }
            finally
            {
              IxviToUtils.releasePageMergerMemory(pm);
            }

            contentItem curItem = new contentItem();
            curItem.xmlSyntax = feedsyntax;
            curItem.success = false;
            curItem.filename = curFileName;

            // Add the content xml structure to the bundle map
            // keyed by dDocName
            IxviToUtils.trace("Adding: " + ResultSetUtils.getValue(webViewable, "dDocName").toLowerCase() + " to bundle");
            bInfo.bundle.put(ResultSetUtils.getValue(webViewable, "dDocName").toLowerCase(), curItem);
            bInfo.bundleItemID++;
          }
          else
          {
            IxviToUtils.trace("Item seen in 'Y' dReleaseState");
            IxviToUtils.trace("Pairs:");
            IxviToUtils.trace(pairs.toString());
            IxviToUtils.trace("webViewable:");
            IxviToUtils.trace(webViewable.toString());
          }       
        }    
        m_bundles.put(source, bInfo);     

        // Add or update sourceLocation table if necessary.
        // At this point, want to reuse docName from above.
        if (lastSource == true)
          m_sceSourceLocation.setPreviousSource(docName, prevSource, destSource, ws);
      }
      curSource++;
    } // End of while loop. Processed all source tags (source locations) contained in this item.

    IxviToUtils.trace("IxviToFilter.beginIndexingProcess() method End");

    return 0;
  }


  protected int endIndexingProcess(Workspace ws, DataBinder binder, ExecutionContext cxt) 
    throws ServiceException, DataException
  {
    // Check for error on feedlocation before processing item
    if (!IxviToUtils.m_feedLocWorking)
    {
      IxviToUtils.trace("IxviTo feedLocation parameter inaccessible - ignoring item");
      return 0;
    }

    Iterator sourcename = IxviToUtils.m_sourceSet.iterator(); 

    // Processing and clearing data feed bundles if they are ready to be sent out
    while (sourcename.hasNext() )
    {
      String source = (String)sourcename.next();
      // Processing and clearing data feed bundles if they are ready to be sent out
      bundleInfo bInfo = (bundleInfo)m_bundles.get(source);

      if (bInfo == null)
        continue;

      bInfo.handlingResults = true;
      if (bInfo.bundle.isEmpty() == false)
      {
        IndexerInfo ii = (IndexerInfo) cxt.getCachedObject("IndexerInfo");

        String docName = ii.m_indexKey;

        IxviToUtils.trace("Retrieving: " + docName.toLowerCase() + " from bundle");
        contentItem curItem = (contentItem)bInfo.bundle.get(docName.toLowerCase());
        if (curItem != null)
        {
          String errors = binder.getLocal("errCount");

          // Items that couldn't be indexed are not marked successful
          if (!errors.equals("0"))
          {
            curItem.success = false;
          }
          else
          {
            if (curItem.filename != null)
              curItem.success = true;

            if (IxviToErrorFeed.isErrored(source, docName) )
              IxviToErrorFeed.remove(source, docName);
          }

          bInfo.bundleResultCnt++;
        }

        if (bInfo.bundleResultCnt == bInfo.bundleItemID)
          writeDataFeed(bInfo, binder, source);
      }
    }

    return 0;
  }


  protected void writeDataFeed(bundleInfo bInfo, DataBinder binder, String source)
    throws ServiceException, DataException
  {
    int batchID = 0;
    boolean done = false;
    int itemCount = bInfo.bundleResultCnt; 

    while (done == false)
    {
      writeDataFeedFile(bInfo, binder, source, batchID, m_maxItemsPerFeed);
      if (bInfo.bundle.isEmpty() == true)
        done = true;
      batchID++;
    }

    bInfo.bundle.clear();
    bInfo.bundleID = "";
    bInfo.handlingResults = false;
    IxviToUtils.resetFieldInfos();
  }
  
  protected void writeDataFeedFile(bundleInfo bInfo, DataBinder binder, String source, int id, int numOfItemsToWrite)
    throws ServiceException, DataException
  {
    String dataFeedName = "df" + bInfo.bundleID + "_" + id + ".xml";
    binder.putLocal("dataFeedName", dataFeedName);
    StringBuffer items = new StringBuffer();

    // Current time in the SES date format
    String now = IxviToUtils.m_sesDateFormat.format(new Date());
    binder.putLocal("now", now.toString());
    binder.putLocal("feedType", "incremental");

    String feedDelivery;
    feedDelivery = SharedObjects.getEnvironmentValue("sceFeedType");

    if (feedDelivery == null)
    {
      feedDelivery = "control";
    }
    if (feedDelivery.equalsIgnoreCase("directory"))
    {
      binder.putLocal("feedDelivery", "directoryFeed");
    }
    else
    {
      binder.putLocal("feedDelivery", "controlFeed");
    }

    binder.putLocal("sourceName", source);

    PageMerger pm = new PageMerger(binder, m_service);

    // Resource include for the feed header
    String resInc = IxviToUtils.m_dataFeedHdr;
    String feedsyntax = "";
    try
    {
      feedsyntax = pm.evaluateResourceInclude(resInc);
    }
    catch(IOException e)
    {
      SystemUtils.dumpException("ixviTo", e);
    }
    finally
    {
      IxviToUtils.releasePageMergerMemory(pm);
    }
   
    items.append(feedsyntax);

    Iterator<String> iter = bInfo.bundle.keySet().iterator();
    Vector processedItems = new Vector();
    boolean oneSuccess = false;
    int count = 0;
    boolean done = false;

    while ( iter.hasNext() && !done )
    {
      Object key = iter.next();
      contentItem value = (contentItem)bInfo.bundle.get(key);
      if (value != null)
      {
        processedItems.add(key);
        if (value.success == true)
        {
          items.append(IxviToUtils.encodeXmlOmitIllegalChars(value.xmlSyntax) );
          oneSuccess = true;
          count++;
        }
        else
        {
          // Cleanup previously created/failed content items (remove them from feed before ever 
          // being sent.
          IxviToUtils.trace("Item failed indexing - removing from SES feed " + value.filename);
          FileUtils.deleteFile(value.filename);
        }
      }

      if (count == numOfItemsToWrite)
        done = true;
    }

    if (oneSuccess == true) {
      resInc = IxviToUtils.m_dataFeedFtr;

      feedsyntax = "";
      try
      {
        feedsyntax = pm.evaluateResourceInclude(resInc);
      }
      catch(IOException e)
      {
        SystemUtils.dumpException("ixviTo", e);
      }

      items.append(feedsyntax);

      IxviToUtils.trace("Creating datafeed: " + dataFeedName);

      // Create the bundle directory if it wasn't created yet
      if (bInfo.dirCreated == false)
      {
        // Create a directory to put the item's export file in
        String root = IxviToUtils.m_feedLoc;
        String subdir = FileUtils.directorySlashes(source + "/content" + bInfo.bundleID);
        IxviToUtils.trace("checking/creating directory: " + root + subdir);

        // Check and create the directory item if it doesn't exist
        IxviToUtils.checkOrCreateDirectory(root + subdir);
        bInfo.dirCreated = true;
      }
      // Create a new DataFeed XML file inside source and
      // parent directory
      IxviToUtils.createFile(dataFeedName, items, source);
    }

    for (Object key : processedItems)
    {
      bInfo.bundle.remove(key);
    }

    // This method is called at the end of each feed to make sure all
    // resources are reset/de-allocated
    IxviToUtils.resetFieldInfos();
    
  }


  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 161516 $";
  }
}
