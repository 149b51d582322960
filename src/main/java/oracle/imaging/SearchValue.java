/*
 * A value of a search condition or parameter, with the type it is read as.
 */
package oracle.imaging;

import java.io.Serializable;

public class SearchValue implements Serializable
{
  private static final long serialVersionUID = 1L;

  @javax.xml.bind.annotation.XmlType(name = "searchValueType")
  public static enum Type
  {
    TEXT, NUMBER, DECIMAL, DATE, DATETIME, RELATIVEDATE, RELATIVEDATETIME, CURRENTUSER
  }

  private Type searchValueType;
  private Object value;

  public SearchValue()
  {
  }

  public SearchValue(Type searchValueType, Object value)
  {
    this.searchValueType = searchValueType;
    this.value = value;
  }

  /** A copy of the value given. */
  public SearchValue(SearchValue searchValue)
  {
    this(searchValue.getSearchValueType(), searchValue.getValue());
  }

  /** The typed value as a search value of the same type. */
  public SearchValue(TypedValue typedValue)
  {
    this(Type.valueOf(typedValue.getType().name()), typedValue.getValue());
  }

  public Type getSearchValueType()
  {
    return searchValueType;
  }

  public void setSearchValueType(Type searchValueType)
  {
    this.searchValueType = searchValueType;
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
  public String getStringValue()
  {
    return (value == null) ? null : value.toString();
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof SearchValue && searchValueType == ((SearchValue) o).searchValueType
      && java.util.Objects.equals(value, ((SearchValue) o).value);
  }

  @Override
  public int hashCode()
  {
    return java.util.Objects.hash(searchValueType, value);
  }
}
