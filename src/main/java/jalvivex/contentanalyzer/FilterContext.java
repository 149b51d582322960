/*
 * Holds the shared state for one link-rewriting run and turns links found in site documents into
 * output text. Callers load the lookup maps, fragment parameter data, link format and fixup flag,
 * then call setFileInfo or setSiteInfo before each document. The compute methods choose the output
 * syntax from getFileType, which is derived from the current document's xWebsiteObjectType and
 * file extension. Path-based links may look up a document's website section through the workspace
 * and keep the answers in a size-capped cache.
 */
package jalvivex.contentanalyzer;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jalvivex.SSCommon;
import jalvivex.SSFileServiceHandler;

public class FilterContext
{
  /**
   * Per-document state. setFileInfo and setSiteInfo each overwrite all five of these fields, so at
   * most one of a document or a site id is current at a time.
   */
  String m_currentDocName = null;
  String m_currentFilePath = null;
  DataBinder m_currentDocInfo = null;
  String m_websiteObjectType = null;
  String m_currentSiteId = null;
  Workspace m_workspace = null;

  /**
   * Each setter below replaces a null argument with an empty Properties and otherwise stores the
   * caller's object itself. Lookups such as getProperty therefore return null for a missing key
   * instead of failing on a null map.
   */
  Properties m_legacySiteIdToSiteIdMap = new Properties();
  Properties m_legacyNodeIdToSiteIdMap = new Properties();
  Properties m_nodeIdToSiteRelativeUrlMap = new Properties();
  Properties m_siteIdToSiteRelativeRootMap = new Properties();
  Properties m_nodeIdToUrlPageNameMap = new Properties();

// fragment lib run-time param info
// map params by type (siteId, managedUrl, url or managedQuery)
// to map of fragmentLibName + "*" + fragmentId to vector of 
// param identifiers
Hashtable m_htFragmentLibsParamsMap = new Hashtable();

  /**
   * While false, computeNewNodelink and computeNewLink return null for every input.
   * computeNewWeblayoutUrl does not check this flag.
   */
  protected boolean m_bFixupLinks = false;

  public static final int LINK_FORMAT_PATHS = 1;
  public static final int LINK_FORMAT_FUNCTIONS = 2;
  public static final int LINK_FORMAT_TOKENS = 3;
  /**
   * Only these three values are accepted by setLinkFormat. Function-call syntax is the default
   * until a caller changes it.
   */
  protected int m_iLinkFormat = LINK_FORMAT_FUNCTIONS;

  /**
   * Read once per instance from the environment setting SSWebsiteSectionCacheSize, defaulting to
   * 20000. addToWebsiteSectionCache empties the whole cache once this size is exceeded.
   */
  public int MAX_WEBSITE_SECTION_CACHE_SIZE = SharedObjects.getEnvironmentInt("SSWebsiteSectionCacheSize", 20000);
  protected Properties m_websiteSectionCache = new Properties();
  
  /**
   * setFragmentParams reads these column names by index 0 to 3, so the order here must stay
   * library, id, name, type.
   */
  public static String[] FRAGMENT_FIXUP_PARAMS = {"fragmentLibrary", "fragmentId", "paramName", "paramType"};

  /**
   * Returned by getFileType. Layout and page-template files are split by extension, while data
   * files are recognised by object type alone.
   */
  public static final int FILE_TYPE_UNKNOWN = 0;
  public static final int FILE_TYPE_HCSP_LAYOUT = 1;
  public static final int FILE_TYPE_ASP_LAYOUT = 2;
  public static final int FILE_TYPE_JSP_LAYOUT = 3;
  public static final int FILE_TYPE_DATA_FILE = 4;

  /**
   * Script prefixes placed before a site-relative path when links use the paths format. JSP and
   * ASP share the same text, and data files use the bracketed form.
   */
  public static final String m_serverRelativeSiteRootHcspPrefix = 
      "<!--$ssServerRelativeSiteRoot-->";
  public static final String m_serverRelativeSiteRootJspPrefix = 
      "<%=ssServerRelativeSiteRoot%>";
  public static final String m_serverRelativeSiteRootAspPrefix = 
      "<%=ssServerRelativeSiteRoot%>";
  public static final String m_serverRelativeSiteRootDataFilePrefix = 
      "[!--$ssServerRelativeSiteRoot--]";
  
