/*
 * Turns one link URL into attribute values in a link binder. init splits the URL into a decoded
 * path and a query string and records the URL as dLkOriginalUrl. The parse methods then fill keys
 * such as docName, nodeLabel, siteId, dLkResource and dLkResourceType from parenthesised
 * parameters, slash-separated segments or query parameters. filterAndParseLink walks the
 * configured link patterns and runs each matching pattern's actions through the service, recording
 * isProcessed, isAccepted and dLkType in the link binder. init must run before any parse method,
 * because they all read m_url, m_path, m_parsedUrl and m_linkBinder.
 */
package linkmanager;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.Properties;
import java.util.Vector;

/**
 * This class orchestrates the parsing of the link into its attribute values.
 * It uses the decoder to do the actual work of converting the link.
 */
public class LinkImplementor
{
  /**
   * The service for executing actions.
   */
  protected Service m_service = null;
  /**
   * Page merger to use for evaluating script.
   */
  protected PageMerger  m_pageMerger = null;

  /**
   * The full URL that we are processing.
   */
  protected String m_url = null;
  /**
   * Parsed URL path.
   */
  protected String m_path = null;
  /**
   * Query string for URL.
   */
  protected String m_queryStr = null;
  /**
   * Where to put the attributes that we parse.
   */
  protected DataBinder m_linkBinder = null;
  /**
   * Binder holding the parsed URL query string.
   */
  protected DataBinder m_parsedUrl = null;

  /**
   * The decoder used to parse the friendly URLs and link pages.
   */
  protected LinkDecoder m_decoder = null;

  /**
   * Array of link keys for generic page link.
   */
  protected static final String[] SS_PAGE_LINK_KEYS = { "docName", "nodeLabel",
      "siteId" };
  /**
   * Array of link keys for generic node link.
   */
  protected static final String[] SS_NODE_LINK_KEYS = { "nodeLabel", "siteId" };

  /**
   * Initialize the implementor.
   *
   * @param url String url to parse
   * @param binder DataBinder object where the parsed information will be
   *   put
   * @param service Service used for executing actions
   * @param decoder LinkDecoder instance
   */
  public void init(String url, DataBinder binder, Service service,
                   LinkDecoder decoder)
  {
    // Reset so that parseQuery and parseService see null when an instance is reused for a URL
    // without a query string, because decodeAndParseUrl only assigns it when a '?' is present.
    m_parsedUrl = null;
    m_service = service;
    // The merger is kept so that parsePath can evaluate script in pattern parameters and cleanUp
    // can release its temporary objects.
    m_pageMerger = m_service.getPageMerger();
    m_linkBinder = binder;
    // Must run before dLkOriginalUrl is stored, since it sets m_url to the decoded path plus the
    // query string, which may have been unescaped.
    decodeAndParseUrl(url);
    m_linkBinder.putLocal("dLkOriginalUrl", m_url);
    Report.trace("linkmanager", "LinkImplementor:dDocName=" + m_linkBinder.getLocal("dDocName") + " URL=" + url, null);
    Report.trace("linkmanager", "Path=" + m_path, null);
    if (m_queryStr != null)
    {
      Report.trace("linkmanager", "QueryString=" + m_queryStr, null);
    }
    // Only checkAndDecodeFriendlyUrl and getDecoder use the decoder, so storing it after the URL
    // is parsed is enough.
    m_decoder = decoder;
  }

  /**
   * Clean up any temporary memory used.
   */
  public void cleanUp()
  {
    // Null when init was never called, in which case there is nothing to release.
    if (m_pageMerger != null)
    {
      m_pageMerger.releaseAllTemporary();
    }
  }

