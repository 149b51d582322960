/*
 * A field of a form. A value set on a field that others depend on refills their lists of values
 * (the form's FieldValueChangeHandler). Its search condition is its operator's pattern (%F the
 * field's name, %V its value as a literal), or a match, or a range for between.
 */
package oracle.wcc.adf.model.form.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.wcc.adf.model.WccServiceInvoker;
import oracle.wcc.adf.model.form.Field;
import oracle.wcc.adf.model.form.ListOfValues;
import oracle.wcc.adf.model.util.UqlExpressionBuilder;

/**
 * A form field that holds a value, an optional second value for ranges, an operator and the fields
 * that depend on it. The value feeds the search condition (getUqlExpression) and the saved-query
 * record (toJson), and isDirty compares it with the value the field was built with.
 */
public final class FieldImpl extends ItemImpl implements Field
{
  /** A search operator: its name, label and the pattern of its condition. */
  public static final class OperatorImpl implements Operator
  {
    private final String m_Name;
    private final String m_Label;
    private final String m_UqlExpressionPattern;

    public OperatorImpl(String name, String label, String uqlExpressionPattern)
    {
      m_Name = name;
      m_Label = label;
      m_UqlExpressionPattern = uqlExpressionPattern;
    }

    public String getName()
    {
      return m_Name;
    }

    public String getLabel()
    {
      return m_Label;
    }

    /**
     * Builds the condition in one of three ways. A non-null pattern wins: %F is replaced by the
     * field's name, then %V by its quoted value, so "%F = %V" on field xTitle gives xTitle =
     * followed by the quoted value. Otherwise the name "between" gives a range, and any other name
     * gives a match.
     */
    public String getUqlExpression(Field field)
    {
      String name = field.getName();
      String value = UqlExpressionBuilder.quoteLiteral(WccServiceInvoker.toRidcString(field.getValue()));
      if (m_UqlExpressionPattern != null)
      {
        return m_UqlExpressionPattern.replace("%F", name).replace("%V", value);
      }
      // Each bound is added only when present. Value 10 and second value 20 give "name >= q10
      // <AND> name <= q20", where q is the quoted literal. Only the second value gives just the
      // upper bound, and neither gives an empty string, which FormImpl skips.
      if ("between".equals(m_Name))
      {
        StringBuilder sb = new StringBuilder();
        // An empty-string value counts as no lower bound, while the second value is tested only
        // for null.
        if (field.getValue() != null && !"".equals(field.getValue()))
        {
          sb.append(name).append(" >= ").append(value);
        }
        if (field.getSecondaryValue() != null)
        {
          sb.append(sb.length() > 0 ? " <AND> " : "").append(name).append(" <= ")
            .append(UqlExpressionBuilder.quoteLiteral(WccServiceInvoker.toRidcString(field.getSecondaryValue())));
        }
        return sb.toString();
      }
      // Reached for operators with neither a pattern nor the name "between", including the
      // "equals" operator that getUqlExpression builds when none is set.
      return name + " <matches> " + value;
    }
  }

  private final Type m_Type;
  private final int m_Length;
  private final int m_Scale;
  private final int m_Columns;
  private final int m_Rows;
  private boolean m_IsHidden;
  private final boolean m_IsReadOnly;
  private final boolean m_IsRequired;
  private final ArrayList<Operator> m_AvailableOperators;
  private final ListOfValues m_ListOfValues;
  private boolean m_IsSelected;
  private Operator m_Operator;
  private String m_DisplayValue;
  private Serializable m_Value;
  /** The value the field was made with, to tell whether it was changed. */
  private final Serializable m_InitialValue;
  private Serializable m_SecondaryValue;
  /**
   * getDependentFields returns this list itself, not a copy, so callers add to it there; setValue
   * notifies the form's handler only while the list is non-empty.
   */
  private final ArrayList<Field> m_DependentFields = new ArrayList<Field>();