  /**
   * Prefixes used by computeNewWeblayoutUrl, chosen per file type in the same way as the site-root
   * prefixes above.
   */
  public static final String m_managedUrlHcspPrefix = 
      "<!--$HttpRelativeWebRoot-->";
  public static final String m_managedUrlJspPrefix = 
      "<%=HttpRelativeWebRoot%>";
  public static final String m_managedUrlAspPrefix = 
      "<%=HttpRelativeWebRoot%>";
  public static final String m_managedUrlDataFilePrefix = 
      "[!--$HttpRelativeWebRoot--]";

  /**
   * Creates the four parameter-type tables under lowercase keys. setFragmentParams stores a row
   * only when its lowercased paramType matches one of these keys.
   */
  public FilterContext()
  {
    // init the fragment-lib map with the four types
    m_htFragmentLibsParamsMap.put("siteid", new Hashtable());
    m_htFragmentLibsParamsMap.put("managedurl", new Hashtable());
    m_htFragmentLibsParamsMap.put("url", new Hashtable());
    m_htFragmentLibsParamsMap.put("managedquery", new Hashtable());
  }

  public void setFragmentParams(DataResultSet frParams)
  {
    // clear current map data
    Enumeration mapVals = m_htFragmentLibsParamsMap.elements();
    // Only the inner tables are cleared and the four type keys stay. A null or empty result set
    // therefore leaves every type present but empty.
    while (mapVals != null && mapVals.hasMoreElements())
    {
      ((Hashtable)mapVals.nextElement()).clear();
    }

    if (frParams != null && !frParams.isEmpty())
    {
      FieldInfo fiFrLibName = new FieldInfo();
      FieldInfo fiFrLibId = new FieldInfo();
      FieldInfo fiParamName = new FieldInfo();
      FieldInfo fiParamType = new FieldInfo();
      // All four columns must exist, otherwise no rows are loaded at all.
      if (frParams.getFieldInfo(FRAGMENT_FIXUP_PARAMS[0], fiFrLibName) &&
          frParams.getFieldInfo(FRAGMENT_FIXUP_PARAMS[1], fiFrLibId) &&
          frParams.getFieldInfo(FRAGMENT_FIXUP_PARAMS[2], fiParamName) &&
          frParams.getFieldInfo(FRAGMENT_FIXUP_PARAMS[3], fiParamType))
      {
        for (frParams.first(); frParams.isRowPresent(); frParams.next())
        {
          // pull param info for current row from param result set
          String currFrLibName = frParams.getStringValue(fiFrLibName.m_index);
          String currFrLibId = frParams.getStringValue(fiFrLibId.m_index);
          String currParamName = frParams.getStringValue(fiParamName.m_index);
          // Lowercasing the type lets "ManagedUrl" match the "managedurl" table. A type with no
          // table yields null below, and that row is skipped.
          String currParamType = frParams.getStringValue(fiParamType.m_index).toLowerCase();
          Hashtable frLibsParamsMap = (Hashtable)m_htFragmentLibsParamsMap.get(currParamType);
          
          if (frLibsParamsMap != null)
          {
            // For example, library "lib" and id "f1" give the key "lib*f1".
            String htKey = makeFragmentLibIdKey(currFrLibName, currFrLibId);
            Vector paramNamesVec = (Vector)frLibsParamsMap.get(htKey);
            // An existing vector is updated in place. A new one becomes reachable only through the
            // put that follows.
            if (paramNamesVec == null)
            {
              // add new vector for this fragment id
              paramNamesVec = new Vector();
            }

            // add current param name to vector if not already in vector
            if (!paramNamesVec.contains(currParamName))
            {
              paramNamesVec.add(currParamName);
            }

            // put new or updated vector back in map
            frLibsParamsMap.put(htKey, paramNamesVec);
          }
        }
      }
    }
  }

  String makeFragmentLibIdKey(String fragmentLibName, String fragmentId)
  {
    return (fragmentLibName + "*" + fragmentId);
  }

// returns Vector of String, or null if none
public Vector getFragmentParamNames(String fragmentLibName, String fragmentId, 
  String paramType)
{
    // Returns null for any null or empty argument, an unknown type, or a key with no entry.
    // Otherwise it returns the stored Vector itself.
    Vector fragmentParamNamesVec = null;
    
    if (fragmentLibName != null && fragmentId != null && paramType != null &&
        fragmentLibName.length() > 0 && fragmentId.length() > 0 && 
        paramType.length() > 0)
    {
      String htKey = makeFragmentLibIdKey(fragmentLibName, fragmentId);
      // Lowercased so lookups match the keys that setFragmentParams used when storing.
      String lcParamType = paramType.toLowerCase();
      Hashtable frLibIdParamsMap = 
        (Hashtable)m_htFragmentLibsParamsMap.get(lcParamType);
      if (frLibIdParamsMap != null)
      {
        fragmentParamNamesVec = (Vector)frLibIdParamsMap.get(htKey);
      }
    }

    return fragmentParamNamesVec;
}

 

