/*
 * The base of the model's managers: requests of the current user to an instance, request
 * parameters from items, response values into item properties, and the session's and the
 * shared caches.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.wcc.adf.model.impl.WccSessionImpl;

public abstract class AbstractManager extends WccServiceInvoker
{
  protected AbstractManager()
  {
  }

  /** The instance of the name, or the default one for null. */
  protected static WccInstance getWccInstance(String wccInstanceName)
  {
    return WccContext.getWccInstance(wccInstanceName);
  }

  /** The first instance of the names, or the default one for none. */
  protected static WccInstance getWccInstance(String[] wccInstanceNames)
  {
    return getWccInstance(wccInstanceNames == null || wccInstanceNames.length == 0 ? null : wccInstanceNames[0]);
  }

  /** Sends the request as the current user of the request's instance. */
  protected final DataBinder getResponseBinder(DataBinder requestBinder)
  {
    String wccInstanceName = requestBinder.getLocal(LOCALDATA_WCCINSTANCE);
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    return getResponseBinder(requestBinder, WccContext.getWccSession().getIdcContext(wccInstance));
  }

  protected final ResponseStream getResponseStream(DataBinder requestBinder)
  {
    String wccInstanceName = requestBinder.getLocal(LOCALDATA_WCCINSTANCE);
    WccInstance wccInstance = getWccInstance(wccInstanceName);
    return getResponseStream(requestBinder, WccContext.getWccSession().getIdcContext(wccInstance));
  }

  /** Puts the value, a null one as the empty value: the request always carries the parameter. */
  protected static void setRequiredRequestParameter(DataBinder requestBinder, String name, Serializable value)
  {
    requestBinder.putLocal(name, toRidcString(value));
  }

  protected static void setRequestParameterIfNotNull(DataBinder requestBinder, String name, Serializable value)
  {
    if (value != null)
    {
      requestBinder.putLocal(name, toRidcString(value));
    }
  }

  /** Puts the item's property of the name, if it has one. */
  protected static void copyToRequestIfExists(DataBinder requestBinder, String name, AbstractItem item)
  {
    if (item.getProperties().containsKey(name))
    {
      requestBinder.putLocal(name, toRidcString(item.getProperties().get(name)));
    }
  }

  /** Puts the item's required properties and those of the changeable ones that were changed. */
  protected static void setRequestParametersForUpdate(DataBinder requestBinder, AbstractItem item,
    String[] requiredProperties, String[] dirtyProperties)
  {
    Map<String, Serializable> properties = item.getProperties();
    for (String name : requiredProperties)
    {
      setRequiredRequestParameter(requestBinder, name, properties.get(name));
    }
    for (String name : dirtyProperties)
    {
      if (item.isDirty(name))
      {
        copyToRequestIfExists(requestBinder, name, item);
      }
    }
  }

  /** Reads the row's value of the name as the type into the properties; a column the row lacks sets none. */
  protected static <T extends Serializable> T putProperty(Map<String, Serializable> properties, String name,
    DataObject row, Class<T> type)
  {
    return putProperty(properties, name, name, row, type);
  }

  protected static <T extends Serializable> T putProperty(Map<String, Serializable> properties, String name,
    String columnName, DataObject row, Class<T> type)
  {
    T value = parseRidcString(row.get(columnName), type);
    if (row.containsKey(columnName))
    {
      properties.put(name, value);
    }
    return value;
  }

  /** Reads a custom field's value as its field type gives it. */
  protected static void putCustomProperty(Map<String, Serializable> properties, String name, DataObject row,
    DataResultSet.Field.Type type)
  {
    Class<? extends Serializable> javaType;
    switch (type)
    {
      case DATE: javaType = Timestamp.class; break;
      case INT: javaType = Long.class; break;
      case DECIMAL: javaType = BigDecimal.class; break;
      default: javaType = String.class;
    }
    putProperty(properties, name, row, javaType);
  }

  /** The window of the list from the offset, at most maxCount items. */
  protected static <T> List<T> subList(List<T> list, int offset, int maxCount)
  {
    int from = Math.min(Math.max(offset, 0), list.size());
    int to = (int)Math.min((long)from + maxCount, list.size());
    return new ArrayList<T>(list.subList(from, to));
  }

  protected static Object getFromSharedCache(String key)
  {
    return WccContext.getFromSharedCache(key);
  }

  protected static Object getFromSharedCache(String key, int maxAge)
  {
    return WccContext.getFromSharedCache(key, maxAge);
  }

  protected static void putInSharedCache(String key, Object value, int timeToLiveInSeconds)
  {
    WccContext.putInSharedCache(key, value, timeToLiveInSeconds);
  }

  protected static Object getFromSessionCache(String key)
  {
    return WccSessionImpl.getWccSession().getFromSessionCache(key);
  }

  protected static Object getFromSessionCache(String key, int maxAge)
  {
    return WccSessionImpl.getWccSession().getFromSessionCache(key, maxAge);
  }

  protected static void putInSessionCache(String key, Object value, int timeToLiveInSeconds)
  {
    WccSessionImpl.getWccSession().putInSessionCache(key, value, timeToLiveInSeconds);
  }

  /** Drops the session's cached values whose keys begin with the key. */
  protected static void clearSessionCache(String key)
  {
    WccSessionImpl.getWccSession().clearSessionCache(key);
  }
}