  /**
   * Parse URL and split it into path and query string. Also,
   * decode html-/xml-encoded characters.
   *
   * @param url String to parse.
   */
  public void decodeAndParseUrl(String url)
  {
    // With no '?', the whole URL is treated as the path and the query string stays null.
    String pathString = url;
    m_queryStr = null;

    // Only the first '?' splits the URL, and any later ones stay in the query string: for
    // a/b?x=1?y the path is a/b and the query is x=1?y.
    int qIndex = url.indexOf("?");
    if (qIndex >= 0)
    {
      pathString = url.substring(0, qIndex);
      m_queryStr = url.substring(qIndex+1);

      // A query containing '&#' holds character references, so it is unescaped even without the
      // doConversion setting.
      boolean isEscaped = m_queryStr.contains("&#");
      boolean isConverted = DataBinderUtils.getBoolean(m_service.getBinder(),
                                                       "doConversion", false);
      boolean isUseHtmlExport7 = SharedObjects.getEnvValueAsBoolean(
          "UseHtmlExport7", false);

      // Unescapes when references are present, or when the request sets doConversion and the
      // UseHtmlExport7 environment flag is also on; the second case needs both to be true.
      if (isEscaped || (isConverted && isUseHtmlExport7))
      {
        char[] buf = new char[m_queryStr.length()];
        m_queryStr.getChars(0, buf.length, buf, 0);
        m_queryStr = StringUtils.decodeXmlEscapeSequence(buf, 0, buf.length);
      }

      // Query parameters go into their own binder, apart from m_linkBinder, so that parseQuery and
      // parseService can read IdcService, dID and the like without mixing them with the parsed
      // link attributes.
      m_parsedUrl = new DataBinder();
      DataSerializeUtils.parseLocalParameters(m_parsedUrl, m_queryStr, "&",
                                                null);
    }

    // Only the path is CGI-decoded, and the query string keeps its encoding when m_url is rebuilt.
    // For example, a%20b+c becomes 'a b c'.
    m_path = decode(pathString, true);
    // m_url is rebuilt from the decoded path, so parseLink and parseSSLink work on decoded text.
    m_url = m_path;
    if (m_queryStr != null)
    {
      m_url += "?" + m_queryStr;
    }
  }

  /**
   * Parse URL case for ssLINK.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void parsePageLink() throws DataException, ServiceException
  {
    parseLink(SS_PAGE_LINK_KEYS);
  }

  /**
   * Parse URL case for ssNODELINK.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void parseNodeLink() throws DataException, ServiceException
  {
    parseLink(SS_NODE_LINK_KEYS);
  }

  /**
   * Parse URL that has a prefix and uses the format of:<br>
   *     (param1, para2, ...).<br>
   * Each parameter will be mapped to the key in the keys array in sequential
   * order.  Each parameter may or may not be enclosed by quotes.
   *
   * @param keys list of keys to correspond to the parameters
   */
  public void parseLink(String[] keys)
    throws ServiceException
  {
    // Extraction between the parenthesis
    int oIndex = m_url.indexOf("(");
    // The first '(' and the first ')' bound the parameter list, and anything after the ')' is
    // ignored. With no '(' at all, oIndex is -1 and extraction starts at index 0.
    int cIndex = m_url.indexOf(")");
    if (cIndex < 0)
    {
      String msg = LocaleUtils.encodeMessage("csLkMismatchedParentheses", null,
                                             m_url);
      m_service.createServiceException(null, msg);
    }
    // Example: for ssLINK('Home','nav','site1') this yields 'Home','nav','site1'.
    String str = m_url.substring(oIndex + 1, cIndex);

    // Parse
    Vector v = StringUtils.parseArrayEx(str, ',', '^', true);
    int size = v.size();
    int noKeys = keys.length;

    // Assign links
    for (int i = 0; i < size && i < noKeys; i++)
    {
      String key = keys[i];
      String val = (String)v.elementAt(i);
      // Quotes are removed from each value, so 'Home' and "Home" are both stored as Home.
      val = dequote(val);
      m_linkBinder.putLocal(key, val);
    }
  }

  /**
   * Remove the quote around the input string (if any).
   *
   * @param in String to 'clean up'.
   * @return the cleaned up string.
   * @throws ServiceException
   */
  public String dequote(String in)
     throws ServiceException
  {
    String out = in;
    // A value is changed only when it starts and ends with the same quote character. Mixed quotes
    // such as 'a" pass through unchanged.
    if ((out.startsWith("'") && out.endsWith("'")) ||
        (out.startsWith("\"") && out.endsWith("\"")))
    {

      char ch = out.charAt(0);
      out = out.substring(1, out.length() - 1);
      // Another quote of the same kind left inside the stripped value, as in 'a'b', is treated as
      // mismatched quoting.
      if (out.indexOf(ch) >= 0)
      {
        String msg = LocaleUtils.encodeMessage("csLkMismatchedQuotes", null,
                                               in);
        m_service.createServiceException(null, msg);
      }
    }
    return out;
  }

