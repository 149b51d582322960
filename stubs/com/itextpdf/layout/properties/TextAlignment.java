/* Stand-in of the PDF library (not used here: its licence): a text's horizontal alignment. */
package com.itextpdf.layout.properties;

public enum TextAlignment
{
  LEFT, CENTER, RIGHT, JUSTIFIED
}
