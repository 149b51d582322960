/* Stand-in of the PDF library (not used here: its licence): a text's vertical alignment. */
package com.itextpdf.layout.properties;

public enum VerticalAlignment
{
  TOP, MIDDLE, BOTTOM
}