  /**
   * Parse URL for friendly URL.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void checkAndDecodeFriendlyUrl()
    throws DataException, ServiceException
  {
    // Decoding friendly URLs is left entirely to the decoder, which receives the rebuilt URL and
    // writes into the same link binder.
    m_decoder.checkAndDecodeFriendlyUrl(m_url, m_linkBinder);
  }

  /**
   * Parse URL for ssNodeLink.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void parseSSNodeLink()
    throws ServiceException, DataException
  {
    parseSSLink("ssNODELINK/", SS_NODE_LINK_KEYS);
  }

  /**
   * Parse URL for ssPageLink.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void parseSSPageLink()
    throws ServiceException, DataException
  {
    parseSSLink("ssLINK/", SS_PAGE_LINK_KEYS);
  }

  /**
   * Parse SS generic link URL.  The part after the prefix is split by '/'
   * and the tokens are mapped to the keys starting from the last token.
   * Any anchor on the last token is dropped.
   *
   * @param prefix The type of generic link (page or node).
   * @param keys list of attributes to where the tokens are mapped to
   *
   * @throws ServiceException
   */
  public void parseSSLink(String prefix, String[] keys)
     throws ServiceException
  {
    // The prefix is taken to sit at the start of m_url, and only its length decides where the
    // tokens begin.
    String url = m_url.substring(prefix.length());
    // Splits on '/', with '*' as the escape character.
    Vector vals = StringUtils.parseArray(url, '/', '*');
    int size = vals.size();
    // Tokens are read from last to first, so the final path segment maps to keys[0]. Example:
    // ssLINK/site1/nav/Home#top with the page keys gives docName=Home, nodeLabel=nav and
    // siteId=site1.
    for (int i = size - 1, count = 0; i >= 0 && count < keys.length; i--, count++)
    {
      String val = (String)vals.elementAt(i);
      // Only the last segment can carry a '#' anchor, and that anchor is dropped before the value
      // is stored.
      if (i == size - 1)
      {
        int hash = val.indexOf('#');
        if (hash >= 0)
        {
          val = val.substring(0, hash);
        }
      }
      m_linkBinder.putLocal(keys[count], val);
    }
  }

  /**
   * Parse SS weblayout links.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void parseSSWeblayoutUrl()
    throws DataException, ServiceException
  {
    // The single parenthesised parameter is the weblayout URL. It is stored as webUrl and then
    // reduced to a document name.
    String[] keys = { "webUrl" };
    parseLink(keys);
    String url = m_linkBinder.getLocal("webUrl");
    parseUrlForDocName(url);
  }

  /**
   * Parse out what the docName is from the entire URL.
   *
   * @param url The URL to parse.
   */
  public void parseUrlForDocName(String url)
  {
    String docName = url;
    // Example: /groups/public/documents/adacct/MyDoc.pdf gives MyDoc, which is stored as mydoc. A
    // URL with no '/' is used whole, extension included.
    int index = url.lastIndexOf('/');
    if (index >= 0)
    {
      docName = url.substring(index+1);
      index = docName.indexOf('.');
      // Requiring index > 0 means a name that begins with '.' is kept whole instead of becoming
      // empty.
      if (index > 0)
      {
        docName = docName.substring(0, index);
      }
    }
    // Stored lowercased, so MyDoc and mydoc give the same resource value.
    m_linkBinder.putLocal("dLkResource", docName.toLowerCase());
    m_linkBinder.putLocal("dLkResourceType", "doc");
  }

