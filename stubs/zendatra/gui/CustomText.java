/* Stand-in of the host server core's desktop toolkit: read-only text wrapped at the given number of columns. */
package zendatra.gui;

import javax.swing.JTextArea;

public class CustomText extends JTextArea
{
  public CustomText(String text, int columns, int rows)
  {
    super(text, rows, columns);
    setEditable(false);
    setLineWrap(true);
    setWrapStyleWord(true);
  }
}
