/*
 * Classifies one link string, picked by the substrings it contains, as one of several link
 * syntaxes and splits it into document, node and site identifiers. The caller builds an SSLink
 * with the raw text, a default site id and a Service, then calls parseLink, which sends the text
 * to exactly one syntax-specific parser. Each parser sets m_linkType, fills the id fields and sets
 * either m_valid or m_invalidReason. Most parsers finish in checkSiteId, which may look up the
 * site that owns a node through a fresh service and otherwise falls back to the default site id.
 * The function-call syntaxes share parseParamList, which returns only quoted arguments.
 */
package jalvivex;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.server.Service;

import java.io.CharConversionException;
import java.util.Vector;

/**
 * parsing utility for JalviVex links
 */
public class SSLink
{
  /**
   * Link type codes stored in m_linkType; getLinkTypeAsString maps each back to a label, and
   * wcmUrl "link" and "nodelink" links reuse the FUNCTION_LINK and FUNCTION_NODELINK codes.
   */
  public static final int SS_LINK_UNKNOWN = 0;
  public static final int SS_LINK_TOKEN_LINK = 1;
  public static final int SS_LINK_TOKEN_NODELINK = 2;
  public static final int SS_LINK_FUNCTION_LINK = 3;
  public static final int SS_LINK_FUNCTION_NODELINK = 4;
  public static final int SS_LINK_JS_LINK = 5;
  public static final int SS_LINK_JS_NODELINK = 6;
  public static final int SS_LINK_PATH_LINK = 7;
  public static final int SS_LINK_JSP_LINK = 8;
  public static final int SS_LINK_JSP_NODELINK = 9;
  public static final int SS_LINK_FUNCTION_WEBLAYOUT_URL = 10;
  public static final int SS_LINK_FUNCTION_RENDITION = 11;

  /**
   * Markers looked for with plain case-sensitive indexOf, so "ssLink" and "ssLINK/" are distinct
   * and a marker anywhere in the text counts.
   */
  public static final String SS_LINK_TOKEN = "ssLINK/";
  public static final String SS_NODELINK_TOKEN = "ssNODELINK/";
  public static final String SS_LINK_FUNCTION = "ssLink";
  public static final String SS_NODELINK_FUNCTION = "ssNodeLink";
  public static final String SS_LINK_JS = "javascript:link";
  public static final String SS_NODELINK_JS = "javascript:nodelink";
  public static final String SS_PATH_LINK = "ssServerRelativeSiteRoot";
  public static final String SS_LINK_JSP = "ssJSP.link";
  public static final String SS_NODELINK_JSP = "ssJSP.nodeLink";
  public static final String SS_WEBLAYOUT_URL_FUNCTION = "ssWeblayoutUrl";

  /**
   * Values placed in m_invalidReason when a recognised link cannot be split; an unrecognised or
   * half-parsed link can leave the reason empty.
   */
  public static final String ERROR_PARAMETER_COUNT = "parameterCount";
  public static final String ERROR_PARAMETER_FORMAT = "parameterFormat";

  /**
   * Stays SS_LINK_UNKNOWN only when no parser sets a type; a parser sets the type before checking
   * arguments, so an invalid link still reports its syntax.
   */
  public int m_linkType = SS_LINK_UNKNOWN;
  public String m_sourcePath;
  public String m_nodePath;
  public String m_nodeId;
  public String m_siteId;
  public String m_docId;
  public String m_dDocName;
  public String m_friendlyDocName;
  public String m_rendition;                  // string for rendition
  /**
   * Raw text being parsed; every parser reads it and none changes it.
   */
  public String m_link;
  /**
   * Used by checkSiteId whenever no site id is given and none is found by lookup.
   */
  public String m_defaultSiteId;
  /**
   * True only after the parser for the matched syntax accepted the argument count and found a
   * usable document or node; a true result from parseLink says nothing about this.
   */
  public boolean m_valid;
  public String m_invalidReason;

  /**
   * Used only to reach a workspace when checkSiteId must look up the site of a node.
   */
  protected Service m_service;

  /**
   * constructor - initialize
   */
  SSLink(String sourceString, String defaultSiteId, Service service)
  {
    // All id fields start as empty strings rather than null, so the parsers and checkSiteId can
    // test length() to decide whether a value was supplied. m_link must be non-null because
    // parseLink calls indexOf on it straight away.
    m_defaultSiteId = defaultSiteId;
    m_link = sourceString;
    m_sourcePath = "";
    m_nodePath = "";
    m_nodeId = "";
    m_siteId = "";
    m_docId = "";
    m_dDocName = "";
    m_friendlyDocName = "";
    m_rendition = "";
    m_valid = false;
    m_invalidReason = "";
    m_service = service;
  }