  /**
   * Parse URL case for dWcmUrl.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void parseWcmUrl()
    throws DataException, ServiceException
  {
    // The first parameter names the link type, and up to three more are held as param0 to param2
    // before being remapped. Example: (link, Home, nav, site1) ends with docName=Home,
    // nodeLabel=nav and siteId=site1.
    String[] pKeys = { "type", "param0", "param1", "param2" };
    parseLink(pKeys);
    String[] keys = null;

    String type = m_linkBinder.getLocal("type");
    if (type.equals("nodelink"))
    {
      keys = SS_NODE_LINK_KEYS;
    }
    else if (type.equals("link"))
    {
      keys = SS_PAGE_LINK_KEYS;
    }
    else if (type.equals("resource") || type.equals("rendition"))
    {
      // Resource and rendition links carry a weblayout URL in param0, so they are reduced to a
      // document name instead of being remapped to keys. IsDocResource is also set on the service.
      String url = m_linkBinder.getLocal("param0");
      parseUrlForDocName(url);

      m_service.setConditionVar("IsDocResource", true);
    }
    if (keys != null)
    {
      // Each paramN is copied to keys[N], and a missing param leaves that key as it is. For
      // nodelink, only param0 and param1 are used.
      for( int i = 0; i < keys.length; i++)
      {
        String key = keys[i];
        String val = m_linkBinder.getLocal("param" + i);
        if (val != null)
        {
          m_linkBinder.putLocal(key, val);
        }
      }
    }
  }

  /**
   * Create link result rows from the query parameters of the URL.
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void parseService()
    throws DataException, ServiceException
  {
    // Each pair maps a query parameter name to the resource type recorded for it; dDocName and
    // ssDocName both yield doc.
    String[][] infoMap = { { "dID", "id" }, { "dDocName", "doc" },
                        { "ssDocName", "doc" }, { "nodeId", "node" } };
    // Both objects are cached before the filter runs, so a linkParseService plugin can read the
    // parsed query and replace the map.
    m_service.setCachedObject("ParsedUrl", m_parsedUrl);
    m_service.setCachedObject("UrlInformationMap", infoMap);

    // The map is read back only when the filter returns something other than -1.
    if ( PluginFilters.filter("linkParseService", null, m_linkBinder, m_service) != -1 )
    {
      // Retrieve the map in case it was changed
      infoMap = (String[][])m_service.getCachedObject("UrlInformationMap");
    }

    String type = m_linkBinder.getLocal("dLkType");

    // Get a list of all userWebSites
    boolean isSiteLink = type.startsWith("ss_");
    Vector webSites = null;
    if (isSiteLink)
    {
      String siteId = m_linkBinder.getLocal("siteId");
      // When the link has no siteId, every site listed in the request's xWebsites is used. An
      // empty list sets dLkState to N and adds one empty site id, so a row is still produced.
      if (siteId == null)
      {
        DataBinder binder = m_service.getBinder();
        String str = binder.getLocal("xWebsites");
        webSites = StringUtils.parseArray(str, ',', '^');
        int size = webSites.size();
        if (size == 0)
        {
          m_linkBinder.putLocal("dLkState", "N");
          webSites.add("");
        }
      }
      else
      {
        // An explicit siteId limits the rows to that one site.
        webSites = new IdcVector();
        webSites.addElement(siteId);
      }
    }

    boolean hasRows = false;
    DataResultSet drset = (DataResultSet)m_linkBinder.getResultSet(
        "LinkResults");
    // Every parameter that is present produces rows, so a URL with both dID and dDocName adds rows
    // for each. dLkResource and dLkResourceType are overwritten for each match before createRow
    // copies them.
    for(int i = 0; i < infoMap.length; i++)
    {
      String val = m_parsedUrl.getLocal(infoMap[i][0]);
      if( val != null)
      {
        m_linkBinder.putLocal("dLkResource", val);
        m_linkBinder.putLocal("dLkResourceType", infoMap[i][1]);
        createResourceRows(drset, isSiteLink, webSites);
        hasRows = true;
      }
    }
    // HasLinkSet is set only when at least one mapped parameter was found.
    if (hasRows)
    {
      m_linkBinder.putLocal("HasLinkSet", "1");
    }
  }

  /**
   * Create resource rows for the given rowset.
   *
   * @param drset DataResultSet to append the rows to.
   * @param isSiteLink true if the link is a site type.
   * @param webSites list of the websites to do the mapping
   *
   * @throws DataException
   */
  protected void createResourceRows(DataResultSet drset, boolean isSiteLink,
                                    Vector webSites)
    throws DataException
  {
    // Add one row for each web site
    if (isSiteLink)
    {
      // dLkContainerId is set in the link binder before each createRow, so each row takes its site
      // id from there. The binder keeps the last site id afterwards.
      int size = webSites.size();
      for(int i = 0; i < size; i++)
      {
        String siteId = (String)webSites.elementAt(i);
        m_linkBinder.putLocal("dLkContainerId", siteId);
        Vector row = drset.createRow(m_linkBinder);
        drset.addRow(row);
      }
    }
    else
    {
      // Non-site rows take whatever dLkContainerId the binder already holds.
      Vector row = drset.createRow(m_linkBinder);
      drset.addRow(row);
    }
  }

