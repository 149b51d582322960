/*
 * A value of a field type, such as an item of a pick list; it reads as its value's text.
 */
package oracle.imaging;

import java.io.Serializable;

public class TypedValue implements Serializable
{
  private static final long serialVersionUID = 1L;

  private FieldType type;
  private Object value;

  public TypedValue()
  {
  }

  public TypedValue(FieldType type, Object value)
  {
    this.type = type;
    this.value = value;
  }

  public FieldType getType()
  {
    return type;
  }

  public Object getValue()
  {
    return value;
  }

  /** The field type a value is of: a date, a decimal, a whole number, else text. */
  public static FieldType typeOfValue(Object value)
  {
    if (value instanceof java.sql.Timestamp)
    {
      return FieldType.DATETIME;
    }
    if (value instanceof java.util.Date)
    {
      return FieldType.DATE;
    }
    if (value instanceof java.math.BigDecimal)
    {
      return FieldType.DECIMAL;
    }
    if (value instanceof Number)
    {
      return FieldType.NUMBER;
    }
    return FieldType.TEXT;
  }

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
