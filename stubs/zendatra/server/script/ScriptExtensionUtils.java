/* Stand-in of the host server core: helpers of script functions. */
package zendatra.server.script;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.server.Service;

public class ScriptExtensionUtils
{
  /** The service the script runs in; the message is thrown when it runs outside one. */
  public static Service getService(ExecutionContext context, String msg) throws ServiceException
  {
    Object obj = context.getControllingObject();
    if (obj instanceof Service)
    {
      return (Service) obj;
    }
    obj = context.getCachedObject("Service");
    if (obj instanceof Service)
    {
      return (Service) obj;
    }
    throw new ServiceException(msg);
  }

  /** Return types: 0 string or object, 1 boolean, 2 integer, 3 floating point. */
  public static Object computeReturnObject(int returnType, boolean bResult, int iResult,
    double dResult, Object oResult)
  {
    switch (returnType)
    {
      case 1: return bResult ? "1" : "0";
      case 2: return Long.valueOf(iResult);
      case 3: return Double.valueOf(dResult);
      default: return oResult;
    }
  }

  /** The request binder of the script's context. */
  public static zendatra.data.DataBinder getBinder(ExecutionContext context)
  {
    Object obj = context.getCachedObject("DataBinder");
    return (obj instanceof zendatra.data.DataBinder) ? (zendatra.data.DataBinder) obj : null;
  }

  /** The page merger of the context; one is made on the context's binder when there is none yet. */
  public static zendatra.server.PageMerger getPageMerger(ExecutionContext context)
  {
    Object obj = context.getCachedObject("PageMerger");
    if (obj instanceof zendatra.server.PageMerger)
    {
      return (zendatra.server.PageMerger) obj;
    }
    zendatra.data.DataBinder binder = getBinder(context);
    if (binder == null)
    {
      return null;
    }
    zendatra.server.PageMerger merger = new zendatra.server.PageMerger(binder, context);
    context.setCachedObject("PageMerger", merger);
    return merger;
  }

  public static zendatra.common.DynamicHtmlMerger getDynamicHtmlMerger(ExecutionContext context, String msg)
    throws ServiceException
  {
    zendatra.server.PageMerger merger = getPageMerger(context);
    if (merger == null)
    {
      throw new ServiceException(msg);
    }
    return merger;
  }

  public static zendatra.common.DynamicHtmlMerger getDynamicHtmlMerger(ExecutionContext context)
    throws ServiceException
  {
    return getDynamicHtmlMerger(context, "!csPageMergerNotFound");
  }

  /** The service the script runs in, or null. */
  public static Service getService(ExecutionContext context)
  {
    try
    {
      return getService(context, null);
    }
    catch (ServiceException e)
    {
      return null;
    }
  }
}
