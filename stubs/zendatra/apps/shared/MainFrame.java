/*
 * Stand-in of the host server core's desktop toolkit: an application's main window, its panel
 * (m_appHelper.m_mainPanel), menu bar and status line. With a display it is a Swing frame that
 * asks the helper's close handler (2: close) before it closes. Without one (java.awt.headless)
 * showing it prints the window, then presses the buttons and menu items that standard input
 * names, a line each, until the input ends.
 */
package zendatra.apps.shared;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.ContainerHelper;
import zendatra.gui.MessageBox;
import zendatra.util.IdcMessage;

public class MainFrame
{
  public AppFrameHelper m_appHelper;
  public ExecutionContext m_cxt = new ExecutionContextAdaptor();
  /** The Swing frame; none without a display. */
  public JFrame m_window;
  protected JMenuBar m_menuBar = new JMenuBar();

  /** What AppLauncher.launch starts the application's frame with. */
  public void startUp(String title, boolean exitOnClose) throws ServiceException
  {
  }

  public void init(IdcMessage title, boolean exitOnClose) throws ServiceException
  {
    m_appHelper = new AppFrameHelper();
    m_appHelper.attachToAppFrame(this, null, null, title);
    if (ContainerHelper.isHeadless())
    {
      return;
    }
    m_window = new JFrame(m_appHelper.m_title);
    m_window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    m_window.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        if (m_appHelper.m_isCloseAllowedCallback == null || m_appHelper.m_isCloseAllowedCallback.prompt() == 2)
        {
          dispose();
          if (exitOnClose)
          {
            System.exit(0);
          }
        }
      }
    });
  }

  public void setJMenuBar(JMenuBar menuBar)
  {
    m_menuBar = menuBar;
    if (m_window != null)
    {
      m_window.setJMenuBar(menuBar);
    }
  }

  public void pack()
  {
    if (m_window != null)
    {
      m_window.getContentPane().removeAll();
      m_window.getContentPane().add(m_appHelper.m_mainPanel, BorderLayout.CENTER);
      m_window.getContentPane().add(m_appHelper.m_statusBar, BorderLayout.SOUTH);
      m_window.pack();
    }
  }

  public void setVisible(boolean visible)
  {
    if (m_window != null)
    {
      m_window.setVisible(visible);
      return;
    }
    if (!visible)
    {
      return;
    }
    List<String> lines = new ArrayList<>();
    for (int i = 0; i < m_menuBar.getMenuCount(); i++)
    {
      JMenu menu = m_menuBar.getMenu(i);
      List<String> items = new ArrayList<>();
      ContainerHelper.describe(menu.getPopupMenu(), items);
      lines.add(menu.getText() + ": " + String.join(" ", items));
    }
    ContainerHelper.describe(m_appHelper.m_mainPanel, lines);
    System.out.println("== " + m_appHelper.m_title + " ==");
    lines.forEach(System.out::println);
    for (String line = ContainerHelper.readInput(); line != null; line = ContainerHelper.readInput())
    {
      AbstractButton button = ContainerHelper.findButton(m_appHelper.m_mainPanel, line);
      for (int i = 0; button == null && i < m_menuBar.getMenuCount(); i++)
      {
        button = ContainerHelper.findButton(m_menuBar.getMenu(i), line);
      }
      if (button == null)
      {
        System.out.println("no button or menu item: " + line);
        continue;
      }
      button.doClick();
    }
  }

  public void dispose()
  {
    if (m_window != null)
    {
      m_window.dispose();
    }
  }

  public void reportError(Exception e)
  {
    MessageBox.reportError(m_appHelper, e);
  }

  public void reportError(Exception e, IdcMessage msg)
  {
    MessageBox.doMessage(m_appHelper, LocaleResources.localizeMessage(null, msg, m_cxt) + " "
      + LocaleResources.localizeMessage(ServiceException.getFullErrorMessage(e), m_cxt), 1);
  }
}
