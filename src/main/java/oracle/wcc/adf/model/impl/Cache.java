/* A cache of values that live for a number of seconds. */
package oracle.wcc.adf.model.impl;

public interface Cache
{
  void put(String key, Object value, int timeToLiveInSeconds);

  Object get(String key);

  /** The value, if it was put at most maxAge seconds ago. */
  Object get(String key, int maxAge);

  /** Drops the entries whose keys begin with the prefix. */
  void clear(String prefix);
}
