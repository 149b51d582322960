/* Stand-in of the PDF library (not used here: its licence): an RGB colour. */
package com.itextpdf.kernel.colors;

public class DeviceRgb extends Color
{
  public DeviceRgb(java.awt.Color color)
  {
    super(color);
  }
}