  // must call this before each document is transformed
  public void setFileInfo(String docName, String filePath, DataBinder docInfo)
  {
    // docInfo must not be null because getAllowMissing is called on it. The object type read here
    // drives getFileType for every compute method until the next call.
    m_currentDocName = docName;
    m_currentFilePath = filePath;
    m_currentDocInfo = docInfo;
    m_websiteObjectType = docInfo.getAllowMissing("xWebsiteObjectType");
    m_currentSiteId = null;
  }

  // must call this before each document is transformed
  // siteId may be null for doc-based url fixups
  public void setSiteInfo(String siteId)
  {
    // Clears the document fields, so getFileType afterwards returns FILE_TYPE_UNKNOWN. Only the
    // tokens format then produces links, for example "ssNODELINK/12". The paths and functions
    // formats yield null.
    m_currentDocName = null;
    m_currentFilePath = null;
    m_currentDocInfo = null;
    m_websiteObjectType = null;
    m_currentSiteId = siteId;
  }

  public String getWebsiteObjectType()
  {
    return m_websiteObjectType;
  }

    public void setLegacySiteIdMap(Properties legacySiteIdMap)
    {
        if (legacySiteIdMap != null)
        {
            m_legacySiteIdToSiteIdMap = legacySiteIdMap;
        }
        else
        {
            m_legacySiteIdToSiteIdMap = new Properties();
        }
    }
    
    public void setLegacyNodeIdMap(Properties legacyNodeIdMap)
    {
        if (legacyNodeIdMap != null)
        {
            m_legacyNodeIdToSiteIdMap = legacyNodeIdMap;
        }
        else
        {
            m_legacyNodeIdToSiteIdMap = new Properties();
        }
    }
    
    public void setNodeIdToSiteRelativeUrlMap(Properties nodeIdToUrlMap)
    {
        if (nodeIdToUrlMap != null)
        {
            m_nodeIdToSiteRelativeUrlMap = nodeIdToUrlMap;
        }
        else
        {
            m_nodeIdToSiteRelativeUrlMap = new Properties();
        }
    }

    public void setSiteIdToSiteRelativeRootMap(
        Properties siteIdToSiteRelativeRootMap)
    {
        if (siteIdToSiteRelativeRootMap != null)
        {
            m_siteIdToSiteRelativeRootMap = siteIdToSiteRelativeRootMap;
        }
        else
        {
            m_siteIdToSiteRelativeRootMap = new Properties();
        }
    }

  public void setFixupLinks(boolean bFixupLinks)
  {
    m_bFixupLinks = bFixupLinks;
  }

  /**
   * Any value other than 1, 2 or 3 throws IllegalArgumentException and leaves the current format
   * unchanged.
   */
  public void setLinkFormat(int iLinkFormat) throws IllegalArgumentException
  {
     if ((LINK_FORMAT_PATHS != iLinkFormat) &&
         (LINK_FORMAT_FUNCTIONS != iLinkFormat) &&
         (LINK_FORMAT_TOKENS != iLinkFormat))
     {
         throw new IllegalArgumentException();
     }
     else
     {
        m_iLinkFormat = iLinkFormat;
     }
  }

  public void setNodeIdToUrlPageNameMap(Properties nodeIdToUrlPageNameMap)
  {
    if (nodeIdToUrlPageNameMap != null)
    {
      m_nodeIdToUrlPageNameMap = nodeIdToUrlPageNameMap;
    }
    else
    {
      m_nodeIdToUrlPageNameMap = new Properties();
    }
  }

  protected String getNodeUrlPageName(String nodeId)
  {
    // A node that is missing from the map or mapped to an empty name falls back to
    // SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME.
    String urlPageName = m_nodeIdToUrlPageNameMap.getProperty(nodeId);
    if (urlPageName == null || urlPageName.length() == 0)
    {
      urlPageName = SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME;
    }

    return urlPageName;
  }

