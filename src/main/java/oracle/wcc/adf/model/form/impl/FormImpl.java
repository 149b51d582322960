/* A form of a content profile (see Form). */
package oracle.wcc.adf.model.form.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.Item;
import oracle.wcc.adf.model.util.UqlExpressionBuilder;

/**
 * Holds a form's items; lookup, search condition, saved-query record, dirty check and revision
 * update all walk the same flattened item list, so a field inside a group is treated like a
 * top-level one.
 */
public final class FormImpl implements Form
{
  private final String m_DisplayName;
  private final Type m_Type;
  private final String m_DpTriggerValue;
  private final ArrayList<Form> m_FormList;
  private final ArrayList<Item> m_Items;
  /**
   * Shared with every FieldImpl of the form, which reaches it through getFieldValueChangeHandler
   * when its value changes.
   */
  private final FormManagerImpl.FieldValueChangeHandler m_FieldValueChangeHandler;
  /**
   * Set only through setPromptForMetadata; starts false.
   */
  private boolean m_IsPromptForMetadata;

  FormImpl(String displayName, Type type, String dpTriggerValue, ArrayList<Form> formList, ArrayList<Item> items,
    FormManagerImpl.FieldValueChangeHandler fieldValueChangeHandler)
  {
    m_DisplayName = displayName;
    m_Type = type;
    m_DpTriggerValue = dpTriggerValue;
    m_FormList = formList;
    m_Items = items;
    m_FieldValueChangeHandler = fieldValueChangeHandler;
  }

  public String getDisplayName()
  {
    return m_DisplayName;
  }

  public Type getType()
  {
    return m_Type;
  }

  public String getDpTriggerValue()
  {
    return m_DpTriggerValue;
  }

  public List<Item> getItems()
  {
    return m_Items;
  }

  public List<Form> getFormList()
  {
    return m_FormList;
  }

  public boolean isPromptForMetadata()
  {
    return m_IsPromptForMetadata;
  }

  void setPromptForMetadata(boolean promptForMetadata)
  {
    m_IsPromptForMetadata = promptForMetadata;
  }

  FormManagerImpl.FieldValueChangeHandler getFieldValueChangeHandler()
  {
    return m_FieldValueChangeHandler;
  }

  /** The form's field of the name, also within a group, or null. */
  public Field getField(String name)
  {
    // The name must not be null; with duplicate names, the first in walk order wins.
    for (ItemImpl item : getItemsAndGroupedFields())
    {
      if (item instanceof Field && name.equals(item.getName()))
      {
        return (Field)item;
      }
    }
    return null;
  }

  /**
   * Flattens one level: each item in list order, and right after a group, its fields. The group
   * itself stays in the list, but its toJson and getUqlExpression return null, so callers skip it.
   * Groups inside groups are not opened.
   */
  private List<ItemImpl> getItemsAndGroupedFields()
  {
    List<ItemImpl> all = new ArrayList<ItemImpl>();
    for (Item item : m_Items)
    {
      all.add((ItemImpl)item);
      if (item instanceof GroupImpl)
      {
        for (Field field : ((GroupImpl)item).getFields())
        {
          all.add((ItemImpl)field);
        }
      }
    }
    return all;
  }

  public String getUqlExpression(String excludedFieldName)
  {
    UqlExpressionBuilder expression = new UqlExpressionBuilder();
    for (ItemImpl item : getItemsAndGroupedFields())
    {
      // The excluded item contributes nothing. Null or empty conditions, such as a between field
      // with no bounds, are left out so the builder never gets an empty term.
      String condition = (excludedFieldName != null && excludedFieldName.equals(item.getName())) ? null : item.getUqlExpression();
      if (condition != null && !condition.isEmpty())
      {
        expression.and(condition);
      }
    }
    return expression.toString();
  }

  /** The items as a saved query keeps them, and the profile's trigger value. */
  public HashMap<String, ItemImpl.JsonItemImpl> getJsonItems()
  {
    HashMap<String, ItemImpl.JsonItemImpl> items = new HashMap<String, ItemImpl.JsonItemImpl>();
    for (ItemImpl item : getItemsAndGroupedFields())
    {
      ItemImpl.JsonItemImpl json = item.toJson();
      if (json != null)
      {
        // Keyed by item name, so a later item with the same name replaces an earlier one.
        items.put(item.getName(), json);
      }
    }
    // Put last, so it replaces any item whose name equals the pseudo name.
    items.put(ItemImpl.PSEUDO_ITEM_NAME_DPTRIGGERVALUE, new ItemImpl.JsonItemImpl(m_DpTriggerValue, null, null));
    return items;
  }

  public java.util.Map<String, java.io.Serializable> getFieldValues()
  {
    java.util.Map<String, java.io.Serializable> values = new HashMap<String, java.io.Serializable>();
    for (ItemImpl item : getItemsAndGroupedFields())
    {
      // Fields with a null value are left out, unlike updateRevision, which writes every field's
      // value, null included.
      if (item instanceof Field && ((Field)item).getValue() != null)
      {
        values.put(item.getName(), ((Field)item).getValue());
      }
    }
    return values;
  }

  public void hideFields(List<String> names)
  {
    for (String name : names)
    {
      Field field = getField(name);
      // Names with no matching field are ignored.
      if (field != null)
      {
        ((FieldImpl)field).setHidden(true);
      }
    }
  }

  public boolean isDirty()
  {
    for (ItemImpl item : getItemsAndGroupedFields())
    {
      // Stops at the first changed field; groups and the full-text item never count, as they are
      // not FieldImpl.
      if (item instanceof FieldImpl && ((FieldImpl)item).isDirty())
      {
        return true;
      }
    }
    return false;
  }

  public void updateRevision(oracle.wcc.adf.model.Revision revision)
  {
    for (ItemImpl item : getItemsAndGroupedFields())
    {
      if (item instanceof Field)
      {
        // Overwrites any property of the same name in the revision.
        revision.getProperties().put(item.getName(), ((Field)item).getValue());
      }
    }
  }
}
