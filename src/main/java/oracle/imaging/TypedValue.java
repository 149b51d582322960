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

  /** A value of the field type its class gives (typeOfValue). */
  public TypedValue(Object value)
  {
    this(typeOfValue(value), value);
  }

  public FieldType getType()
  {
    return type;
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  /** The value as text; null for none. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public String getStringValue()
  {
    return (value == null) ? null : value.toString();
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
    if (value instanceof java.math.BigDecimal || value instanceof Double || value instanceof Float)
    {
      return FieldType.DECIMAL;
    }
    if (value instanceof Number)
    {
      return FieldType.NUMBER;
    }
    return FieldType.TEXT;
  }

  /** The text given as a value of the field type: a whole number, a decimal, a date (yyyy-mm-dd), a date and time, else text. */
  public static Object convertToTypedValue(String text, FieldType type)
  {
    switch (type)
    {
      case NUMBER:
        return Long.valueOf(text);
      case DECIMAL:
        return new java.math.BigDecimal(text);
      case DATE:
        return java.sql.Date.valueOf(text);
      case DATETIME:
        return java.sql.Timestamp.valueOf(text);
      default:
        return text;
    }
  }

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