  // allows the context to query the website section of a given page name
  public void setWorkspace(Workspace ws)
  {
    m_workspace = ws;
  }

  // get current file extension, or empty string if there is no current file
  public String getFileExtension()
  {
    // Starts as "" so callers get an empty string rather than null when no document is current.
    String fileExt = "";
    if (m_currentFilePath != null)
    {
      fileExt = FileUtils.getExtension(m_currentFilePath);
    }

    return fileExt;
  }

  // return constant for tech of current file
  protected int getFileType()
  {
    int iFileType = FILE_TYPE_UNKNOWN;

    // check for data file first - then layout or template file
    String docType = getWebsiteObjectType();
    // The data-file check comes first and ignores the extension. Comparisons ignore case, so type
    // "layout file" with extension "JSP" gives FILE_TYPE_JSP_LAYOUT. A layout with any other
    // extension stays FILE_TYPE_UNKNOWN.
    if (docType != null && docType.equalsIgnoreCase("Data File"))
    {
      iFileType = FILE_TYPE_DATA_FILE;
    }
    else if (docType != null && 
        (docType.equalsIgnoreCase("Layout File") ||
         docType.equalsIgnoreCase("Page Template")))
    {
        String fileExt = getFileExtension();
        if (fileExt.equalsIgnoreCase("hcsp"))
        {
            iFileType = FILE_TYPE_HCSP_LAYOUT;
        }
        else if (fileExt.equalsIgnoreCase("asp"))
        {
            iFileType = FILE_TYPE_ASP_LAYOUT;
        }
        else if (fileExt.equalsIgnoreCase("jsp"))
        {
            iFileType = FILE_TYPE_JSP_LAYOUT;
        }
    }
    
    return iFileType;
  }


  protected String getServerRelativeSiteRootScript()
  {
      String rootedSite = null;
      // Returns null for FILE_TYPE_UNKNOWN, which makes path-based links come out null.
      switch(getFileType())
      {
          case FILE_TYPE_HCSP_LAYOUT:
            rootedSite = m_serverRelativeSiteRootHcspPrefix;
            break;
          case FILE_TYPE_ASP_LAYOUT:
            rootedSite = m_serverRelativeSiteRootAspPrefix;
            break;
          case FILE_TYPE_JSP_LAYOUT:
            rootedSite = m_serverRelativeSiteRootJspPrefix;
            break;
          case FILE_TYPE_DATA_FILE:
            rootedSite = m_serverRelativeSiteRootDataFilePrefix;
            break;
          default:
            break;
      }

      return rootedSite;
  }

  protected String getSiteRelativePathToNode(String nodeIdWaiDefaultPage)
  {
      // Null when the node id is not in the map, which callers treat as "cannot build a path".
      return m_nodeIdToSiteRelativeUrlMap.getProperty(nodeIdWaiDefaultPage);
  }

  public String computeNewNodelink(String nodeIdWaiDefaultPage)
  {
    String newNodeLink = null;

    // Output depends only on the link format and file type. With the functions format and node
    // "12", an hcsp layout gives <!--$ssNodeLink("12")-->, while a data file uses single quotes:
    // [!--$ssNodeLink('12')--].
    if (m_bFixupLinks)
    {
      if (nodeIdWaiDefaultPage != null && nodeIdWaiDefaultPage.length() > 0)
      {
        switch(m_iLinkFormat)
        {
          case LINK_FORMAT_PATHS:
          {
            String siteRelativePathToNode = 
              getSiteRelativePathToNode(nodeIdWaiDefaultPage);
            if (siteRelativePathToNode != null)
            {
              // The paths format needs both a site-relative path and a known file type. For
              // example, path "products/" and page name "index.htm" in an hcsp layout give
              // <!--$ssServerRelativeSiteRoot-->products/index.htm.
              String rootedSite = getServerRelativeSiteRootScript();
              if (rootedSite != null)
              {
                newNodeLink = rootedSite + siteRelativePathToNode + 
                    getNodeUrlPageName(nodeIdWaiDefaultPage);
              }
            }
      
            break;
          }
          case LINK_FORMAT_FUNCTIONS:
          {
            switch(getFileType())
            {
              case FILE_TYPE_HCSP_LAYOUT:
                newNodeLink = "<!--$ssNodeLink(\"" + nodeIdWaiDefaultPage 
                                    + "\")-->";
                break;
              case FILE_TYPE_ASP_LAYOUT:
                // The ASP form passes an extra empty string as a second argument, unlike the other
                // forms.
                newNodeLink = "<%=ssNodeLink(\"" + 
                                    nodeIdWaiDefaultPage + "\", \"\")%>";
                break;
              case FILE_TYPE_JSP_LAYOUT:
                newNodeLink = "<%=ssJSP.nodeLink(\"" + 
                                    nodeIdWaiDefaultPage + "\")%>";
                break;
              case FILE_TYPE_DATA_FILE:
                newNodeLink = "[!--$ssNodeLink('" + nodeIdWaiDefaultPage 
                                    + "')--]";
                break;
              default:
                /* can't translate */
                break;
            }

            break;
          }
          case LINK_FORMAT_TOKENS:
          {
            // The token form does not depend on the file type, so it works even after setSiteInfo.
            newNodeLink = "ssNODELINK/" + nodeIdWaiDefaultPage;
            break;
          }
          default:
            break;
        }
      }
    }

    return newNodeLink;
  }


