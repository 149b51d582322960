/* Stand-in of the host server core's desktop toolkit: the fonts of the styles (1 plain, 4 bold; others plain). */
package zendatra.gui;

import java.awt.Font;
import javax.swing.JComponent;

public class GuiStyles
{
  public static void setCustomStyle(JComponent comp, int style)
  {
    Font font = comp.getFont();
    if (font != null)
    {
      comp.setFont(font.deriveFont(style == 4 ? Font.BOLD : Font.PLAIN));
    }
  }
}
