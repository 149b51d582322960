/*
 * Holds header and method names for WebDAV handling and answers whether an HTTP method string is a
 * WebDAV method. The method list is copied into a lookup map once, lazily, on the first
 * isWebdavMethod call, under a shared lock object. isUniquelyWebdavMethod builds on that check but
 * excludes the plain HTTP verbs.
 */
package zalleria;

import java.util.HashMap;
import java.util.Map;

public class WebdavConstants
{
  protected static volatile boolean m_isInit = false;
  protected static boolean[] m_syncObject = { true };
  public static final String[] DAV_HEADERS = { 
    "Dav", 
    "Status-Uri", 
    "Lock-Token", 
    "Timeout", 
    "Allow", 
    "Public", 
    "MS-Author-Via", 
    "ETag",
    "Last-Modified",
    "Set-Cookie",
    "Connection",
    "WWW-Authenticate",
    "Location",
    "Idc-FldBrowsingMode" };

  public static final String[] DAV_METHODS = { 
    "GET", 
    "PROPFIND", 
    "PROPPATCH", 
    "MKCOL", 
    "COPY", 
    "MOVE", 
    "DELETE", 
    "LOCK", 
    "UNLOCK", 
    "PUT", 
    "OPTIONS", 
    "HEAD", 
    "POST", 
    "CHECKIN", 
    "CHECKOUT", 
    "UNCHECKOUT", 
    "VERSION-CONTROL", 
    "REPORT", 
    "MKWORKSPACE", 
    "UPDATE", 
    "LABEL", 
    "MERGE", 
    "BASELINE-CONTROL", "MKACTIVITY" };
  public static final String REQUEST_BODY = "REQUEST_DAV_BODY";
  public static final String RESPONSE_BODY = "Body";
  public static final String TRANSFER_ENCODING = "Transfer-Encoding";
  public static final String CHUNKED = "chunked";
  public static final String TRAILER = "Trailer";
  public static final String X_EXPECTED_ENTITY_LENGTH = "X-Expected-Entity-Length";
  public static final String MAC_OS_X_USER_AGENT = "Darwin";
  public static final String MAC_OS_X_EXTRAFILE_PREFIX = ".";
  public static final String MAC_OS_X_EXTRAFILE_DS_STORE = ".DS_Store";
  public static Map m_davMethods = null;

  /**
   * The outer test skips locking once the map is built, and the inner test stops a thread that
   * waited on the lock from building it again; m_isInit is set only after every method has been
   * put.
   */
  public static void checkInit() {
    if (!m_isInit)
    {
      synchronized (m_syncObject)
      {
        if (m_isInit)
          return;
        m_davMethods = new HashMap();
        for (int i = 0; i < DAV_METHODS.length; ++i)
        {
          m_davMethods.put(DAV_METHODS[i], "1");
        }
        m_isInit = true;
      }
    }
  }

  public static boolean isWebdavMethod(String methodString)
  {
    checkInit();
    if (methodString == null)
    {
      return false;
    }

    // Matching ignores case because the argument is upper-cased, so "propfind" finds the
    // "PROPFIND" key; the "1" values only mark presence.
    if (m_davMethods.get(methodString.toUpperCase()) == null)
      return false;
    return true;
  }

  public static boolean isUniquelyWebdavMethod(String methodString)
  {
    if (methodString == null)
    {
      return false;
    }

    // GET, POST and HEAD are in DAV_METHODS but are also ordinary HTTP requests, so they give
    // false here; "MKCOL" gives true, while "get" and an unlisted "TRACE" give false.
    if ((methodString.equalsIgnoreCase("POST")) || (methodString.equalsIgnoreCase("GET")) || 
      (methodString.equalsIgnoreCase("HEAD")))
    {
      return false;
    }

    if (isWebdavMethod(methodString))
    {
      return true;
    }
    return false;
  }

  public static Object idcVersionInfo(Object caller) {
    return "releaseInfo=dev,releaseRevision=$Rev: 98134 $";
  }
}
