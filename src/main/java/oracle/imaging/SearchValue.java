/*
 * A value of a search condition or parameter, with the type it is read as.
 */
package oracle.imaging;

import java.io.Serializable;

public class SearchValue implements Serializable
{
  private static final long serialVersionUID = 1L;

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

  public Type getSearchValueType()
  {
    return searchValueType;
  }

  public Object getValue()
  {
    return value;
  }
}