  /**
   * Filter and parse the link.  See the LinkPattern class for details on
   * how the patterns are structured.  A LinkPattern is encapsulated
   * as a properties map.
   *
   * @param lps the link patterns to match against
   *
   * @return boolean True to indicate the link was accepted
   *
   * @throws ServiceException
   */
  public boolean filterAndParseLink(LinkPatterns lps)
    throws ServiceException
  {
    boolean result = false;

    // Go through each pattern and try to match it to the URL
    Vector patterns = lps.getPatterns();
    int size = patterns.size();
    for(int i = 0; i < size; i++)
    {
      boolean isContinue = false;
      Properties patternProps = (Properties)patterns.elementAt(i);
      String name = patternProps.getProperty("lkpName");
      LinkPattern pattern = lps.getPattern(name);
      // Cached so that the actions run by doPatternAction can read the pattern currently being
      // applied.
      m_service.setCachedObject("CurrentLinkPattern", pattern);

      String type = patternProps.getProperty("lkpType");

      // Patterns of type 'prefix' or 'contains' are matched against the
      // path of the URL. Service call type patterns are evaluated using
      // query string parameters of the URL.

      if (type.equals("prefix") || type.equals("contains"))
      {
        // Once an earlier pattern has set isAccepted, later path patterns are passed over without
        // matching, while service patterns still run.
        boolean isAccepted = DataBinderUtils.getBoolean(m_linkBinder,
          "isAccepted", false);
        if (isAccepted)
        {
          isContinue = true;
        }
        else
        {
          isContinue = parsePath(pattern, type);
        }
      }
      else if (type.equals("service"))
      {
        isContinue = parseQuery(pattern);
      }
      else
      {
        // An unknown type is only logged, but isContinue stays false, so the loop stops at that
        // pattern.
        Report.trace("linkmanager", "The pattern " + name +
                     " has an invalid type " + type + ".", null);
      }

      // A false result ends the walk and no later pattern is tried. This happens on a match whose
      // pattern has m_isContinue false, or on an unknown type.
      if (!isContinue)
      {
        if (SystemUtils.m_verbose)
        {
          Report.debug("linkmanager", "filterAndParseLink:" +
                       "stop processing link at pattern " + name + ".", null);
        }
        break;
      }
    }

    // The result is taken from the isAccepted flag set by the patterns.
    result = StringUtils.convertToBool(m_linkBinder.getLocal("isAccepted"), false);
    if (SystemUtils.m_verbose)
    {
      Report.debug("linkmanager", "The link " + m_url +
                   " has finished processing with result=" + result, null);
    }

    return result;
  }

