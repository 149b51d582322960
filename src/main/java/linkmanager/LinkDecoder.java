/*
 * Turns raw link rows into decoded, classified link records and stores them with per-document
 * reference counts. Links come in either as one URL (checkAndDecodeFriendlyUrl) or as stored rows
 * grouped by dLkClassId (sortAndDecodeLinks). They are sent in batches to the service's
 * batchDecodeLink code, and processLinkDecode expands each decoded row into LinkResults rows after
 * validateLinkAndType sets its type and validity flags. storeLinksInDatabase inserts or updates
 * one managed-link record per class and resource type, collects net reference-count changes in a
 * per-pass map, and applies them at the end through updateReferenceCounters. m_linkMap is shared
 * state: extractAndMapLinkProperties fills it and processLinkDecode reads it back during a
 * refresh, while m_statusMonitor gathers progress, totals and abort checks across all stages.
 */
package linkmanager;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.IdcCounterUtils;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class LinkDecoder
{
  protected Service m_service = null;
  protected Workspace m_workspace = null;

  /**
   * Maps each dLkClassId to one Properties object; every row of that class is copied into the same
   * object, so later rows overwrite earlier values, and during a refresh processLinkDecode merges
   * decoded output back into it by class id.
   */
  protected Hashtable m_linkMap;
  /**
   * Holds progress, processed and error totals and the refresh cycle id; setStatusMonitor can
   * replace it, and sortAndDecodeLinks caches it on the service for filters.
   */
  protected LinkStatusMonitor m_statusMonitor;

  /**
   * Each row holds a resource type, the decoded property carrying that resource and the key
   * carrying its alias; index 0 serves doc resources and index 1 every other type, both when
   * mapping stored rows and when expanding decoded rows.
   */
  protected final String[][] INFO_MAP = { {"doc", "targetDocName", "docName"}, {"node", "targetNodeId", "nodeLabel"} };


  /**
   * Per-resource bookkeeping for one store pass, kept in a map keyed by resource name.
   */
  class ReferenceState
  {
    public String m_resource;
    public String m_type;

    /**
     * Net change to apply to the stored reference count, not the count itself; for example two
     * added references and one removed one leave 1, which updateReferenceCount adds to the stored
     * value.
     */
    public int m_count = 0;

    /**
     * m_isValid stays true until a validation is requested, so resources never checked count as
     * existing; m_isValidChecked makes the existence query run at most once per resource.
     */
    public boolean m_isValidChecked = false;
    public boolean m_isValid = true;

    /**
     * First row of the document lookup, kept only when validation succeeds, and used by
     * validateInternalLink to compute the web path.
     */
    public DataResultSet m_docInfo = null;
  }

  /**
   * Must run before any decode or store method, since they all use the service binder and
   * workspace; it also resets the class map and installs a default monitor.
   */
  public void init(Service service)
  {
    m_service = service;
    m_workspace = service.getWorkspace();
    m_linkMap = new Hashtable();

    m_statusMonitor = new LinkStatusMonitor("default");
    m_statusMonitor.init("D");
  }

  public void setStatusMonitor(LinkStatusMonitor lsm)
  {
    m_statusMonitor = lsm;
  }

  /**
   * Decodes a single url, once for each web site listed when no site id is given.
   */
  public void checkAndDecodeFriendlyUrl(String url, DataBinder linkBinder)
    throws DataException, ServiceException
  {

    DataBinder binder = m_service.getBinder();
    String[] clmns = { "link", "siteId" };
    DataResultSet linkSet = new DataResultSet(clmns);
    // The set is registered under LINKS on the service binder here, and decodeLinks registers it
    // again before the decode call.
    binder.addResultSet("LINKS", linkSet);

    // populate the link and siteId columns
    String siteId = linkBinder.getLocal("siteId");
    boolean isUseWebSites = false;
    // With no site id the URL is expanded against every site in xWebsites; for example xWebsites
    // "a,b" yields the rows (url, a) and (url, b).
    if (siteId == null || siteId.length() == 0 )
    {
      String webSitesStr = binder.getLocal("xWebsites");
      Vector webSites = StringUtils.parseArray(webSitesStr, ',', '^');
      int size = webSites.size();
      if ( size > 0)
      {
        isUseWebSites = true;
        for (int i = 0; i < size; i++)
        {
          // multiple websites; add a row for each site
          siteId = (String)webSites.elementAt(i);
          Vector row = linkSet.createEmptyRow();
          row.setElementAt(url, 0);
          row.setElementAt(siteId, 1);
          linkSet.addRow(row);
        }
      }
      else
      {
        // With no site list either, the link's container id becomes its site id and is copied into
        // siteId for later steps.
        siteId = linkBinder.getLocal("dLkContainerId");
        if (siteId != null)
        {
          linkBinder.putLocal("siteId", siteId);
        }
      }
    }

    // single row for the url and the known site, if any
    if (!isUseWebSites)
    {
      Vector row = linkSet.createEmptyRow();
      row.setElementAt(url, 0);
      // When no site is known the siteId column stays empty.
      if (siteId != null)
      {
        row.setElementAt(siteId, 1);
      }
      linkSet.addRow(row);
    }

    // Decoded as a non-refresh, so a failed decode call counts errors but adds no rows to
    // LinkResults.
    decodeLinks(linkSet, linkBinder, false);
  }

  public void sortAndDecodeLinks(DataResultSet rset, DataBinder linkBinder)
    throws DataException, ServiceException
  {
    // A fresh map per call, so properties from an earlier run cannot merge into this one.
    m_linkMap = new Hashtable();
    Hashtable setMap = new Hashtable();

    // Setup resultsets to store the link properties
    String[] clmns = { "dLkClassId", "link", "siteId" };
    DataResultSet ssLinkSet = new DataResultSet(clmns);
    setMap.put("ss_link", ssLinkSet);
    // Ordinary links go straight into LinkResults; only ss_link types are collected separately for
    // batch decoding.
    DataResultSet linkSet = (DataResultSet)linkBinder.getResultSet("LinkResults");
    setMap.put("link", linkSet);

    // Loop through and classify the links
    PropParameters params = null;
    String curClId = null;
    String typeId = null;
    int count = 1;
    int total = rset.getNumRows();
    for(rset.first(); rset.isRowPresent(); rset.next())
    {
      Properties props = extractAndMapLinkProperties(rset);
      String clId = props.getProperty("dLkClassId");

      // Rows are grouped by runs of equal dLkClassId, so rows of one class must be adjacent; a
      // class whose rows are split produces one output row per run.
      if (curClId == null || !clId.equals(curClId))
      {
        // Add completed row to resultset
        if (typeId != null)
        {
          // The finished class is added before params is pointed at the new properties, because
          // createRow reads params at that moment; reversing the order would write the new class's
          // values under the old class.
          addTypedLink(typeId, curClId, params, setMap);
          typeId = null;
        }

        // Initialize data for new row
        curClId = clId;
        // One PropParameters is reused and only its properties are swapped, so each output row
        // reflects the properties object current when it is added.
        if (params == null)
        {
          params = new PropParameters(props);
        }
        else
        {
          params.m_properties = props;
        }
      }

      m_statusMonitor.reportProgress(0, "csLkSortingStatus", BigDecimal.valueOf(count), BigDecimal.valueOf(total));
      m_statusMonitor.checkAbort();

      // Classify type of link
      String type = props.getProperty("dLkType");
      // Evaluated on every row, so the group's last row decides which set the class joins; since
      // the class's rows share one properties object, this matches the class's final dLkType.
      if (type.startsWith("ss_link"))
      {
        typeId = "ss_link";
      }
      else
      {
        typeId = "link";
      }
      ++count;
    }
    // A class is only added when the next one starts, so the last class is added here; with no
    // input rows typeId stays null and nothing is added.
    if (typeId != null) // there is still a row to add
    {
      addTypedLink(typeId, curClId, params, setMap);
    }

    // Both objects are cached on the service so a sortAndDecodeLinks filter can reach the typed
    // sets and the monitor.
    m_service.setCachedObject("LinkSetMap", setMap);
    m_service.setCachedObject("LinkStatusMonitor", m_statusMonitor);
    int result = PluginFilters.filter("sortAndDecodeLinks", null, linkBinder, m_service);

    // non-ssLink information processed by filter
    if (result == 0)
    {
      // When the filter returns 0 the ordinary links count as processed here; ss_link rows are
      // counted in decodeLinks instead.
      m_statusMonitor.m_totalProcessed += linkSet.getNumRows();
    }

    // loop through ss_link list and do batch decode
    batchDecodeLinks(ssLinkSet, linkBinder);
    // Runs as a refresh, so only existing records of the current cycle are updated and nothing is
    // deleted.
    updateLinksInDatabase(linkBinder);
  }

  protected void batchDecodeLinks(DataResultSet linkSet, DataBinder linkBinder)
    throws DataException, ServiceException
  {
    // Default 100; zero or a negative value disables batching and the whole set is decoded at
    // once.
    int batchSize = SharedObjects.getEnvironmentInt("LkRefreshBatchSize", 100);
    DataResultSet drset = new DataResultSet();
    if (batchSize > 0)
    {
      drset.copyFieldInfo(linkSet);
      int count = 0;
      for(linkSet.first(); linkSet.isRowPresent(); linkSet.next())
      {
        Vector values = linkSet.getCurrentRowValues();
        drset.addRow(values);
        ++count;
        // When count equals batchSize the rows gathered so far are decoded and drset is cleared
        // for reuse, so decodeLinks must be finished with those rows before removeAll.
        if (batchSize > 0 && batchSize == count)
        {
          decodeLinks(drset, linkBinder, true);
          drset.removeAll();
          count = 0;
        }
      }
    }
    else
    {
      drset = linkSet;
    }
    // Decodes whatever rows remain; if none remain, decodeLinks returns at once because it ignores
    // empty sets.
    decodeLinks(drset, linkBinder, true);
  }

  protected void addTypedLink(String typeId, String curClId,
                              PropParameters params, Hashtable setMap)
    throws DataException
  {
    // Prepare to add row
    DataResultSet drset = (DataResultSet)setMap.get(typeId);
    // createRow fills the row from params by matching the set's column names against the class's
    // properties.
    Vector row = drset.createRow(params);
    drset.addRow(row);
  }

  protected Properties extractAndMapLinkProperties(ResultSet drset)
    throws DataException
  {
    int clIndex = ResultSetUtils.getIndexMustExist(drset, "dLkClassId");
    String clId = drset.getStringValue(clIndex);

    // Rows with the same class id share one Properties object, so values accumulate across rows,
    // and this is the object processLinkDecode later merges into.
    Properties props = (Properties)m_linkMap.get(clId);
    if (props == null)
    {
      props = new Properties();
      m_linkMap.put(clId, props);
    }
    int numFields = drset.getNumFields();
    for(int i = 0; i < numFields; ++i)
    {
      String clmn = drset.getFieldName(i);
      String val = drset.getStringValue(i);
      props.put(clmn, val);
      if (clmn.equals("dLkOriginalUrl"))
      {
        // The original URL is also stored as link, the column name the decode input sets use.
        props.put("link", val);
      }
    }
    String linkType = props.getProperty("dLkType");
    // Only ss_ link types are reshaped into the decode input form; other types keep their stored
    // column names.
    if (linkType.startsWith("ss_"))
    {
      String locId = props.getProperty("dLkContainerId");
      props.put("siteId", locId);

      // Stored resource columns are removed so only the mapped decode keys remain; any resource
      // type other than doc uses the node keys.
      String resType = (String)props.remove("dLkResourceType");
      int index = (resType.equals("doc"))?0:1;
      boolean hasAlias = StringUtils.convertToBool((String)props.remove("dLkHasAlias"), false);
      String[] keys = INFO_MAP[index];

      // Example: a doc resource ABC without alias gives targetDocName ABC and docName ABC; with
      // alias Home it gives docName Home instead.
      String res = (String)props.remove("dLkResource");
      props.put(keys[1], res);
      if (hasAlias)
      {
        String alias =(String)props.remove("dLkResourceAlias");
        if (alias != null && alias.length() > 0)
        {
          props.put(keys[2], alias);
        }
        else
        {
          // An alias flag with no alias value leaves the alias key unset and is only traced.
          Report.trace("linkmanager", "LinkDecoder.extractAndMapLinkProperties:The "
                                 + "information for " + clId + " is inconsistent. Properties:"
                                 + props, null);
        }
      }
      else
      {
        props.put(keys[2], res);
      }
    }
    return props;
  }

  public void decodeLinks(DataResultSet linkSet, DataBinder linkBinder,
                          boolean isRefresh)
    throws DataException, ServiceException
  {
    int num = linkSet.getNumRows();
    // An empty set is skipped entirely, so neither the decode call nor the monitor is touched.
    if (num == 0)
    {
      return;
    }
    // Prepare binder for execution
    DataBinder binder = m_service.getBinder();
    // LINKS is added before the snapshot, so it is part of the saved result sets merged back
    // below.
    binder.addResultSet("LINKS", linkSet);
    Map oldResultSets = binder.cloneMap(binder.getResultSets());
    // Local data is cloned so values written by the decode code are discarded afterwards; result
    // sets are handled by merging the snapshot back instead.
    Properties saveProps = (Properties)binder.getLocalData().clone();

    // Call the link external callback
    boolean isError = false;
    try
    {
      if (isRefresh)
      {
        // Refresh batches count toward the processed total here; a single-URL decode does not.
        m_statusMonitor.m_totalProcessed += num;
      }

      if (SystemUtils.m_verbose)
      {
        String msg = "Link information submitted to JalviVex:\n" +
                     linkSet;
        // Resets the cursor to the first row after the set has been turned into the debug message.
        linkSet.first();
        Report.debug("linkMessage", msg , null);
      }
      // The service's batchDecodeLink code decodes the LINKS rows; any exception is treated as the
      // decoder being unavailable.
      m_service.doCode("batchDecodeLink");
    } catch (Exception e) {
      // decode is not installed
      isError = true;
      Report.trace("linkmanager", "JalviVex has been disabled, "
        + "but links are being processed through the JalviVex engine.",
        e);
    } finally {
      if (isError)
      {
        // On failure every row of the batch counts as an error, and checkAbort lets the monitor
        // stop the run.
        m_statusMonitor.m_totalErrorCount += num;
        m_statusMonitor.checkAbort();
      }
      else
      {
        // On success only the errors the decode code reports in decodeLinkErrorCount, default 0,
        // are added.
        int errCount = DataBinderUtils.getInteger(binder, "decodeLinkErrorCount", 0);
        m_statusMonitor.m_totalErrorCount += errCount;
      }
      // Merge result sets
      DataBinder.mergeHashTables(binder.m_resultSets, oldResultSets);
      binder.setLocalData(saveProps);
    }

    // Process the decoded links, unless decoding failed outside of a refresh.
    if (!isError || isRefresh)
    {
      // On a failed refresh the rows are still processed with the values they carry, so every link
      // still gets a LinkResults row.
      processLinkDecode(linkSet, linkBinder, isRefresh);
    }

    m_statusMonitor.checkAbort();
  }

  public void processLinkDecode(DataResultSet linkSet, DataBinder linkBinder,
                                boolean isRefresh)
    throws DataException
  {
    linkBinder.putLocal("HasLinkSet", "1");
    DataResultSet resultSet = (DataResultSet)linkBinder.getResultSet("LinkResults");
    // Each row starts from a fresh clone of this local data, so values put for one row never carry
    // into the next.
    Properties saveProps = linkBinder.getLocalData();
    int count = 1;
    int total = linkSet.getNumRows();

    // Check each decoded item with its error information
    for(linkSet.first(); linkSet.isRowPresent(); linkSet.next())
    {
      Properties props = linkSet.getCurrentRowProps();
      Report.trace("linkmanager", "LinkDecoder.processLinkDecode:" + props, null);

      // Process single data row from the processed link set.
      linkBinder.setLocalData((Properties)saveProps.clone());
      if (isRefresh)
      {
        // Merge decoded information into the original link properties
        String clId = props.getProperty("dLkClassId");
        // During a refresh the decoded row is merged into the properties saved under its class id,
        // and those combined properties also go into local data so createRow can read them.
        Properties linkProps = (Properties)m_linkMap.get(clId);
        Report.trace("linkmanager", "LinkDecoder.processLinkDecode:org link props: "
                               + linkProps, null);
        DataBinder.mergeHashTables(linkProps, props);
        props = linkProps;
        DataBinder.mergeHashTables(linkBinder.getLocalData(), linkProps);
      }

      m_statusMonitor.reportProgress(0, "csLkDecodeStatus", BigDecimal.valueOf(count), BigDecimal.valueOf(total));

      // Determine the link type and the validity states
      boolean[] states = validateLinkAndType(props, linkBinder);
      String linkType = linkBinder.getLocal("dLkType");

      // Rows without a link type add nothing to LinkResults.
      if (linkType == null)
      {
        // continue with next row.
        ++count;
        continue;
      }

      // Unrecognized link, add it without resource information
      if (!states[0])
      {
        // A false states[0] means the link is unknown or external; it is stored without resource
        // fields, with its state taken from states[1].
        addDecodedLink(resultSet, linkBinder, states[1]);
        ++count;
        continue;
      }
      // The site resolved by the decoder wins; the input siteId is only a fallback.
      String siteId = props.getProperty("targetSiteId");
      if (siteId == null || siteId.length() == 0)
      {
        siteId = props.getProperty("siteId");
      }
      linkBinder.putLocal("dLkContainerId", siteId);

      // Add resultset for each piece of information found
      boolean hasResource = false;
      for (int i = 0; i < INFO_MAP.length; ++i)
      {
        String resType = INFO_MAP[i][0];
        // Is there the type of resource I am expecting for this?
        String res = props.getProperty(INFO_MAP[i][1]);
        String resAlias = linkBinder.getLocal(INFO_MAP[i][2]);

        // A "doc" resource only counts when the link is not a node link;
        // a "node" resource always counts.
        if (i != 0 || !linkType.endsWith("_node"))
        {
          // A resource counts when either its value or its alias is non-empty; each type that
          // counts becomes its own row, so a link carrying both a document and a node yields two
          // rows.
          if (res != null && res.length() != 0  ||
              (resAlias != null && resAlias.length() != 0))
          {
            hasResource = true;

            // If state of resource is acceptable
            String linkState = determineLinkState(resType, states);
            linkBinder.putLocal("dLkState", linkState);

            // Preserve information supplied by the parser
            linkBinder.putLocal("dLkHasAlias", "N");
            linkBinder.putLocal("dLkResourceAlias", "");
            // Example: res ABC with alias Home gives dLkResource ABC, dLkResourceAlias Home and
            // dLkHasAlias Y; an empty res with alias Home gives dLkResource Home and no alias.
            if (res == null || res.length() == 0)
            { // res is missing, but resAlias is not
              linkBinder.putLocal("dLkResource", resAlias);
            }
            else
            { // res exists, check if resAlias is also defined
              linkBinder.putLocal("dLkResource", res);
              if (resAlias != null
               && resAlias.length() > 0
               && !resAlias.equals(res))
              { // resAlias is defined and is not same same as res
                linkBinder.putLocal("dLkResourceAlias", resAlias);
                linkBinder.putLocal("dLkHasAlias", "Y");
              }
            }

            linkBinder.putLocal("dLkResourceType", resType);
            // The row is built from local data, so the dLk values set above and any merged
            // properties fill the LinkResults columns.
            Vector row = resultSet.createRow(linkBinder);
            resultSet.addRow(row);
          }
        }
      }
      // A recognised link with no resource is still recorded, without resource fields.
      if (!hasResource)
      {
        // Couldn't find any resource of any type.
        addDecodedLink(resultSet, linkBinder, states[1]);
      }
      ++count;
    }
  }

  /**
   * Returns four flags, all starting true: [0] the link should be expanded into resource rows, [1]
   * the link as a whole is valid, [2] document information was found, [3] the node id is valid.
   */
  public boolean[] validateLinkAndType(Properties props, DataBinder linkBinder)
  {
    // Default to accepting every link.
    boolean[] states = new boolean[4];
    for(int i = 0; i < states.length; ++i)
    {
      states[i] = true;
    }

    // linkType is the decoder's computed type; dLkType in the binder is the type from pattern
    // matching and serves only as a fallback.
    String computedLinkType = props.getProperty("linkType");
    String patternLinkType = linkBinder.getLocal("dLkType");
    String[][] linkTypeMap =
    {
      {"ssServerRelativeSiteRoot", "ss_link_rel"},
      {"ssLink", "ss_link_page"},
      {"ssNodeLink", "ss_link_node"},
      {"ssLINK", "ss_link_page"},
      {"ssNODELINK", "ss_link_node"},
      {"ssWeblayoutUrl", "ss_link_internal"},
      {"ssRenditionUrl", "ss_link_page"},
      {"javascript:link", "ss_link_page"},
      {"javascript:nodelink", "ss_link_node"},
      {"fullUrl", "ss_link_abs"},
    };
    String rType = null;
    // An empty or unknown computed type clears [0] and [1], so the link is stored as invalid with
    // no resources.
    if (computedLinkType == null ||
        computedLinkType.length() == 0 ||
        computedLinkType.equals("unknown") )
    {
      // Link is completely unknown
      states[0] = false;
      states[1] = false;
    }
    else
    {
      // Determine actual link type from the computed type
      for (int i = 0; i < linkTypeMap.length; ++i)
      {
        String type = linkTypeMap[i][0];
        if (type.equals(computedLinkType))
        {
          rType = linkTypeMap[i][1];
          // markAsProcessed writes the mapped type only the first time, but rType is written to
          // dLkType at the end in every case.
          markAsProcessed(rType, "1", linkBinder);
          break;
        }
      }

      // The errors below may override the type found above.

      // Validate the link.
      String errStr = props.getProperty("errors");
      Vector errors = StringUtils.parseArray(errStr, ',', '^');
      int numErrs = errors.size();
      Report.trace("linkmanager", "LinkDecoder.validateLinkAndType: errors=" + errStr, null);
      for(int i = 0; i < numErrs; ++i)
      {
        // Loop through errors and update the states
        String err = (String)errors.elementAt(i);
        if (err.equals("notJalviVexUrl"))
        {
          // This error code marks the link as external: valid but not expanded, one is taken off
          // the monitor's error total, and the loop stops so later codes are ignored.
          rType = "external";
          // External link validates completely
          // but does not get put in the link table
          states[0] = false;
          states[1] = true;
          --m_statusMonitor.m_totalErrorCount;
          break;
        }
        else if (err.equals("noDocInfo"))
        {
          // Missing document info only invalidates doc resources, through determineLinkState.
          states[2] = false;
        }
        else if (err.equals("invalidNodeId"))
        {
          // An invalid node id only invalidates node resources.
          states[3] = false;
        }
        else if (err.equals("unknownError"))
        {
          states[1] = false;
        }
        else
        {
          // Any other error code, like unknownError, invalidates the whole link.
          states[1] = false;
        }
      }
    }

    // Fallback order: the mapped computed type, then the pattern type, then unknown.
    if (rType == null)
    {
      rType = patternLinkType;
    }
    if (rType == null)
    {
      rType = "unknown";
    }
    linkBinder.putLocal("dLkType", rType);

    return states;
  }

  /**
   * Determines if the state of the link is valid or not, based on the
   * resource type and link states
   *
   * @param resType The type of resource
   * @param states The state array of the link
   */
  public String determineLinkState(String resType, boolean[] states)
  {
    // If state of resource is acceptable
    String state = "Y";
    // Example: states {true, true, false, true} give N for a doc resource and Y for a node
    // resource; a false states[1] gives N for both.
    if (!states[1] ||
        (resType.equals("doc")  && !states[2]) ||
        (resType.equals("node") && !states[3]))
    {
      state = "N";
    }
    return state;
  }

  /**
   * Sets dLkType and the accepted flag, unless the link has already been
   * marked as processed.
   */
  public void markAsProcessed(String type, String isAccepted, DataBinder linkBinder)
  {
    // isProcessed lives in the link binder's local data, which processLinkDecode resets from its
    // saved copy for each row, so the first call per row takes effect unless the saved data
    // already carries the flag.
    boolean isProcessed = DataBinderUtils.getBoolean(linkBinder, "isProcessed", false);
    if (!isProcessed)
    {
      linkBinder.putLocal("isProcessed", "1");
      linkBinder.putLocal("isAccepted", isAccepted);
      linkBinder.putLocal("dLkType", type);
    }
  }

  public void addDecodedLink(DataResultSet drset, DataBinder linkBinder,
                             boolean state)
    throws DataException
  {
    // Clears the resource fields so values left by an earlier row or by decoding cannot appear in
    // this row.
    linkBinder.putLocal("dLkResource", "");
    linkBinder.putLocal("dLkResourceType", "");

    linkBinder.putLocal("dLkResourceAlias", "");
    linkBinder.putLocal("dLkHasAlias", "N");

    String stStr = (state)?"Y":"N";
    linkBinder.putLocal("dLkState", stStr);

    Vector row = drset.createRow(linkBinder);
    drset.addRow(row);
  }

  public void updateLinksInDatabase(DataBinder linkBinder)
    throws DataException, ServiceException
  {
    // Works on a copy of local data so the per-row merges in the store loop leave the link binder
    // unchanged.
    Properties props = (Properties)linkBinder.getLocalData().clone();
    DataBinder workBinder = new DataBinder();
    workBinder.setLocalData(props);
    DataResultSet links = (DataResultSet)linkBinder.getResultSet("LinkResults");
    // Grouped by class id and run as a refresh.
    storeLinksInDatabase(links, workBinder, true, true);
  }

  public void storeLinksInDatabase(DataResultSet links, DataBinder binder,boolean isUseId,
                                   boolean isRefresh)
    throws DataException, ServiceException
  {
    // Prepare to process links
    Hashtable refMap = new Hashtable();

    Date dte = new Date();
    String dteStr = LocaleUtils.formatODBC(dte);
    // One timestamp for the whole pass, used for create and update times and, outside a refresh,
    // put as dLkUpdateTs before deleteOldLinks runs.
    binder.putLocal("latestUpdateTs", dteStr);

    String curId = null;
    String curUrl = null;
    String curContainer = null;
    DataResultSet curSet = null;
    long count = 1;
    long total = links.getNumRows();
    for(links.first(); links.isRowPresent(); links.next())
    {
      // Row values go into local data, which persists across rows, so defaults and derived keys
      // are set again for each row.
      binder.mergeResultSetRowIntoLocalData(links);
      addLinkDefaults(binder, dteStr);
      String url = binder.getLocal("dLkOriginalUrl");
      String container = binder.getLocal("dLkContainerId");
      String type = binder.getLocal("dLkResourceType");
      String linkType = binder.getLocal("dLkType");

      boolean isDocRefChanged = false;
      boolean isInternalDoc = false;
      String doc = null;

      // find the existence of resource type
      if (linkType.equals("internal") &&
          (type == null || type.length() == 0))
      {
        // isDocRefChanged is still false here, so the call checks the document's existence and web
        // path without counting a reference; a URL that cannot be parsed leaves the resource type
        // empty.
        isInternalDoc = validateInternalLink(binder, isDocRefChanged, url, refMap);
        type = binder.getLocal("dLkResourceType");
      }
      if (type.equals("doc"))
      {
        isDocRefChanged = true;
        doc = binder.getLocal("dLkResource");
        // The stored resource is lowercased while doc keeps its case, so the comparisons below use
        // equalsIgnoreCase.
        binder.putLocal("dLkResource", doc.toLowerCase());
      }
      m_statusMonitor.reportProgress(0, "csLkStoringStatus", BigDecimal.valueOf(count), BigDecimal.valueOf(total));
      m_statusMonitor.checkAbort();

      // Check for change of context
      boolean isNew = false;
      String query = null;
      if (isUseId)
      {
        String clId = binder.getLocal("dLkClassId");
        // With class ids, a new context starts whenever the id changes.
        if (curId == null || !curId.equals(clId) )
        {
          curId = clId;
          isNew = true;
          query = "QlinkForClass";
        }
      }
      else
      {
        // Otherwise the context is URL plus container; curContainer is only read once curUrl is
        // non-null, so the first row never compares a null container.
        if (curUrl == null || !curUrl.equals(url) ||
          !curContainer.equals(container) )
        {
          curUrl = url;
          isNew = true;
          // Without a container, a different query is used
          if (container.length() == 0)
          {
            query = "QlinkForDocAndUrl2";
          }
          else
          {
            query = "QlinkForDocAndUrl";
          }
        }
      }

      if (isNew)
      {
        // Find context information
        curContainer = container;
        ResultSet rset = m_workspace.createResultSet(query, binder);
        if (rset != null && !rset.isEmpty())
        {
          curSet = new DataResultSet();
          curSet.copy(rset);
          // An existing record supplies the class id, so URL-grouped rows reuse the stored id.
          curId = ResultSetUtils.getValue(curSet, "dLkClassId");
        }
        else
        {
          curSet = null;
          // Outside a refresh a missing record gets a new class id from the LkClassID counter;
          // during a refresh the id stays as is because the row is skipped below.
          if (!isRefresh)
          {
            // generate another ID
            BigInteger counterValue = IdcCounterUtils.nextBigIntValue(m_workspace, "LkClassID");
            curId = counterValue.toString();
          }
        }
      }

      if (curId != null)
      {
        binder.putLocal("dLkClassId", curId);
      }

      // Process rows in link set
      String linkQuery = null;
      if (curSet == null)
      {
        // No link information exists for the doc/url pair
        if (isRefresh)
        {
          // Nothing to update, skip it
          ++count;
          continue;
        }
        // Create new entry
        LinkUtils.createGUID("dLkGUID", 16, binder);
        // A new GUID is generated into dLkGUID and the record is inserted.
        linkQuery = "ImanagedLink";
      }
      else
      {
        // Find if a match exists to add the specific information
        int resTypeIndex = ResultSetUtils.getIndexMustExist(curSet, "dLkResourceType");
        // Records are matched by resource type within the context, so one class holds one record
        // per type, such as doc and node.
        Vector row = curSet.findRow(resTypeIndex, type);
        if (row == null)
        {
          // Add new type of link since type doesn't exists
          LinkUtils.createGUID("dLkGUID", 16, binder);
          linkQuery = "ImanagedLink";

          if (isRefresh)
          {
            // The new type record gets this pass's creation time rather than any dLkCreateTs
            // merged in from the row.
            binder.putLocal("dLkCreateTs", dteStr);
          }
        }
        else
        {
          // Type already exists, make sure it's not an old entry
          if (isRefresh)
          {
            String cycle = ResultSetUtils.getValue(curSet, "dLkCycle");
            // Make sure it's in the current cycle
            if (!cycle.equals(m_statusMonitor.m_cycleId))
            {
              // Not from the current cycle, just skip it
              ++count;
              continue;
            }
          }

          // Update existing entry
          String guid = ResultSetUtils.getValue(curSet, "dLkGUID");
          // Reusing the stored GUID makes the update hit the existing record.
          binder.putLocal("dLkGUID", guid);
          linkQuery = "UmanagedLink";

          // Update reference count
          if (doc != null)
          {
            String curDoc = ResultSetUtils.getValue(curSet, "dLkResource");
            // Example: a link that pointed to docA and now points to docB decrements docA here and
            // increments docB below; if it still points to docA, isDocRefChanged becomes false and
            // no count changes.
            if (!curDoc.equalsIgnoreCase(doc))
            {
              updateReferenceState(refMap, curDoc, "doc", true, false, false);
            }
            else
            {
              isDocRefChanged = false;
            }
          }
        }
      }

      if (doc != null && !isInternalDoc)
      {
        String state = binder.getLocal("dLkState");
        // Existence is checked only for non-ss_ links currently marked valid; a resource checked
        // once keeps its cached result for later rows.
        boolean isCheck = !linkType.startsWith("ss_") &&
                        state.equals("Y");
        ReferenceState refState = updateReferenceState(refMap, doc, "doc", isDocRefChanged, true, isCheck);
        boolean isValid = refState.m_isValid;
        if (!isValid)
        {
          // A missing document makes the link invalid even if the decoder accepted it.
          binder.putLocal("dLkState", "N");
        }
      }

      // linkQuery is always set here, since rows without one were skipped above.
      m_workspace.execute(linkQuery, binder);
      ++count;
    }

    if (!isRefresh)
    {
      // Only outside of a refresh are links not updated in this pass deleted.
      binder.putLocal("dLkUpdateTs", dteStr);
      deleteOldLinks(binder, refMap);
    }
    // Counters are written once per resource at the end, using the net changes gathered during
    // this pass.
    updateReferenceCounters(refMap);
  }

  /**
   * Sets the default value for the specified keys if they are not set yet.
   */
  protected void addLinkDefaults(DataBinder binder, String dteStr)
  {
    String value = binder.getLocal("dLkCreateTs");
    // A dLkCreateTs carried by the row is kept and only an empty value is replaced, while
    // dLkUpdateTs is always set to this pass's time.
    if (value.length() == 0)
    {
      binder.putLocal("dLkCreateTs", dteStr);
    }
    binder.putLocal("dLkUpdateTs", dteStr);

    String[][] defaults =
    {
      { "dLkState", "Y" },
      { "dLkHasAlias", "N" },
    };
    // dLkState and dLkHasAlias default to Y and N only when empty.
    for(int i = 0; i < defaults.length; ++i)
    {
      String key = defaults[i][0];
      value = binder.getLocal(key);
      if (value.length() == 0)
      {
        binder.putLocal(key, defaults[i][1]);
      }
    }
  }

  protected void deleteOldLinks(DataBinder binder, Hashtable refMap)
    throws DataException
  {
    String doc = null;
    // Update reference count for the old links
    try
    {
      // Runs with dLkUpdateTs set to this pass's timestamp by the caller; every doc row returned
      // lowers that document's count by one before the links are deleted.
      ResultSet rset = m_workspace.createResultSet("QdatedLinksForDoc", binder);
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      int resIndex = ResultSetUtils.getIndexMustExist(drset, "dLkResource");
      int typeIndex = ResultSetUtils.getIndexMustExist(drset, "dLkResourceType");
      for(drset.first(); drset.isRowPresent(); drset.next())
      {
        String type = drset.getStringValue(typeIndex);
        if (type.equals("doc"))
        {
          doc = drset.getStringValue(resIndex);
          updateReferenceState(refMap, doc, "doc", true, false, false);
        }
      }
    }
    catch(DataException e)
    {
      // A failed lookup only loses the count adjustments; the delete in finally still runs.
      if (SystemUtils.m_verbose)
      {
        Report.debug("linkmanager", "Unable to update reference counts for " + doc + ".", e);
      }
      // Cleanup the relationships despite errors in updating refCount
    } finally {
      // Delete old link entries
      m_workspace.execute("DmanagedLinksForDoc", binder);
    }
  }

  protected boolean validateInternalLink(DataBinder binder, boolean isDocRefChanged, String url, Hashtable refMap)
    throws DataException, ServiceException
  {
    // Extract doc info from url
    Properties props = new Properties();
    // A false result means the path could not be parsed into secured document info; nothing is set
    // and the caller does not treat the link as an internal doc.
    boolean isSecured = m_service.m_fileUtils.parseDocInfoFromInternalPath(url, props, m_service);
    if (!isSecured)
    {
      return false;
    }

    // Without doc info nothing is set and false is returned.
    boolean hasDocInfo = StringUtils.convertToBool(props.getProperty("hasDocInfo"), false);
    if (hasDocInfo)
    {
      String doc = props.getProperty("dDocName");
      binder.putLocal("dLkResource", doc);
      binder.putLocal("dLkResourceType", "doc");

      // Check if doc exists
      ReferenceState refState = updateReferenceState(refMap, doc, "doc", isDocRefChanged, true, true);
      boolean isValid = refState.m_isValid;
      if (isValid)
      {
        try
        {
          // Check that the url contains the doc's web path
          DataBinder docBinder = new DataBinder();
          docBinder.addResultSet("DOC_INFO", refState.m_docInfo);

          // The web extension is copied into dExtension before the security URL is computed from
          // the cached document row.
          String ext = docBinder.get("dWebExtension");
          docBinder.putLocal("dExtension", ext);
          String securityUrl = LinkUtils.computeSecurityUrl(docBinder, m_service);
          // The URL is lowercased before the search while the computed path is used as is; a URL
          // that does not contain that path is marked invalid.
          int index = url.toLowerCase().indexOf(securityUrl);
          if (index < 0)
          {
            isValid = false;
          }
        }
        catch(DataException e)
        {
          isValid = false;
          Report.trace("linkmanager", "LinkDecoder.validateInternalLink: "
                    + "Unable to compute web path for " + doc + ". The link "
                    + "referring to this doc will be marked as invalid.",
                    e);
        }
      }
      if (!isValid)
      {
        binder.putLocal("dLkState", "N");
      }
    }
    // The return value reports only whether doc info was found, not whether the link is valid;
    // validity goes to dLkState.
    return hasDocInfo;
  }

  /**
   * Increase/decrease reference count, or determine whether doc exists.
   * A resource is validated at most once.
   * Information of this method:
   * isCountUpdated: whether update count or not
   * isAdd: whether count++ or count--
   * isValidate: whether validate (refState.m_isValidChecked must be false)
   */
  protected ReferenceState updateReferenceState(Hashtable map,
        String resource, String resourceType, boolean isCountUpdated,
        boolean isAdd, boolean isValidate)
  {
    // Entries are keyed by resource name alone; resourceType is recorded only when the entry is
    // first created.
    ReferenceState refState = (ReferenceState)map.get(resource);
    if (refState == null)
    {
      refState = new ReferenceState();
      refState.m_resource = resource;
      refState.m_type = resourceType;
      map.put(resource, refState);
    }

    if (isValidate && !refState.m_isValidChecked)
    {
      // Set false before the query so a failed query leaves the resource invalid, and the checked
      // flag prevents a retry.
      refState.m_isValid = false;
      refState.m_isValidChecked = true;
      try {
        // Only check for validity once
        Properties props = new Properties();
        props.put("dDocName", resource);
        PropParameters params = new PropParameters(props);
        ResultSet rset = m_workspace.createResultSet("QdocName", params);
        // Valid when QdocName returns a row for this dDocName; only that first row is copied
        // below.
        refState.m_isValid = (rset != null && rset.isRowPresent());
        if (refState.m_isValid)
        {
          // Store this information for computing web path later
          DataResultSet drset = new DataResultSet();
          drset.copy(rset, 1);
          refState.m_docInfo = drset;
        }
      }
      catch(DataException e)
      {
        Report.trace("linkmanager", "Unable to validate existence of " + resource, e);
      }
    }

    // Update count for resource
    if (isCountUpdated)
    {
      if (isAdd)
      {
        ++refState.m_count;
      }
      else
      {
        // Counts can go negative here; the floor at zero is applied when the count is written.
        --refState.m_count;
      }
    }
    return refState;
  }

  public void updateReferenceCounters(Hashtable map)
    throws DataException
  {
    // One binder is reused for all entries; dDocName and dLkRefCount are overwritten each time.
    DataBinder binder = new DataBinder();

    int count = 1;
    int total = map.size();
    for(Enumeration iter = map.keys(); iter.hasMoreElements(); )
    {
      String key = (String)iter.nextElement();
      ReferenceState rc = (ReferenceState)map.get(key);
      int refCount = rc.m_count;
      binder.putLocal("dDocName", key);
      m_statusMonitor.reportProgress(0, "csLkUpdateRefStatus", BigDecimal.valueOf(count), BigDecimal.valueOf(total));
      updateReferenceCount(binder, (long)refCount);
      ++count;
    }
  }

  public void updateReferenceCount(DataBinder binder, long count)
    throws DataException
  {
    // Names longer than dDocName:maxLength, default 30, are skipped with a trace and not written.
    int maxLength = SharedObjects.getEnvironmentInt("dDocName:maxLength", 30);

    String docName = binder.getLocal("dDocName");
    if (docName.length() > maxLength)
    {
      Report.trace("linkmanager", "LinkDecode.updateReferenceCount: dDocName " +
                   docName + " exceeds maxiumum length allowed of " + maxLength, null);
      return;
    }

    String query = "IlinkReferenceCount";

    // If there are no existing Reference with this dDocName we will insert
    // a new reference record into the DB.
    ResultSet rset = m_workspace.createResultSet("QdocReferenceCount", binder);
    // An existing row switches to update and adds its stored count; example: stored 2 with net
    // change -3 gives -1, capped to 0, while no stored row with +1 inserts 1.
    if( rset != null && !rset.isEmpty() )
    {
      // A ref exists in the table so we will update the refCount
      query = "UlinkReferenceCount";
      String refCountStr = ResultSetUtils.getValue(rset, "dLkRefCount");
      int oldCount = NumberUtils.parseInteger(refCountStr, 0);
      count += oldCount;
    }

    if (count < 0)
    {
      // Decrease of count may make it go negative, so cap it at 0
      count = 0;
    }
    binder.putLocal("dLkRefCount", ""+count);
    m_workspace.execute(query, binder);
  }

  protected String updateClassCounter(String counterName, String clmnName, DataBinder binder)
    throws DataException
  {
    // Get the next counter to use
    binder.putLocal("dCounterName", counterName);
    // Reads the counter's next index, puts it under clmnName, then runs UnextCounter with the same
    // binder; the value returned is the one read before the update.
    ResultSet rset = m_workspace.createResultSet("QnextCounter", binder);
    int index = ResultSetUtils.getIndexMustExist(rset, "dNextIndex");
    String nextIndex = rset.getStringValue(index);

    binder.putLocal(clmnName, nextIndex);
    m_workspace.execute("UnextCounter", binder);
    return nextIndex;
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release-information string; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 172251 $";
  }
}
