/*
 * An item the content server answered: its properties by name, the instance it came from. Two
 * items are equal when they are of one class, from one instance, with one primary key value.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.wcc.adf.model.util.UnmodifiableHashMap;

public abstract class AbstractItem implements Serializable
{
  private String m_WccInstanceName;
  private Map<String, Serializable> m_Properties = new HashMap<String, Serializable>();
  /** The properties as the server gave them, against which changes are seen. */
  private Map<String, Serializable> m_OriginalProperties = new HashMap<String, Serializable>();

  /** The value that identifies the item within its class and instance. */
  protected abstract Serializable getPrimaryKeyValue();

  public String getWccInstanceName()
  {
    return m_WccInstanceName;
  }

  public void setWccInstanceName(String wccInstanceName)
  {
    m_WccInstanceName = wccInstanceName;
  }

  public Map<String, Serializable> getProperties()
  {
    return m_Properties;
  }

  /** Takes the instance's properties, made unmodifiable when readOnly. */
  public void setProperties(String wccInstanceName, Map<String, Serializable> properties, boolean readOnly)
  {
    m_WccInstanceName = wccInstanceName;
    m_Properties = readOnly ? UnmodifiableHashMap.wrap(properties) : properties;
    m_OriginalProperties = new HashMap<String, Serializable>(properties);
  }

  /** Whether the property was changed since the server gave it. */
  public boolean isDirty(String name)
  {
    return m_Properties.containsKey(name) != m_OriginalProperties.containsKey(name)
      || !Objects.equals(m_Properties.get(name), m_OriginalProperties.get(name));
  }

  /** Replaces one property, also of a read-only item, as the server now has it. */
  public void patchProperty(String name, Serializable value)
  {
    HashMap<String, Serializable> patched = new HashMap<String, Serializable>(m_Properties);
    patched.put(name, value);
    m_Properties = isReadOnly() ? UnmodifiableHashMap.wrap(patched) : patched;
    m_OriginalProperties.put(name, value);
  }

  /** A copy of the item whose properties can be changed. */
  public AbstractItem createWritableCopy()
  {
    try
    {
      AbstractItem copy = getClass().getDeclaredConstructor().newInstance();
      copy.setProperties(m_WccInstanceName, new HashMap<String, Serializable>(m_Properties), false);
      return copy;
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** Replaces properties, also of a read-only item. */
  void patchProperties(Map<String, Serializable> properties)
  {
    for (Map.Entry<String, Serializable> e : properties.entrySet())
    {
      patchProperty(e.getKey(), e.getValue());
    }
  }

  public boolean isReadOnly()
  {
    return m_Properties instanceof UnmodifiableHashMap;
  }

  public void makeReadOnly()
  {
    m_Properties = UnmodifiableHashMap.wrap(m_Properties);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    if (obj == null || obj.getClass() != getClass())
    {
      return false;
    }
    AbstractItem other = (AbstractItem)obj;
    Serializable key = getPrimaryKeyValue();
    return key != null && key.equals(other.getPrimaryKeyValue())
      && (m_WccInstanceName == null ? other.m_WccInstanceName == null : m_WccInstanceName.equals(other.m_WccInstanceName));
  }

  @Override
  public int hashCode()
  {
    Serializable key = getPrimaryKeyValue();
    return key == null ? 0 : key.hashCode();
  }

  @Override
  public String toString()
  {
    Map<String, Serializable> set = new java.util.TreeMap<String, Serializable>();
    m_Properties.forEach((k, v) -> { if (v != null) set.put(k, v); });
    return getClass().getSimpleName() + set;
  }
}
