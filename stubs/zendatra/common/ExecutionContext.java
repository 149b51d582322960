/* Stand-in of the host server core: what a filter or script runs in, with its cached objects. */
package zendatra.common;

public interface ExecutionContext
{
  Object getCachedObject(String id);

  void setCachedObject(String id, Object obj);

  Object getControllingObject();

  Object getReturnValue();

  void setReturnValue(Object value);

  /** A resource of the context's locale (0: the IdcLocale); none by default. */
  default Object getLocaleResource(int type)
  {
    return null;
  }
}
