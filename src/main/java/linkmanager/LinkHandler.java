package linkmanager;

import zendatra.common.DynamicHtml;
import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ParseOutput;
import zendatra.common.ParseSyntaxException;
import zendatra.common.Parser;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.QueryUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.ServiceManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class LinkHandler extends ServiceHandler
{

  /**
   * LinkImplementor instance that implements system-specific link parsing behaviors
   */
  protected LinkImplementor m_implementor = null;
  /**
   * LinkDecoder instance that parses the input parameters
   */
  protected LinkDecoder      m_decoder             = null;


  /**
   * Service startup -- create the implementor and the decoder
   *
   * @param service Service object
   * @throws zendatra.common.ServiceException
   * @throws zendatra.data.DataException
   */
  public void init(Service service) throws ServiceException, DataException
  {
    super.init(service);

    initImplementor();
    m_decoder = new LinkDecoder();
    m_decoder.init(service);
  }

  public void initImplementor() throws ServiceException
  {
    String className = "linkmanager.LinkImplementor";
    m_implementor = (LinkImplementor)ComponentClassFactory.
                        createClassInstance("LinkImplementor", className,
                        "!csLinkImplementorMissing");
  }

    /**
     * Clean up the implementor
     *
     * @param isError Flag to indicate an error has occurred
     */
  public void cleanup(boolean isError)
  {
    super.cleanup(isError);
    m_implementor.cleanUp();
  }

  /**
   * Decide whether we are using the alternate file or the primary file, look up
   * the file in the FileStore, and store the actual file location on
   * the file system as inputFilePath.
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void determineInputFile() throws DataException, ServiceException
  {
    boolean useAlternate = true;
    String altFormat = m_binder.getLocal("AlternateFormat");
    if((altFormat == null) || (altFormat.length() == 0))
    {
      useAlternate = false;
    }

    DataResultSet drset = (DataResultSet)m_binder.getResultSet("DOC_INFO");
    String inFilePath = computeFilepath(drset, useAlternate);
    m_binder.putLocal("inputFilePath", inFilePath);
  }

  /**
   * Generates the filepath for the rendition that we want to use for link parsing, based
   * on whether we want to use the alternate rendition for links or not, and the DataResultSet
   * with the DOC_INFO data.
   *
   * @param docSet DataResultSet with DOC_INFO data
   * @param useAlternate boolean that indicates which rendition to use.
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   * @return String -- the filepath
   */
  protected String computeFilepath(DataResultSet docSet, boolean useAlternate)
            throws DataException, ServiceException
  {
    String filepath = m_binder.getLocal("dID");
    for(docSet.first(); docSet.isRowPresent(); docSet.next())
    {
      Properties props = docSet.getCurrentRowProps();

      // make sure we're not dealing with a file set
      // that has been converted to HTML already
      String isPrimaryStr = props.getProperty("dIsPrimary");
      boolean isPrimary = StringUtils.convertToBool(isPrimaryStr, false);
      String isWebFormatStr = props.getProperty("dIsWebFormat");
      boolean isWebFormat = StringUtils.convertToBool(isWebFormatStr, false);

      if((isWebFormat) || (isPrimary && useAlternate))
      {
        continue;
      }

      String rendition = "primaryFile";
      if(useAlternate)
      {
        rendition = "alternateFile";
      }

      PropParameters fileParams = new PropParameters(props, m_binder);
      props.put("RenditionId", rendition);
      IdcFileDescriptor descriptor =
        m_service.m_fileStore.createDescriptor(fileParams, null, m_service);

      filepath =
        m_service.m_fileStore.getFilesystemPath(descriptor, m_service);
      break;

    }
    return filepath;
  }

  /**
   * Determine whether we should generate an HTML rendition of the input
   * file, and prepare Html generation environment if necessary.
   *
   * Will abort if it was determined that the file does not need to be processed
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void prepareForExtraction() throws DataException, ServiceException
  {
    // go for skip list
    boolean isSkip  = checkShouldSkipExtraction();
    if(isSkip)
    {
      m_binder.putLocal("skipLinkExtraction", "true");
      return;
    }

    // check whether this format needs a conversion
    boolean isConvert = checkConversionFormat();
    if(!isConvert)
    {
      return;
    }

    // generate some data for html generation:
    // need temp names for doc, directory and relative paths
    long outNumber      = DataBinder.getNextFileCounter();
    String outFileName  = outNumber + ".htm";
    String outDir       = DataBinder.m_tempDir + outNumber + "/";
    String outFilePath  = outDir + outFileName;

    m_binder.putLocal("dExtension", "txt");
    m_binder.putLocal("doConversion", "true");
    m_binder.putLocal("useCascadingStyleSheets", "0");

    m_binder.putLocal("outputFilePath", outFilePath);
    m_binder.putLocal("outputFileName", outFileName);
    m_binder.putLocal("outputDirectory", outDir);
    m_binder.putLocal("outputRelativeWebDir", DataBinder.m_tempDir);

    DynamicHtml dynHtml =
        SharedObjects.getHtmlPage("LINK_EXTRACTOR_TEMPLATE");
    String templatePath = dynHtml.m_fileName;
    m_binder.putLocal("templateFilePath", templatePath);

    // On unix platforms check for environment variable value
    if (!EnvUtils.isFamily("windows"))
    {
      boolean lmPreferOitRendering = SharedObjects.getEnvValueAsBoolean("LM_preferoitrendering", true);
      if (lmPreferOitRendering)
      {
        m_binder.putLocal("AllowRenderingChoice", "true");
      }
      else
      {
        m_binder.putLocal("AllowRenderingChoice", "false");
      }
    }

    // Generate the rendition
    m_service.doCode("runHtmlConversion");
  }

  /**
   * Check to see whether we should completely skip the conversion process
   * @return whether to exclude this format and set the skip flag in the
   *         the binder (if so)
   */
  public boolean checkShouldSkipExtraction()
  {
    String format = m_binder.getLocal("AlternateFormat");
    if((format == null) || (format.length() == 0))
    {
      format = m_binder.getLocal("dFormat");
    }

    String str  = SharedObjects.getEnvironmentValue("LkSkipExtractionFormats");
    Vector v    = StringUtils.parseArray(str, ',', '^');
    int size    = v.size();
    for(int i=0; i<size; i++)
    {
      String f = (String)v.elementAt(i);
      if((format.indexOf(f) >= 0))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Check to see whether we should generate an html rendition
   * @return whether to attempt a conversion or not
   */
  public boolean checkConversionFormat()
  {
    boolean result = true;

    String format = m_binder.getLocal("AlternateFormat");
    if((format == null) || (format.length() == 0))
    {
      format = m_binder.getLocal("dFormat");
    }

    if(format.length() > 16)
    {
      result = true;
    }
    else if((format.indexOf("xml") >= 0) ||
            (format.indexOf("htm") >= 0) ||
            (format.indexOf("hcs") >= 0) ||
            (format.indexOf("text") >= 0) ||
            (format.indexOf("image") >= 0) ||
            (format.indexOf("ttp") >= 0) ||
            (format.indexOf("jsp") >= 0) ||
            (format.indexOf("asp") >= 0))
    {
      result = false;
    }

    if(result)
    {
      String str  = SharedObjects.getEnvironmentValue("LkDisallowConversionFormats");
      Vector v    = StringUtils.parseArray(str, ',', '^');
      int size    = v.size();
      for(int i=0; i<size; i++)
      {
        String f = (String)v.elementAt(i);
        if((format.indexOf(f) >= 0))
        {
          result = false;
          return result;
        }
      }
    }

    return result;
  }

  /**
   * Parse out a file for links
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void extractLinks() throws DataException, ServiceException
  {
    // check to see if we should skip the check
    boolean isSkip = DataBinderUtils.getBoolean(m_binder, "skipLinkExtraction",
                        false);
    if(isSkip)
    {
      DataResultSet links = createEmptyLinksSet();
      m_binder.addResultSet("ExtractedLinks", links);
      return;
    }

    final Hashtable<String,String> linkMap = new Hashtable<String,String>();

    String outFilePath = m_binder.getLocal("outputFilePath");
    if(outFilePath == null)
    {
      outFilePath = m_binder.get("inputFilePath");
    }

    Report.trace("linkmanager", "Extracting links from " + outFilePath, null);

    DataResultSet links = createEmptyLinksSet();
    final DataResultSet templateSet = new DataResultSet();
    templateSet.copyFieldInfo(links);

    LinkPatterns lps = (LinkPatterns)SharedObjects.getObject(
                            "linkManagerObjects", "LinkPatterns");
    if(lps == null)
    {
      m_service.createServiceException(null, "csLkMissingPatterns");
    }

    BufferedReader br = null;
    ParseOutput parseOutput = null;
    try
    {
      br = FileUtils.openDataReader(outFilePath);
      Properties defaultProps = createDefaultProps(links);

      DataBinder workBinder = new DataBinder();
      m_service.setCachedObject("HtmlLinkReader", br);
      int ret = PluginFilters.filter("extractLinksFilterReader",
                         m_workspace, workBinder, m_service);
      if (ret == 1)
      {
        br = (BufferedReader)m_service.getCachedObject("HtmlLinkReader");
      }

      parseOutput = new ParseOutput();
      String tag = null;
      parseOutput.m_isXmlLiteralEscape = true;
      while((tag = findAnyTag(br, parseOutput)) != null)
      {
        String value    = null;
        String lcTag    = tag.toLowerCase();
        if(lcTag.startsWith("a ") || lcTag.startsWith("link "))
        {
          value = parseTagForAttribute(tag, lcTag, "href");
          if(value != null)
          {
            value = value.replace("&amp;", "&");
          }
        }
        else if(lcTag.startsWith("iframe ") || lcTag.startsWith("script ") ||
                lcTag.startsWith("img ") || lcTag.startsWith("frame "))
        {
          value = parseTagForAttribute(tag, lcTag, "src");
        }
        else if((tag.indexOf("!--$idcbegindata--") < 0) &&
                (tag.indexOf("!--$idcenddata--") < 0))
        {
          // client can set whatever it wants to value in here
          m_service.setCachedObject("HtmlTag", tag);
          int result = PluginFilters.filter("extractLinks",
                               m_workspace, workBinder, m_service);
          if(result == 1)
          {
            value = (String)m_service.getCachedObject("HtmlValue");
          }
        }

        // put the value *that the client has returned to us* into a property
        if(value != null)
        {
          // skip links that were already processed
          Object obj = linkMap.get(value);
          if (obj != null)  {
            continue;
          }
          else  {
            linkMap.put(value, "1");
          }

          Properties linkProps = new Properties(defaultProps);
          workBinder.clearResultSets();
          workBinder.setLocalData(linkProps);
          templateSet.removeAll();
          workBinder.addResultSet("LinkResults", templateSet);

          //Strip the unnecessary prefix of server address.
          String httpServerAddress = SharedObjects.getEnvironmentValue("HttpServerAddress");
          int startOfHttpServerAddress = value.indexOf(httpServerAddress);
          if(startOfHttpServerAddress > 0)
          {
            //Forming a weblayout URL by striping off the httpserveraddres string.
            int endOfHttpServerAddress = startOfHttpServerAddress + httpServerAddress.length();
            String urlPrefix = value.substring(0, endOfHttpServerAddress);
            String relativeURL = value.substring(Math.min(endOfHttpServerAddress+1, value.length()));
            workBinder.putLocal("url", relativeURL);
            int result = PluginFilters.filter("beforeFilterAndParseLinks",
                                 m_workspace, workBinder, m_service);

            if(result == 1 || result == 0)
            {
              // use the url as returned by the filter
              relativeURL = workBinder.getLocal("url");
              if (relativeURL != null)  {
                if (relativeURL.startsWith("/"))  {
                  value = urlPrefix + relativeURL;
                }
                else  {
                  value = urlPrefix + "/" + relativeURL;
                }
              }
            }
          }
          filterAndParseLink(value, workBinder, lps, links);
        }
      }
    }
    catch(Exception e)
    {
      Report.trace("linkmanager", "Unable to extract links for "
                   + m_binder.getLocal("dDocName"), e);
    }
    finally
    {
      FileUtils.closeObject(br);

      // make sure the result set is passed back even if there
      // were problems with the extraction
      m_binder.addResultSet("ExtractedLinks", links);

      if(parseOutput != null)
      {
        parseOutput.releaseBuffers();
      }
    }
  }

  /**
   * Takes a reader version of an HTML document and parses out the HTML tag
   *
   * @param reader HTML Reader to parse
   * @param parseOutput ParseOutput object to hold intermediate results
   * @throws java.io.IOException
   * @throws zendatra.common.ParseSyntaxException
   */
  protected String findAnyTag(Reader reader, ParseOutput parseOutput)
    throws IOException, ParseSyntaxException
  {
    char[] beginChars = { '<', '&' };
    int findCharIndex = Parser.findCharacters(reader, parseOutput, beginChars,
                                              true);
    if (findCharIndex < 0)
    {
      return null;
    }

    while (true)
    {
      // copy any data to pending buffer
      parseOutput.copyToPending(true, true);

      if(findCharIndex == 0)
      {
        char[] chs = {'>', '<'};
        int index = Parser.findCharacters(reader, parseOutput, chs, false);
        if (index < 0)
        {
          return null;
        }
        if (index == 0)
        {
          return parseOutput.waitingBufferAsString();
        }
        // Otherwise, found '<', append it to pending buffer and continue
        if (parseOutput.m_writer != null)
        {
          parseOutput.m_pendingBuf[parseOutput.m_numPending++] = '<';
        }
        continue;
      }

      // Find the next '&' or "lt;"
      char[] tag = {'l', 't', ';'};
      char[] endChars = {'&'};
      int index = Parser.findCharactersEx(reader, parseOutput,
        endChars, tag, false);
      if (index < 0)
      {
        return parseOutput.waitingBufferAsString();
      }

      int offset = parseOutput.m_readOffset + parseOutput.m_numWaiting;
      char[] outputBuf = parseOutput.m_outputBuf;
      // Check if we have at least three more characters
      if (offset < outputBuf.length - 3
         && (outputBuf[offset] == 'g' || outputBuf[offset] == 'l')
         && outputBuf[offset + 1] == 't'
         && outputBuf[offset + 2] == ';')
      {
        if (outputBuf[offset] == 'g')
        {
          // Decode the string now
          int numCopy = parseOutput.m_numWaiting - 4;
          int readOffset = parseOutput.m_readOffset + 3;
          if (numCopy >= 0 && readOffset + numCopy <= outputBuf.length)
          {
            parseOutput.m_numWaiting += 3;
            return StringUtils.decodeXmlEscapeSequence(outputBuf,
              readOffset, numCopy);
          }
        }
        // Otherwise, found '&', append it to pending buffer and continue
        if (parseOutput.m_writer != null)
        {
          parseOutput.m_pendingBuf[parseOutput.m_numPending++] = '&';
        }
      }
    }
  }

  /**
   * Store the parsed links in the database
   *
   * @throws zendatra.common.ServiceException
   * @throws zendatra.data.DataException
   */
  public void storeLinksInDatabase() throws ServiceException,
    DataException
  {
    DataResultSet links = (DataResultSet)m_binder.getResultSet("ExtractedLinks");
    m_decoder.storeLinksInDatabase(links, m_binder, false, false);

  }

  /**
   * Update the data for link resources affected by the check-in
   * change
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void validateAfterLinkChange() throws DataException, ServiceException
  {
    boolean isRebuild = StringUtils.convertToBool((String)m_service.getCachedObject("IsRebuild"),
                            false);
    if(isRebuild)
    {
      return;
    }

    String action   = m_currentAction.getParamAt(0);
    boolean isDelete = action.equals("delete");

    DataBinder workBinder = new DataBinder();
    String docName = m_binder.get("dDocName");
    workBinder.putLocal("dLkResource", docName.toLowerCase());
    workBinder.putLocal("dLkResourceType", "doc");
    determineLatestUpdateForQuery(workBinder);

    // see whether we need to check for resource alias
    boolean hasAlias    = false;
    String aliasField   = getAliasDocField();
    String alias = "";
    if(aliasField != null)
    {
       alias = m_binder.getLocal(aliasField);
      if((alias != null) && (alias.length() > 0))
      {
        hasAlias = true;
      }
      else
      {
        alias = "";
      }
    }

    workBinder.putLocal("dLkResourceAlias", alias);

    // update state for valid and invalid links
    updateLinks(docName, workBinder, isDelete, hasAlias);
  }

  /**
   * Helper method used to determine the document field that holds
   * the resource alias (if any)
   *
   * @return String -- document field name
   */
  protected String  getAliasDocField()
  {
    String meta = SharedObjects.getEnvironmentValue("SSUrlFieldName");
    if(meta != null)
    {
      meta = "x" + meta;
    }

    return meta;
  }


  /**
   * Process the link state for this check-in/delete
   * and change the state of links where it differs
   */
  public void updateLinks(String docName, DataBinder workBinder,
                          boolean isDelete, boolean hasAlias)
                 throws DataException, ServiceException
  {
    if(isDelete)
    {
      long result = m_workspace.execute("UlinkResourceBroken", workBinder);
      Report.trace("linkmanager", "LinkHandler.updateLinks: "
                   + "updated " + result + " links for " + docName
                   + " as invalid, because doc has been deleted.", null);
    }
    else
    {
      // first, mark links to the alias as broken, they might be fixed later
      if(hasAlias)
      {
        m_workspace.execute("UlinkResourceAliasBroken", workBinder);
      }

      // now, process any broken links to this item
      long result = m_workspace.execute("UdocLinksFixed", workBinder);
      Report.trace("linkmanager", "LinkHandler.updateLinks: "
                   + "updated " + result + " links for "
                   + docName + " as valid.", null);

      // get the internal links to this resource
      workBinder.putLocal("dLkType", "internal");
      ResultSet rset = m_workspace.createResultSet("QtypeAndResourceLinks", workBinder);

      if((rset != null) && rset.isRowPresent())
      {
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        workBinder.addResultSet("InternalLinks", drset);

        String securityUrl      = LinkUtils.computeSecurityUrl(m_binder,
                                      m_service);
        int urlIndex            = ResultSetUtils.getIndexMustExist(drset,
                                      "dLkOriginalUrl");
        int stateIndex          = ResultSetUtils.getIndexMustExist(drset,
                                      "dLkState");

        // update state for the entire item
        for(drset.first(); drset.isRowPresent(); drset.next())
        {
          String url       = drset.getStringValue(urlIndex);
          String state     = drset.getStringValue(stateIndex);
          String curState  = "Y";
          if(url.indexOf(securityUrl) < 0)
          {
            curState = "N";
          }

          // check and update state if needed
          if(!curState.equals(state))
          {
            Report.trace("linkmanager",
                         "LinkHandler.updateLinks: updated "
                         + "state for link for resource and properties "
                         + drset.getCurrentRowProps(), null);

            workBinder.putLocal("dLkState", curState);
            m_workspace.execute("UlinkStateChange", workBinder);
          }
        }
      }
    }
  }

  /**
   * Retrieve the current references for a document
   *
   * @throws zendatra.common.ServiceException
   */
  public void refreshDocLinks() throws DataException, ServiceException
  {
    ResultSet rset = m_binder.getResultSet("DOC_LINKS");
    if(rset == null)
    {
      String msg =
        LocaleUtils.encodeMessage("csLkMissingResultSet", null, "DOC_LINKS");
      throw new DataException(msg);
    }

    if(rset.isEmpty())
    {
      return;
    }

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    // feed the timestamp into the binder
    Date dte = (Date)m_service.getCachedObject("StartTime");
    if(dte == null)
    {
      dte = new Date();
    }

    m_binder.putLocal("latestUpdateTs", LocaleUtils.formatODBC(dte));

    DataResultSet links = createEmptyLinksSet();
    m_binder.addResultSet("LinkResults", links);
    m_decoder.sortAndDecodeLinks(drset, m_binder);
  }

  /**
   * Create a background thread to process link requests
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void doRefreshWork() throws DataException, ServiceException
  {
    final String action = m_currentAction.getParamAt(0);

    // check file lock to ensure one instance at a time
    String dir = DirectoryLocator.getAppDataDirectory() + "links/lock";
    FileUtils.checkOrCreateDirectory(dir, 2);

    LinkStatusMonitor lsm = getStatusMonitor("refresh");
    if(!FileUtils.reserveLongTermLock(dir, "links", "lkman-" + action, 120000L, false))
    {
      String statusMessage = lsm.buildStatusMessage(false);
      if(statusMessage == null)
      {
        statusMessage = "!csLkUnableToGetLock";
      }

      // make sure processing is not happening
      m_binder.putLocal("StatusMessage", statusMessage);
      return;
    }

    ServiceData serviceData = m_service.getServiceData();
    Workspace ws = m_service.getWorkspace();
    Service newService =
        ServiceManager.createService(serviceData.m_classID, ws, null, m_binder,
                                     serviceData);
    newService.initDelegatedObjects();
    newService.setCachedObject("DataBinder", m_binder);
    newService.setCachedObject("PageMerger", new PageMerger(m_binder, newService));
    newService.setCachedObject("UserData", m_service.getCachedObject("UserData"));

    final LinkHandler handler =
        (LinkHandler)newService.getHandler("linkmanager.LinkHandler");

    final Runnable run = new Runnable()
    {
      public void run()
      {
        try
        {
          handler.doLinksWork(action, lsm);
        }
        catch(Exception e)
        {
          boolean isAbort = false;
          if(e instanceof ServiceException)
          {
            ServiceException se = (ServiceException)e;
            if(se.m_errorCode == -64)
            {
              isAbort = true;
              Report.info("linkmanager", se, null);
            }
          }

          if(!isAbort)
          {
            Report.trace("linkmanager", e, null);
            Report.error("linkmanager", e, "csLkRefreshError", new Object[0]);
          }
        }
        finally
        {
          // make sure that the running status is off
          lsm.setStatusMessage(null);
          String msg = lsm.buildStatusMessage(true);

          // report
          Report.info("linkmanager", msg, null);

          // reset and clean up, and let's step out
          lsm.reset();
          FileUtils.releaseLongTermLock(dir, "links", "lkman-" + action);
        }
      }
    };

    lsm.reset();
    lsm.setStatusMessage("!csLkStartedRefresh");
    lsm.setAction(action);
    Thread bgThread = new Thread(run, "linkRefeshThread");
    bgThread.setDaemon(true);
    bgThread.start();
  }

  /**
   * Run one of the refresh calls
   *
   * @param action String -- action to be run
   * @param lsm LinkStatusMonitor that is used to report status on the
   * current link process
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void doLinksWork(String action, LinkStatusMonitor lsm)
                 throws DataException, ServiceException
  {
    m_decoder.setStatusMonitor(lsm);
    try
    {
      if(action.equals("refreshLinks"))
      {
        refreshLinks(lsm);
      }
      else if(action.equals("recomputeLinks"))
      {
        recomputeLinks(lsm);
      }
      else if(action.equals("refreshCounters"))
      {
        refreshReferenceCounters(lsm);
      }
    }
    finally
    {
      m_workspace.execute("UclearCycle", m_binder);
      m_workspace.releaseConnection();
    }
  }

  /**
   * Check all of the managed links for status changes
   *   Reserve all of the rows
   *   Set the dLkState field depending upon the results of a decode run
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void refreshLinks(LinkStatusMonitor lsm)
              throws DataException, ServiceException
  {
    boolean done = false;
    determineLatestUpdateForQuery(m_binder);
    m_binder.putLocal("dLkCycle", lsm.m_cycleId);

    Report.trace("linkmanager", "refreshLinks: executing UreserveManagedLinks query", null);
    lsm.m_numberRows = m_workspace.execute("UreserveManagedLinks", m_binder);

    ResultSet minmax = m_workspace.createResultSet("QminReservedManagedLinks", m_binder);
    int startdLkClassID;
    try
    {
      startdLkClassID = Integer.parseInt(minmax.getStringValue(0));
    }
    catch(Exception e)
    {
      startdLkClassID = 0;
      Report.trace("linkmanager", "refreshLinks: " +
                   "defaulting startdLkClassID to 0 (failure to parse <" +
                   minmax.getStringValue(0) + ">)", null);
    }

    minmax = m_workspace.createResultSet("QmaxReservedManagedLinks", m_binder);
    int enddLkClassID;
    try
    {
      enddLkClassID = Integer.parseInt(minmax.getStringValue(0));
    }
    catch(Exception e)
    {
      enddLkClassID = 0;
      Report.trace("linkmanager", "refreshLinks: " +
                   "defaulting enddLkClassID to 0 (failure to parse <" +
                   minmax.getStringValue(0) + ">)", null);
    }

    int numRowsToFetch = SharedObjects.getEnvironmentInt("LkRefreshChunkSize", 10000);

    // process the ManagedLinks table one chunk of dLkClassIds at a time
    while(!done)
    {
      ResultSet rset = getNextBatch(startdLkClassID, numRowsToFetch);

      if((rset == null) || rset.isEmpty())
      {
        if((startdLkClassID + numRowsToFetch) < enddLkClassID)
        {
          // empty chunk -- move on to the next one
          startdLkClassID += numRowsToFetch;
          continue;
        }
        else
        {
          // reached the end of the range
          done = true;
        }
      }

      DataResultSet drset = new DataResultSet();
      drset.copy(rset);

      // create default binder put in the resultset from the ManagedLink table
      // Create a properties object that we'll use for doing the decode work
      DataBinder workBinder = new DataBinder();
      DataResultSet links = createEmptyLinksSet();
      workBinder.addResultSet("LinkResults", links);
      m_decoder.setStatusMonitor(lsm);
      m_decoder.sortAndDecodeLinks(drset, workBinder);

      if((startdLkClassID + numRowsToFetch) >= enddLkClassID)
      {
        // worked till we dropped -- time to stop;
        done = true;
      }
      else
      {
        startdLkClassID += numRowsToFetch;
      }
    }

    // clear the in the cycle indicator
    m_workspace.execute("DmanagedLinksInCycle", m_binder);
  }

  /**
   * Recompute all of the links in the ManagedLinks table using the latest syntax rules
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void recomputeLinks(LinkStatusMonitor lsm)
  throws DataException, ServiceException
  {
    boolean done = false;
    determineLatestUpdateForQuery(m_binder);
    m_binder.putLocal("dLkCycle", lsm.m_cycleId);

    Report.trace("linkmanager", "recomputeLinks: executing UreserveManagedLinks query", null);
    lsm.m_numberRows = m_workspace.execute("UreserveManagedLinks", m_binder);

    Report.trace("linkmanager", "recomputeLinks: UreserveManagedLinks query complete lsm.m_numberRows ="
                 + lsm.m_numberRows, null);
    ResultSet minmax = m_workspace.createResultSet("QminReservedManagedLinks", m_binder);
    int startdLkClassID;
    try
    {
      startdLkClassID = Integer.parseInt(minmax.getStringValue(0));
    }
    catch(Exception e)
    {
      startdLkClassID = 0;
    }

    minmax = m_workspace.createResultSet("QmaxReservedManagedLinks", m_binder);
    int enddLkClassID;
    try
    {
      enddLkClassID = Integer.parseInt(minmax.getStringValue(0));
    }
    catch(Exception e)
    {
      enddLkClassID = 0;
    }

    Report.trace("linkmanager", "recomputeLinks: querying from dLkClassId = "
                 + startdLkClassID +
                 " to dLkClassId = " + enddLkClassID, null);

    int numRowsToFetch = SharedObjects.getEnvironmentInt("LkRecomputeChunkSize", 10000);

    // process the ManagedLinks table one chunk of dLkClassIds at a time
    while(!done)
    {
      ResultSet rset = getNextBatch(startdLkClassID, numRowsToFetch);

      if((rset == null) || rset.isEmpty())
      {
        if((startdLkClassID + numRowsToFetch) < enddLkClassID)
        {
          // empty chunk -- move on to the next one
          startdLkClassID += numRowsToFetch;
          continue;
        }
        else
        {
          // reached the end of the range
          done = true;
        }
      }

      LinkPatterns lps = (LinkPatterns)SharedObjects.getObject(
                              "linkManagerObjects", "LinkPatterns");
      if(lps == null)
      {
        m_service.createServiceException(null, "csLkMissingPatterns");
      }

      DataResultSet drset = new DataResultSet();
      drset.copy(rset);

      // create default binder put in the resultset from the ManagedLink table
      DataResultSet links = createEmptyLinksSet();
      DataResultSet linkRSet = new DataResultSet();
      linkRSet.copyFieldInfo(links);
      DataBinder workBinder = new DataBinder();
      workBinder.addResultSet("LinkResults", linkRSet);

      String curClId = null;

      // cache DocInfo per document since many links
      // can point to the same document
      Hashtable docInfoMap = new Hashtable();

      int count = 1;
      for(drset.first(); drset.isRowPresent(); drset.next())
      {
        Properties props = new Properties();
        workBinder.setLocalData(props);
        workBinder.mergeResultSetRowIntoLocalData(drset);

        // check to see if we're on the same dLkClassId
        String clId = workBinder.getLocal("dLkClassId");
        if((curClId == null) ||
           !curClId.equals(clId))
        {
          curClId = clId;
          String docName = workBinder.getLocal("dDocName");
          DataResultSet docInfo = (DataResultSet)docInfoMap.get(docName);
          if(docInfo == null)
          {
            docInfo = new DataResultSet();
            ResultSet docInfoRset = m_workspace.createResultSet("QdocInfoCurrentIndexed",
                                        workBinder);
            if((docInfoRset == null) || docInfoRset.isEmpty())
            {
              count++;
              continue;
            }

            // store in the cache
            docInfo.copy(docInfoRset);
            docInfoMap.put(docName, docInfo);
          }

          lsm.m_totalProcessed++;
          lsm.reportProgress(0, "csLkRecomputeLinkStatus", BigDecimal.valueOf(count),
                             BigDecimal.valueOf(lsm.m_numberRows));
          lsm.checkAbort();

          // reuse the same result -- remove old stuff
          linkRSet.removeAll();
          String url = workBinder.getLocal("dLkOriginalUrl");
          filterAndParseLink(url, workBinder, lps, links);
          m_decoder.storeLinksInDatabase(links, workBinder, false, true);
          links.removeAll();
        }

        count++;
      }

      if((startdLkClassID + numRowsToFetch) >= enddLkClassID)
      {
        // worked till we dropped -- time to stop;
        done = true;
      }
      else
      {
        startdLkClassID += numRowsToFetch;
      }
    }

    // clear the in the cycle indicator
    m_workspace.execute("DmanagedLinksInCycle", m_binder);
  }

  /**
   * Fetch the next batch of ManagedLinks
   * @param startdLkClassID
   * @param numRowsToFetch
   * @return ResultSet containing the query results from ManagedLinks
   */
  private ResultSet getNextBatch(long startdLkClassID, long numRowsToFetch)
  {
    ResultSet results = null;
    String dLkCycle = m_binder.getLocal("dLkCycle");

    String query = "SELECT * FROM ManagedLinks ";
    long end = startdLkClassID + numRowsToFetch;
    String whereClause = "WHERE dLkCycle='" + dLkCycle + "' AND " +
                         "ManagedLinks.dLkClassID >= " + startdLkClassID +
                         " AND " +
                         "ManagedLinks.dLkClassID < " + end + " " +
                         "ORDER BY dLkClassId";

    Report.trace("linkmanager", "executing query on ManagedLinks" +
                 " dLkClassIDs " + startdLkClassID +
                 ":" + (startdLkClassID + numRowsToFetch), null);

    try
    {
      results = m_workspace.createResultSetSQL(query + whereClause);
    }
    catch(DataException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    return results;
  }

  /**
   * Clear then update the reference counters
   *
   * @throws zendatra.common.ServiceException
   * @throws zendatra.data.DataException
   */
  public void refreshReferenceCounters(LinkStatusMonitor lsm)
             throws DataException, ServiceException
  {
    // clear counters
    m_workspace.execute("DallReferenceCounters", m_binder);

    // execute in cycle indicator
    m_binder.putLocal("dLkCycle", lsm.m_cycleId);
    m_workspace.execute("UreserveAllLinks", m_binder);

    // now refresh the count
    ResultSet rset = m_workspace.createResultSet("QallReferencedDocs", m_binder);
    if((rset == null) || (rset.isEmpty()))
    {
      return;
    }

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    lsm.m_numberRows = drset.getNumRows();

    // create default binder
    DataBinder workBinder = new DataBinder();

    // same cycle for every resource that we're working with
    workBinder.putLocal("dLkCycle", lsm.m_cycleId);
    long result;

    String curRes  = null;
    String res;

    int docIndex = ResultSetUtils.getIndexMustExist(drset, "dLkResource");
    int count = 1;
    for(drset.first(); drset.isRowPresent(); drset.next())
    {
      res = drset.getStringValue(docIndex);
      if((curRes == null) || !curRes.equals(res))
      {
        lsm.reportProgress(0, "csLkUpdateRefStatus", BigDecimal.valueOf(count),
                           BigDecimal.valueOf(lsm.m_numberRows));
        workBinder.putLocal("dLkResource", res);
        workBinder.putLocal("dDocName", res);
        result = m_workspace.execute("UclearCycleDoc", workBinder);
        m_decoder.updateReferenceCount(workBinder, result);
        curRes  = res;
        lsm.m_totalProcessed += result;
      }

      lsm.checkAbort();
      count++;
    }
  }

  /**
   * Get the current refresh status
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void getRefreshStatus() throws DataException, ServiceException
  {
    String action = m_currentAction.getParamAt(0);
    LinkStatusMonitor lsm = getStatusMonitor(action);

    // check status and record if needed -- do not change status
    String msg = lsm.buildStatusMessage(false);
    if(msg == null)
    {
      msg = "";
    }

    m_binder.putLocal("RefreshStatus", msg);
    m_binder.setFieldType("RefreshStatus", "message2");
  }

  /**
   * Abort a background thread activity
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void abortActivity() throws DataException, ServiceException
  {
    String action = m_binder.get("Action");
    LinkStatusMonitor lsm = getStatusMonitor(action);
    lsm.setAbort(true);
  }

  /**
   * Construct and run a link search query; construct query
   * from form inputs
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void getLinkSearchResults() throws DataException, ServiceException
  {
    final String[] prefixes   = {"res.", "date."};
    Hashtable resMap          = new Hashtable();
    Properties props          = m_binder.getLocalData();
    Enumeration iter          = props.keys();

    while(iter.hasMoreElements())
    {
      String key =(String)iter.nextElement();
      String val = props.getProperty(key);
      if(val.trim().length() == 0)
      {
        continue;
      }

      int dbType = 6;
      String prefix = null;
      for(int i=0; i<prefixes.length; i++)
      {
        if(key.startsWith(prefixes[i]))
        {
          prefix = prefixes[i];
          break;
        }
      }

      if(prefix != null)
      {
        // need to convert date?
        if(prefix.startsWith("date"))
        {
          Date dte = LocaleResources.parseDate(val, m_service);
          val = LocaleUtils.formatODBC(dte);
          dbType = 5;
        }

        int len       = prefix.length();
        int lastIndex = key.lastIndexOf('.');
        if(lastIndex <= len)
        {
          Report.trace("linkmanager", "Invalid link search key " + key, null);
          continue;
        }

        String resType = key.substring(len, lastIndex);
        String clmn   = key.substring(lastIndex+1);
        if(!isColumnName(clmn))
        {
          Report.trace("linkmanager", "Invalid link search key " + key, null);
          continue;
        }

        StringBuffer buff = (StringBuffer)resMap.get(resType);
        if(buff == null)
        {
          buff = new StringBuffer();
          resMap.put(resType, buff);
        }

        if(buff.length() > 0)
        {
          buff.append(" AND ");
        }

        String op = null;
        if(resType.equals("less"))
        {
          op = " < ";
        }
        else if(resType.equals("ge"))
        {
          op = " >= ";
        }
        else
        {
          op = " LIKE ";
        }

        buff.append(clmn);
        buff.append(op);
        QueryUtils.appendParam(buff, dbType, val);
      }
    }

    // construct query -- cycle through the resMap
    StringBuffer queryStub = new StringBuffer();
    iter = resMap.keys();
    while(iter.hasMoreElements())
    {
      if(queryStub.length() > 0)
      {
        queryStub.append(" AND ");
      }

      String resType = (String)iter.nextElement();
      StringBuffer buff = (StringBuffer)resMap.get(resType);
      if(resType.equals("less") || resType.equals("ge"))
      {
        queryStub.append(buff);
      }
      else
      {
        buff.append(" AND dLkResourceType=");
        QueryUtils.appendParam(buff, 6, resType);
        queryStub.append("dLkClassId IN (SELECT dLkClassId FROM ManagedLinks WHERE ");
        queryStub.append(buff);
        queryStub.append(")");
      }
    }

    // now add the remaining search columns listed in LkSearchColumns
    String str = m_binder.getLocal("LkSearchColumns");
    Vector clmns  = StringUtils.parseArray(str, ',', '^');
    int size  = clmns.size();
    for(int i=0; i<size; i++)
    {
      String clmn = (String)clmns.elementAt(i);
      if(!isColumnName(clmn))
      {
        Report.trace("linkmanager", "Invalid link search column " + clmn, null);
        continue;
      }
      String val  = m_binder.getLocal(clmn);

      if((val == null) || (val.length() == 0))
      {
        continue;
      }

      if(queryStub.length() > 0)
      {
        queryStub.append(" AND ");
      }

      queryStub.append("ManagedLinks.");
      queryStub.append(clmn);
      queryStub.append(" LIKE ");
      QueryUtils.appendParam(queryStub, 6, val);
    }

    Report.trace("linkmanager", "LinkHandler.getLinkSearchResults: " +
                 "queryStub=" + queryStub, null);
    m_binder.putLocal("dataSource", "LinkSearch");
    m_binder.putLocal("whereClause", queryStub.toString());
    m_binder.putLocal("orderClause", "ORDER BY dLkClassId");
    m_binder.putLocal("resultName", "LinkResults");
    LinkUtils.checkAndSetSecureLinkSearch(m_service, m_binder);

    int maxResults =
      NumberUtils.parseInteger(m_binder.getAllowMissing("MaxQueryRows"), 200);

    // need to look at twice as many rows because of security filtering
    m_binder.putLocal("MaxQueryRows", "" + 2*maxResults);
    m_service.createResultSetSQL();

    // restore the requested row limit
    m_binder.putLocal("MaxQueryRows", "" + maxResults);
    m_binder.putLocal("isLkSearch", "1");
  }

  /**
   * Check that a search column name consists only of letters, digits
   * and underscores
   *
   * @param name String -- column name
   * @return true if the name is a plain column identifier
   */
  private static boolean isColumnName(String name)
  {
    if((name == null) || (name.length() == 0))
    {
      return false;
    }
    for(int i=0; i<name.length(); i++)
    {
      char ch = name.charAt(i);
      if(!Character.isLetterOrDigit(ch) && ch != '_')
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Delegate page link parsing to the implementor
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void parsePageLink() throws DataException, ServiceException
  {
   m_implementor.parsePageLink();
  }

  /**
   * Delegate node link parsing to the implementor
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void parseNodeLink() throws DataException, ServiceException
  {
    m_implementor.parseNodeLink();
  }

  /**
   * Delegate site studio page link parsing to the implementor
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void parseSSPageLink() throws DataException, ServiceException
  {
    m_implementor.parseSSPageLink();
  }

  /**
   * Delegate site studio node link parsing to the implementor
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void parseSSNodeLink() throws DataException, ServiceException
  {
    m_implementor.parseSSNodeLink();
  }

  /**
   * Delegate service url parsing to the implementor
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void parseService() throws DataException, ServiceException
  {
    m_implementor.parseService();
  }


  public void checkAndDecodeFriendlyUrl() throws DataException, ServiceException {
    if (m_service.isConditionVarTrue("IsDocResource"))  {
      // No further action needed.
      m_service.setConditionVar("IsDocResource", false);
    }
    else  {
      m_implementor.checkAndDecodeFriendlyUrl();
    }
  }

  /**
   * Delegate site studio weblayout url parsing to the implementor
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void parseSSWeblayoutUrl() throws DataException, ServiceException
  {
    m_implementor.parseSSWeblayoutUrl();
  }

  /**
   * Delegate WCM url parsing to the implementor
   *
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void parseWcmUrl() throws DataException, ServiceException
  {
    m_implementor.parseWcmUrl();
  }

  /**
   * Return an empty DataResultSet that is cloned from the
   * ManagedLinks schema
   *
   * @return DataResultSet that clones the ManagedLinks schema
   */
  public DataResultSet createEmptyLinksSet() throws DataException
  {
    Properties props = new Properties();
    props.put("dLkClassId", "0");
    PropParameters params = new PropParameters(props);
    ResultSet rset = m_workspace.createResultSet("QmanagedLink", params);
    DataResultSet links = new DataResultSet();
    links.copyFieldInfo(rset);
    return links;
  }

  /**
   * Pass ParameterSet to LinkImplementor and create result object
   *
   * @param url String -- url to be evaluated
   * @param binder DataBinder used by Link parsers
   * @param lps LinkPatterns object that has the data for all of the
   * direct link patterns that are being used
   * @param links DataResultSet for intermediate results
   */
  public void filterAndParseLink(String url, DataBinder binder, LinkPatterns lps,
                                 DataResultSet links) throws DataException, ServiceException
  {
    m_implementor.init(url, binder, m_service, m_decoder);
    boolean isAccepted = m_implementor.filterAndParseLink(lps);
    if(isAccepted)
    {
      boolean isResultSet = DataBinderUtils.getBoolean(binder, "HasLinkSet",
                                false);

      if(isResultSet)
      {
        DataResultSet drset = (DataResultSet)binder.getResultSet("LinkResults");
        for(drset.first(); drset.isRowPresent(); drset.next())
        {
          Vector row = drset.getCurrentRowValues();
          links.addRow(row);
        }
      }
      else
      {
        Vector v = links.createRow(binder);
        links.addRow(v);
      }
    }
  }

  /**
   * Get the value of the given attribute
   *
   * @param tag String HTML tag value
   * @param lcTag String tag value in all lowercase
   * @param attribute String -- tag attribute to be looked at
   * @return the tag attribute value or null if the attribute could not be located
   */
  public String parseTagForAttribute(String tag, String lcTag, String attribute)
  {
    String value    = null;
    int start       = lcTag.indexOf(attribute);
    int end;
    if(start >= 0)
    {
      start = tag.indexOf("=", start+1);
      int oneQ = tag.indexOf("'", start);
      int twoQ = tag.indexOf("\"", start);
      int nextE = tag.indexOf("=", start + 1);
      end = -1;
      if ((oneQ >= 0) &&
          ((nextE < 0) || (oneQ < nextE)))
      {
        if ((twoQ >= 0) && (twoQ < oneQ))
        {
          start = twoQ;
          end = tag.indexOf("\"", twoQ + 1);
        }
        else
        {
          start = oneQ;
          end = tag.indexOf("'", oneQ + 1);
        }
      }
      else if ((twoQ >= 0) &&
               ((nextE < 0) || (twoQ < nextE)))
      {
        start = twoQ;
        end = tag.indexOf("\"", twoQ + 1);
      }
      else
      {
        // unquoted value ends at the first space
        value = tag.substring(start + 1).trim();
        end = value.indexOf(" ");
        if (end >= 0)
        {
          value = value.substring(0, end);
        }
      }

      if(value == null &&  end > start)
      {
        value = tag.substring(start + 1, end).trim();
      }
    }
    return value;
  }

  /**
   * Create and return a Properties object that has all of the data
   * fields initialized to an empty string
   *
   * @param drset DataResultSet ResultSet to use to set the properties
   * @return Properties list created from the ResultSet
   */
  public Properties createDefaultProps(DataResultSet drset)
  {
    Properties props = new Properties();
    int len   = drset.getNumFields();
    for(int i=0; i<len; i++)
    {
      props.put(drset.getFieldName(i), "");
    }

    // override dDocName in default
    props.put("dDocName", m_binder.getLocal("dDocName"));

    return props;
  }

  /**
   * Add latestUpdateTs data to the input binder for query use.  If
   * latestUpdateTs is already defined, nothing will be set.
   *
   * @param binder DataBinder to which latestUpdateTs should be added
   */
  public void determineLatestUpdateForQuery(DataBinder binder)
  {
    String ts = binder.getLocal("latestUpdateTs");
    if(ts == null)
    {
      Date dte = new Date();
      String dteStr = LocaleUtils.formatODBC(dte);
      binder.putLocal("latestUpdateTs", dteStr);
    }

    // register the timestamp as a localized field
    Map localizedFields = binder.getLocalizedFields();
    localizedFields.put("latestUpdateTs", "");
  }

  /**
   * Get the shared status monitor for the given type, creating it if needed
   *
   * @param type String -- monitor type
   * @return LinkStatusMonitor -- shared status monitor
   */
  public LinkStatusMonitor getStatusMonitor(String type)
  {
    LinkStatusMonitor lsm = (LinkStatusMonitor)SharedObjects.getObject("linkManagerObjects", "StatusMonitor_" + type);
    if(lsm == null)
    {
      lsm = new LinkStatusMonitor(type);
      lsm.init("A");
      SharedObjects.putObject("linkManagerObjects", "StatusMonitor_" + type, lsm);
    }

    return lsm;
  }


  /**
   * Check if the user has access to the document of the link
   * @throws zendatra.data.DataException
   * @throws zendatra.common.ServiceException
   */
  public void checkLinkDocAccessSecurity() throws DataException, ServiceException
  {

    ResultSet rs = m_binder.getResultSet("LinkInfo");
    String dDocName = null;
    if (rs != null && !rs.isEmpty())
    {
      dDocName = ResultSetUtils.getValue(rs, "dDocName");
      DataBinder db = new DataBinder();
      db.putLocal("dDocName",dDocName);

      ResultSet rset = m_workspace.createResultSet("QlatestDocName", db);
     if((rset != null) && !rset.isEmpty())
      {
    	DataResultSet drset = new DataResultSet();
        drset.copy(rset,1);

        boolean hasAccess = false;
        int reqPermLevel = 1;
        hasAccess = checkAccess(rset, reqPermLevel);

        if (!hasAccess)
        {
          Report.trace("linkmanager", "User has no access to the link's document", null);
          m_service.createServiceExceptionEx(null,
              LocaleUtils.encodeMessage("csUserInsufficientAccess",
                                        null , m_service.getUserData().m_name),-20);

        } else
        {
          Report.trace("linkmanager", "User has access to the link's document", null);
        }
     }

    }

  }

  public boolean checkAccess(ResultSet rs, int nPerm) throws ServiceException, DataException
  {
    DataResultSet drs = new DataResultSet();
    drs.copy(rs);

    DataBinder sdb = getSecurityBinder(drs);
    return m_service.getSecurityImplementor().getDocumentAccessSecurity().determineBestPrivilege(m_service, sdb, drs) >= nPerm;
  }

  public static DataBinder getSecurityBinder(ResultSet rs) {
    String group = ResultSetUtils.getValue(rs, "dSecurityGroup");
    String account = ResultSetUtils.getValue(rs, "dDocAccount");
    Properties p = new Properties();
    if ( (group != null) && (group.length() != 0)) {
      p.put("dSecurityGroup", group);
    }
    if ( (account != null) &&  (account.length() != 0)) {
      p.put("dDocAccount", account);
    }
    DataBinder db = new DataBinder();
    db.setLocalData(p);
    return db;
  }

  /**
   * Return the version revision data
   * @param arg object that is used to pass in parameters
   * @return release information
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 172256 $";
  }
}
