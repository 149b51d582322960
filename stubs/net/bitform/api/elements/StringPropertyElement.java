/* Stand-in of the document scrubbing library: a document property with a short text value. */
package net.bitform.api.elements;

public class StringPropertyElement
{
  public String name;
  public String value;

  public StringPropertyElement(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
}