  /**
   * Parse the link out by examining the path.
   *
   * @param lp LinkPattern to test match with.
   * @param type String type of the link pattern
   * @return True if the link should be continue to be processed.
   * @throws ServiceException
   */
  public boolean parsePath(LinkPattern lp, String type)
    throws ServiceException
  {
    // Once any pattern has set isProcessed, path patterns no longer match and processing simply
    // goes on.
    if (isProcessed())
    {
      return true;
    }

    boolean isContinue = true;
    String str = lp.m_props.getProperty("lkpParameters");

    if (SystemUtils.m_verbose)
    {
      Report.debug("linkmanager", "parsePath: for link pattern '" +
                   lp.m_props.getProperty("lkpName") +
                   "' before script evaluation the pattern is " + str, null);
    }

    // evaluate script in case dynamic parameters are referenced in prefix.
    try
    {
      // If evaluation fails, the raw lkpParameters value is matched as it stands.
      str = m_pageMerger.evaluateScript(str);
      if (SystemUtils.m_verbose)
      {
        Report.debug("linkmanager", "parsePath: for link pattern '" +
                     lp.m_props.getProperty("lkpName") +
                     "' after script evaluation the pattern is " + str, null);
      }
    }
    catch (Exception e)
    {
      Report.trace("linkmanager", "Unable to parse prefix for " +
                   lp.m_props.getProperty("lkpName") + " and parameters=" + str,
                   e);
    }

    // Both the path and each pattern are lowercased, so matching ignores case; for example, the
    // pattern /Groups/ matches the path /groups/public.
    String lcPath = m_path.toLowerCase();
    // Break valid patterns by comma
    Vector patterns = StringUtils.parseArrayEx(str, ',', '^', true);
    int size = patterns.size();
    for(int i = 0; i < size; i++)
    {
      // Check if the pattern matches the path.
      String pattern = (String)patterns.elementAt(i);
      char[] buf = new char[pattern.length()];
      pattern.getChars(0, buf.length, buf, 0);
      // XML escape sequences in each pattern are decoded before the comparison.
      pattern = StringUtils.decodeXmlEscapeSequence(buf, 0, buf.length);
      pattern = pattern.toLowerCase();

      boolean isSuccess = false;
      if (type.equals("prefix"))
      {
        isSuccess = lcPath.startsWith(pattern);
      }
      else if (type.equals("contains"))
      {
        isSuccess = (lcPath.indexOf(pattern) >= 0);
      }
      // A match updates the state and runs the actions once, then returns the pattern's
      // m_isContinue. No match returns true, so later patterns are still tried.
      if (isSuccess)
      {
        updateProcessState(lp);
        doPatternAction(lp);
        isContinue = lp.m_isContinue;
        break;
      }
    }
    return isContinue;
  }

