/* Stand-in of the document scrubbing library: a document property whose text comes as text elements. */
package net.bitform.api.elements;

public class TextPropertyElement
{
  public String name;

  public TextPropertyElement(String name)
  {
    this.name = name;
  }
}