  FieldImpl(FormImpl form, int order, String name, String label, Type type, int length, int scale, int columns, int rows,
    boolean hidden, boolean readOnly, boolean required, ArrayList<Operator> availableOperators, ListOfValues listOfValues,
    boolean selected, Operator operator, String displayValue, Serializable value, Serializable secondaryValue)
  {
    super(form, order, name, label);
    m_Type = type;
    m_Length = length;
    m_Scale = scale;
    m_Columns = columns;
    m_Rows = rows;
    m_IsHidden = hidden;
    m_IsReadOnly = readOnly;
    m_IsRequired = required;
    m_AvailableOperators = availableOperators;
    m_ListOfValues = listOfValues;
    m_IsSelected = selected;
    m_Operator = operator;
    m_DisplayValue = displayValue;
    m_Value = value;
    // Value and initial value start as the same reference, so isDirty is false until setValue
    // stores a different value.
    m_InitialValue = value;
    m_SecondaryValue = secondaryValue;
  }

  public Type getType()
  {
    return m_Type;
  }

  public int getLength()
  {
    return m_Length;
  }

  public int getScale()
  {
    return m_Scale;
  }

  public int getColumns()
  {
    return m_Columns;
  }

  public int getRows()
  {
    return m_Rows;
  }

  public boolean isHidden()
  {
    return m_IsHidden;
  }

  public void setHidden(boolean hidden)
  {
    m_IsHidden = hidden;
  }

  public boolean isReadOnly()
  {
    return m_IsReadOnly;
  }

  public boolean isRequired()
  {
    return m_IsRequired;
  }

  public boolean isSelected()
  {
    return m_IsSelected;
  }

  public List<Operator> getAvailableOperators()
  {
    // Returns the list passed to the constructor, not a copy.
    return m_AvailableOperators;
  }

  public Operator getOperator()
  {
    return m_Operator;
  }

  public void setOperator(Operator operator)
  {
    m_Operator = operator;
  }

  public ListOfValues getListOfValues()
  {
    return m_ListOfValues;
  }

  public String getDisplayValue()
  {
    return m_DisplayValue;
  }

  public Serializable getValue()
  {
    return m_Value;
  }

  /** Sets the value; the lists of the fields that depend on it are filled anew and their values cleared. */
  public void setValue(Serializable value)
  {
    m_Value = value;
    // Clears the display text so it does not show the old value's text after the value changes.
    m_DisplayValue = null;
    // Skips the form's handler when no field depends on this one; the cast holds because the
    // constructor takes a FormImpl.
    if (!m_DependentFields.isEmpty())
    {
      ((FormImpl)getForm()).getFieldValueChangeHandler().handleFieldValueChange(this, true);
    }
  }

  public Serializable getSecondaryValue()
  {
    return m_SecondaryValue;
  }

  public void setSecondaryValue(Serializable value)
  {
    m_SecondaryValue = value;
  }

  public List<Field> getDependentFields()
  {
    return m_DependentFields;
  }

  @Override
  JsonItemImpl toJson()
  {
    // Keeps only the values, turned into strings by toRidcString, and the operator's name; a null
    // stays null rather than being converted.
    return new JsonItemImpl(m_Value == null ? null : WccServiceInvoker.toRidcString(m_Value),
      m_SecondaryValue == null ? null : WccServiceInvoker.toRidcString(m_SecondaryValue),
      m_Operator == null ? null : m_Operator.getName());
  }

  @Override
  String getUqlExpression()
  {
    // Gives no condition when there is neither a non-empty value nor a second value; a second
    // value alone still gives one, such as an upper bound for between.
    if ((m_Value == null || "".equals(m_Value)) && m_SecondaryValue == null)
    {
      return null;
    }
    // With no operator set, a new operator named "equals" without a pattern is used; since it is
    // not "between", it produces "name <matches> value".
    return m_Operator == null ? new OperatorImpl("equals", null, null).getUqlExpression(this) : m_Operator.getUqlExpression(this);
  }

  /** Whether the value differs from the one the field was made with. */
  boolean isDirty()
  {
    // Compares null-safely: null against an initial null is clean, and null against anything else
    // is dirty; otherwise equals decides, so setting "a" back on a field made with "a" leaves it
    // clean.
    return m_Value == null ? m_InitialValue != null : !m_Value.equals(m_InitialValue);
  }
}