  /**
   * Parse the link out using the parts of a query.
   *
   * @param lp LinkPattern
   * @return True if the link should be continue to be processed.
   *
   * @throws ServiceException
   */
  public boolean parseQuery(LinkPattern lp)
    throws ServiceException
  {
    // A URL without a query string cannot match a service pattern, so processing continues.
    if (m_parsedUrl == null)
    {
      return true;
    }

    boolean result = true;
    String idcService = m_parsedUrl.getLocal("IdcService");
    if (idcService != null)
    {
      String str = lp.m_props.getProperty("lkpParameters");
      Vector services = StringUtils.parseArrayEx(str, ',', '^', true);
      int size = services.size();
      for(int i = 0; i < size; i++)
      {
        String serviceName = (String)services.elementAt(i);
        // IdcService is compared exactly with each listed service name, case included.
        if (idcService.equals(serviceName))
        {
          updateProcessState(lp);
          doPatternAction(lp);
          result = lp.m_isContinue;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Run the script as a boolean rule.
   *
   * @param lp
   * @return True if should continue processing this link.
   */
  public boolean evaluateScript(LinkPattern lp)
  {
    // Returns the pattern's continue flag without evaluating any script.
    return lp.m_isContinue;
  }

  /**
   * Process the links based on the action.
   *
   * @throws ServiceException
   */
  public void doPatternAction(LinkPattern lp)
    throws ServiceException
  {
    String str = lp.m_props.getProperty("lkpAction");
    // lkpAction is a comma-separated list of script actions run in order through the service, and
    // a failure stops the remaining actions.
    Vector actions = StringUtils.parseArray(str, ',', '^');
    int size = actions.size();
    String action = null;
    try
    {
      for(int i = 0; i < size; i++)
      {
        action = (String)actions.elementAt(i);
        m_service.doCode(action);
      }
    }
    catch(Exception e)
    {
      // Only a ServiceException with error code -64 propagates. Every other failure is traced, and
      // link processing goes on.
      if (e instanceof ServiceException)
      {
        ServiceException se = (ServiceException)e;
        // Errors with code -64 are passed on to the caller
        if (se.m_errorCode == -64)
        {
          throw se;
        }
      }
      Report.trace("linkmanager", "Failed to do pattern action " + action, e);
    }
  }

  /**
   * Checks if the link was processed by a linkPattern.  If
   * so then we can decide how to loop through further links
   * in the triage.
   *
   * @return True if the link was already processed.
   */
  public boolean isProcessed()
  {
    // A missing or unparseable isProcessed value counts as false.
    boolean isProcessed = StringUtils.convertToBool(
      m_linkBinder.getLocal("isProcessed"), false);
    return isProcessed;
  }

  /**
   * Set the binder response in tranlating the link.
   *
   * @param lp
   */
  public void updateProcessState(LinkPattern lp)
  {
    boolean isProcessed = true;
    String result = "0";
    // An m_acceptFlag of 1 accepts and -1 rejects. Any other value leaves the binder untouched, so
    // the pattern's actions still run without marking the link as processed.
    switch(lp.m_acceptFlag)
    {
      case 1:
        result = "1";
        break;
      case -1:
        result = "0";
        break;
      default:
        isProcessed = false;
        break;
    }
    if (isProcessed)
    {
      if (SystemUtils.m_verbose)
      {
        Report.debug("linkmanager", "updateProcessState: processed " +
                     "pattern " + lp.m_props.get("lkpName") + " accepted=" +
                     result, null);
      }
      // Setting isProcessed makes later path patterns skip matching, and the pattern's dLkType
      // decides whether parseService treats the link as an ss_ site link.
      m_linkBinder.putLocal("isProcessed", "1");
      m_linkBinder.putLocal("isAccepted", result);
      m_linkBinder.putLocal("dLkType", lp.m_linkType);
    }
  }

  /**
   * Accessor for decoder object.
   *
   * @return LinkDecoder instance for the implementor.
   */
  public LinkDecoder getDecoder()
  {
    return m_decoder;
  }

  /**
   * Decode a string with either % or \\ escape sequences into
   * corresponding character.
   *
   * @param in String that needs to be decoded.
   * @param isCgi True if the string is in CGI/HTTP format and False if a string
   *        is in JS format.
   */
  protected String decode(String in, boolean isCgi)
  {
    // Values starting with '<', '[' or javascript: are returned unchanged.
    if (in.startsWith("<") || in.startsWith("[") ||
        in.startsWith("javascript:"))
    {
      return in;
    }

    int length = in.length();
    if (length == 0)
    {
      return "";
    }
    char[] chars = new char[length];
    in.getChars(0, length, chars, 0);

    int i = 0, j = 0;
    boolean isMutated = false;

    // Characters are rewritten in place, with j trailing i because each escape shortens the
    // output. The first loop stops at the first '+' or '%', so input without either is never
    // copied.
    if (isCgi)
    {
      for (; i < length; i++)
      {
        char ch = chars[i];
        if (ch == '+' || ch == '%')
        {
          isMutated = true;
          break;
        }
      }
      j = i;
      while (i < length)
      {
        char ch = chars[i++];
        switch (ch)
        {
          case '+':
            ch = ' ';
            break;

          // A '%' followed by two hex digits becomes that character, so %41 gives A. If the digits
          // are not hex, the '%' and the characters after it are copied as they are.
          case '%':
            if (i + 1 < length)
            {
              String str = in.substring(i, i + 2);
              try
              {
                ch = (char)Integer.parseInt(str, 16);
                i += 2;
              }
              catch (Exception e)
              {
                // not a hex sequence, keep the '%' as is
              }
            }
            else
            {
              // A '%' in the last or second-to-last position is traced as a decoding error and
              // kept as it is.
              Report.trace("linkmanager", null, "syErrorDecodingString",
                           new Object[]{ in });
            }
        }
        chars[j++] = ch;
      }
    }
    else
    {
      // In the script form only a backslash marks an escape: \n and \r become newline and carriage
      // return, and any other escaped character, such as \', is kept without its backslash.
      for (; i < length; i++)
      {
        char ch = chars[i];
        if (ch == '\\')
        {
          isMutated = true;
          break;
        }
      }
      j = i;
      while (i < length)
      {
        char ch = chars[i];
        if (ch == '\\')
        {
          ch = chars[++i];
          switch (ch)
          {
            case 'n':
              ch = '\n';
              break;
            case 'r':
              ch = '\r';
              break;
          }
        }
        i++;
        chars[j++] = ch;
      }
    }

    // isMutated is false when no escape was found, and then the original string is returned.
    return isMutated ? new String(chars, 0, j) : in;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 84672 $";
  }
}