  protected String getPathBasedLinkToDoc(String path, String nodeId)
  {
      String linkToPage = null;
      
      try
      {
      String siteRelativeLinkToPage = null;
      // With a node id, the link is that node's site-relative path followed by the given path.
      // Without one, the path itself is used as a document name to find its website section.
      if (nodeId != null && nodeId.length() > 0)
      {
          String relPathToNode = m_nodeIdToSiteRelativeUrlMap.getProperty(nodeId);
          if (relPathToNode != null)
          {
              siteRelativeLinkToPage = relPathToNode + path;
          }
      }
      else
      {
          // The section value is passed through SSFileServiceHandler.getNodeIdFromCompositeNodeId
          // before the map lookup. A section whose node is not in the map yields null.
          String compositeNodeId = SSFileServiceHandler.getNodeIdFromCompositeNodeId(
                  getWebsiteSection(path));
          if (compositeNodeId != null && compositeNodeId.length() != 0)
          {
              String relPathToNode = m_nodeIdToSiteRelativeUrlMap.getProperty(
                  compositeNodeId);
              if (relPathToNode != null)
              {
                  siteRelativeLinkToPage = relPathToNode + path;
              }
          }
          else
          {
              // no section for this doc - leave the path as is
              linkToPage = path;
          }
      }

      if (siteRelativeLinkToPage != null)
      {
          // An unknown file type leaves the link null even when the site-relative path was found.
          String rootedSite = getServerRelativeSiteRootScript();
          if (rootedSite != null)
          {
              linkToPage = rootedSite + siteRelativeLinkToPage;
          }
      }
      }
      catch (Exception e)
      {
          // Any failure, including one from the workspace queries in getWebsiteSection, yields
          // null.
          e.printStackTrace();
          linkToPage = null ;
      }
      
      return linkToPage;
  }


  public String computeNewLink(String link, String nodeIdWaiDefaultPage)
  {
     String newLink = null;
 
     if (m_bFixupLinks && (link != null && link.length() > 0))
     {
       // Any link containing "://" returns null even when fixup is on.
       if (link.indexOf("://") >= 0)
         /* absolute urls are not translated */
         return null;

        String srcNodeId = null;
        if (nodeIdWaiDefaultPage != null && nodeIdWaiDefaultPage.length() != 0)
        {
          srcNodeId = nodeIdWaiDefaultPage;
        }
        switch (m_iLinkFormat)
        {
           case LINK_FORMAT_PATHS:
           {
              newLink = getPathBasedLinkToDoc(link, srcNodeId);
              break;
           }
           case LINK_FORMAT_FUNCTIONS:
           {
              // For example, link "page.htm" with node "12" in an hcsp layout gives
              // <!--$ssLink("page.htm","12")-->. Without a node the second argument is omitted.
              String nodeIdParam = "";
              if (srcNodeId != null)
              {
                nodeIdParam = "," + "\"" + srcNodeId + "\"";
              }
              switch (getFileType())
              {
                 case FILE_TYPE_HCSP_LAYOUT:
                    newLink = "<!--$ssLink(\"" + link + "\"" + nodeIdParam + ")-->";
                    break;
                 case FILE_TYPE_ASP_LAYOUT:
                    newLink = "<%=ssLink(\"" + link + "\"" + nodeIdParam + ")%>";
                    break;
                 case FILE_TYPE_JSP_LAYOUT:
                    newLink = "<%=ssJSP.link(\"" + link + "\"" + nodeIdParam + ")%>";
                    break;
                 case FILE_TYPE_DATA_FILE:
                    // new node id param is surrounded by single quotes
                    nodeIdParam = nodeIdParam.replace('\"', '\'');
                    newLink = "[!--$ssLink('" + link + "'" + nodeIdParam + ")--]";
                    break;
                 default:
                   break;
              }
 
              break;
           }
           case LINK_FORMAT_TOKENS:
           {
              // Gives "ssLINK/12/page.htm" with a node, or "ssLINK/page.htm" without one.
              String linkStr = "ssLINK/";
              if (srcNodeId != null)
              {
                linkStr += srcNodeId + "/";
              }
              newLink =  linkStr + link;
              break;
           }
           default:
              break;
        }
     }
 
     return newLink;
  }

