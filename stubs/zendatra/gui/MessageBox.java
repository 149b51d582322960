/*
 * Stand-in of the host server core's desktop toolkit: message boxes. Flags 1 give an OK box, 4 a
 * yes/no question; the answer is 1 for OK, 2 for yes, 3 for no. An encoded message (!key,args)
 * is shown localized. Without a display the box is
 * printed and answered with its default button (OK, yes).
 */
package zendatra.gui;

import java.awt.Component;
import javax.swing.JOptionPane;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;

public class MessageBox
{
  public static int doMessage(AppFrameHelper sys, String msg, int flags)
  {
    return doMessage(sys, (sys == null) ? "" : sys.m_title, msg, flags);
  }

  public static int doMessage(AppFrameHelper sys, String title, String msg, int flags)
  {
    boolean question = (flags & 4) != 0;
    msg = AppFrameHelper.localize(msg);
    title = AppFrameHelper.localize(title);
    if (ContainerHelper.isHeadless())
    {
      System.out.println("[" + title + "] " + msg + (question ? " (Yes/No: Yes)" : ""));
      return question ? 2 : 1;
    }
    Component owner = (sys == null || sys.m_appFrame == null) ? null : sys.m_mainPanel;
    if (!question)
    {
      JOptionPane.showMessageDialog(owner, msg, title, JOptionPane.INFORMATION_MESSAGE);
      return 1;
    }
    return (JOptionPane.showConfirmDialog(owner, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) ? 2 : 3;
  }

  public static void reportError(AppFrameHelper sys, Exception e)
  {
    doMessage(sys, LocaleResources.localizeMessage(ServiceException.getFullErrorMessage(e), null), 1);
  }
}
