/*
 * Evaluates per-service privilege overrides. A shared table maps service names to scripts, which
 * are parsed once into a static map on first use and then run through the caller's page merger to
 * produce a numeric level. The one-element array is both the init flag and the lock that
 * computeOverridePrivilegeLevel holds around initialization and lookup.
 */
package cookielogin;

import zendatra.common.DynamicHtml;
import zendatra.common.NumberUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;

public class CookieLoginUtils
{
  static boolean[] m_isInit = { false };

  static Map m_overridePrivilegeScript = null;

  public static void checkInit(Service service, PageMerger merger)
    throws DataException
  {
    // If any script fails to parse, the exception escapes before the flag is set, so the next call
    // starts again with a fresh map. A missing table leaves the map empty and still marks
    // initialization as done.
    if (!m_isInit[0])
    {
      m_overridePrivilegeScript = new HashMap();
      DataResultSet drset = 
        SharedObjects.getTable("ServiceSecurityLevelOverrides");
      if (drset != null)
      {
        FieldInfo[] fi = ResultSetUtils.createInfoList(drset, 
          new String[] { "serviceName", "overridePrivilegeLevel" }, true);
        int serviceIndex = fi[0].m_index;
        int overrideIndex = fi[1].m_index;

        drset.first();
        while (drset.isRowPresent())
        {
          String serviceName = drset.getStringValue(serviceIndex);
          String overridePrivilege = drset.getStringValue(overrideIndex);

          try
          {
            DynamicHtml dynHtml = merger.parseScriptInternal(overridePrivilege);
            m_overridePrivilegeScript.put(serviceName, dynHtml);
          }
          catch (Exception e)
          {
            convertToDataException(e);
          }

          drset.next();
        }
      }

      m_isInit[0] = true;
    }
  }

  public static int computeOverridePrivilegeLevel(String serviceName, Service service, PageMerger merger)
    throws DataException
  {
    DynamicHtml dynHtml = null;
    int result = -1;
    synchronized (m_isInit)
    {
      checkInit(service, merger);
      dynHtml = (DynamicHtml)m_overridePrivilegeScript.get(serviceName);
    }
    // The script runs outside the lock. Its output is trimmed and parsed, so " 3 " yields 3, while
    // null or non-numeric output leaves the result at -1.
    if (dynHtml != null)
    {
      try
      {
        String scriptResult = merger.executeDynamicHtml(dynHtml);
        if (scriptResult != null)
        {
          scriptResult = scriptResult.trim();
          result = NumberUtils.parseInteger(scriptResult, -1);
        }
      }
      catch (Exception e)
      {
        convertToDataException(e);
      }
    }

    return result;
  }

  /**
   * Always throws, keeping the original exception as the cause, so callers never continue past
   * this call.
   */
  public static void convertToDataException(Exception e) throws DataException
  {
    DataException dataException = new DataException(e.getMessage());
    dataException.initCause(e);
    throw dataException;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 60015 $";
  }
}