  public String computeNewWeblayoutUrl(String managedUrl)
  {
    String newUrl = null;
    String managedUrlPrefix = null;

    // For example, "groups/a.gif" in a data file gives [!--$HttpRelativeWebRoot--]groups/a.gif. A
    // null URL or an unknown file type gives null.
    if (managedUrl != null)
    {
      switch(getFileType())
      {
        case FILE_TYPE_HCSP_LAYOUT:
          managedUrlPrefix = m_managedUrlHcspPrefix;
          break;
        case FILE_TYPE_ASP_LAYOUT:
          managedUrlPrefix = m_managedUrlAspPrefix;
          break;
        case FILE_TYPE_JSP_LAYOUT:
          managedUrlPrefix = m_managedUrlJspPrefix;
          break;
        case FILE_TYPE_DATA_FILE:
          managedUrlPrefix = m_managedUrlDataFilePrefix;
          break;
        default:
          break;
      }
      if (managedUrlPrefix != null)
      {
        newUrl = managedUrlPrefix + managedUrl;
      }
    }

    return newUrl;
  }

  public String computeHttpRelativeWebRoot()
  {
    // Passes DocumentPathBuilder.getRelativeWebRoot() through FileUtils.directorySlashes.
    return FileUtils.directorySlashes(DocumentPathBuilder.getRelativeWebRoot());
  }

    // performs a query to get the current section name for the supplied docName
    protected String getWebsiteSection(String docName)
        throws ServiceException, DataException
    {
      // A cached empty string counts as a hit, so a document found to have no section is never
      // queried again.
      String section = m_websiteSectionCache.getProperty(docName);
      if (section != null)
      {
        return section;
      }
      else
      {
        // Caching "" before querying means that if a query throws, later calls return "" without
        // retrying. With no workspace set, "" is the final answer.
        section = "";
        addToWebsiteSectionCache(docName, section);
      }

      if (m_workspace != null)
      {
        DataBinder binder = new DataBinder();
        binder.putLocal("dDocName", docName);

        // find latest doc with given name
        ResultSet qLatestIdRs = m_workspace.createResultSet("QlatestIDByName", binder);
        if (qLatestIdRs != null && qLatestIdRs.first() && qLatestIdRs.isRowPresent())
        {
          String currentDocId = qLatestIdRs.getStringValue(ResultSetUtils.getIndexMustExist(qLatestIdRs, "dID"));
          if (currentDocId != null && currentDocId.length() != 0)
          {
            // find doc info for doc in question
            binder.putLocal("dID", currentDocId);
            ResultSet qDocInfoRs = m_workspace.createResultSet("QdocInfo", binder);
            if (qDocInfoRs != null && qDocInfoRs.first() && qDocInfoRs.isRowPresent())
            {
              section = qDocInfoRs.getStringValue(ResultSetUtils.getIndexMustExist(
                                    qDocInfoRs, SSCommon.getWebsiteSectionName()));
            }
          }
        }
      }

      // Replaces the "" placeholder with the queried value.
      addToWebsiteSectionCache(docName, section);
      return section;
    }

    protected void addToWebsiteSectionCache(String docName, String section)
    {
      // Skips nulls because Properties is a Hashtable and rejects null keys and values.
      if (docName == null || section == null)
      {
        return;
      }

      m_websiteSectionCache.setProperty(docName, section);
      // There is no eviction. With the default 20000, adding the 20001st entry clears everything,
      // including the entry just added, and later calls query again.
      if (m_websiteSectionCache.size() > MAX_WEBSITE_SECTION_CACHE_SIZE)
      {
        m_websiteSectionCache.clear();
      }
    }
}