  /**
   * parse link type and invoke specific parser
   */
  public boolean parseLink() throws ServiceException
  {
    // The result is true when one of the parsers claimed the link, even if that parser then marked
    // it invalid; callers must check m_valid separately.
    boolean identified = false;

    // Order of the checks decides which parser wins when markers overlap; the first matching
    // marker is used and the rest are never tried, e.g. text holding both "wcmUrl" and "ssLINK/"
    // goes to parseWcmUrlFunction.
    if (m_link.indexOf(SS_LINK_JS) >= 0 || m_link.indexOf(SS_NODELINK_JS) >= 0)
    {
      identified = parseJavaScriptLink();
    }
    else
    if (m_link.indexOf(SS_LINK_JSP) >= 0 || m_link.indexOf(SS_NODELINK_JSP) >= 0)
    {
      identified = parseJSPLink();
    }
    else if (m_link.indexOf(SS_LINK_FUNCTION) >= 0 || m_link.indexOf(SS_NODELINK_FUNCTION) >= 0)
    {
      identified = parseLinkFunction();
    }
    else if (m_link.indexOf("wcmUrl") >= 0)
    {
      // A wcmUrl call names its real link kind in the first quoted argument, so this parser can
      // still return false when that name is unknown.
      identified = parseWcmUrlFunction();
    }
    else if (m_link.indexOf(SS_LINK_TOKEN) >= 0 || m_link.indexOf(SS_NODELINK_TOKEN) >= 0)
    {
      // Can return false when the token is present but not at the start of the text or right after
      // a '/'.
      identified = parseTokenizedLink();
    }
    else if (m_link.indexOf(SS_WEBLAYOUT_URL_FUNCTION) >= 0)
    {
      identified = parseWeblayoutUrlFunction();
    }
    else if (m_link.indexOf(SS_PATH_LINK) >= 0)
    {
      // Tried last because it accepts almost any text after its marker and always returns true.
      identified = parsePathLink();
    }

    return identified;
  }

  /**
   * Accepts ssJSP.link(docid,nodeid,siteid) and ssJSP.nodeLink(nodeid,siteid)
   * style tokens.
   * parameters are docId, nodeId, siteId in that order
   */

