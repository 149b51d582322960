/* Stand-in of the PDF library (not used here: its licence): the named colours. */
package com.itextpdf.kernel.colors;

public class ColorConstants
{
  public static final Color BLACK = new DeviceRgb(java.awt.Color.BLACK);
  public static final Color BLUE = new DeviceRgb(java.awt.Color.BLUE);
  public static final Color CYAN = new DeviceRgb(java.awt.Color.CYAN);
  public static final Color DARK_GRAY = new DeviceRgb(java.awt.Color.DARK_GRAY);
  public static final Color GRAY = new DeviceRgb(java.awt.Color.GRAY);
  public static final Color GREEN = new DeviceRgb(java.awt.Color.GREEN);
  public static final Color LIGHT_GRAY = new DeviceRgb(java.awt.Color.LIGHT_GRAY);
  public static final Color MAGENTA = new DeviceRgb(java.awt.Color.MAGENTA);
  public static final Color ORANGE = new DeviceRgb(java.awt.Color.ORANGE);
  public static final Color PINK = new DeviceRgb(java.awt.Color.PINK);
  public static final Color RED = new DeviceRgb(java.awt.Color.RED);
  public static final Color WHITE = new DeviceRgb(java.awt.Color.WHITE);
  public static final Color YELLOW = new DeviceRgb(java.awt.Color.YELLOW);
}
