/*
 * Loads a content item's XML data file into a DOM, keeps it in a shared cache, and answers path
 * queries against it with a small built-in evaluator for a subset of XPath. init resolves the file
 * through loadXml, which remembers file locations per request, checks read access, reuses a shared
 * cache entry or parses the file, tells the legacy layout from the 8.0 wcm:root layout, and may
 * preload 8.0 values into a binder. Queries such as getXml, getNodeCount, getElementValue and
 * getListAsResultSet first map the path between the two layouts in prepareXPath. They then
 * evaluate it with parseXpath, parseExpr, findNodes and findChildNodes while holding the DOM's
 * lock, and keep the text and count for each path in the cache entry. Results and mapped paths
 * pass through plugin filters by way of binder locals. setElementData converts a legacy DOM to the
 * 8.0 layout, merges new values with link tokens generated, writes the file and evicts the shared
 * entry so that the next load rereads it.
 */
package jalvivex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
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
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceCacheInfo;
import zendatra.resource.ResourceCacheState;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.oro.text.perl.MalformedPerl5PatternException;
import org.apache.oro.text.perl.Perl5Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class SSIncludeXml
{
  /**
   * Prefix of every shared-cache key; getCacheKey prepends it to the content ID, so content ID
   * "home" is cached under "SSxmlDOM:home", and freeCachedDom and loadXml must both build keys
   * through getCacheKey to meet.
   */
  private static final String SS_DOM_CACHE_ID = "SSxmlDOM:";

  /**
   * The parsed document plus its per-path text and count caches. init sets it, and every query
   * method dereferences it without a null check, so init must succeed before any other call. The
   * same entry object can be handed to other requests through the shared cache, which is why
   * readers and writers synchronize on its DOM.
   */
  private SSXPathCacheEntry m_cacheEntry = null;
  /**
   * Source of the workspace for plugin filters and of the binder that prepareXPath and
   * upgradeDataFile read; that binder is taken from the service and can differ from m_binder.
   */
  private Service m_service = null;
  /**
   * Set only when loadXml consulted the shared temporary cache; setElementData evicts this key
   * after writing the file, and a null value means there is nothing shared to evict.
   */
  private String m_cacheKey = null;

  /**
   * Content ID passed to filters as ssXmlDocName so a plugin knows which item a result belongs to.
   */
  protected String m_dDocName = null;
  /**
   * Request binder used as the exchange area for filters: values are put as locals before a filter
   * runs and read back afterwards.
   */
  protected DataBinder m_binder = null;

  /////////////////////////////////////////////////////////////////////////////////////////////////

  /** Element separator within an xPath expression. */
  public static final String XPATH_SEP = "/";
  /** Specifies any node within an xPath expression. */
  public static final String XPATH_NODE = "node()";
  /** Specifies a text node within an xPath expression. */
  public static final String XPATH_TEXT = "text()";
  /** Specifies the first occurring element within an xPath expression. */
  public static final String XPATH_MATCH_FIRST_ELEMENT= "*[1]";

  /** Prefix for the WCM data file namespace in an xPath expression. */
  public static final String DATA_FILE_NS = "wcm:";
  /** The root node of a WCM data file. */
  public static final String DATA_FILE_ROOT = DATA_FILE_NS + "root";
  /** The row node of a WCM data file. */
  public static final String DATA_FILE_ROW = DATA_FILE_NS + "row";
  /** An element node of a WCM data file. */
  public static final String DATA_FILE_ELEMENT = DATA_FILE_NS + "element";
  /** A list (ResultSet) node of a WCM data file. */
  public static final String DATA_FILE_LIST = DATA_FILE_NS + "list";
  /** Namespace declaration used in the WCM data file root node. */
  public static final String DATA_FILE_NS_DECL = "xmlns:" + DATA_FILE_NS.substring(0,DATA_FILE_NS.length()-1);
  /** Namespace reference used in the WCM data file root node. */
  public static final String DATA_FILE_NS_REF = "http://www.miredex.com/wcm-data/ns/8.0.0";

  /** Old (pre-8) data file format */
  public static final int SS_DATA_FILE_FORMAT_PRE_8 = 0;
  /** New (8.0.0+) data file format */
  public static final int SS_DATA_FILE_FORMAT_8 = 1;

  /** Result set describing the elements and lists passed to setElementData. */
  public static final String ELEMENT_DATA_RESULT_SET = "SSElementData";
  /** Columns of the element data result set. */
  public static final String[] ELEMENT_DATA_FIELD_NAMES = {"element", "value", "isList"};

  /////////////////////////////////////////////////////////////////////////////////////////////////

  protected static String [] m_UrlFixupExceptions = null;
  /**
   * When true, loadXml asks the parser to build the whole tree at parse time instead of expanding
   * nodes lazily; a parser that does not know the attribute only logs the refusal.
   */
  public static boolean m_disableDeferredNodeExpansion;
  /**
   * When true, loadXml copies every value of an 8.0 file of object type "Data File" into
   * m_cacheBinder, and getElementValue, getListRowCount and getListAsResultSet then read that
   * binder instead of walking the DOM.
   */
  public static boolean m_bUseDataFileCacheBinder;

  /* Cache size computation */

  public static long m_cacheSizeLowerBound;
  /**
   * Scale applied last in computeCacheSize to either estimate before the lower bound is enforced;
   * with the default 0.1 an estimate of 100000 becomes 10000.
   */
  public static double m_cacheSizeMultiplier;
  /**
   * Fixed per-node cost used by the DOM size walker, added once for every node and attribute
   * visited.
   */
  public static int m_cacheNodeMultiplier;
  /**
   * Per-character cost of a node name or value in the DOM size estimate.
   */
  public static int m_cacheStringMultiplier;
  /**
   * Fixed cost added for each non-null node name or value in the DOM size estimate.
   */
  public static int m_cacheStringOverhead;

  /**
   * Enables the file-length estimate; when both this and the DOM estimate are on, the DOM estimate
   * is computed second and replaces it.
   */
  public static boolean m_bComputeCacheSizeUsingFile;
  /**
   * Enables the recursive DOM walk, which costs a full traversal of each newly parsed document.
   */
  public static boolean m_bComputeCacheSizeUsingDOM;

  /**
   * Ascending file-length thresholds; the first threshold a file is shorter than selects the
   * factor at the same index in m_fileSizeFudgeFactors.
   */
  public static long [] m_fileSizeIncrements;
  /**
   * Multipliers paired by index with m_fileSizeIncrements; both arrays always have the same length
   * because they are filled together.
   */
  public static double [] m_fileSizeFudgeFactors;
  /**
   * Multiplier for files at or above every threshold, or for all files when no thresholds are
   * configured.
   */
  public static double m_fileSizeDefaultFudgeFactor;

  /////////////////////////////////////////////////////////////////////////////////////////////////

  /** Expression type not yet determined. */
  public static final int XPATH_EXPR_UNKNOWN = 0;
  /** <code>elementName</code> or <code>elementName[number]</code> */
  public static final int XPATH_EXPR_ELEMENT = 1;
  /** <code>elementName[@attribute='value']</code> */
  public static final int XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE = 2;
  /** <code>@attributeName</code> */
  public static final int XPATH_EXPR_ATTRIBUTE = 3;
  /** <code>node()</code> */
  public static final int XPATH_EXPR_ALL_CHILDREN = 4;
  /** <code>*</code> */
  public static final int XPATH_EXPR_ALL_ELEMENT_CHILDREN = 5;
  /** <code>text()</code> */
  public static final int XPATH_EXPR_ALL_TEXT_CHILDREN = 6;
  /** <code>comment()</code> */
  public static final int XPATH_EXPR_ALL_COMMENT_CHILDREN = 7;
  /** <code>processing-instruction()</code> */
  public static final int XPATH_EXPR_ALL_PI_CHILDREN = 8;
  /** <code>@*</code> */
  public static final int XPATH_EXPR_ALL_ATTRIBUTES = 9;
  /** <code>name()</code>: returns the name of the current node. */
  public static final int XPATH_EXPR_ELEMENT_NAME = 10;
  /** <code>local-name()</code>: returns the name of the current node without namespace prefix. */
  public static final int XPATH_EXPR_ELEMENT_LOCAL_NAME = 11;

  /* Static initialization */
  static
  {
    // Exceptions to the WCM link fixup rules
    Vector exceptionList = StringUtils.parseArray(
        SharedObjects.getEnvironmentValue("SSUrlFixupExceptions"),'|','^');
    // The exception list is split on '|' with '^' as escape; each entry is lowercased here once so
    // isImageLinkException only has to lowercase the candidate link.
    m_UrlFixupExceptions = new String[exceptionList.size()];
    for (int i=0; i< exceptionList.size(); i++)
    {
      String exception = (String)exceptionList.elementAt(i);
      m_UrlFixupExceptions[i] = exception.toLowerCase();
    }


    // Defaults to true, so deferred expansion is switched off unless the setting says otherwise.
    m_disableDeferredNodeExpansion = SharedObjects.getEnvValueAsBoolean("SSDisableDeferredNodeExpansion", true);

    // Defaults to true, so eligible 8.0 data files are preloaded into a binder at load time.
    m_bUseDataFileCacheBinder      = SharedObjects.getEnvValueAsBoolean("SSUseDataFileCacheObject", true);

    /* Cache size computation */

    m_cacheSizeLowerBound          = SharedObjects.getEnvironmentInt("SSDomCacheLowerBound", 6000);
    // An unset or unparsable value falls back to 0.1.
    m_cacheSizeMultiplier          = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("SSDomCacheMultiplier"), 0.1f);
    // The three walker costs default to 12 per node, 2 per character and 24 per string.
    m_cacheNodeMultiplier          = SharedObjects.getEnvironmentInt("SSDomCacheNodeMultiplier", 12);
    m_cacheStringMultiplier        = SharedObjects.getEnvironmentInt("SSDomCacheStringMultiplier", 2);
    m_cacheStringOverhead          = SharedObjects.getEnvironmentInt("SSDomCacheStringOverhead", 24);

    // By default only the file-length estimate is used; the DOM walk is off.
    m_bComputeCacheSizeUsingFile   = SharedObjects.getEnvValueAsBoolean("SSDomCacheUseFileSize", true);
    m_bComputeCacheSizeUsingDOM    = SharedObjects.getEnvValueAsBoolean("SSDomCacheUseDOM", false);

    // Empty defaults make computeCacheSize skip the threshold loop and use the default factor
    // whenever the factor setting is absent or fails to parse.
    m_fileSizeIncrements = new long[0];
    m_fileSizeFudgeFactors = new double[0];
    // An unset or unparsable value falls back to a factor of 2.0.
    m_fileSizeDefaultFudgeFactor   = NumberUtils.parseDouble(SharedObjects.getEnvironmentValue("SSDomCacheDefaultFileSizeFactor"), 2.0f);

    // The setting holds comma-separated pairs of length threshold and factor; "10000,3,100000,2"
    // means files under 10000 bytes are scaled by 3, files under 100000 by 2, and larger files by
    // the default factor.
    String cacheSizeFactors = SharedObjects.getEnvironmentValue("SSDomCacheFileSizeFactors");
    try
    {
      Vector temp = StringUtils.parseArray(cacheSizeFactors,',','^');
      // Integer division pairs items up, so a trailing odd item is ignored.
      int factorCount = temp.size()/2;
      long [] lengthIncrements = new long [factorCount];
      double [] fudgeFactors = new double [factorCount];
      for (int i=0; i< factorCount; i++)
      {
        String length = (String)temp.elementAt(i*2);
        String factor = (String)temp.elementAt(i*2+1);
        // An unparsable threshold becomes 0, which no file length is below, so that pair never
        // applies; an unparsable factor becomes 1.0.
        lengthIncrements[i] = NumberUtils.parseLong(length, 0L);
        fudgeFactors[i] = NumberUtils.parseDouble(factor, 1.0f);
      }
      // The arrays are published only after the whole loop succeeds, so an exception part way
      // through leaves the empty defaults in place rather than half-filled arrays.
      m_fileSizeIncrements = lengthIncrements;
      m_fileSizeFudgeFactors = fudgeFactors;
    }
    catch (Exception e)
    {
      SystemUtils.dumpException(null, e);
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  void init(Service svc, DataBinder binder, String dDocName)
    throws ServiceException
  {
    // The fields are set before loading because loadXml's tracking filter uses m_service and
    // loadXml itself records m_cacheKey.
    m_service = svc;
    m_binder = binder;
    m_dDocName = dDocName;

    m_cacheEntry = loadXml(dDocName, svc, binder);
    // loadXml returns null when the data file does not end in .xml, when parsing failed, or when a
    // shared cache slot holds some other kind of object; all of these end here as a load failure.
    if ( (m_cacheEntry==null) || (m_cacheEntry.m_dom==null) )
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedIncXmlLoadFile",null,dDocName));
    }
  }

  /**
   * Get the number of nodes that match a given xPath query.  This method uses cached data
   * if possible.
   *
   * @param   xPathExpr  An xPath query string.
   * @return  The number of matching nodes in the cached DOM object.
   */
  protected int getNodeCount(String xPathExpr)
  {
    // Stays -1 if evaluation throws, though the optional filter below may still replace it.
    int count = -1;
    try
    {
      // Try to get from the cache
      Integer t = (Integer)m_cacheEntry.m_countCache.get(xPathExpr);
      if (t != null)
      { // Cache hit
        count = t.intValue();
      }
      else
      { // Cache miss
        // The DOM lock serialises evaluation with other requests sharing the entry and with
        // setElementData, which edits the same tree.
        synchronized (m_cacheEntry.m_dom)
        {
          // Counting wants the element nodes, not their children, so the trailing /node() is left
          // off; for an 8.0 path such as
          // wcm:root/wcm:list[@name='L']/wcm:row/wcm:element[@name='c'] on a legacy file this
          // yields *[1]/L/c, whose match count is the number of rows.
          String adjustedXpath = prepareXPath(xPathExpr,true);
          count = getMatchingNodes(m_cacheEntry.m_dom, adjustedXpath).size();
          // Cache result
          if (!SharedObjects.getEnvValueAsBoolean("SSDisableIncludeXmlCache", false))
          {
            m_cacheEntry.m_countCache.put(xPathExpr, new Integer(count));
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Provide additional filtering of result if requested
    if (SharedObjects.getEnvValueAsBoolean("SSUseGetNodeCountFilter", false))
    {
      try
      {
        // Turn results into local data for filter
        m_binder.putLocal("ssXmlNodeCount","" + count);
        m_binder.putLocal("ssXmlXpath",xPathExpr);
        m_binder.putLocal("ssXmlDocName",m_dDocName);

        // Filter the results
        PluginFilters.filter("ssAfterGetNodeCount", m_service.getWorkspace(), m_binder, m_service);

        count = NumberUtils.parseInteger(m_binder.getLocal("ssXmlNodeCount"), 0);
      }
      catch (Exception e)
      {
        SystemUtils.trace("jalvivex", "Caught exception from ssAfterGetNodeCount filter: " + e.getMessage());
      }
    }
    return count;
  }

  /**
   * Get the XML data that matches a given xPath query.  This method
   * uses cached data if possible.
   *
   * @param  xPathExpr  An xPath query string.
   * @return The XML data (as text) that matches the query provided.
   */
  protected String getXml(String xPathExpr)
  {
    return getXmlEx(xPathExpr, false);
  }

  /**
   * Get the XML data that matches a given xPath query.  This method
   * uses cached data if possible.
   *
   * @param  xPathExpr      An xPath query string.
   * @param  forContributor True if the result is destined for a contributor.
   * @return The XML data (as text) that matches the query provided.
   */
  protected String getXmlEx(String xPathExpr, boolean forContributor)
  {
    // Stays null if evaluation throws; the null is still handed to the filter below.
    String xmlData = null;

    try
    {
      // Try to get from the cache
      xmlData = m_cacheEntry.m_textCache.getProperty(xPathExpr);
      if (xmlData == null)
      { // Cache miss
        synchronized (m_cacheEntry.m_dom)
        {
          // The trailing /node() is kept so that a mapped path returns an element's content rather
          // than the element itself.
          String adjustedXpath = prepareXPath(xPathExpr,false);

          Vector matchingNodes = getMatchingNodes(m_cacheEntry.m_dom, adjustedXpath);

          if(matchingNodes != null)
          {
            StringBuffer sbMarkup = new StringBuffer();
            // Legacy files are serialised with a configurable output method, 8.0 files always as
            // XML.
            if(isOldDataFile())
            {
              extractLegacyXmlData(matchingNodes,sbMarkup);
            }
            else
            {
              extractXmlData(matchingNodes,sbMarkup);
            }
            xmlData = sbMarkup.toString();
            // Cache result
            if (!SharedObjects.getEnvValueAsBoolean("SSDisableIncludeXmlCache", false))
            {
              // Filling both caches here means a later getNodeCount for the same path is a hit
              // without another evaluation.
              m_cacheEntry.m_textCache.setProperty(xPathExpr, xmlData);
              m_cacheEntry.m_countCache.put(xPathExpr, new Integer(matchingNodes.size()));
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Tells filter plugins whether this text is meant for a contributor; it is removed in the
    // finally block so the flag never outlives this call.
    m_binder.putLocal("dataForContributor","" + forContributor);

    try
    {
      // Turn results into local data for filter
      m_binder.putLocal("ssXml",xmlData);
      m_binder.putLocal("ssXmlXpath",xPathExpr);
      m_binder.putLocal("ssXmlDocName",m_dDocName);

      // Filter the results
      PluginFilters.filter("ssAfterIncludeXml", m_service.getWorkspace(), m_binder, m_service);

      xmlData = m_binder.getLocal("ssXml");
    }
    catch (Exception e)
    {
      SystemUtils.trace("jalvivex", "Caught exception from ssAfterIncludeXml filter: " + e.getMessage());
    }
    finally
    {
      m_binder.removeLocal("dataForContributor");
    }
    return xmlData;
  }

  /**
   * Retrieve from the underlying WCM Data File the elements/values named in the 'names'
   * parameter.  The names list should be a list of element and list names separated
   * by commas.
   *
   * @param binder    DataBinder to receive element data.  List data is added to this
   *                  binder as new result sets, named by the list name.
   * @param names     Comma-delimited list of names to extract.
   */
  protected void getElementData(DataBinder binder, String names)
    throws ServiceException, DataException
  {
    // Names are split on commas, with backslash as escape so a name may contain a comma.
    Vector v = StringUtils.parseArray(names,',','\\');
    if ( v.size()==0 )
    {
      return;
    }

    // Acquire lock on DOM
    synchronized (m_cacheEntry.m_dom)
    {
      for (int i=0; i<v.size(); i++)
      { // v contains a list of names (elements and lists)
        String name = (String)v.elementAt(i);
        // A name counts as a list only if the caller has already registered a result set under it
        // whose columns name the list's columns; any other name is read as a plain element and
        // stored as a local.
        DataResultSet set = (DataResultSet)binder.getResultSet(name);
        // Is name a list or an element?
        if(set != null)
        { // An element list
          int colCount = set.getNumFields();
          // A list result set with no columns cannot say which values to fetch, so it is left
          // empty and only traced.
          if(colCount == 0)
          {
            SystemUtils.trace("jalvivex","getElementData: no column names specified for element list '"+name+"'");
          }
          else
          {
            // getListRowCount returns -1 for an unknown list, which makes this loop run zero
            // times.
            int rowCount = getListRowCount(name);
            for(int row=0;row<rowCount;row++)
            {
              Vector rowData = set.createEmptyRow();
              for(int col=0;col<colCount;col++)
              {
                String elementName = set.getFieldName(col);
                // Row numbers here are 0-based; getElementValue converts them to the 1-based row
                // index used in paths.
                String elementVal = getElementValue(name,row,elementName,true);
                // Stored values hold link tokens; resolving them here gives the binder usable
                // links.
                rowData.setElementAt(resolveImageLinkTokens(elementVal),col);
              }
              set.addRow(rowData);
            }
          }
        }
        else
        { // An element
          // A null list name with row -1 makes getElementValue look the name up as a top-level
          // element.
          binder.putLocal(name,resolveImageLinkTokens(getElementValue(null,-1,name,true)));
        }
      }
    }
  }

  /**
   * Retrieve from the underlying WCM Data File all elements/values of the content item.
   *
   * @param binder    DataBinder to receive element data.  List data is added to this
   *                  binder as new result sets, named by the list name.
   * @param names     Additional element names to be treated as lists; may be null.
   */
  protected void getElementData(DataBinder binder, Vector names) throws ServiceException, DataException
  {
    // Get element names from content item
    Vector v = getElementNames(null);
    if (v == null || v.size() == 0)
    {
      return;
    }

    // Construct values list
    String values = StringUtils.createString(v,',','\\');
    binder.putLocal("elementNames", values);

    // Create empty result sets for the lists
    for (int i=0; i<v.size(); i++)
    {
      String elementName = (String)v.elementAt(i);
      // Names the caller passes in are treated as lists even when isElementAList does not report
      // them, which matters for legacy files where that check finds nothing.
      if (isElementAList(elementName) || ((names != null) && names.contains(elementName)))
      {
        Vector listColumns = getListColumns(elementName);
        // A list with no discoverable columns gets no result set, so the string overload below
        // falls back to reading it as a plain element.
        if (listColumns != null)
        {
          String[] colNames = new String[listColumns.size()];
          for (int c=0; c<listColumns.size(); c++)
          {
            colNames[c] = (String)listColumns.elementAt(c);
          }
          DataResultSet set = new DataResultSet(colNames);
          binder.addResultSet(elementName,set);
        }
      }
    }

    // The empty result sets registered above are what make the string overload fill these names as
    // lists.
    getElementData(binder, values);
  }

  /**
   * Given a content item's existing WCM Data File, merge new element/list data
   * into the existing file and save an updated data file.
   *
   * @param resultSet  Result containing new element/list data for the WCM Data File.
   * @param binder     Binder that contains element list data referred to in resultSet.
   * @param filePath   File path of the WCM Data File to update.
   */
  protected void setElementData(ResultSet resultSet, DataBinder binder, String filePath) throws ServiceException
  {
    // Acquire lock on DOM
    synchronized (m_cacheEntry.m_dom)
    {
      // The DOM is brought to the 8.0 layout first because every path built below uses wcm:root,
      // wcm:list, wcm:row and wcm:element.
      upgradeDataFile();
    }
    // Edits lock the current tree, which the upgrade may have replaced
    synchronized (m_cacheEntry.m_dom)
    {
      for(resultSet.first(); resultSet.isRowPresent(); resultSet.next())
      {
        String elementName = ResultSetUtils.getValue(resultSet,"element");
        String value = ResultSetUtils.getValue(resultSet,"value");
        String isList = ResultSetUtils.getValue(resultSet,"isList");
        ResultSet listValues = null;
        if(StringUtils.convertToBool(isList,false))
        {
          // For a list row the value column holds the name of a result set in the binder that
          // carries the list's rows; if no such set exists the row falls through to the
          // plain-element branch.
          listValues = binder.getResultSet(value);
        }
        if(listValues != null)
        { // An element list
          // A list result set with no columns leaves the existing list in the file untouched.
          if(listValues.getNumFields() != 0)
          {
            // Remove old list element if it exists
            String xPathList = getListXPath(elementName);
            // The list path ends at the wcm:list element itself, so each match is a whole list,
            // which is detached from its parent before the new one is built.
            Vector v = getMatchingNodes(m_cacheEntry.m_dom,xPathList);
            if(v != null && v.size() > 0)
            {
              for(int i=0;i<v.size();i++)
              {
                Node node = (Node)v.elementAt(i);
                Node elementNode = node.getParentNode();
                if(elementNode != null)
                {
                  Node childNode = elementNode.getFirstChild();
                  boolean bRemoved = false;
                  // The sibling scan confirms the node is still a child of that parent before
                  // removing it, and stops after the first removal.
                  while(childNode != null && !bRemoved)
                  {
                    if(childNode == node)
                    {
                      elementNode.removeChild(childNode);
                      bRemoved = true;
                    }
                    childNode = childNode.getNextSibling();
                  }
                }
              }
            }
            // Now insert new data into list
            insertNewListElementData(m_cacheEntry.m_dom,xPathList,elementName,listValues);
          }
        }
        else
        { // A plain element
          String xPathElement = getElementXPath(elementName);
          Vector v = getMatchingNodes(m_cacheEntry.m_dom,xPathElement);

          // Links are turned into tokens before storing, so the file keeps the tokenized form that
          // resolveImageLinkTokens expands again on read.
          String fixedValue = generateImageLinkTokens(value);
          if(v == null || v.size() == 0)
          { // Need to create element
            // No existing content was found, so the element is created along the path and given
            // the value.
            insertNewElementData(m_cacheEntry.m_dom,xPathElement,fixedValue);
          }
          else
          { // Element exists, remove its current child nodes and set the new value
            Node elementNode = null;
            // The element path ends in node(), so the matches are the element's current children;
            // all of them are detached, and the new value is appended as a single text node to the
            // parent of the last match.
            for(int i=0;i<v.size();i++)
            {
              Node node = (Node)v.elementAt(i);
              elementNode = node.getParentNode();
              if(elementNode != null)
              {
                Node childNode = elementNode.getFirstChild();
                boolean bRemoved = false;
                while(childNode != null && !bRemoved)
                {
                  if(childNode == node)
                  {
                    elementNode.removeChild(childNode);
                    bRemoved = true;
                  }
                  childNode = childNode.getNextSibling();
                }
              }
            }
            if(elementNode != null)
            {
              Text textNode = elementNode.getOwnerDocument().createTextNode(fixedValue);
              if(textNode != null)
              {
                elementNode.appendChild(textNode);
              }
            }
          }
        }
      }

      // Now update the data file
      FileOutputStream outputStream = null;
      try
      {
        // Opening the stream truncates the existing file before the DOM is serialised into it.
        outputStream = new FileOutputStream(filePath);
        if (SharedObjects.getEnvValueAsBoolean("SSWriteDataFileEncodingBOM", false))
        {
          // An optional encoding signature is written ahead of the XML when the setting asks for
          // one.
          FileUtils.writeFileEncodingSignatureHeader("UTF8",outputStream);
        }

        // A default transformer serialises the whole DOM as indented XML.
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT,"yes");

        // Vendor-specific indent amount; ignored if the transformer does not support it
        try
        {
          // This property name is understood only by some transformer implementations; others
          // reject it, and indentation then stays at the implementation's default.
          trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        catch(IllegalArgumentException e)
        {
          // indent=yes is already set, so continue
        }

        DOMSource domSource = new DOMSource(m_cacheEntry.m_dom);

        StreamResult source = new StreamResult(outputStream);
        trans.transform(domSource,source);

      }
      catch (Exception e)
      {
        SystemUtils.dumpException(null,e);
        throw new ServiceException(e);
      }
      finally
      {
        if (outputStream != null)
        {
          try { outputStream.close(); } catch (Exception e) { SystemUtils.dumpException(null,e); }
        }
      }

      // Force the DOM to be reloaded, next time it is used.
      if(m_cacheKey != null)
      {
        ResourceCacheState.removeTemporaryCache(m_cacheKey);
      }
    }
  }

  /**
   * Returns an xpath string for accessing an element's value as a child node.
   * 
   * @param elementName Name of an element
   */
  protected String getElementXPath(String elementName)
  {
    // For "title" the result is wcm:root/wcm:element[@name="title"]/node(); the element name is
    // trimmed, but list and column names in the other builders are not.
    StringBuffer xpath = new StringBuffer();
    xpath.append(DATA_FILE_ROOT).append(XPATH_SEP);
    xpath.append(DATA_FILE_ELEMENT).append("[@name=\"").append(elementName.trim()).append("\"]").append(XPATH_SEP);
    xpath.append(XPATH_NODE);
    String result = xpath.toString();
    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("jalvivex","element='"+elementName+"' xPath='"+result+"'");
    }
    return result;
  }

  /**
   * Returns an xpath string for accessing an element within a list's row.
   * 
   * @param listXPath Xpath reference to a list (typically derived from getListXPath).
   * @param rowNumber 1..n row number (DataResultSets are 0-based, so adjust accordingly).
   * @param columnName Name of a list's column.
   * @param bLeaveAsNode If false, the xpath will STOP at the "wcm:element" level, otherwise
   *          if true, the path goes on to access the element's value "node()".
   */
  protected String getListColumnXPath(String listXPath, int rowNumber, String columnName,
      boolean bLeaveAsNode)
  {
    // For list path wcm:root/wcm:list[@name="links"], row 2, column "url" and bLeaveAsNode true
    // the result is wcm:root/wcm:list[@name="links"]/wcm:row[2]/wcm:element[@name="url"]/node().
    StringBuffer xPath = new StringBuffer();
    xPath.append(listXPath).append(XPATH_SEP);
    xPath.append(DATA_FILE_ROW);
    // A row number of 0 or less leaves out the index, so the path matches that column in every
    // row.
    if(rowNumber > 0)
    {
      xPath.append("[").append(rowNumber).append("]");
    }
    xPath.append(XPATH_SEP).append(DATA_FILE_ELEMENT).append("[@name=\"");
    xPath.append(columnName).append("\"]");
    if(bLeaveAsNode)
    {
      xPath.append(XPATH_SEP).append(XPATH_NODE);
    }
    String result = xPath.toString();
    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("jalvivex","list column xPath: row='"+rowNumber+"' column='"+columnName+"' xPath='"+result+"'");
    }
    return result;
  }

  /**
   * Returns an xpath to a list that can be used for further list or element accesses.
   * 
   * @param listName Name of a list defined in a content item.
   */
  protected String getListXPath(String listName)
  {
    // For "links" the result is wcm:root/wcm:list[@name="links"], which stops at the list element
    // so callers can append row and column steps or remove the whole list.
    StringBuffer xPath = new StringBuffer();
    xPath.append(DATA_FILE_ROOT).append(XPATH_SEP);
    xPath.append(DATA_FILE_LIST).append("[@name=\"").append(listName).append("\"]");
    String result = xPath.toString();
    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("jalvivex","list xPath: elementName='"+listName+"' xPath='"+result+"'");
    }
    return result;
  }

  /**
   * Given a plain text string that may contain WCM image link references, 'fix things up'
   * by replacing image link references with a tokenized form that can be evaluated
   * when the file is served during preview/live.
   * 
   * @param regionText Markup that can contain image link references
   */
  protected String generateImageLinkTokens(String regionText)
  {
    String result = regionText;
    // Binder local used to hand the text to the pre and post filters and read it back; it is
    // removed in the finally block.
    String dataName = "GenerateImageLinkTokensData";

    try
    {
      // check to see if we are using Shared URLs for fixing up the various links
      // such as image links.
      boolean bWeblayoutUrlUsesDocNames = SharedObjects.getEnvValueAsBoolean("SSWeblayoutUrlUsesDocNames", true);

      // let filter plugins have a crack at modifying region contents
      int bCancel = 0;
      if ( result != null )
      {
        m_binder.putLocal(dataName,result);
        // A non-zero return from the pre filter skips the built-in rewriting, but the post filter
        // below still runs.
        bCancel = PluginFilters.filter("PreGenerateImageLinkTokens",m_service.getWorkspace(),m_binder,m_service);
        result = m_binder.getLocal(dataName);
      }

      if ((result != null) && (result.length() > 0) && (bCancel==0) )
      {
        Perl5Util perl = new Perl5Util();
        try
        {
          boolean bRegionChanged = false;
          StringBuffer sbString = new StringBuffer(result);
          String content = sbString.toString();

          String replaceText;
          // Each row of this configuration table is one rewrite rule: a pattern, the match group
          // that supplies the token text, and a prefix and suffix wrapped around that text.
          ResultSet rs = SharedObjects.getTable("SSUrlFixupExpressions");
          // The loop's update step reloads content from the buffer, so each rule works on the
          // output of the rules before it.
          for(rs.first();!rs.isEmpty() && rs.isRowPresent();
              rs.next(),content=sbString.toString())
          {
            String fixupName = rs.getStringValueByName("fixupName");
            String findExpr = rs.getStringValueByName("findExpression");
            String replacePrefix = rs.getStringValueByName("replacementPrefix");
            String replaceSuffix = rs.getStringValueByName("replacementSuffix");
            int nReplaceGroup = NumberUtils.parseInteger(rs.getStringValueByName("findGroup"),0);
            boolean canUseDocNameOnly = StringUtils.convertToBool(rs.getStringValueByName("canUseDocNameOnly"), false);
            // Offset in the buffer at which content currently starts; match offsets are relative
            // to content, so this value is added to map them back into the buffer.
            int oldReplacePtr = 0;

            // Matching always runs on the not yet processed tail of the text, so the loop ends
            // when the tail holds no further match.
            while(perl.match(findExpr,content))
            {
              // The whole match is replaced; the configured group supplies the token text
              int nStartOffset = perl.beginOffset(0);
              int nEndOffset = perl.endOffset(0);
              // A findGroup of 0, the default for an unparsable value, uses the whole match as the
              // token text.
              replaceText = perl.group(nReplaceGroup);
              String replaceToken = perl.group(0);

              // Special case handling for dynamicRenditionLinks due to their multi-section nature
              // Extract the dDocName and Rendition for each of the relevant tokens
              if(fixupName.equals("dynamicRenditionLinks"))
              {
                // The link's query string may be XML-escaped inside the markup, so entities are
                // decoded before it is split into parameters.
                if(replaceText.toLowerCase().indexOf("&amp;") != -1)
                {
                  // String contents contains escaping, handle appropriately
                  char[]sWorkContents = new char[replaceText.length()];
                  replaceText.getChars(0,sWorkContents.length,sWorkContents,0);
                  replaceText = StringUtils.decodeXmlEscapeSequence(sWorkContents,0,sWorkContents.length);
                }
                // Each piece of the form key=value becomes a property; a piece without '=' is
                // dropped.
                Vector v = StringUtils.parseArray(replaceText,'&','&');
                Properties workProps = new Properties();
                replaceText = "";
                for(int i=0;i<v.size();i++)
                {
                  String el = (String)v.elementAt(i);
                  int nIdx = el.indexOf("=");
                  if(nIdx >= 0 && nIdx < el.length())
                  {
                    workProps.put(el.substring(0,nIdx),el.substring(nIdx + 1));
                  }
                }
                String idcservice = workProps.getProperty("IdcService");
                // Accept either dID or RevisionSelectionMethod
                String docname = workProps.getProperty("dDocName");
                String dID = workProps.getProperty("dID");
                String requestedRendition = workProps.getProperty("Rendition");
                String requestedRevision = workProps.getProperty("RevisionSelectionMethod");
                // Require IdcService of GET_FILE to recognise a dynamic converter link, otherwise
                // leave as-is
                if((v.size() >= 4) && "GET_FILE".equals(idcservice) && docname != null && requestedRendition != null)
                {
                  if(dID != null || requestedRevision != null)
                  {
                    replaceText = docname + "','" + requestedRendition;
                  }
                }
              }
              // Special case handling for staticRenditionLinks due to their need for special parsing
              else if(fixupName.equals("staticRenditionLinks"))
              {
                // For static renditions the configured group holds the rendition and the next
                // group holds the path, whose last segment without extension is the doc name.
                String rendition = perl.group(nReplaceGroup);
                String docname = docNameFromWeblayoutPath(perl.group(nReplaceGroup + 1));
                if(docname.indexOf("@t") > 0)
                {
                  docname = "thumbnail";
                }
                replaceText = rendition + "','" + docname;
              }
              else
              {
                // The fixup decides whether it may reduce the link to the docName only
                if (bWeblayoutUrlUsesDocNames && canUseDocNameOnly)
                {
                  // Example: a matched path ending in /images/logo.gif is reduced to logo.
                  replaceText = docNameFromWeblayoutPath(replaceText);
                }
              }

              String replaceExpr = replacePrefix + replaceText + replaceSuffix;
              // If the whole matched text contains any configured exception, compared
              // case-insensitively, the link is left as it was.
              boolean isIgnoreString = isImageLinkException(replaceToken);

              if(isIgnoreString)
              {
                replaceExpr = null;
              }

              int nNewOffset = 0;

              if(replaceExpr != null)
              {
                bRegionChanged = true;
                // Example: with oldReplacePtr 0, a match at 4 to 10 replaced by a 9-character
                // token gives nNewOffset 13, so matching resumes after the token and never matches
                // the inserted text again; when the link is left alone, nNewOffset is 10.
                sbString.replace(nStartOffset + oldReplacePtr,nEndOffset + oldReplacePtr,replaceExpr);
                nNewOffset = nStartOffset + replaceExpr.length();
              }
              else
              {
                nNewOffset = nEndOffset;
              }
              // Offsets accumulate because each match offset counts from the start of the current
              // tail, not from the start of the buffer.
              oldReplacePtr += nNewOffset;

              // Continue matching after the processed part of the content
              content = sbString.toString().substring(oldReplacePtr);
            }
          }

          // Only set result if there have been some changes. Saves a method call.
          if(bRegionChanged)
          {
            // The buffer becomes the result only when the rules finished normally and at least one
            // link changed.
            result = sbString.toString();

            if (SystemUtils.m_verbose)
            {
              SystemUtils.trace("jalvivex","generateImageLinkTokens before: "+regionText);
              SystemUtils.trace("jalvivex","generateImageLinkTokens after:  "+result);
            }
          }
        }
        catch(MalformedPerl5PatternException e)
        {
          // A malformed pattern stops the remaining rules, and changes made by earlier rules are
          // dropped because the buffer is taken over only on normal completion.
          SystemUtils.error(e,e.getMessage());
          e.printStackTrace();
        }
        catch(Exception e1)
        {
          e1.printStackTrace();
        }
      }

      // and finally, let filter plugins have a last crack at modifying region contents
      if ( result != null )
      {
        m_binder.putLocal(dataName,result);
        // The post filter runs whether or not the built-in rewriting was cancelled or changed
        // anything, and may alter the text once more.
        bCancel = PluginFilters.filter("PostGenerateImageLinkTokens",m_service.getWorkspace(),m_binder,m_service);
        result = m_binder.getLocal(dataName);
      }
    }
    catch (Exception e)
    {
      // Any failure in the filters is logged, and the text as it stood at that point is returned.
      SystemUtils.dumpException(null,e);
    }
    finally
    {
      // clean up any mess
      m_binder.removeLocal(dataName);
    }

    return result;
  }

  /**
   * Returns the webviewable dDocName for a given weblayout page or image reference.
   * Uses the last path segment without its extension.  Backslashes are not acceptable.
   * 
   * @param path String containing a webviewable path to either a page or image item.
   * @return String containing webviewable dDocName
   */
  public static String docNameFromWeblayoutPath(String path)
  {
    // Examples: /groups/public/img/logo.gif gives logo, a bare logo stays logo, and a name with
    // several dots loses only the last extension; when there is no slash, lastIndexOf gives -1 and
    // the whole string is kept.
    String docName = path;
    int nPos = docName.lastIndexOf("/");
    docName = docName.substring(nPos + 1);
    nPos = docName.lastIndexOf(".");
    if(nPos >= 0)
    {
      docName = docName.substring(0,nPos);
    }
    return docName;
  }

  /**
   * Check the image link against the configured exception rules to see whether
   * it needs to be ignored.
   * 
   * @param  toTest String containing image link markup to check.
   * @return True if the image link should NOT be replaced by a token.
   */
  protected boolean isImageLinkException(String toTest)
  {
    boolean result = false;

    // With no exceptions configured every link is rewritten.
    int nIgnoreRules = m_UrlFixupExceptions != null ? m_UrlFixupExceptions.length : 0;
    if(nIgnoreRules != 0)
    {
      toTest = toTest.toLowerCase();

      for(int i=0;i<nIgnoreRules;i++)
      {
        // Plain substring search, so an exception such as external matches any link whose
        // lowercased text contains it anywhere.
        int nFound = toTest.indexOf(m_UrlFixupExceptions[i]);

        if(nFound >= 0)
        {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Replace WCM markup tokens with values appropriate based on the current data context.
   * Tokens used include: wcmUrl, ssWeblayoutUrl, HttpRelativeWebRoot
   * 
   * @param regionText String containing WCM markup
   * @return String containing correctly resolved WCM markup.
   */
  protected String resolveImageLinkTokens(String regionText)
    throws ServiceException
  {
    String result = regionText;

    // Null or empty text is returned as it came, without evaluating any tokens.
    if((regionText != null) && (regionText.length() > 0))
    {
      Vector tokens = new Vector();
      tokens.addElement("wcmUrl");
      tokens.addElement("ssWeblayoutUrl");
      tokens.addElement("HttpRelativeWebRoot");
      // Only these three token names are passed for evaluation, against the current service.
      result = SSDataFileUtils.evaluateTokens(m_service, regionText, tokens);

      if (SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex","resolveImageLinkTokens before: "+regionText);
        SystemUtils.trace("jalvivex","resolveImageLinkTokens after:  "+result);
      }
    }

    return(result);
  }

  protected boolean isOldDataFile() throws ServiceException
  {
    if(m_cacheEntry == null)
    {
      // Every layout-dependent method reaches this check, so calling any of them before init fails
      // here with a message rather than with a null dereference.
      throw new ServiceException("SSIncludeXml not initialised before call to isOldDataFile.");
    }
    return m_cacheEntry.m_dataFileVersion == SS_DATA_FILE_FORMAT_PRE_8;
  }

  /**
   * Generate a text representation of some DOM nodes.  Nodes are formatted as text or xml data.
   *
   * @param nodes    A Vector of Node objects to convert to xml text.
   * @param xmlData  The buffer to store the resulting xml text.  This buffer is appended to.
   */
  protected void extractXmlData(Vector nodes, StringBuffer xmlData)
  {
    // The transformer is created lazily, once per call, and only if some node is not plain text.
    Transformer transformer = null;
    Node resultNode = null;
    int resultCount = 0;
    for (int i=0; i< nodes.size(); i++)
    {
      Node node = (Node)nodes.elementAt(i);
      // Text and CDATA nodes contribute their raw value, so CDATA content appears without its
      // section markers.
      if (isTextNode(node))
      { // Appended as a string representation, not xml
        xmlData.append(node.getNodeValue());
      }
      else
      {
        if(transformer == null)
        {
          try
          {
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // No XML declaration and no added indentation, so serialised nodes can be concatenated
            // into a fragment.
            transformer.setOutputProperty(OutputKeys.INDENT, "no");
          }
          catch (TransformerConfigurationException e)
          {
            e.printStackTrace();
          }

          // never change output method from "xml"
          transformer.setOutputProperty(OutputKeys.METHOD,"xml");
        }

        StringWriter writer = new StringWriter();
        try
        {
          // Each node is serialised on its own and appended, so the buffer holds the matched nodes
          // in the order found.
          transformer.transform(new DOMSource(node), new StreamResult(writer));
        }
        catch (TransformerException e)
        {
          e.printStackTrace();
        }
        String nodeText = writer.toString();
        xmlData.append(nodeText);
      }
    }
  }

  /**
   * Generate a text representation of some DOM nodes.  Nodes are formatted as text or xml data.
   * This method is used for legacy data files.
   *
   * @param nodes    A Vector of Node objects to convert to xml text.
   * @param xmlData  The buffer to store the resulting xml text.  This buffer is appended to.
   */
  protected void extractLegacyXmlData(Vector nodes, StringBuffer xmlData)
  {
    Transformer transformer = null;
    Node resultNode = null;
    int resultCount = 0;
    for (int i=0; i< nodes.size(); i++)
    {
      Node node = (Node)nodes.elementAt(i);
      if (isTextNode(node))
      { // Appended as a string representation, not xml
        xmlData.append(node.getNodeValue());
      }
      else
      {
        if(transformer == null)
        {
          try
          {
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
          }
          catch (TransformerConfigurationException e)
          {
            e.printStackTrace();
          }

          // Indentation is off unless SSIncludeXmlTransformIndent is set.
          transformer.setOutputProperty(OutputKeys.INDENT,
            SharedObjects.getEnvValueAsBoolean("SSIncludeXmlTransformIndent", false) ? "yes" : "no" );

          // Output method is configurable: html (default), xml or xhtml
          String strFormat = SharedObjects.getEnvironmentValue("SSIncludeXmlTransformFormat");
          // The output method defaults to html; the value is lowercased, so XHTML is accepted as
          // xhtml, while an unknown value such as text also falls back to html.
          if(strFormat == null || strFormat.length() == 0)
          {
            strFormat = "html";
          }
          strFormat = strFormat.toLowerCase();
          if( ! (strFormat.equals("html")) && ! (strFormat.equals("xml")) && ! (strFormat.equals("xhtml")))
          {
            strFormat = "html";
          }

          transformer.setOutputProperty(OutputKeys.METHOD,strFormat);
        }

        StringWriter writer = new StringWriter();
        try
        {
          transformer.transform(new DOMSource(node), new StreamResult(writer));
        }
        catch (TransformerException e)
        {
          e.printStackTrace();
        }
        String nodeText = writer.toString();
        xmlData.append(nodeText);
      }
    }
  }

  /**
   * Maps an xPath between the pre-8.0 and the 8.0 data file formats, so that includeXml
   * calls in either format can be serviced from a data file in either format.
   *
   * @param  xPathIn xPath to convert.
   * @param  omitNodeSuffix If true, the caller indicates that the xpath being generated
   *                        should omit the trailing "/node()" portion of the xpath.  Certain
   *                        callers do not want to descend to the text node(s) of an element.
   * @return An xPath appropriate for use with the underlying data file.
   */
  protected String prepareXPath(String xPathIn, boolean omitNodeSuffix)
    throws DataException, ServiceException
  {
    // Returned unchanged when the path and the file already use the same layout.
    String xPath = xPathIn;

    // Mapping is only needed when the xPath format and the data file format differ
    int nDataFileVersion = isOldDataFile() ? SS_DATA_FILE_FORMAT_PRE_8 : SS_DATA_FILE_FORMAT_8;

    // A path counts as 8.0 only if it starts exactly with wcm:root; a leading slash or any other
    // first step marks it as pre-8.0.
    boolean bXPathInNewFormat = xPath.indexOf("wcm:root") == 0;

    //if the version does not match
    if (bXPathInNewFormat && nDataFileVersion == SS_DATA_FILE_FORMAT_PRE_8)
    {
      if(SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex","prepareXPath: 8.0 xpath, pre-8.0 data file - mapping required.");
      }

      // An 8.0 path on a legacy file is rewritten into legacy form.
      xPath = prepareXPath(xPath,false,omitNodeSuffix);
    }
    else if (!bXPathInNewFormat && nDataFileVersion == SS_DATA_FILE_FORMAT_8)
    {
      if(SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex","prepareXPath: pre-8.0 xpath, 8.0 data file - mapping required.");
      }

      // A legacy path on an 8.0 file is rewritten into the wcm:root layout.
      xPath = prepareXPath(xPath,true,omitNodeSuffix);
    }
    else if (bXPathInNewFormat && nDataFileVersion == SS_DATA_FILE_FORMAT_8)
    {
      if(SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex","prepareXPath: xpath and data file both in 8.0 format - no mapping required.");
      }
    }
    else if (!bXPathInNewFormat && nDataFileVersion == SS_DATA_FILE_FORMAT_PRE_8)
    {
      if(SystemUtils.m_verbose)
      {
        SystemUtils.trace("jalvivex","prepareXPath: xpath and data file both in pre-8.0 format - no mapping required.");
      }
    }

    return xPath;
  }

  /**
   * Segment 1 is read as the first named step in both layouts, so a legacy path is expected to
   * begin with an unnamed or root step such as a leading slash or *[1], and an 8.0 path with
   * wcm:root.
   */
  protected String prepareXPath(String xPathIn, boolean bOutputNewFormat, boolean omitNodeSuffix)
    throws DataException
  {
    String origXPath = xPathIn;
    String xPath = xPathIn;

    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("jalvivex","prepareXPath: input = '"+xPath+"'");
    }

    // Splits on '/' with backslash as escape; no segments at all is an error.
    Vector segments = StringUtils.parseArray(xPath,'/','\\');
    if(segments.size() == 0)
    {
      throw new DataException("Invalid xPath passed to convertXPath in SSIncludeXml!");
    }

    // If convert to new format...
    // /list/column == /wcm:root/wcm:list[@name='list']/wcm:row/wcm:element[@name='column']
    // /element/node() == /wcm:root/wcm:element[@name='element']/node()
    // /list/column[row]/x == /wcm:root/wcm:list[@name='list']/wcm:row[row]/wcm:element[@name='column']/node()

    if (bOutputNewFormat)
    {
      // Example: *[1]/links/url with omitNodeSuffix becomes
      // wcm:root/wcm:list[@name='links']/wcm:row/wcm:element[@name='url'], which matches that
      // column in every row.
      if( segments.size() == 3 )
      {
        if (omitNodeSuffix)
        {
          // Address the column in every row of the list, without a row number
          xPath = DATA_FILE_ROOT + "/" + DATA_FILE_LIST +     "[@name='"+(String)segments.elementAt(1)+"']"
                         + XPATH_SEP + DATA_FILE_ROW +
                         XPATH_SEP + DATA_FILE_ELEMENT + "[@name='"+(String)segments.elementAt(2)+"']";
        }
        else
        {
          String ext = (String)segments.elementAt(2);
          // Example: /title/node() becomes wcm:root/wcm:element[@name='title']/node(); any other
          // third step leaves the path unchanged.
          if ( ext.equalsIgnoreCase(XPATH_NODE) || ext.equalsIgnoreCase(XPATH_TEXT) )
          {
            xPath = DATA_FILE_ROOT + "/" + DATA_FILE_ELEMENT +     "[@name='"+(String)segments.elementAt(1)+"']"
                           + XPATH_SEP + XPATH_NODE;
          }
        }
      }
      else if( segments.size() == 4 )
      {
        // The third segment carries column and row as column[row]: /links/url[2]/node() becomes
        // wcm:root/wcm:list[@name='links']/wcm:row[2]/wcm:element[@name='url']/node().
        String strTmp = (String)segments.elementAt(2);
        int index = strTmp.indexOf('[');
        if(index > 0)
        {
          String strRowNum = strTmp.substring(0,index);
          // The text between '[' and the final character must be an integer, otherwise
          // NumberFormatException leaves this method; a '[' at position 0 leaves the path
          // unchanged.
          int nRowNum = Integer.parseInt(strTmp.substring(index + 1,strTmp.length() - 1).trim());

          xPath = DATA_FILE_ROOT + "/" + DATA_FILE_LIST +     "[@name='"+(String)segments.elementAt(1)+"']"
                                      + XPATH_SEP + DATA_FILE_ROW + "[" + nRowNum + "]" +
                         XPATH_SEP + DATA_FILE_ELEMENT + "[@name='"+strRowNum+"']" +
                         XPATH_SEP + XPATH_NODE;
        }
      }
    }
    else
    { // 8.0 xPath mapped onto a legacy data file
      // The root element must exist for legacy mapping, though only its presence is used.
      String rootElementName = null;
      if (m_cacheEntry != null)
      {
        rootElementName = m_cacheEntry.m_dom.getDocumentElement().getNodeName();
      }
      if (rootElementName == null || rootElementName.length() == 0)
      {
        throw new DataException("prepareXPath: Data file contains no root element!");
      }

      // Legacy paths are evaluated relative to the first (root) element of the data file
      String dataFileRootPath = "*[1]";
      // A first step that is neither wcm:element nor wcm:list leaves just *[1] as the result.
      xPath = dataFileRootPath;

      String first = (String)segments.elementAt(1);

      if (first.indexOf(DATA_FILE_ELEMENT) == 0) // wcm:element[@name=field_name]
      {
        // The name is taken from the quoted attribute: wcm:root/wcm:element[@name='title']/node()
        // becomes *[1]/title/node(), or *[1]/title when the suffix is omitted.
        String fieldName = getAttributeValue(first, "name");
        xPath = dataFileRootPath + "/" + fieldName;

        if (!omitNodeSuffix)
        {
          xPath += "/node()";
        }
      }
      else if (first.indexOf(DATA_FILE_LIST) == 0) // wcm:list[@name=list_name]
      {
        String listname = getAttributeValue(first, "name");
        xPath = dataFileRootPath + "/" + listname;

        String second = (String)segments.elementAt(2);
        if (second.indexOf(DATA_FILE_ROW) != 0) // wcm:row[line]
        {
          // A list path must continue with wcm:row and then wcm:element, or mapping fails with a
          // DataException.
          throw new DataException("prepareXPath: new listContents xPath does not contain wcm:row at segment 4!");
        }

        int lbracket = second.indexOf('[');

        // A row index is required unless the caller omits the suffix and so addresses the column
        // in every row.
        if (lbracket <= 0 && !omitNodeSuffix)
        {
          throw new DataException("prepareXPath: new listContents xPath wcm:row bad format!");
        }

        String line = null;

        if(!omitNodeSuffix)  // omit row and column
        {
          // Text between '[' and the last character, so wcm:row[2] yields 2.
          line = second.substring(lbracket + 1, second.length() - 1).trim();
        }

        String third = (String)segments.elementAt(3);

        if (third.indexOf(DATA_FILE_ELEMENT) != 0) // wcm:element[@name=column_name]
        {
          throw new DataException("prepareXPath: new listContents xPath does not contain wcm:element at segment 5!");
        }

        String columnName = getAttributeValue(third, "name");
        xPath += "/" + columnName;

        if(!omitNodeSuffix)  // omit row and column
        {
          // Example: wcm:root/wcm:list[@name='links']/wcm:row[2]/wcm:element[@name='url']/node()
          // becomes *[1]/links/url[2]/node(); with the suffix omitted it becomes *[1]/links/url.
          xPath += "[" + line + "]/node()";
        }
      }
    }

    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("jalvivex","prepareXPath: output (before filter plugin) = '"+xPath+"'");
    }

    try
    {
      // allow ssAfterPrepareXPath filter plugin to adjust the newly created xPath expression;
      // this will allow for custom mappings of legacy xPath expressions to new values
      m_service.getBinder().putLocal("ssOriginalXPath",origXPath);
      m_service.getBinder().putLocal("ssModifiedXPath",xPath);
      PluginFilters.filter("ssAfterPrepareXPath", m_service.getWorkspace(), m_service.getBinder(), m_service);
      xPath = m_service.getBinder().getLocal("ssModifiedXPath");
      m_service.getBinder().removeLocal("ssOriginalXPath");
      m_service.getBinder().removeLocal("ssModifiedXPath");
    }
    catch (Exception e)
    {
      // A failing filter leaves the mapped path as computed.
      SystemUtils.trace("jalvivex", "Caught exception from ssAfterPrepareXPath filter: " + e.getMessage());
    }

    if(SystemUtils.m_verbose)
    {
      SystemUtils.trace("jalvivex","prepareXPath: output (after filter plugin) = '"+xPath+"'");
    }

    return(xPath);
  }

  // Returns null if name is missing or fails to parse
  protected String getAttributeValue(String nodeAttrString, String attrName)
  {
    String result = null;
    try
    {
      XPathExpr expr = parseExpr(nodeAttrString);
      if (expr != null)
      {
        if (expr.m_attributeOrValueName.equalsIgnoreCase(attrName))
        {
          result = expr.m_value;
        }
      }
    }
    catch (SSXPathException e)
    {
      e.printStackTrace();
    }
    catch (ServiceException e)
    {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Rebuilds a legacy DOM in the 8.0 layout: each element child of the legacy root becomes a
   * wcm:element holding its serialised content as text, or a wcm:list of rows when the request's
   * element data marks it as a list. Returns false when the file already uses the 8.0 layout or no
   * new document can be created.
   */
  protected boolean upgradeDataFile() throws ServiceException
  {
    if(!isOldDataFile())
    {
      return false;
    }
    Document dom = null;

    try
    {
      DocumentBuilderFactory bldrFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder bldr = bldrFactory.newDocumentBuilder();
      dom = bldr.newDocument();
    }
    catch (ParserConfigurationException e)
    {
      e.printStackTrace();
      return false;
    }

    Element eRoot = dom.createElement(DATA_FILE_ROOT);
    // The root declares the wcm prefix, since the new elements are created with prefixed names.
    eRoot.setAttribute(DATA_FILE_NS_DECL, DATA_FILE_NS_REF);
    dom.appendChild(eRoot);

    String rootElementName = m_cacheEntry.m_dom.getDocumentElement().getNodeName();
    // Evaluated from the document, the path selects the legacy root and then all of its children,
    // of which only elements are converted.
    String xPathRoot = rootElementName+XPATH_SEP+XPATH_NODE;
    Vector topElements = getMatchingNodes(m_cacheEntry.m_dom, xPathRoot);
    if(topElements != null)
    {
      for(int i=0;i<topElements.size();i++)
      {
        Node node = (Node)topElements.elementAt(i);
        if(node.getNodeType() == Node.ELEMENT_NODE)
        {
          // The file was parsed namespace-aware, so the local name is the element name without any
          // prefix.
          String elementName = node.getLocalName();

          // Look up whether this element is a list in the element data of the request
          ResultSet listElements = null;
          try
          {
            DataBinder binder = m_service.getBinder();
            ResultSet elementDataRset = binder.getResultSet(SSIncludeXml.ELEMENT_DATA_RESULT_SET);
            if (elementDataRset != null)
            {
              // The request's element-data result set is filtered down to this element's name; the
              // first row yields a list flag and the name of the binder result set that describes
              // the list's columns.
              String[][] elementDataMap = ResultSetUtils.createFilteredStringTable(elementDataRset,SSIncludeXml.ELEMENT_DATA_FIELD_NAMES,elementName);
              if (elementDataMap.length > 0)
              {
                String isList = elementDataMap[0][1];
                String elementNameOrListName = elementDataMap[0][0];
                if (StringUtils.convertToBool(isList,false))
                {
                  listElements = binder.getResultSet(elementNameOrListName);
                }
              }
            }
          }
          catch (Exception e)
          {
            // A failed lookup is logged, and the element is then converted as a plain element.
            SystemUtils.dumpException(null,e);
          }

          if(listElements != null)  // not element; list elements
          {
            Element eList = dom.createElement(DATA_FILE_LIST);
            eList.setAttribute("name",elementName);
            eRoot.appendChild(eList);

            // The number of rows is the number of child nodes under all first-column elements,
            // which equals the number of rows when each column value is a single text node.
            String columnName = listElements.getFieldName(0);
            if(columnName != null && columnName.length() > 0)
            {
              String xPathContents = rootElementName + XPATH_SEP + elementName + XPATH_SEP + columnName + XPATH_SEP + XPATH_NODE;
              Vector rowsForList = getMatchingNodes(m_cacheEntry.m_dom, xPathContents);
              for(int j=0;j<rowsForList.size();j++)
              {
                Element eRow = dom.createElement(DATA_FILE_ROW);
                eList.appendChild(eRow);
                for(int k=0;k<listElements.getNumFields();k++)
                {
                  columnName = listElements.getFieldName(k);
                  Element eColumn = dom.createElement(DATA_FILE_ELEMENT);
                  eColumn.setAttribute("name",columnName);
                  eRow.appendChild(eColumn);
                  // The n-th occurrence of a column element holds the value of row n
                  xPathContents = rootElementName + XPATH_SEP + elementName + XPATH_SEP + columnName + "[" + (j + 1) + "]" + XPATH_SEP + XPATH_NODE;
                  Vector columnValues = getMatchingNodes(m_cacheEntry.m_dom, xPathContents);
                  StringBuffer sbMarkup = new StringBuffer();
                  // Legacy serialisation keeps any markup inside the value as text in the new
                  // element.
                  extractLegacyXmlData(columnValues,sbMarkup);
                  String strMarkup = sbMarkup.toString();
                  Text textNode = eColumn.getOwnerDocument().createTextNode(strMarkup);
                  eColumn.appendChild(textNode);
                }
              }
            }
          }
          else
          { // A plain element:
            //  <wcm:element name="item_name">value</wcm:element>
            String xPathContents = rootElementName + XPATH_SEP + elementName + XPATH_SEP + XPATH_NODE;
            Vector v = getMatchingNodes(m_cacheEntry.m_dom, xPathContents);
            StringBuffer sbMarkup = new StringBuffer();
            extractLegacyXmlData(v,sbMarkup);
            String strMarkup = sbMarkup.toString();
            Element eValue = dom.createElement(DATA_FILE_ELEMENT);
            eValue.setAttribute("name",elementName);
            eRoot.appendChild(eValue);
            Text textNode = eValue.getOwnerDocument().createTextNode(strMarkup);
            eValue.appendChild(textNode);
          }
        }
      }
    }

    // The new document replaces the old one in the shared entry, so other holders of the entry see
    // the upgraded tree from now on.
    m_cacheEntry.m_dom = dom;
    m_cacheEntry.m_dataFileVersion = SS_DATA_FILE_FORMAT_8;

    return true;
  }

  protected boolean insertNewElementData(/*in/out*/Document dom, /*in*/String xPath, /*in*/String value)
    throws ServiceException
  {
    boolean bOK = false;
    Vector expressions = new Vector();

    // Determine which nodes under which we insert values in the dom
    parseXpath(xPath, expressions);

    // Traverse the dom and add/create the appropriate nodes and text values
    Node contextNode = dom;
    for (int i=0; i<expressions.size(); i++)
    {
      XPathExpr expr = (XPathExpr)expressions.elementAt(i);
      if (expr.m_type == SSIncludeXml.XPATH_EXPR_ELEMENT ||
        expr.m_type == SSIncludeXml.XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE )
      {
        contextNode = findOrCreateChildNode(contextNode,expr);
      }
    }
    if(contextNode != null && contextNode != dom)
    {
      Text textNode = contextNode.getOwnerDocument().createTextNode(value);
      if(textNode != null)
      {
        contextNode.appendChild(textNode);
        bOK = true;
      }
    }
    return bOK;
  }

  /**
   * Finds or creates the list element named by the path exactly as insertNewElementData does, then
   * appends one wcm:row per result-set row, each with one wcm:element per column carrying the
   * column name and the value with link tokens generated. A null result set raises a
   * ServiceException, though only after the path has been walked.
   */
  protected boolean insertNewListElementData(/*in/out*/Document dom, /*in*/String parentXPath, /*in*/String listName, /*in*/ResultSet listValues)
    throws ServiceException
  {
    boolean bOK = true;
    Vector expressions = new Vector();

    // Determine which nodes under which we insert values in the dom
    parseXpath(parentXPath, expressions);

    // Traverse the dom and add/create the appropriate nodes and text values
    Node contextNode = dom;
    for (int i=0; i<expressions.size(); i++)
    {
      XPathExpr expr = (XPathExpr)expressions.elementAt(i);
      if (expr.m_type == SSIncludeXml.XPATH_EXPR_ELEMENT ||
        expr.m_type == SSIncludeXml.XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE )
      {
        contextNode = findOrCreateChildNode(contextNode,expr);
      }
    }
    if(contextNode != null && contextNode != dom)
    {
      if(listValues != null)
      {
        int colCount = listValues.getNumFields();
        // The result set's cursor is moved to its first row and left past the end, so callers
        // should not rely on its position afterwards.
        listValues.first();
        while(listValues.isRowPresent())
        {
          Node rowNode = contextNode.getOwnerDocument().createElement(DATA_FILE_ROW);
          contextNode.appendChild(rowNode);
          for(int col=0;col<colCount;col++)
          {
            String fieldName = listValues.getFieldName(col);
            Node colNode = contextNode.getOwnerDocument().createElement(DATA_FILE_ELEMENT);
            ((Element)colNode).setAttribute("name",fieldName);
            rowNode.appendChild(colNode);
            String fixedValue = generateImageLinkTokens(listValues.getStringValue(col));
            Text textNode = colNode.getOwnerDocument().createTextNode(fixedValue);
            colNode.appendChild(textNode);
          }
          listValues.next();
        }
      }
      else
      {
        throw new ServiceException("No result set for list " + listName + " in ssSetElementData");
      }
    }
    return bOK;
  }

  protected Node findOrCreateChildNode(/*in*/Node parentNode, /*in*/XPathExpr expr)
  {
    // Starts as the parent, which is returned unchanged when the step cannot be evaluated or
    // creates nothing.
    Node theNone = parentNode;
    try
    {
      Vector kids = findChildNodes(theNone, expr);
      // Returns the first existing match when there is one, so repeated inserts reuse an element
      // rather than duplicating it.
      if (kids.size() == 0)
      { // Need to create the node as a child of parentNode
        Node newNone = null;
        switch (expr.m_type)
        {
        case XPATH_EXPR_ELEMENT:
          newNone = theNone.getOwnerDocument().createElement(expr.m_elementName);
          theNone.appendChild(newNone);
          break;
        case XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE:
          newNone = theNone.getOwnerDocument().createElement(expr.m_elementName);
          ((Element)newNone).setAttribute(expr.m_attributeOrValueName, expr.m_value);
          theNone.appendChild(newNone);
          // For a step such as wcm:element[@name="title"] the new element gets the attribute and
          // becomes the node the walk continues from.
          theNone = newNone;
        case XPATH_EXPR_ATTRIBUTE:
            break;
        case XPATH_EXPR_UNKNOWN:
        case XPATH_EXPR_ALL_CHILDREN:
        case XPATH_EXPR_ALL_ELEMENT_CHILDREN:
        case XPATH_EXPR_ALL_TEXT_CHILDREN:
        case XPATH_EXPR_ALL_COMMENT_CHILDREN:
        case XPATH_EXPR_ALL_PI_CHILDREN:
        case XPATH_EXPR_ALL_ATTRIBUTES:
            break;
        }
      }
      else
      { // Use the first child as the parent
        theNone = (Node)kids.elementAt(0);
      }
    }
    catch (SSXPathException e)
    {
      e.printStackTrace();
    }
    return theNone;
  }

  /**
   * Text and CDATA section nodes are treated as text.
   */
  private boolean isTextNode(Node node)
  {
    // Text and CDATA nodes are the only node types treated as plain text by extraction and by the
    // name-lookup methods.
    boolean bIsText = false;
    if (node != null)
    {
      switch (node.getNodeType())
      {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        bIsText = true;
        break;
      default:
        bIsText = false;
        break;
      }
    }
    return bIsText;
  }

  public static void freeCachedDom(String contentId)
  {
    SystemUtils.trace("jalvivex-cache","Invalidating cache entry for Content ID: " + contentId);
    // Drops only the shared entry; a request's own map of file locations is not touched.
    ResourceCacheState.removeTemporaryCache(getCacheKey(contentId));
  }

  public static String getCacheKey(String contentId)
  {
    return SS_DOM_CACHE_ID + contentId;
  }

  /**
   * Parse a given XML data file into a DOM object.  This DOM object will be
   * used for subsequent xPath queries.
   *
   * @param  dDocName  Content item id of content item to parse.
   * @param  service   Service to use when retrieving the XML data file.
   * @param  binder    Binder received from the caller.
   */
  private SSXPathCacheEntry loadXml(String dDocName, Service service,DataBinder binder)
    throws ServiceException
  {
    // The first attempt lets a missing file escape only when its name contains '~'; the retry runs
    // after the request's remembered locations and cached result sets are discarded, and on that
    // pass a missing file is reported as a ServiceException.
    SSXPathCacheEntry cacheEntry = null;
    try
    {
      cacheEntry = loadXml(dDocName, service, binder, false);
    }
    catch (java.io.FileNotFoundException e)
    {
      // The cached file locations may be stale; drop them and retry once.
      SystemUtils.trace("jalvivex-include", "loadXml: Captured FileNotFoundException.  dDocName=" + dDocName + ", fnfe=" + e.getMessage());
      // A fresh empty map forces the retry to look up document info and the file path again.
      service.setCachedObject("JalviVexDocNameToCacheInfoMap",new HashMap());
      SSCommon.clearCachedResultSets(service);
      try
      {
        cacheEntry = loadXml(dDocName, service, binder, true);
      }
      catch (java.io.FileNotFoundException e2)
      {
        SystemUtils.trace("jalvivex-include", "loadXml: Captured FileNotFoundException again.  dDocName=" + dDocName + ", fnfe=" + e.getMessage());
        // Give up and report the error.
        throw new ServiceException(e2);
      }
    }
    return cacheEntry;
  }

  private SSXPathCacheEntry loadXml(String dDocName, Service service, DataBinder binder, boolean retry)
    throws java.io.FileNotFoundException, ServiceException
  {
    SSXPathCacheEntry cacheEntry = null;
    ResourceCacheInfo cacheInfo = null;
    ResultSet resultSet = null;
    boolean bLoadDocInfo = false;
    HashMap cacheMap = null;
    String cacheKey = SSIncludeXml.getCacheKey(dDocName);

    // Load from disk if it's a new docName.  We'll keep it in the DOM cache for future use.
    try
    {
      // Per-request map from content ID to file location, so repeated includes of one item in the
      // same request skip the document-info lookup and access check.
      cacheMap = (HashMap)service.getCachedObject("JalviVexDocNameToCacheInfoMap");
      if (cacheMap == null)
      {
        cacheMap = new HashMap();
        service.setCachedObject("JalviVexDocNameToCacheInfoMap", cacheMap);
      }

      cacheInfo = (ResourceCacheInfo)cacheMap.get(dDocName);

      // A remembered location leaves resultSet null and bLoadDocInfo false, so no access tracking
      // happens for repeat loads.
      if (cacheInfo != null)
      {
        // The file location was already resolved earlier in this request
        if (SystemUtils.m_verbose)
        {
          SystemUtils.trace("jalvivex-include", "loadXml: Using cached input file.  dDocName=" + dDocName + ", dataFile=" + cacheInfo.m_filePath);
        }
      }
      else
      {
        // Pull the data file information for the given content item
        if(!SSCommon.getDocInfo(dDocName,service,binder,false,"dataFile"))
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedToGetDocInfo",null,dDocName));
        }

        resultSet = binder.getResultSet("DOC_INFO");
        if(resultSet == null || !resultSet.first())
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedToGetDocInfo",null,dDocName));
        }
        // Verify that the user may read the content item
        boolean bViewAccess = false;
        try
        {
          // Any error while checking access is reported as a failure to verify security,
          // separately from a plain denial.
          bViewAccess = service.checkAccess(binder,resultSet,1);
        }
        catch(ServiceException e)
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedToVerifySecurity",null,dDocName));
        }
        catch(DataException e)
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedToVerifySecurity",null,dDocName));
        }
        if(!bViewAccess)
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csSSUserNoAccess",null,dDocName));
        }

        bLoadDocInfo = true;

        // Compute the path to the desired file
        String fullPath = binder.getLocal("dataFile");
        String previewID = binder.getLocal("previewId");
        // A preview ID other than empty or "0" switches to the preview copy of the file, but only
        // if that copy exists on disk.
        if (previewID != null && previewID.length()>0 && !previewID.equals("0"))
        {
          String previewDir = SSCommon.getPreviewFolder(previewID, fullPath, false);
          String previewFile = previewDir + SSCommon.getPreviewFileName(fullPath);
          if ((new File(previewFile)).exists())
          {
            fullPath = previewFile;
          }
        }

        // Cache the input file info
        if ((fullPath != null) && (fullPath.length() != 0))
        {
          // This entry records only the file path; it has no resource object yet, so the next
          // lookup still goes through the shared cache.
          cacheInfo = new ResourceCacheInfo("", "", fullPath);
          cacheMap.put(dDocName, cacheInfo);
        }

        SystemUtils.trace("jalvivex-include", "loadXml: Computed file path.  dDocName=" + dDocName + ", dID=" + resultSet.getStringValueByName("dID") + ", dLatestID=" + binder.getLocal("ssLatestID") + ", previewId=" + previewID + ", SSContributor=" + binder.getLocal("SSContributor")+ ", dataFile=" + fullPath);
      }
    }
    catch(DataException e)
    {
      // A DataException is only printed; cacheInfo then stays null and the check below reports
      // that the file could not be located.
      System.out.println(e.getMessage());
    }

    if ((cacheInfo == null) || (cacheInfo.m_filePath == null) || (cacheInfo.m_filePath.length() == 0))
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedToLocateWebViewable",null,dDocName));
    }
    else
    {
      String fullPath = cacheInfo.m_filePath;
      String ext = FileUtils.getExtension(fullPath);
      // Only .xml files are parsed; any other extension returns a null entry, which init rejects.
      if (ext.equalsIgnoreCase("xml"))
      {
        // Track/record access to the requested content item.
        String objectType = null;
        if (resultSet != null)
        {
          objectType = ResultSetUtils.getValue(resultSet,SSCommon.getWebsiteObjectTypeName());
        }
        if (objectType == null)
        {
          objectType = "";
        }
        // Access is tracked only for a fresh lookup on the first attempt, when tracking is enabled
        // and the object type is tracked.
        if (bLoadDocInfo && !retry && SharedObjects.getEnvValueAsBoolean("SSTrackContentAccess", true) && trackThisObjectType(objectType))
        {
          try
          {
            binder.putLocal("targetWebsiteObjectType", objectType);
            binder.putLocal("targetContentId", dDocName);

            String dID = ResultSetUtils.getValue(resultSet,"dID");
            binder.putLocal("targetdID", dID);

            if (SystemUtils.isActiveTrace("jalvivex-tracker"))
            {
              String debug = "(SS/CT) Web Content Access: ";
              debug += "targetContentId='" + dDocName + "' ";
              debug += "targetdID='" + dID + "' ";
              debug += "targetSiteId='" + binder.getLocal("targetSiteId") + "' ";
              debug += "targetNodeId='" + binder.getLocal("targetNodeId") + "' ";
              debug += "targetIsSecondary='" + binder.getLocal("targetIsSecondary") + "' ";
              debug += "targetWebsiteObjectType='" + objectType + "' ";
              debug += "SSContributor='" + (binder.getLocal("SSContributor")==null ? "false" : binder.getLocal("SSContributor")) + "' ";
              debug += "targetPage='" + binder.getLocal("targetPage") + "' ";
              debug += "siteRelativeUrl='" + binder.getLocal("siteRelativeUrl") + "' ";
              SystemUtils.trace("jalvivex-tracker",debug);
            }

            binder.removeLocal("SctEventSequenceKey");
            PluginFilters.filter("SSSiteContentAccess", m_service.getWorkspace(), binder, m_service);
          }
          catch (DataException e)
          {
            System.out.println(e.getMessage());
          }
        }
        long lastCheck = 0L;
        // Check to see if the contents of this file have already been pulled into the cache
        ResourceCacheInfo cachedCacheEntry = null;
        // An entry already holding a parsed document in the request map is reused directly,
        // without consulting the shared cache.
        if (cacheInfo.m_resourceObj != null)
        {
          cachedCacheEntry = cacheInfo;
        }
        else if (!SSCommon.computeUseLatestDocInfo(binder))
        {
          m_cacheKey = cacheKey;
          lastCheck = System.currentTimeMillis();
          cachedCacheEntry = ResourceCacheState.getTemporaryCache(cacheKey, lastCheck);
        }
        if (cachedCacheEntry != null)
        {
          // Cache hit
          if (cachedCacheEntry.m_resourceObj instanceof SSXPathCacheEntry)
          {
            cacheEntry = (SSXPathCacheEntry)cachedCacheEntry.m_resourceObj;
            SystemUtils.trace("jalvivex-include", "loadXml: Using cache entry.  dDocName=" + dDocName + ", cacheId=" + cacheKey);
          }
        }
        else
        {
          try
          {
            SystemUtils.trace("jalvivex-include", "loadXml: Loading from disk.  dDocName=" + dDocName + ", dataFile=" + fullPath);
            Document dom = null;
            // Opening the file is where a missing file raises FileNotFoundException, handled by
            // the catch below.
            FileInputStream inputStream = new FileInputStream(fullPath);
            InputSource inputSrc = new InputSource(inputStream);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing makes getLocalName return names without prefix, which
            // upgradeDataFile relies on; the factory is hardened before any builder is created
            // from it.
            factory.setNamespaceAware(true);
            SSCommon.hardenXmlFactory(factory);
            if(m_disableDeferredNodeExpansion)
            {
              try
              {
                factory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);
              }
              catch(Exception e)
              {
                SystemUtils.dumpException("jalvivex-parser", e);
              }
            }
            try
            {
              DocumentBuilder builder = factory.newDocumentBuilder();
              // The builder is given an empty entity resolver before parsing.
              SSCommon.setEmptyXmlEntityResolver(builder);
              // Any parse failure, including a missing parser, is printed and leaves dom null, so
              // no entry is created.
              dom = builder.parse(inputSrc);
            }
            catch (Throwable e)
            {
              System.out.println("JalviVex problem parsing an XML file.  Please ensure that your server has a valid XML parser available.");
              System.out.println(e.getMessage());
              e.printStackTrace();
            }
            finally
            {
              try { inputStream.close(); } catch (Exception e) { SystemUtils.dumpException(null,e); }
            }
            if (dom != null)
            {
              File f = new File(fullPath);
              long lastModified = f.lastModified();
              long cacheSize = computeCacheSize(dom, f);
              cacheEntry = new SSXPathCacheEntry();
              cacheEntry.m_dom = dom;
              // A version attribute whose first dot-separated part is 8 or more, such as 8.0.0,
              // marks the 8.0 layout; 7.5 or a non-numeric part keeps the default pre-8.0 layout.
              String versionStr = dom.getDocumentElement().getAttribute("version");
              if (versionStr != null && versionStr.length() > 0)
              {
                Vector v = StringUtils.parseArray(versionStr,'.','\\');
                if (v.size() > 0)
                {
                  String majVersion = (String)v.elementAt(0);
                  try
                  {
                    int nMajVersion = Integer.parseInt(majVersion);
                    if (nMajVersion >= 8)
                    {
                      cacheEntry.m_dataFileVersion = SS_DATA_FILE_FORMAT_8;
                    }
                  }
                  catch (NumberFormatException nfe) { }
                }
              }
              else if (dom.getDocumentElement().getNodeName().equals(DATA_FILE_ROOT))
              {
                cacheEntry.m_dataFileVersion = SS_DATA_FILE_FORMAT_8;
                if (SystemUtils.m_verbose)
                {
                  SystemUtils.trace("jalvivex","Data file has no version attribute on root node. Root node is 'wcm:root' so assuming 8.0+ data file format.");
                }
              }

              // If this is a Data File, load its data into the DataBinder aka "cacheBinder"
              if ("Data File".equalsIgnoreCase(objectType))
              {
                // The binder copy is built only for 8.0 files of object type Data File, and kept
                // only if the walk found a wcm:root element.
                if(cacheEntry.m_dataFileVersion == SS_DATA_FILE_FORMAT_8
                   && m_bUseDataFileCacheBinder )
                {
                  try
                  {
                    DataBinder tmpBinder = new DataBinder();
                    if(loadDataFileIntoDataBinder(dom, tmpBinder, null))
                    {
                      cacheEntry.m_cacheBinder = tmpBinder;
                    }
                  }
                  catch (Exception dfe)
                  {
                    SystemUtils.dumpException(null,dfe);
                  }
                }
              }

              // Cache the XML
              cacheInfo = new ResourceCacheInfo(cacheKey, "DataRecord", fullPath);
              cacheInfo.m_lastLoaded = lastModified;
              cacheInfo.m_size = cacheSize;
              cacheInfo.m_resourceObj = cacheEntry;
              if (lastCheck != 0)
              {
                ResourceCacheState.addTimedTemporaryCache(cacheKey, cacheInfo, lastCheck);
              }
              cacheMap.put(dDocName, cacheInfo);
            }
          }
          catch(java.io.FileNotFoundException f)
          {
            SystemUtils.trace("jalvivex-include", "loadXml: Handled FileNotFoundException.  dDocName=" + dDocName + ", dataFile=" + fullPath + ", fnfe=" + f.getMessage() + ":" + retry);
            SystemUtils.trace("jalvivex","Handled missing file attempting to load XML DOM: " + f.getMessage());
            SystemUtils.dumpException(null,f);
            // On the first attempt, a missing preview file is passed up so the caller can retry
            if (!retry && fullPath!=null && FileUtils.getName(fullPath).indexOf('~') >= 0)
            {
              throw f;
            }
            String errMsg = LocaleResources.localizeMessage(LocaleUtils.encodeMessage("csSSFailedToParseXmlDataFile",f.getMessage(),dDocName),service);
            System.out.println(errMsg);
            throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedIncXmlLoadFile",null,dDocName));
          }
          catch (Exception ex)
          {
            String errMsg = LocaleResources.localizeMessage(LocaleUtils.encodeMessage("csSSFailedToParseXmlDataFile",ex.getMessage(),dDocName),service);
            System.out.println(errMsg);
            throw new ServiceException(LocaleUtils.encodeMessage("csSSFailedIncXmlLoadFile",null,dDocName));
          }
        }
      }
      return cacheEntry;
    }
  }

  private boolean trackThisObjectType(String objectType)
  {
    // Fragments are only tracked if SSTrackFragmentAccess is enabled
    boolean bTrackThis = true;
    // Only the object type fragment is filtered, and only tracked when SSTrackFragmentAccess is
    // enabled.
    if (objectType.equalsIgnoreCase("fragment"))
    {
      bTrackThis = SharedObjects.getEnvValueAsBoolean("SSTrackFragmentAccess", false);
    }
    return bTrackThis;
  }

  /**
   * Worked example with thresholds 10000 and 100000, factors 3 and 2, default 2, multiplier 0.1
   * and lower bound 6000: a 50000-byte file is not under 10000 but under 100000, so 50000 times 2
   * is 100000, times 0.1 is 10000; a 1000-byte file gives 3000, then 300, then the lower bound of
   * 6000.
   */
  public static long computeCacheSize(Document dom, File f)
  {
    long cacheSize = 0;
    long domSize = 0;
    long fileSize = 0;

    if (m_bComputeCacheSizeUsingFile)
    {
      try
      {
        fileSize = f.length();
        cacheSize = (long)(fileSize * m_fileSizeDefaultFudgeFactor);
        for (int i=0; i< m_fileSizeIncrements.length; i++)
        {
          if (fileSize < m_fileSizeIncrements[i])
          {
            cacheSize = (long)(fileSize * m_fileSizeFudgeFactors[i]);
            break;
          }
        }
      }
      catch (Exception e)
      {
        SystemUtils.dumpException(null, e);
      }
    }

    if (m_bComputeCacheSizeUsingDOM)
    {
      try
      {
        // Recursive estimate: each node costs the node multiplier, plus overhead and length times
        // the string multiplier for its name and its value, plus the cost of its attributes and
        // children. An element p holding the text hello costs 12+24+2=38 for itself and
        // 12+(24+10)+(24+10)=80 for the text node named #text, 118 in all.
        class DomSizeWalker
        {
          int m_nodeObjectSize = m_cacheNodeMultiplier;
          int m_stringMultiplier = m_cacheStringMultiplier;
          int m_stringOverhead = m_cacheStringOverhead;

          public long getNodeSize(Node node)
          {
            long size = 0;
            size += m_nodeObjectSize;
            // String attributes are estimates
            String t = node.getNodeName();
            if (t != null)
            {
              size += m_stringOverhead + (t != null ? (t.length()*m_stringMultiplier) : 0);
            }
            t = node.getNodeValue();
            if (t != null)
            {
              size += m_stringOverhead + (t != null ? (t.length()*m_stringMultiplier) : 0);
            }
            NamedNodeMap attrs = node.getAttributes();
            for (int i=0; attrs!=null && i< attrs.getLength(); i++)
            {
              size += getNodeSize(attrs.item(i));
            }
            Node kid = node.getFirstChild();
            while (kid != null)
            {
              size += getNodeSize(kid);
              kid = kid.getNextSibling();
            }
            return size;
          }
        };
        DomSizeWalker walker = new DomSizeWalker();
        domSize = walker.getNodeSize(dom);
        // The DOM estimate, when enabled, replaces the file-length estimate.
        cacheSize = domSize;
      }
      catch (Exception e)
      {
        SystemUtils.dumpException(null, e);
      }
    }

    // Compound assignment multiplies as double and truncates back to long.
    cacheSize *= m_cacheSizeMultiplier;

    // Lower bound on DOM cache size
    if (cacheSize < m_cacheSizeLowerBound)
    {
      cacheSize = m_cacheSizeLowerBound;
    }

    if (SystemUtils.isActiveTrace("jalvivex-domcache"))
    {
      SystemUtils.trace("jalvivex-domcache", "File=" + f.getName() + ", CacheSize=" + cacheSize + ", DomSize=" + domSize + ", FileSize=" + fileSize);
    }

    return cacheSize;
  }

  /**
   * Retrieve the region name from the WCM Data File being manipulated.
   * 
   * @return Return the region name from a legacy WCM Data File, otherwise null.
   */
  protected String getRegionName()
    throws ServiceException, DataException
  {
    // Legacy files only: the region name is the local name of the document's root element, read
    // through a text node made by local-name(); 8.0 files return null.
    String rootName = null;
    if(isOldDataFile())
    {
      String xPathForRoot = XPATH_MATCH_FIRST_ELEMENT+XPATH_SEP+"local-name()";
      synchronized (m_cacheEntry.m_dom)
      {
        Vector rootRet = getMatchingNodes(m_cacheEntry.m_dom, xPathForRoot);
        if(rootRet.size() > 0)
        {
          Node rootNameNode = (Node)rootRet.elementAt(0);
          if(rootNameNode != null && isTextNode(rootNameNode))
          {
            rootName = rootNameNode.getNodeValue();
          }
        }
      }
    }

    return rootName;
  }

  /**
   * Get a list of all the elements stored within a given WCM Data File.
   * 
   * @param listName For legacy data files, an optional xPath whose children are listed.
   * @return Returns a Vector of element names from the WCM Data File.
   */
  protected Vector getElementNames(String listName)
    throws ServiceException, DataException
  {
    Vector elemList = null;

    // In an 8.0 file this path reads the name attribute of every element and list under wcm:root,
    // via the attribute's text child; a legacy file lists the local names of the root's children,
    // or of the children of the element at listName. Duplicates are kept.
    String xPathList = "wcm:root/*/@name/text()";
    if(isOldDataFile())
    {
      xPathList = XPATH_MATCH_FIRST_ELEMENT+XPATH_SEP+"*"+XPATH_SEP+"local-name()";
      if(listName != null)
      {
        xPathList = listName + XPATH_SEP + "*" + XPATH_SEP +"local-name()";
      }
    }
    synchronized (m_cacheEntry.m_dom)
    {
      Vector elemNodes = getMatchingNodes(m_cacheEntry.m_dom, xPathList);
      int elemCount = elemNodes.size();
      for(int i=0;i<elemCount;i++)
      {
        Node elemNode = (Node)elemNodes.elementAt(i);
        if(elemNode != null && isTextNode(elemNode))
        {
          String value = elemNode.getNodeValue();
          if(elemList == null)
          {
            elemList = new Vector();
          }
          elemList.add(value);
        }
      }
    }
    return elemList;
  }

  /**
   * Determine if a given element within the underlying WCM Data File is a list.
   *
   * @param elementName  Name of the element to check for.
   * @return  true if the named element is a list.
   */
  protected boolean isElementAList(String elementName)
    throws ServiceException
  {
    boolean bIsList = false;

    String xPathList = "wcm:root/wcm:list[@name]/@name/local-name()";
    // Takes the qualified name of the first child of wcm:root whose name attribute matches; the
    // element is a list when that name contains wcm:list. Legacy files have no wcm:root, so for
    // them the answer is always false.
    String xPathValue = "wcm:root/*[@name=\""+elementName+"\"]/name()";
    if(isOldDataFile())
    {
      // legacy data files use the same lookup
    }
    synchronized (m_cacheEntry.m_dom)
    {
      Vector elemNodes = getMatchingNodes(m_cacheEntry.m_dom, xPathValue);
      if(elemNodes.size() > 0)
      {
        Node elemNode = (Node)elemNodes.elementAt(0);
        if(elemNode != null && isTextNode(elemNode))
        {
          String value = elemNode.getNodeValue();
          if(value.indexOf("wcm:list") >= 0)
          {
            bIsList = true;
          }
        }
      }
    }
    return bIsList;
  }

  protected Vector getListColumns(String listName)
    throws ServiceException
  {
    return getListColumns(listName, false);
  }

  /**
   * Collects column names in first-seen order with duplicates removed, so a list whose rows repeat
   * columns url and title yields url, title once. In an 8.0 file names come from every row's
   * elements; in a legacy file they are the local names of the list element's children. Returns
   * null when nothing is found; bReturnAfterFirst stops after the first name, as getListRowCount
   * needs only that.
   */
  protected Vector getListColumns(String listName, boolean bReturnAfterFirst)
    throws ServiceException
  {
    Vector elemList = null;

    String xPathList = "wcm:root/wcm:list[@name=\""+listName+"\"]/wcm:row/wcm:element/@name/text()";
    if(isOldDataFile())
    {
      xPathList = XPATH_MATCH_FIRST_ELEMENT+XPATH_SEP+listName+XPATH_SEP+"*"+XPATH_SEP+"local-name()";
    }
    synchronized (m_cacheEntry.m_dom)
    {
      Vector elemNodes = getMatchingNodes(m_cacheEntry.m_dom, xPathList);
      int elemCount = elemNodes.size();
      if(elemCount > 0)
      {
        Properties duplicateFieldNameMap = new Properties();

        boolean bExitOuterLoop = false;

        for(int i=0;i<elemCount && !bExitOuterLoop;i++)
        {
          Node elemNode = (Node)elemNodes.elementAt(i);
          if(elemNode != null && isTextNode(elemNode))
          {
            String value = elemNode.getNodeValue();

            // add it to our map only if the column doesn't already exist in the map
            if(!duplicateFieldNameMap.containsKey(value))
            {
              duplicateFieldNameMap.setProperty(value,"");

              if(elemList == null)
              {
                elemList = new Vector();
              }
              elemList.add(value);

              // if only the first column is wanted, quit the loop here
              if(bReturnAfterFirst)
              {
                bExitOuterLoop = true;
              }
            }
          }
        }
      }
    }
    return elemList;
  }

  /**
   * Convert a list defined in the underlying WCM Data File into a DataResultSet object.
   * 
   * @param listName Name of the list in the WCM Data File.
   * @return DataResultSet containing the list's elements and values.
   */
  protected DataResultSet getListAsResultSet(String listName)
    throws ServiceException
  {
    DataResultSet resultSet = null;

    DataBinder cacheBinder = m_cacheEntry.m_cacheBinder;

    // With a preloaded binder the list comes from it, returned as a new result set built from a
    // shallow clone of the cached one rather than as the cached object itself.
    if (cacheBinder != null)
    {
      DataResultSet tmpResultSet = (DataResultSet)cacheBinder.getResultSet(listName);
      if (tmpResultSet != null)
      {
        resultSet = new DataResultSet();
        resultSet.copy(tmpResultSet.shallowClone());
        return resultSet;
      }
    }

    synchronized (m_cacheEntry.m_dom)
    {
      // Generate the column names for the result set
      Vector listColumns = getListColumns(listName);
      if(listColumns == null || listColumns.size() == 0)
      {
        // Returns null when the list has no columns, so callers must handle null as well as an
        // empty result.
        return resultSet;
      }

      // Generate the result set shell
      int colCount = listColumns.size();
      String[] colNames = new String[colCount];
      for (int j=0; j<colCount; j++)
      {
        colNames[j] = (String)listColumns.elementAt(j);
      }
      resultSet = new DataResultSet(colNames);

      // Pull and load the list data
      String fieldName = (String)listColumns.elementAt(0);
      if (fieldName == null || fieldName.length() == 0)
      {
        return resultSet;
      }

      // Load data into result set
      int rowCount = getListRowCount(listName);
      for (int row=0; row<rowCount; row++)
      {
        // Add row to result set
        Vector rowData = resultSet.createEmptyRow();
        for (int col=0; col<colCount; col++)
        { // Add column to row
          String elementName = (String)listColumns.elementAt(col);
          String elementVal = getElementValue(listName, row,
            elementName, false);
          if (elementVal == null)
          {
            continue;
          }
          rowData.setElementAt(elementVal, col);
        }
        // Add row to result set
        resultSet.addRow(rowData);
      }
    }
    return resultSet;
  }

  /**
   * Given a current DOM node, find all child nodes that match a given
   * xPath expression.
   * 
   * @param contextNode Node in the DOM object to start traversing.
   * @param xpathExpr xPath expression to use for the search.
   * @return A Vector of all Nodes that match the xPath expression provided.
   */
  Vector getMatchingNodes(Node contextNode, String xpathExpr)
    throws ServiceException
  {
    // Never returns null: a path that fails to parse is logged and yields an empty vector.
    Vector nodes = new Vector();
    try
    {
      Vector expressions = new Vector();
      parseXpath(xpathExpr, expressions); // May throw SSXPathException
      findNodes(contextNode, expressions, 0, nodes);
    }
    catch (SSXPathException e)
    {
      String localizedMessage = LocaleResources.localizeMessage(LocaleUtils.encodeMessage("csSSFailedToHandleXpath",e.getMessage(),xpathExpr),null);
      System.out.println(localizedMessage);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return nodes;
  }

  /**
   * Parse an XPath expression into a Vector of XPathExpr objects.
   * 
   * @param  xpathExpr  An xPath query string.
   * @param  expressions  The Vector object received from the caller that will hold
   *                      the parsed xPath expression.
   */
  protected void parseXpath(String xpathExpr, Vector expressions)
    throws ServiceException, SSXPathException
  {
    // Splits on every slash with no escaping, so a slash inside a quoted attribute value splits
    // the step. A leading or doubled slash produces an empty step, which parseExpr rejects, and a
    // trailing slash is rejected below; a:b/c[2]/node() gives three steps.
    int segmentStart = 0;
    int nextSlash;

    while ((-1)!=(nextSlash=xpathExpr.indexOf('/',segmentStart)))
    {
      XPathExpr expr = parseExpr(xpathExpr.substring(segmentStart, nextSlash));

      if (expr == null)
      {
        throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedXpathParse",null,xpathExpr));
      }
      else
      {
        expressions.addElement(expr);
      }
      segmentStart = nextSlash + 1;
    }

    // handle the last element of xpath expr
    if (segmentStart < xpathExpr.length())
    {
      XPathExpr expr = parseExpr(xpathExpr.substring(segmentStart, xpathExpr.length()));
      if (expr == null)
      {
        throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedXpathParse",null,xpathExpr));
      }
      else
      {
        expressions.addElement(expr);
      }
    }
    else
    {
      throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedXpathParse",null,xpathExpr));
    }
  }

  /**
   * Parse a segment of the xPath expression into an XPathExpr object.
   *
   * @param expr  A portion of a larger xPath expression.
   * @return  The parsed expression.
   */
  protected XPathExpr parseExpr(String expr)
    throws ServiceException, SSXPathException
  {
    XPathExpr xPathExpr = new XPathExpr();

    if (expr == null || expr.length() == 0)
    {
      throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedInvalidXpathExpression",null,expr));
    }
    // Bracket forms: wcm:row[2] becomes an element step with number 2, wcm:element[@name='x'] an
    // element step with an attribute test; *[1] is allowed because * skips the name check.
    int obracket = expr.indexOf('[');
    // Possible match of elementname[number] or elementname[@attribute=value]
    if (-1 != obracket)
    {
      if (0 == obracket)
      {
        throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedUnknownXpathSyntax",null,expr));
      }
      // The last ']' must be the final character, so a[1]b is rejected.
      int cbracket = expr.lastIndexOf(']');

      if (-1 == cbracket)
      {
        throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedXpathExprParse",null,expr));
      }
      if (cbracket != expr.length()-1)
      {
        throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedUnknownXpathSyntax",null,expr));
      }

      xPathExpr.m_elementName = expr.substring(0, obracket);
      if (!xPathExpr.m_elementName.equals("*"))
      {
        checkXmlName(xPathExpr.m_elementName);
      }
      String innerExpr = expr.substring(obracket+1, cbracket);
      if (innerExpr.length() == 0)
      {
        throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedUnknownXpathSyntax",null,expr));
      }
      int equalSign = innerExpr.indexOf('=',0);

      if (innerExpr.charAt(0) == '@')
      { // Attribute value match elementName[@attribute=value]
        if (-1 == equalSign)
        {
          throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedUnknownXpathSyntax",null,expr));
        }
        xPathExpr.m_type = XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE;
        // The attribute name runs from '@' to the first '=', so spaces around '=' fail the name
        // check, and the value must be quoted for dequote to accept it.
        xPathExpr.m_attributeOrValueName = innerExpr.substring(1, equalSign);
        checkXmlName(xPathExpr.m_attributeOrValueName);
        xPathExpr.m_value = dequote(innerExpr.substring(equalSign+1));
      }
      else
      { // Expect elementName[number] only
        // Found equal sign, not expected
        if (-1 != equalSign)
        {
          throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedUnknownXpathSyntax",null,expr));
        }
        xPathExpr.m_type = XPATH_EXPR_ELEMENT;
        // A non-numeric index such as row[last()] raises NumberFormatException, which is not a
        // ServiceException.
        xPathExpr.m_elementNum = Integer.parseInt(innerExpr);
      }
    }
    else if (expr.charAt(0) == '@')
    { // An attribute, not a node
      String attributeName = expr.substring(1);
      // @* selects all attributes; any other @name selects one attribute node.
      if (attributeName.equals("*"))
      {
        xPathExpr.m_type = XPATH_EXPR_ALL_ATTRIBUTES;
      }
      else
      {
        xPathExpr.m_type = XPATH_EXPR_ATTRIBUTE;
        xPathExpr.m_attributeOrValueName = attributeName;
        checkXmlName(xPathExpr.m_attributeOrValueName);
      }
    }
    else if (expr.equals("node()"))
    { // All child nodes
      xPathExpr.m_type = XPATH_EXPR_ALL_CHILDREN;
    }
    else if (expr.equals("*"))
    { // All child elements (only)
      xPathExpr.m_type = XPATH_EXPR_ALL_ELEMENT_CHILDREN;
    }
    else if (expr.equals("text()"))
    { // Get all child text nodes (only)
      xPathExpr.m_type = XPATH_EXPR_ALL_TEXT_CHILDREN;
    }
    else if (expr.equals("comment()"))
    { // Get all child comment nodes (only)
      xPathExpr.m_type = XPATH_EXPR_ALL_COMMENT_CHILDREN;
    }
    else if (expr.equals("processing-instruction()"))
    { // Get all child PI nodes (only)
      xPathExpr.m_type = XPATH_EXPR_ALL_PI_CHILDREN;
    }
    else if (expr.equals("name()"))
    { // The name of the current node
      xPathExpr.m_type = XPATH_EXPR_ELEMENT_NAME;
    }
    else if (expr.equals("local-name()"))
    { // The local name of the current node
      xPathExpr.m_type = XPATH_EXPR_ELEMENT_LOCAL_NAME;
    }
    else
    { // An element with no specific number (i.e. '[3]') given
      // A plain name with number -1 selects every child with that name.
      xPathExpr.m_type = XPATH_EXPR_ELEMENT;
      xPathExpr.m_elementName = expr;
      xPathExpr.m_elementNum = -1;
      checkXmlName(xPathExpr.m_elementName);
    }
    return xPathExpr;
  }

  void checkXmlName(String xmlName)
    throws SSXPathException
  {
    // Letters are always accepted, and other characters are rejected only if they appear in this
    // set, so colons, digits, dots and hyphens pass: wcm:element is valid, while a b, with a
    // space, and the empty string are not.
    String illegalXmlNameChars = ",@!$%|^=+*/\\[]()<>?&# \t\r\n\"''";
    int xmlNameLen = xmlName.length();
    if (xmlNameLen == 0)
    {
      throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedBadXmlName",null));
    }
    for (int i=0; i< xmlNameLen; i++)
    {
      char nextChar = xmlName.charAt(i);
      if ((nextChar < 'a' || nextChar > 'z') && (nextChar < 'A' || nextChar > 'Z'))
      { // Letters are always allowed; other characters must not be illegal ones
        if (illegalXmlNameChars.indexOf(nextChar)>=0)
        {
          throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedIllegalXmlName",null,xmlName));
        }
      }
    }
  }

  public String dequote(String inner)
    throws SSXPathException
  {
    // Kept for the error message, since inner is reassigned below.
    String original = inner;
     inner.trim();
    // The value must be wrapped in matching single or double quotes and must not contain that
    // quote inside: 'a"b' gives a"b, while 'ab and abc are both rejected.
    if (  (  (inner.startsWith("'") && inner.endsWith("'"))
          || (inner.startsWith("\"") && inner.endsWith("\"")) )
         )
    {
      char quoteType = inner.charAt(0);
      inner = inner.substring(1,inner.length()-1);
      if (inner.indexOf(quoteType) >= 0)
      {
        throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedMismatchedQuotes",null,original));
      }
    }
    else
    {
      throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedMismatchedQuotes",null,original));
    }
    return inner;
  }

  /**
   * Locate all of the Nodes in the DOM object that match the XPathExpr objects
   * provided in the Vector at index 'i'.
   * 
   * @param node Current position in the DOM at which to start searching.
   * @param expressions Vector of XPathExpr objects; as parsed from the provided xPath.
   * @param i Current position within the XPathExpr vector.
   * @param resultNodes All of the node in the DOM that match the expressions provided.
   */
  void findNodes(Node node, Vector expressions, int i, Vector resultNodes)
    throws SSXPathException
  {
    // Depth-first: every match of step i is used as the context for step i+1, and only matches of
    // the last step are collected, so results come grouped by the earlier matches in document
    // order. An empty step list yields nothing.
    int expressionNum = 0;
    XPathExpr expr = null;
    if (i < expressions.size())
    {
      expr = (XPathExpr)expressions.elementAt(i);
      Vector matchingNodes = findChildNodes(node, expr); // May throw SSXPathException

      if (i+1 < expressions.size())
      {
        // Recurse down the rest of the expressions, tracking any of the nodes that have
        // now become children in our current context.
        for (int j=0; j< matchingNodes.size(); j++)
        {
          findNodes((Node)matchingNodes.elementAt(j), expressions, i+1, resultNodes);
        }
      }
      else
      { // Last expression: the matching nodes are results
        int nSize = matchingNodes.size();
        for (int j=0; j< nSize; j++)
        {
          resultNodes.addElement((Node)matchingNodes.elementAt(j));
        }
      }
    }
  }

  /**
   *  Retrieve all of the child nodes within the provided node that match the
   *  single XPathExpr object provided.
   *
   * @param node Parent node to start searching for matches.
   * @param expr Single expression for locating child nodes.
   * @return A Vector of all the nodes that match the expression provided.
   */
  Vector findChildNodes(Node node, XPathExpr expr)
    throws SSXPathException
  {
    // Evaluates one step against one context node and returns the matches in child order; names
    // are compared as written, prefix included, so wcm:row matches an element of that exact
    // qualified name regardless of namespace URI.
    Node matchingNode = null;
    Vector resultVector = new Vector();
    int elementNum = 0;
    NodeList childNodes = null;
    NamedNodeMap attrs = null;
    Node kid = null;

    switch (expr.m_type)
    {
    case XPATH_EXPR_ELEMENT:
      childNodes = node.getChildNodes();
      for (int i=0; childNodes != null && i< childNodes.getLength(); i++)
      {
        matchingNode = null;
        kid = childNodes.item(i);
        String childNodeName = kid.getNodeName();
        if ((childNodeName != null) &&
          (childNodeName.equals(expr.m_elementName) ||
           ((kid instanceof Element) && expr.m_elementName.equals("*"))
           ) )
        {
          matchingNode = kid;
        }
        if (matchingNode != null)
        {
          // Matches are counted from 1, so url[2] returns the second url child and stops there; a
          // number of -1 returns all of them.
          ++elementNum;
          if (expr.m_elementNum == -1)
          { // everyone who qualifies by element name alone
            resultVector.addElement(matchingNode);
          }
          else if (elementNum == expr.m_elementNum)
          { // Only one instance of interest
            resultVector.addElement(matchingNode);
            break;
          }
        }
      }
      break;

    case XPATH_EXPR_ELEMENT_WITH_ATTRIBUTE:
      // Only Element children are tested, and the attribute value must equal the dequoted value
      // exactly, case included.
      childNodes = node.getChildNodes();
      for (int i=0; childNodes != null && i< childNodes.getLength(); i++)
      {
        kid = childNodes.item(i);
        String str1 = kid.getNodeName();
        if ((str1 != null) &&
            (str1.equals(expr.m_elementName) || expr.m_elementName.equals("*")) &&
            (kid instanceof Element))
        {
          String attributeValue = ((Element)kid).getAttribute(expr.m_attributeOrValueName);
          if ((attributeValue != null) && (attributeValue.equals(expr.m_value)))
          {
            resultVector.addElement(kid);
          }
        }
      }
      break;

    case XPATH_EXPR_ATTRIBUTE:
      // Returns the attribute node itself, so a following text() step reads its text child, as in
      // @name/text().
      attrs = node.getAttributes();
      if ((attrs != null) && (attrs.getLength() > 0))
      {
        Node attributeNode = attrs.getNamedItem(expr.m_attributeOrValueName);
        if (attributeNode != null)
        {
          resultVector.addElement(attributeNode);
        }
      }
      break;

    case XPATH_EXPR_ALL_CHILDREN:
      childNodes = node.getChildNodes();
      for (int i=0; childNodes != null && i< childNodes.getLength(); i++)
      {
        kid = childNodes.item(i);
        if (kid != null)
        {
          resultVector.addElement(kid);
        }
      }
      break;

    case XPATH_EXPR_ALL_ELEMENT_CHILDREN:
      childNodes = node.getChildNodes();
      for (int i=0; childNodes != null && i< childNodes.getLength(); i++)
      {
        kid = childNodes.item(i);
        if (kid instanceof Element)
        {
          resultVector.addElement(kid);
        }
      }
      break;

    case XPATH_EXPR_ALL_TEXT_CHILDREN:
      childNodes = node.getChildNodes();
      for (int i=0; childNodes != null && i< childNodes.getLength(); i++)
      {
        kid = childNodes.item(i);
        if (isTextNode(kid))
        {
          resultVector.addElement(kid);
        }
      }
      break;

    case XPATH_EXPR_ALL_COMMENT_CHILDREN:
      childNodes = node.getChildNodes();
      for (int i=0; childNodes != null && i< childNodes.getLength(); i++)
      {
        kid = childNodes.item(i);
        if (kid.getNodeType()==Node.COMMENT_NODE)
        {
          resultVector.addElement(kid);
        }
      }
      break;

    case XPATH_EXPR_ALL_PI_CHILDREN:
      childNodes = node.getChildNodes();
      for (int i=0; childNodes != null && i< childNodes.getLength(); i++)
      {
        kid = childNodes.item(i);
        if (kid.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE)
        {
          resultVector.addElement(kid);
        }
      }
      break;

    case XPATH_EXPR_ALL_ATTRIBUTES:
      attrs = node.getAttributes();
      for (int i=0; attrs != null && i< attrs.getLength(); i++)
      {
        Node attr = attrs.item(i);
        if (attr != null)
        {
          resultVector.addElement(attr);
        }
      }
      break;

    case XPATH_EXPR_ELEMENT_NAME:
      // name() and local-name() yield a new text node that is not attached to the tree, so callers
      // read its node value rather than its position.
      String nodeName = node.getNodeName();
      resultVector.addElement(node.getOwnerDocument().createTextNode(nodeName));
      break;

    case XPATH_EXPR_ELEMENT_LOCAL_NAME:
      String localName = node.getLocalName();
      resultVector.addElement(node.getOwnerDocument().createTextNode(localName));
      break;

    case XPATH_EXPR_UNKNOWN:
    default:
      throw new SSXPathException(LocaleUtils.encodeMessage("csSSFailedInvalidXpathExpression",null,expr));
    }
    return resultVector;
  }


  /**
   * Walks the 8.0 tree once: wcm:list starts a result set named by the list, wcm:row appends an
   * empty row and moves the cursor onto it, and wcm:element stores its serialised content either
   * as a binder local or in the current row's column. An empty list still gets an empty result
   * set. Returns true if a wcm:root element was found anywhere below node.
   */
  protected boolean loadDataFileIntoDataBinder(Node node, DataBinder data, DataResultSet rslt)
    throws ServiceException, DataException
  {
    // Scan the tree looking for three events:
    //  1.  ELEMENT start
    //  2.  ROW start
    //  3.  LIST start
    // From those three events we can build ourselves a DataBinder with
    // a ResultSet for each list, including the case of the list being
    // an empty list.
    boolean bGotRoot = false;
    boolean bRecurseNow = true;
    if(node.getNodeType() == Node.ELEMENT_NODE)
    {
      Element element = (Element)node;
      String xPath = node.getNodeName();
      if(DATA_FILE_ELEMENT.equals(xPath))
      { // All elements directly under a parent list or directly under root
        // An element's content becomes its value, so the walk does not descend into it.
        bRecurseNow = false;
        String name = element.getAttribute("name");
        String nodeText = getElementNodeText(element);
        if(rslt == null)
        {
          data.putLocal(name,nodeText);
        }
        else
        {
          FieldInfo info = new FieldInfo();
          if(!rslt.getFieldInfo(name,info))
          {
            // The column is added the first time a name appears in this list, so rows may
            // introduce columns that earlier rows lacked.
            rslt.mergeFields(new DataResultSet(new String[]{name}));
            rslt.getFieldInfo(name,info);
          }
          rslt.setCurrentValue(info.m_index,nodeText);
        }
      }
      else if(DATA_FILE_ROW.equals(xPath))
      { // A row element, add a row, allow default values for unassigned fields
        if(rslt != null)
        {
          rslt.addRow(rslt.createEmptyRow());
          rslt.last();
        }
      }
      else if(DATA_FILE_LIST.equals(xPath))
      { // A list
        String name = element.getAttribute("name");
        // The new result set is passed to this node's descendants only; later siblings keep the
        // one they were given.
        rslt = new DataResultSet();
        data.addResultSet(name,rslt);
      }
      else if(DATA_FILE_ROOT.equals(xPath))
      { // This would be the "wcm:root"
        bGotRoot = true;
      }
    }
    if(bRecurseNow)
    { // All not otherwise handled nodes need to make sure this happens
      NodeList childList = node.getChildNodes();
      if(childList != null)
      {
        int nLen = childList.getLength();
        for(int i=0;i<nLen;i++)
        {
          Node childNode = childList.item(i);
          if(childNode != null)
          {
            bGotRoot |= loadDataFileIntoDataBinder(childNode,data,rslt);
          }
        }
      }
    }
    return bGotRoot;
  }

  protected String getElementNodeText(Element el)
    throws ServiceException
  {
    // An element with no children yields the empty string.
    String textValue = "";

    Vector nodes = new Vector();

    NodeList childList = el.getChildNodes();
    for(int i=0;childList != null && i<childList.getLength();i++)
    {
      Node childNode = childList.item(i);
      if(childNode != null)
      {
        nodes.addElement(childNode);
      }
    }

    StringBuffer sbMarkup = new StringBuffer();

    // Children are serialised as XML, so markup inside an element's value stays markup in the
    // returned text.
    extractXmlData(nodes,sbMarkup);

    textValue = sbMarkup.toString();

    return textValue;
  }

  /**
   * With a preloaded binder, values come straight from it; a row outside the list or a missing
   * column yields the empty string. Otherwise the value is read through getXml, so caching, layout
   * mapping and the ssAfterIncludeXml filter all apply. bPreQualify does not affect the result.
   */
  public String getElementValue(String listName,int nRow,String elementName,boolean bPreQualify)
  {
    String result = "";

    DataBinder cacheBinder = m_cacheEntry.m_cacheBinder;

    if (cacheBinder != null)
    {
      if (listName == null)
      {
        result = cacheBinder.getLocal(elementName);
      }
      else
      {
        DataResultSet dataFileRslt = (DataResultSet)cacheBinder.getResultSet(listName);
        if ((dataFileRslt != null)
            && ((nRow >= 0) && (nRow < dataFileRslt.getNumRows())))
        {
          FieldInfo info = new FieldInfo();
          if(dataFileRslt.getFieldInfo(elementName, info))
          {
            Vector rowData = dataFileRslt.getRowValues(nRow);
            if(rowData != null)
            {
              Object val = rowData.get(info.m_index);
              if(val != null)
              {
                result = val.toString();
              }
            }
          }
        }
      }
    }
    else
    {
      Object oNodes = null;
      String xPath = "";
      if(listName == null)
      {
        // A top-level element is addressed in legacy form, *[1]/title/node(), which prepareXPath
        // maps to wcm:root/wcm:element[@name='title']/node() for an 8.0 file.
        xPath = "*[1]/" + elementName + "/node()";
      }
      else
      {
        // Row 0 becomes wcm:row[1], because path indexes count from 1.
        xPath = "wcm:root/wcm:list[@name=\""+listName+"\"]/wcm:row["+(nRow+1)+"]/wcm:element[@name=\""+elementName+"\"]/node()";
      }
      result = getXml(xPath);
    }

    if(result == null)
    {
      result = "";
    }

    return result;
  }

  public int getListRowCount(String listName)
  {
    // Stays -1 for a null name, an unknown list or a failed lookup, which makes callers' row loops
    // run zero times.
    int nRowCount = -1;

    if(listName != null)
    {
      DataBinder cacheBinder = m_cacheEntry.m_cacheBinder;

      if (cacheBinder != null)
      {
        DataResultSet tmpResultSet = (DataResultSet)cacheBinder.getResultSet(listName);
        if (tmpResultSet != null)
        {
          nRowCount = tmpResultSet.getNumRows();
        }
      }
      else
      {
        // The row count is the number of occurrences of the first column
        Vector listColumns = null;
        try
        {
          listColumns = getListColumns(listName,true);
          if(listColumns != null && listColumns.size() != 0)
          {
            String fieldName = (String)listColumns.elementAt(0);
            if (fieldName != null && fieldName.length() != 0)
            {
              // Counts occurrences of the first column: for list links with first column url the
              // path *[1]/links/url is mapped on an 8.0 file to
              // wcm:root/wcm:list[@name='links']/wcm:row/wcm:element[@name='url'], one match per
              // row.
              nRowCount = getNodeCount("*[1]/" + listName + "/" + fieldName);
            }
          }
        }
        catch(ServiceException e)
        {
          SystemUtils.dumpException(null,e);
        }
      }
    }

    return nRowCount;
  }

  /**
   * A single segment of an xPath expression.
   */
  public static class XPathExpr
  {
    /**
     * Step kind, one of the XPATH_EXPR_ constants; it starts as unknown, which findChildNodes
     * rejects.
     */
    int m_type = XPATH_EXPR_UNKNOWN;
    /**
     * 1-based position among same-named children, or -1 for all of them.
     */
    int m_elementNum = -1;
    String m_elementName;
    String m_attributeOrValueName;
    String m_value;
  }


  /**
   * Inner class, so it can only be created from an instance; parse and evaluation errors use it so
   * that getMatchingNodes can report them separately from other failures.
   */
  class SSXPathException extends ServiceException
  {
    SSXPathException(String msg)
    {
      super(msg);
    }
  }

  /**
   * One parsed data file together with everything derived from it; a single instance may be shared
   * by many requests through the temporary cache.
   */
  public static class SSXPathCacheEntry
  {
    /**
     * Replaced by upgradeDataFile when a legacy file is converted; query methods lock whichever
     * object is current at the time.
     */
    public Document m_dom = null;
    /** Cached xml text per xPath query. */
    public Properties m_textCache = new Properties();
    /** Cached node counts per xPath query. */
    public Hashtable m_countCache = new Hashtable();
    /**
     * Keys of the text and count caches are the caller's raw paths, so one query written in two
     * spellings is cached twice.
     */
    public Hashtable m_nodeCache  = new Hashtable();
    /** Data of an 8.0 data file loaded into a binder, if available. */
    public DataBinder m_cacheBinder = null;
    /** Stores the version of the data file format. */
    public int m_dataFileVersion = SS_DATA_FILE_FORMAT_PRE_8;
  }
}
