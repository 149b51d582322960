/* A value of a list of values; a tree value's children are read from the server at first use. */
package oracle.wcc.adf.model.form.impl;

import java.io.Serializable;
import java.util.List;

import oracle.wcc.adf.model.form.Value;

/**
 * Immutable except for the child list, which getChildValues may fill once.
 */
public final class ValueImpl implements Value
{
  private final boolean m_IsSelectable;
  private final Serializable m_StoredValue;
  private final String m_LongDescription;
  private final String m_Description;
  /**
   * Not final because getChildValues stores the handler's result here.
   */
  private List<Value> m_ChildValues;
  /**
   * May be null, as for the values ListOfValuesImpl makes for unlisted stored values.
   */
  private final Integer m_Level;
  private final FormManagerImpl.LovTreeValueHandler m_LovTreeValueHandler;

  ValueImpl(boolean selectable, Serializable storedValue, String longDescription, String description,
    List<Value> childValues, Integer level, FormManagerImpl.LovTreeValueHandler lovTreeValueHandler)
  {
    m_IsSelectable = selectable;
    m_StoredValue = storedValue;
    m_LongDescription = longDescription;
    m_Description = description;
    m_ChildValues = childValues;
    m_Level = level;
    m_LovTreeValueHandler = lovTreeValueHandler;
  }

  public boolean isSelectable()
  {
    return m_IsSelectable;
  }

  public Serializable getStoredValue()
  {
    return m_StoredValue;
  }

  public String getLongDescription()
  {
    return m_LongDescription;
  }

  /** The value as a tree shows it: its long description. */
  public String getLongDisplayedValue()
  {
    return m_LongDescription;
  }

  public String getDescription()
  {
    return m_Description;
  }

  public Integer getLevel()
  {
    return m_Level;
  }

  public List<Value> getChildValues()
  {
    // Asks the handler only while no list is held. A list given to the constructor is never
    // replaced; a null from the handler means it is asked again on the next read; with no handler
    // the result stays null.
    if (m_ChildValues == null && m_LovTreeValueHandler != null)
    {
      m_ChildValues = m_LovTreeValueHandler.populateChildValues(this);
    }
    return m_ChildValues;
  }

  FormManagerImpl.LovTreeValueHandler getLovTreeValueHandler()
  {
    return m_LovTreeValueHandler;
  }
}