  protected boolean parseJSPLink() throws ServiceException
  {
    // Guard repeats the dispatch test so the method can also be called on its own.
    if ((m_link.indexOf(SS_LINK_JSP) < 0) && (m_link.indexOf(SS_NODELINK_JSP) < 0))
    {
      return false;
    }
    boolean isLogging = SystemUtils.isActiveTrace("jalvivex");

    if (m_link.indexOf(SS_LINK_JSP) >= 0)
    {
      m_linkType = SS_LINK_JSP_LINK;
    }
    else
    {
      // must be ssNODELINK_JSP
      m_linkType = SS_LINK_JSP_NODELINK;
    }

    int firstParenthesis = m_link.indexOf('(');
    int lastParenthesis = m_link.indexOf(')');
    Vector paramVector;
    String functionName;
    String paramList;

    // Needs a name before '(' (index above 0) and a ')' after it; lastParenthesis is the first ')'
    // in the text. On failure the type is already set and only the reason is recorded.
    if (firstParenthesis <= 0 || lastParenthesis <= 0 || firstParenthesis >= lastParenthesis)
    {
      // can't be a valid parameter list
      m_invalidReason = ERROR_PARAMETER_FORMAT;
    }
    else
    {
      functionName = m_link.substring(0,firstParenthesis).trim();
      paramList = m_link.substring(firstParenthesis+1,lastParenthesis).trim();
      // no validity check in parseParamList
      paramVector = parseParamList(m_link, paramList);

      // The test is "> 0", so the marker must be preceded by other text inside the name: "<%=
      // ssJSP.link" matches, while a name that is exactly "ssJSP.link" matches neither branch and
      // leaves the link neither valid nor given a reason.
      if (functionName.indexOf(SS_LINK_JSP) > 0)
      {
        // must have 1-3 parameters for ssJSP.link(), else fail
        if (paramVector.size() < 1 || paramVector.size() > 3)
        {
          if (isLogging)
          {
            SystemUtils.trace("jalvivex","parseJSPLink: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
          }
          m_invalidReason = ERROR_PARAMETER_COUNT;
        }
        else
        {
          // first parameter is DocID
          m_docId = (String)paramVector.get(0);
          // Optional arguments fill nodeId then siteId; e.g. ('d1','n2') sets docId d1 and nodeId
          // n2, and checkSiteId later resolves the site from n2.
          if (paramVector.size() > 1)
          {
            m_nodeId = (String)paramVector.get(1);
          }
          if (paramVector.size() > 2)
          {
            m_siteId = (String)paramVector.get(2);
          }
          m_valid = true;
        }
      }
      else if (functionName.indexOf(SS_NODELINK_JSP) > 0)
      {
        // must have one or two parameters
        // must have 1 or 2 parameters for ssJSP.nodeLink(), else fail
        if (paramVector.size() != 1 && paramVector.size() != 2)
        {
          if (isLogging)
          {
            SystemUtils.trace("jalvivex","parseJSPLink: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
          }
          m_invalidReason = ERROR_PARAMETER_COUNT;
        }
        else
        {
          // Clears any earlier site so only the optional second argument or checkSiteId can supply
          // it.
          m_siteId = "";
          // first parameter is NodeID
          m_nodeId = (String)paramVector.get(0);
          // second one is optional siteID parameter
          if (paramVector.size() == 2)
          {
            m_siteId = (String)paramVector.get(1);
          }
          m_valid = true;
        }
      }
    }

    // set the siteID to default if it's not been set yet
    checkSiteId();
    // Always true once the JSP marker is found, whatever the outcome of the argument checks.
    return true;
  }


  /**
   * Accepts SS javascript link(docid,nodeid,siteid) style token.
   * parameters are docId, nodeId, siteId in that order
   */

  protected boolean parseJavaScriptLink() throws ServiceException
  {
    if (m_link.indexOf(SS_LINK_JS) < 0 && m_link.indexOf(SS_NODELINK_JS) < 0)
    {
      return false;
    }
    boolean isLogging = SystemUtils.isActiveTrace("jalvivex");

    if (m_link.indexOf(SS_LINK_JS) >= 0)
    {
      m_linkType = SS_LINK_JS_LINK;
    }
    else
    {
      // must be ssNODELINK_JS
      m_linkType = SS_LINK_JS_NODELINK;
    }

    int firstParenthesis = m_link.indexOf('(');
    int lastParenthesis = m_link.indexOf(')');
    Vector paramVector;
    String functionName;
    String paramList;

    // Same shape test as the JSP parser; '(' at index 0 or a missing ')' fails here.
    if (firstParenthesis <= 0 || lastParenthesis <= 0 || firstParenthesis >= lastParenthesis)
    {
      // can't be a valid parameter list
      m_invalidReason = ERROR_PARAMETER_FORMAT;
    }
    else
    {
      functionName = m_link.substring(0,firstParenthesis).trim();
      paramList = m_link.substring(firstParenthesis+1,lastParenthesis).trim();
      // no validity check in parseParamList
      paramVector = parseParamList(m_link, paramList);

      // Exact comparison: the trimmed text before '(' must be just "javascript:link", so any
      // prefix such as "href=" matches neither branch and sets neither m_valid nor a reason.
      if (functionName.equals(SS_LINK_JS))
      {
        // must have 1-3 parameters for javascript:link(), else fail
        if (paramVector.size() < 1 || paramVector.size() > 3)
        {
          if (isLogging)
          {
            SystemUtils.trace("jalvivex","parseJavaScriptLink: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
          }
          m_invalidReason = ERROR_PARAMETER_COUNT;
        }
        else
        {
          // first parameter is DocID
          m_docId = (String)paramVector.get(0);
          if (paramVector.size() > 1)
          {
            m_nodeId = (String)paramVector.get(1);
          }
          if (paramVector.size() > 2)
          {
            m_siteId = (String)paramVector.get(2);
          }
          m_valid = true;
        }
      }
      else if (functionName.equals(SS_NODELINK_JS))
      {
        // must have one or two parameters
        // must have 1 or 2 parameters for javascript:nodelink(), else fail
        if (paramVector.size() != 1 && paramVector.size() != 2)
        {
          if (isLogging)
          {
            SystemUtils.trace("jalvivex","parseJavaScriptLink: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
          }
          m_invalidReason = ERROR_PARAMETER_COUNT;
        }
        else
        {
          // The nodelink form has no document; only node and optional site are taken.
          m_siteId = "";
          // first parameter is NodeID
          m_nodeId = (String)paramVector.get(0);
          // second one is optional siteID parameter
          if (paramVector.size() == 2)
          {
            m_siteId = (String)paramVector.get(1);
          }
          m_valid = true;
        }
      }
    }

    // set the siteID to default if it's not been set yet
    checkSiteId();
    return true;
  }

  /**
   * handles path-based links
   */
  protected boolean parsePathLink() throws ServiceException
  {
    m_linkType = SS_LINK_PATH_LINK;
    // Index of the first character after the marker; the loop below skips any run of '-', '>', ']'
    // and '%' so wrapped forms such as "[%ssServerRelativeSiteRoot%]" or "-->" reach the path
    // itself.
    int index = m_link.indexOf(SS_PATH_LINK) + SS_PATH_LINK.length();
    // get past any punctuation
    for( ; index < m_link.length(); index++)
    {
      char c = m_link.charAt(index);
      if (c != '-' && c != '>' && c != ']' && c != '%')
      {
        break;
      }
    }
    // If the marker ends the text nothing is set: m_valid stays false and m_invalidReason stays
    // empty.
    if (index < m_link.length())
    {
      String docName = "";
      // Query and fragment are dropped before splitting; e.g. "products/widgets/index.htm?x=1"
      // becomes "products/widgets/index.htm".
      String nodePath = getUrlPathOnly(m_link.substring(index));
      int slashIndex = nodePath.lastIndexOf('/');
      // With no slash, a dot after the first character marks a bare file at the root: "index.htm"
      // gives nodePath "/" and document "index.htm", while "products" is kept whole as the node
      // path with no document.
      if (slashIndex < 0)
      {
        // have no path info, might have doc name
        if (nodePath.indexOf('.') > 0)
        {
          // assume an absolute root path
          docName = nodePath;
          nodePath = "/";
        }
        else
        {
          // have no doc name or path, assume full string is nodePath
          docName = "";
        }
      }
      else if (slashIndex >= 0)
      {
        // Split at the last slash: "products/widgets/index.htm" gives nodePath "products/widgets"
        // and document "index.htm"; a trailing slash as in "products/" gives nodePath "products"
        // and no document.
        if (slashIndex < nodePath.length()-1)
        {
          // take substrings to the right and left
          docName = nodePath.substring(slashIndex+1);
          nodePath = nodePath.substring(0,slashIndex);
        }
        else
        {
          // last character is a slash, take substring to the left
          docName = "";
          nodePath = nodePath.substring(0,slashIndex);
        }
      }
      // For this syntax m_docId holds the file name taken from the path, and m_nodeId stays empty,
      // so checkSiteId does no lookup and just applies the default site.
      m_nodePath = nodePath;
      m_docId = docName;
      m_valid = true;
    }

    // set the siteID to default if it's not been set yet
    checkSiteId();
    return true;
  }

  /**
   * Accepts either ssLINK/ or ssNODELINK/ style token.
   * ssLINK/ path parts are [[siteId/]nodeId/]docId,
   * ssNODELINK/ path parts are [siteId/]nodeId
   */

  /*
   * Here's an entire token:
   * http://host/ss/L/ssLINK/siteId/nodeId/docId
   * Here's the sourcePath, which is everything before the token:
   * http://host/ss/L/
   * And here's linkPath, which is the rest of it, and
   * which we're now processing:
   * siteId/nodeId/docId
   *
   */

  public boolean parseTokenizedLink() throws ServiceException
  {
    int linkIndex = 0;
    int linkLength = SS_LINK_TOKEN.length();
    boolean linkMatch = false;
    int nodeLinkIndex = 0;
    int nodeLinkLength = SS_NODELINK_TOKEN.length();
    boolean nodeLinkMatch = false;

    // find out which token we need to parse with
    linkIndex = m_link.indexOf(SS_LINK_TOKEN,0);
    linkLength = SS_LINK_TOKEN.length();
    // The token counts only at the very start or right after '/'; e.g. "xssLINK/12" is rejected
    // here and then tried as a node-link token. Only the first occurrence of each token is tested.
    if (linkIndex == 0 || (linkIndex > 0 && m_link.charAt(linkIndex-1) == '/'))
    {
      linkMatch = true;
      m_linkType = SS_LINK_TOKEN_LINK;
    }
    // ssLINK/ takes precedence; ssNODELINK/ is searched for only when no link token was accepted.
    if (!linkMatch)
    {
      nodeLinkIndex = m_link.indexOf(SS_NODELINK_TOKEN,0);
      nodeLinkLength = SS_NODELINK_TOKEN.length();
      if (nodeLinkIndex == 0 || (nodeLinkIndex > 0 && m_link.charAt(nodeLinkIndex-1) == '/'))
      {
        nodeLinkMatch = true;
        m_linkType = SS_LINK_TOKEN_NODELINK;
      }
    }
    if (!linkMatch && !nodeLinkMatch)
    {
      return false;
    }

    int startIndex = (linkMatch ? linkIndex : nodeLinkIndex);
    int tokenLength = (linkMatch ? linkLength : nodeLinkLength);

    // Everything before the token is kept as m_sourcePath; everything after it, minus query and
    // fragment, is split on '/'.
    m_sourcePath = m_link.substring(0,startIndex);
    String linkPath = m_link.substring(startIndex+tokenLength);
    linkPath = getUrlPathOnly(linkPath);
    // e.g. "ssNODELINK/12/34?x=1" leaves linkPath "12/34" and two parts, which the switch assigns
    // as site 12 and node 34.
    Vector matchVector = StringUtils.parseArrayEx(linkPath, '/', '/', true);

    // path parts are stored in order, by the number of them we can
    // determine the file (docid) and node

    switch (matchVector.size())
    {
      // The number of parts decides the meaning: for ssLINK/ one part is a document, two are
      // node/document, three are site/node/document; for ssNODELINK/ one part is a node and two
      // are site/node.
      case 1:
        if (linkMatch)
        {
          m_docId = (String)matchVector.get(0);
        }
        else
        {
          m_nodeId = (String)matchVector.get(0);
        }
        m_valid = true;
        break;
      case 2:
        if (linkMatch)
        {
          m_nodeId = (String)matchVector.get(0);
          m_docId = (String)matchVector.get(1);
        }
        else
        {
          m_siteId = (String)matchVector.get(0);
          m_nodeId = (String)matchVector.get(1);
        }
        m_valid = true;
        break;
      // Three parts are only legal for ssLINK/; a node link with three parts is marked with a
      // count error.
      case 3:
        if (nodeLinkMatch)
        {
          m_invalidReason = ERROR_PARAMETER_COUNT;
        }
        else
        {
          m_siteId = (String)matchVector.get(0);
          m_nodeId = (String)matchVector.get(1);
          m_docId = (String)matchVector.get(2);
          m_valid = true;
        }
        break;
      // No parts or more than three is a count error; the type stays set and fields stay empty.
      case 0:
      default:
        m_invalidReason = ERROR_PARAMETER_COUNT;
        break;
    }

    // set the siteID to default if it's not been set yet
    checkSiteId();
    return true;
  }

  // parse a link function
  // parses syntax ssLink(filepath, nodepath, siteid)
  // where nodepath and siteid optional
  public boolean parseLinkFunction() throws ServiceException
  {
    // Guard repeats the dispatch test so the method can be called directly.
    if (m_link.indexOf(SS_LINK_FUNCTION) < 0 && m_link.indexOf(SS_NODELINK_FUNCTION) < 0)
    {
      return false;
    }
    boolean isLogging = SystemUtils.isActiveTrace("jalvivex");

    // "ssLink" is checked first; "ssNodeLink" does not contain it, so the two types cannot be
    // confused.
    if (m_link.indexOf(SS_LINK_FUNCTION) >= 0)
    {
      m_linkType = SS_LINK_FUNCTION_LINK;
    }
    else if (m_link.indexOf(SS_NODELINK_FUNCTION) >= 0)
    {
      m_linkType = SS_LINK_FUNCTION_NODELINK;
    }

    int firstParenthesis = m_link.indexOf('(');
    int lastParenthesis = m_link.indexOf(')');
    Vector paramVector;
    String functionName;
    String paramList;

    // Argument parsing needs '(' after a non-empty name and a ')' after it; otherwise only
    // ERROR_PARAMETER_FORMAT is recorded.
    if (firstParenthesis > 0 && lastParenthesis > 0 && firstParenthesis < lastParenthesis)
    {
      functionName = m_link.substring(0,firstParenthesis).trim();
      paramList = m_link.substring(firstParenthesis+1,lastParenthesis).trim();
      // no validity check in parseParamList
      paramVector = parseParamList(m_link, paramList);

      // Here the marker may appear anywhere in the name (">= 0"), unlike the JSP parser, so both
      // "ssLink" and "<%= ssLink" match.
      if (functionName.indexOf(SS_LINK_FUNCTION) >= 0)
      {
        // must have 1-3 parameters, else fail
        if (paramVector.size() < 1 || paramVector.size() > 3)
        {
          if (isLogging)
          {
            SystemUtils.trace("jalvivex","parseLinkFunction: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
          }
          m_invalidReason = ERROR_PARAMETER_COUNT;
        }
        else
        {
          // first parameter is DocID
          m_docId = (String)paramVector.get(0);
          if (paramVector.size() > 1)
          {
            m_nodeId = (String)paramVector.get(1);
          }
          if (paramVector.size() > 2)
          {
            m_siteId = (String)paramVector.get(2);
          }
          m_valid = true;
        }
      }
      else if (functionName.indexOf(SS_NODELINK_FUNCTION) >= 0)
      {
        // must have one or two parameters
        // must have 1 or 2 parameters for ssNodeLink(), else fail
        if (paramVector.size() != 1 && paramVector.size() != 2)
        {
          if (isLogging)
          {
            SystemUtils.trace("jalvivex","parseLinkFunction: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
          }
          m_invalidReason = ERROR_PARAMETER_COUNT;
        }
        else
        {
          // Clears the site so a stale value cannot survive; the second argument or checkSiteId
          // sets it again.
          m_siteId = "";
          // first parameter is NodeID
          m_nodeId = (String)paramVector.get(0);
          // second one is optional siteID parameter
          if (paramVector.size() == 2)
          {
            m_siteId = (String)paramVector.get(1);
          }
          m_valid = true;
        }
      }
    }
    else
    {
      m_invalidReason = ERROR_PARAMETER_FORMAT;
    }

    // set the siteID to default if it's not been set yet
    checkSiteId();
    // Always true once a link-function marker is present; validity is reported through m_valid and
    // m_invalidReason.
    return true;
  }

  /**
   * Parse wcmUrl function
   * Possible forms:
   *  wcmUrl("link",<docname>, nodePath, site)
   *  wcmUrl("nodelink",nodePath, site)
   *  wcmUrl("resource",<docname>)
   *  wcmUrl("rendition", <docname>, <rendition name>)
   */
  public boolean parseWcmUrlFunction() throws ServiceException
  {
    // Guard repeats the dispatch test for direct callers.
    if (m_link.indexOf("wcmUrl") == -1)
    {
      return false;
    }

    boolean isLogging = SystemUtils.isActiveTrace("jalvivex");

    int firstParenthesis = m_link.indexOf('(');
    int lastParenthesis = m_link.indexOf(')');

    if (firstParenthesis > 0 && lastParenthesis > 0 && firstParenthesis < lastParenthesis)
    {
      String functionName = m_link.substring(0,firstParenthesis).trim();
      String paramList = m_link.substring(firstParenthesis+1,lastParenthesis).trim();
      Vector paramVector;

      // no validity check in parseParamList
      paramVector = parseParamList(m_link, paramList);
      // Argument zero is the wcmUrl sub-function name, so e.g. wcmUrl('link','doc1','node2') has
      // three arguments and yields docId doc1 and nodeId node2.
      int paramCount = paramVector.size();

      // all functions need at least two parameters
      if (paramCount >= 2)
      {
        // With fewer than two arguments nothing is set: no type, no reason, m_valid false, yet the
        // method still returns true after checkSiteId.
        String wcmFunction = (String)paramVector.elementAt(0);
        if (wcmFunction.equals("link"))
        {
          m_linkType = SS_LINK_FUNCTION_LINK;

          // must have 2-4 parameters, else fail
          if (paramCount > 4)
          {
            if (isLogging)
            {
              SystemUtils.trace("jalvivex","parseLinkFunction: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
            }
            m_invalidReason = ERROR_PARAMETER_COUNT;
          }
          else
          {
            m_docId = (String)paramVector.get(1);
            if (paramCount >= 3)
            {
              m_nodeId = (String)paramVector.get(2);
            }

            if (paramCount >= 4)
            {
              m_siteId = (String)paramVector.get(3);
            }
            m_valid = true;
          }
        }
        else
        if (wcmFunction.equals("nodelink"))
        {
          m_linkType = SS_LINK_FUNCTION_NODELINK;

          if (paramCount > 3)
          {
            if (isLogging)
            {
              SystemUtils.trace("jalvivex","parseLinkFunction: '" + functionName + "' used with incorrect number of parameters. '" + m_link + "'");
            }
            m_invalidReason = ERROR_PARAMETER_COUNT;
          }
          else
          {
            m_siteId = "";
            // second parameter is NodeID
            m_nodeId = (String)paramVector.get(1);
            // third one is optional siteID parameter
            if (paramCount >= 3)
            {
              m_siteId = (String)paramVector.get(2);
            }
            m_valid = true;
          }
        }
        else 
        if (wcmFunction.equals("resource"))
        {
          // A resource link shares the weblayout URL type, so it is labelled like ssWeblayoutUrl.
          m_linkType = SS_LINK_FUNCTION_WEBLAYOUT_URL;

          if (paramCount == 2)
          {
            String resPath = (String)paramVector.elementAt(1);

            // A path starting with "groups/", case-insensitively, is turned into a document name
            // by SSIncludeXml.docNameFromWeblayoutPath; any other argument is used as the document
            // name directly.
            if(resPath.toLowerCase().indexOf("groups/") == 0)
            {
              m_docId = SSIncludeXml.docNameFromWeblayoutPath(resPath);
            }
            else
            {
              m_docId = resPath;
            }

            // A null or empty name leaves m_valid false without a reason, so the count can be
            // correct and the link still invalid.
            if(m_docId != null && m_docId.length() != 0)
            {
              m_valid = true;
            }
          }
          else
          {
            if (isLogging)
            {
              SystemUtils.trace("jalvivex","parseWcmUrlFunction: '" + functionName + "' used with invalid number of parameters. '" + m_link + "'");
            }
            m_invalidReason = ERROR_PARAMETER_COUNT;
          }
        }
        else
        if(wcmFunction.equals("rendition"))
        {
          // The rendition name is kept apart from the document id in m_rendition; exactly three
          // arguments are required.
          m_linkType = SS_LINK_FUNCTION_RENDITION;

          if(paramCount == 3)
          {
            String dName = (String)paramVector.elementAt(1);
            String rnd = (String)paramVector.elementAt(2);

            m_docId = dName;
            m_rendition = rnd;

            if(m_docId != null && m_docId.length() != 0)
            {
              m_valid = true;
            }
          }
          else
          {
            if (isLogging)
            {
              SystemUtils.trace("jalvivex","parseWcmUrlFunction: '" + functionName + "' used with invalid number of parameters. '" + m_link + "'");
            }
            m_invalidReason = ERROR_PARAMETER_COUNT;
          }
        }
        else
        {
          // Unknown sub-function names give false before checkSiteId, so parseLink reports the
          // link as unidentified even though the type may be unset.
          return false;
        }
      }
    }
    else
    {
      // Reached only for a bad parenthesis layout; an unknown sub-function never gets here.
      m_invalidReason = ERROR_PARAMETER_FORMAT;
    }

    // set the siteID to default if it's not been set yet
    checkSiteId();
    return true;
  }

  /**
   * parse ssWeblayoutUrl link
   * Form: ssWeblayoutUrl(<docname or weblayout path>)
   */
  public boolean parseWeblayoutUrlFunction() throws ServiceException
  {
    // Guard repeats the dispatch test for direct callers.
    if (m_link.indexOf(SS_WEBLAYOUT_URL_FUNCTION) < 0)
    {
      return false;
    }

    boolean isLogging = SystemUtils.isActiveTrace("jalvivex");

    if (m_link.indexOf(SS_WEBLAYOUT_URL_FUNCTION) >= 0)
    {
      m_linkType = SS_LINK_FUNCTION_WEBLAYOUT_URL;
    }

    int firstParenthesis = m_link.indexOf('(');
    int lastParenthesis = m_link.indexOf(')');

    if (firstParenthesis <= 0 || lastParenthesis <= 0 || firstParenthesis >= lastParenthesis)
    {
      // can't be a valid parameter list
      m_invalidReason = ERROR_PARAMETER_FORMAT;
    }
    else
    {
      String functionName = m_link.substring(0,firstParenthesis).trim();
      String paramList = m_link.substring(firstParenthesis+1,lastParenthesis).trim();
      Vector paramVector;

      // no validity check in parseParamList
      paramVector = parseParamList(m_link, paramList);

      if (paramVector.size() != 1)
      {
        if (isLogging)
        {
          SystemUtils.trace("jalvivex","parseWcmUrlFunction: '" + functionName + "' used with invalid number of parameters. '" + m_link + "'");
        }
        m_invalidReason = ERROR_PARAMETER_COUNT;
      }
      else
      {
        String resPath = (String)paramVector.elementAt(0);

        if(resPath.toLowerCase().indexOf("groups/") == 0)
        {
          m_docId = SSIncludeXml.docNameFromWeblayoutPath(resPath);
        }
        else
        {
          m_docId = resPath;
        }

        if(m_docId != null && m_docId.length() != 0)
        {
          m_valid = true;
        }
      }
    }
    // checkSiteId is not called on this path, so m_siteId keeps whatever value it already had, an
    // empty string for a new instance.
    return true;
  }

  // extract parameters passed via function call syntax(docid,nodeid,siteId)
  private Vector parseParamList(String wholeLink, String paramList)
  {
    // Arguments are only the quoted runs: text outside quotes, commas included, is skipped, so
    // ssLink(123) yields no arguments and ssLink('doc1', "node2") yields ["doc1","node2"].
    Vector paramVector = new Vector();
    // Records which quote opened the current argument; only the same kind closes it, so "it's"
    // inside double quotes keeps its apostrophe.
    boolean isSingleQuoted = true;
    boolean isQuoted = false;
    StringBuffer currentParam = new StringBuffer();

    // check for XML escape sequences, unescape as necessary
    char[] paramChars = new char[paramList.length()];
    paramList.getChars(0,paramChars.length,paramChars,0);
    // XML entities are decoded first so an escaped quote mark becomes a real quote before
    // scanning.
    paramList = StringUtils.decodeXmlEscapeSequence(paramChars, 0, paramChars.length);
    // check for URL-style escape sequences, un-escape if necessary
    try
    {
      // If URL-style decoding throws, the XML-decoded text is scanned as it is.
      paramList = StringUtils.decodeHttpHeaderStyle(paramList);
    }
    catch (IllegalArgumentException conversionEx)
    {
       // ignore this, we'll leave the paramlist as it was
    }

    for (int i=0; i< paramList.length(); ++i)
    {
      // Inside quotes every character is data until the matching close quote, which stores the
      // argument and resets the buffer for the next one.
      if (isQuoted)
      {
        // searching for close quote
        if (isSingleQuoted)
        {
          if (paramList.charAt(i) == '\'')
          {
            // closing quote found, stop consuming chars
            isQuoted = false;
            paramVector.add(currentParam.toString());
            currentParam.setLength(0);
          }
          else
          {
            // just consume char
            currentParam.append(paramList.charAt(i));
          }
        }
        else
        {
          if (paramList.charAt(i) == '"')
          {
            // closing quote found, stop consuming chars
            isQuoted = false;
            paramVector.add(currentParam.toString());
            currentParam.setLength(0);
          }
          else
          {
            // just consume char
            currentParam.append(paramList.charAt(i));
          }
        }
      }
      else
      if (paramList.charAt(i) == '\'')
      {
        // An opening quote starts a new argument; characters before it were ignored.
        isQuoted = true;
        isSingleQuoted = true;
      }
      else
      if (paramList.charAt(i) == '"')
      {
        isQuoted = true;
        isSingleQuoted = false;
      }
    }


    // A quote left open at the end discards every argument found so far, so callers see size 0 and
    // report a count error rather than using partial data.
    if (isQuoted)
    {
      // error, exit
      paramVector.clear();
      if (SystemUtils.isActiveTrace("jalvivex"))
      {
        SystemUtils.trace("jalvivex","parseParamList: found end of string in parameter while parsing token '" + wholeLink + "'");
      }
    }

    return paramVector;
  }

  /**
   * returns url path-only info-- removes fragment and query string if present
   */
  static public String getUrlPathOnly(String urlString)
  {
    // Null and empty inputs are returned unchanged.
    if (urlString == null || urlString.length() == 0)
    {
      return urlString;
    }
    // The fragment is cut before the query, so "a/b?x=1#top" becomes "a/b?x=1" and then "a/b".
    int queryIndex = urlString.indexOf('#');
    if (queryIndex >= 0)
    {
      urlString = urlString.substring(0,queryIndex);
    }
    queryIndex = urlString.indexOf('?');
    if (queryIndex >= 0)
    {
      urlString = urlString.substring(0,queryIndex);
    }
    return urlString;
  }


  /**
   * make sure we have a nodeID, then:
   * if siteId not set, look up siteID else use default site
   */
  public void checkSiteId()
  {
    // A lookup is tried only when a node id is known and no site id was supplied; document-only
    // links go straight to the default below.
    if (m_nodeId != null && m_nodeId.length() > 0)
    {
      if (m_siteId == null || m_siteId.length() == 0)
      {
        // not set, attempt to look up siteId - if unsuccessful, use default
        try
        {
          // A separate service is created from the caller's workspace and always released in the
          // finally block, even when the lookup throws.
          Service ssService = SSCommon.createService(m_service.getWorkspace());
          try
          {
            SSServiceHandler ssHandler = (SSServiceHandler)ssService.getHandler("jalvivex.SSServiceHandler");
            // If no handler is registered the site stays empty and the final check applies the
            // default.
            if (ssHandler != null)
            {
              ssHandler.init(ssService);
              m_siteId = ssHandler.getUniqueNodeSiteId(m_nodeId, m_defaultSiteId);
            }
          }
          finally
          {
            SSCommon.releaseService(ssService);
          }
        }
        catch (Exception ex)
        {
          // Any failure, including a missing m_service, falls back to the default site instead of
          // escaping from the parser.
          m_siteId = m_defaultSiteId;
        }
      }
    }

    // set the siteID to default if it's not been set yet
    if (m_siteId == null || m_siteId.length() == 0)
    {
      // Final fallback, so after this call m_siteId is never empty unless m_defaultSiteId itself
      // is.
      m_siteId = m_defaultSiteId;
    }

  }


  /**
   * Gives a readable name for m_linkType: token types drop their trailing slash, and wcmUrl link
   * and nodelink types report the ssLink and ssNodeLink names they share.
   */
  protected String getLinkTypeAsString()
  {
    String result = "";
    switch (m_linkType)
    {
      case SS_LINK_TOKEN_LINK:
        result = "ssLINK";
        break;
      case SS_LINK_TOKEN_NODELINK:
        result = "ssNODELINK";
        break;
      case SS_LINK_FUNCTION_LINK:
        result = SS_LINK_FUNCTION;
        break;
      case SS_LINK_FUNCTION_NODELINK:
        result = SS_NODELINK_FUNCTION;
        break;
      case SS_LINK_PATH_LINK:
        result = SS_PATH_LINK;
        break;
      case SS_LINK_JS_LINK:
        result = SS_LINK_JS;
        break;
      case SS_LINK_JS_NODELINK:
        result = SS_NODELINK_JS;
        break;
      case SS_LINK_JSP_LINK:
        result = SS_LINK_JSP;
        break;
      case SS_LINK_JSP_NODELINK:
        result = SS_NODELINK_JSP;
        break;
      case SS_LINK_FUNCTION_WEBLAYOUT_URL:
        result = SS_WEBLAYOUT_URL_FUNCTION;
        break;
      case SS_LINK_FUNCTION_RENDITION:
        // Rendition type has no marker constant of its own, so its label is written inline.
        result = "ssRenditionUrl";
        break;
      default:
        result = "unknown";
        break;
    }
    return result;
  }


}
