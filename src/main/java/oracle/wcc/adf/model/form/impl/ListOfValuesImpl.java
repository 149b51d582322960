/* A field's list of values; several chosen values are stored joined by the storage delimiter (also around them, when padded). */
package oracle.wcc.adf.model.form.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.wcc.adf.model.form.ListOfValues;
import oracle.wcc.adf.model.form.Value;

/**
 * A list of allowed values keyed by stored value, converting between a field's stored value and
 * Value objects; the multi-select models keep several values in one delimited string.
 */
public final class ListOfValuesImpl implements ListOfValues
{
  private final Type m_Type;
  private final SelectionModel m_SelectionModel;
  private final String m_MultiSelectDisplayDelimiter;
  private final String m_MultiSelectStorageDelimiter;
  private final boolean m_IsStorageDelimiterAtStartAndEnd;
  /**
   * Keyed by stored value; LinkedHashMap keeps the list's order for getValues.
   */
  private final LinkedHashMap<Serializable, Value> m_Values;
  private final FormManagerImpl.LovTreeValueHandler m_LovTreeValueHandler;

  ListOfValuesImpl(Type type, SelectionModel selectionModel, String multiSelectDisplayDelimiter,
    String multiSelectStorageDelimiter, boolean storageDelimiterAtStartAndEnd, LinkedHashMap<Serializable, Value> values,
    FormManagerImpl.LovTreeValueHandler lovTreeValueHandler)
  {
    m_Type = type;
    m_SelectionModel = selectionModel;
    m_MultiSelectDisplayDelimiter = multiSelectDisplayDelimiter;
    m_MultiSelectStorageDelimiter = multiSelectStorageDelimiter;
    m_IsStorageDelimiterAtStartAndEnd = storageDelimiterAtStartAndEnd;
    m_Values = values;
    m_LovTreeValueHandler = lovTreeValueHandler;
  }

  public Type getType()
  {
    return m_Type;
  }

  public SelectionModel getSelectionModel()
  {
    return m_SelectionModel;
  }

  public String getMultiSelectDisplayDelimiter()
  {
    return m_MultiSelectDisplayDelimiter;
  }

  public Map<Serializable, Value> getValues()
  {
    return m_Values;
  }

  FormManagerImpl.LovTreeValueHandler getLovTreeValueHandler()
  {
    return m_LovTreeValueHandler;
  }

  private boolean isMultiSelect()
  {
    // Both multi-select models are treated the same for splitting and joining.
    return m_SelectionModel == SelectionModel.MULTI_SELECT || m_SelectionModel == SelectionModel.MULTI_SELECT_COMBO;
  }

  public ArrayList<Value> toValues(Serializable fieldValue)
  {
    return toValues(fieldValue, false);
  }

  /** The values of the field's value; with onlyListed, values not in the list are left out, else they stand as values of their own. */
  ArrayList<Value> toValues(Serializable fieldValue, boolean onlyListed)
  {
    ArrayList<Value> values = new ArrayList<Value>();
    if (fieldValue == null)
    {
      return values;
    }
    ArrayList<Serializable> storedValues = new ArrayList<Serializable>();
    // A non-String value in a multi-select list, or any value in a single-select list, is looked
    // up whole.
    if (isMultiSelect() && fieldValue instanceof String)
    {
      // The delimiter is trimmed unless it is all whitespace: ", " splits on "," and a lone " "
      // stays " ". Pattern.quote makes characters such as "|" literal.
      String delimiter = m_MultiSelectStorageDelimiter.trim().isEmpty() ? m_MultiSelectStorageDelimiter : m_MultiSelectStorageDelimiter.trim();
      for (String part : ((String)fieldValue).split(java.util.regex.Pattern.quote(delimiter)))
      {
        // Parts are trimmed and empty ones dropped, so padding delimiters give no empty values:
        // with delimiter ",", the string ",a, b," gives a and b.
        if (!part.trim().isEmpty())
        {
          storedValues.add(part.trim());
        }
      }
    }
    else
    {
      storedValues.add(fieldValue);
    }
    for (Serializable storedValue : storedValues)
    {
      // Lookup is by the trimmed part; a map key of another type, such as an Integer, never
      // matches a String part.
      Value value = m_Values.get(storedValue);
      if (value == null && !onlyListed)
      {
        // An unlisted value becomes a selectable value whose descriptions are its own text, with
        // no children, level or tree handler.
        value = new ValueImpl(true, storedValue, String.valueOf(storedValue), String.valueOf(storedValue), null, null, null);
      }
      if (value != null)
      {
        values.add(value);
      }
    }
    return values;
  }

  public Serializable toFieldValue(ArrayList<Value> values)
  {
    if (values == null || values.isEmpty())
    {
      return null;
    }
    if (!isMultiSelect())
    {
      // Single select keeps only the first value; the rest are ignored.
      return values.get(0).getStoredValue();
    }
    StringBuilder sb = new StringBuilder();
    for (Value value : values)
    {
      if (sb.length() > 0)
      {
        // Joins with the untrimmed delimiter, unlike the split in toValues.
        sb.append(m_MultiSelectStorageDelimiter);
      }
      sb.append(value.getStoredValue());
    }
    // With padding, values a and b and delimiter "," give ",a,b,", which toValues reads back as a
    // and b.
    return m_IsStorageDelimiterAtStartAndEnd
      ? m_MultiSelectStorageDelimiter + sb + m_MultiSelectStorageDelimiter : sb.toString();
  }
}
