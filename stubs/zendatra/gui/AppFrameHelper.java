/*
 * Stand-in of the host server core's desktop toolkit: the helper of an application's main frame:
 * the frame's panel and settings, its execution context, its status line (printed without a
 * display) and the handler asked before the frame closes. One made without a frame owns the
 * dialogs of errors reported outside any frame.
 */
package zendatra.gui;

import java.util.Properties;
import javax.swing.JLabel;
import javax.swing.JPanel;
import zendatra.apps.shared.MainFrame;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleResources;
import zendatra.util.IdcMessage;

public class AppFrameHelper extends ContainerHelper
{
  public MainFrame m_appFrame;
  public PromptHandler m_isCloseAllowedCallback;
  public String m_title = "";
  public JLabel m_statusBar = new JLabel(" ");
  protected ExecutionContext m_cxt = new ExecutionContextAdaptor();

  /** Joins the frame: its settings and title; its components go on the panel given, else on a new one. */
  public void attachToAppFrame(MainFrame frame, Properties props, JPanel mainPanel, IdcMessage title)
  {
    m_appFrame = frame;
    m_cxt = frame.m_cxt;
    m_props = (props == null) ? m_props : props;
    m_mainPanel = (mainPanel == null) ? new JPanel() : mainPanel;
    m_title = LocaleResources.localizeMessage(null, title, m_cxt);
  }

  public ExecutionContext getExecutionContext()
  {
    return m_cxt;
  }

  /** An encoded message (!key,args) as its text; other text as it is. */
  public static String localize(String msg)
  {
    return (msg != null && msg.startsWith("!")) ? LocaleResources.localizeMessage(msg, null) : msg;
  }

  public void displayStatus(String msg)
  {
    msg = localize(msg);
    m_statusBar.setText(msg);
    if (isHeadless())
    {
      System.out.println("status: " + msg);
    }
  }
}
