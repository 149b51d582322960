/*
 * Stand-in of the host server core's desktop toolkit: a dialog with OK, Cancel and command
 * buttons below its panel. prompt loads the named components from the settings, shows the dialog
 * and answers 1 when OK closed it (its callback agreeing), else 0. Without a display the dialog is
 * printed with its fields (name=value) and read from standard input a line at a time: name=value
 * sets a field, a button's text presses it, an empty line or the end of the input is OK.
 */
package zendatra.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

public class DialogHelper extends ContainerHelper
{
  public DialogCallback m_okCallback;
  public String m_title;
  protected boolean m_isModal;
  protected JPanel m_buttonPanel = new JPanel();
  protected JDialog m_dialog;
  protected int m_result;

  public DialogHelper(AppFrameHelper sys, String title, boolean isModal)
  {
    m_systemInterface = sys;
    m_title = title;
    m_isModal = isModal;
    m_mainPanel = new JPanel();
  }

  /** OK (with its callback) and Cancel; the panel's components fill their cells as given. The last two (help) are not offered here. */
  public JPanel initStandard(DialogCallback okCallback, ActionListener cancelListener, int fill, boolean hasHelp, String helpPage)
  {
    addOK(okCallback);
    addCommandButton("Cancel", e -> {
      if (cancelListener != null)
      {
        cancelListener.actionPerformed(e);
      }
      close(0);
    });
    makePanelGridBag(m_mainPanel, fill);
    return m_mainPanel;
  }

  public void addOK(DialogCallback okCallback)
  {
    m_okCallback = okCallback;
    addCommandButton("OK", e -> {
      if (m_okCallback == null || m_okCallback.handleDialogEvent(e))
      {
        close(1);
      }
    });
  }

  public void addCommandButton(String label, ActionListener listener)
  {
    JButton button = new JButton(label);
    button.addActionListener(listener);
    m_buttonPanel.add(button);
  }

  public int prompt()
  {
    loadComponentValues();
    show();
    return m_result;
  }

  public void show()
  {
    m_result = -1;
    if (isHeadless())
    {
      showText();
      return;
    }
    m_dialog = new JDialog((m_systemInterface == null || m_systemInterface.m_appFrame == null) ? null
      : m_systemInterface.m_appFrame.m_window, m_title, m_isModal);
    m_dialog.getContentPane().add(m_mainPanel, BorderLayout.CENTER);
    m_dialog.getContentPane().add(m_buttonPanel, BorderLayout.SOUTH);
    m_dialog.pack();
    m_dialog.setVisible(true);
  }

  protected void close(int result)
  {
    m_result = result;
    if (m_dialog != null)
    {
      m_dialog.dispose();
    }
  }

  protected void showText()
  {
    List<String> lines = new ArrayList<>();
    describe(m_mainPanel, lines);
    System.out.println("[" + m_title + "]");
    lines.forEach(line -> System.out.println("  " + line));
    for (Map.Entry<String, java.awt.Component> field : m_exchange.entrySet())
    {
      java.awt.Component comp = field.getValue();
      System.out.println("  " + field.getKey() + "=" + ((comp instanceof AbstractButton)
        ? (((AbstractButton) comp).isSelected() ? "1" : "0") : ((JTextComponent) comp).getText()));
    }
    describe(m_buttonPanel, lines = new ArrayList<>());
    System.out.println("  " + String.join(" ", lines));
    boolean ended = false;
    while (m_result < 0)
    {
      String line = ended ? null : readInput();
      int eq = (line == null) ? -1 : line.indexOf('=');
      if (eq > 0 && m_exchange.containsKey(line.substring(0, eq)))
      {
        setComponentValue(m_exchange.get(line.substring(0, eq)), line.substring(eq + 1));
        continue;
      }
      AbstractButton button = findButton(m_buttonPanel, (line == null || line.isEmpty()) ? "OK" : line);
      if (button == null || ended)
      {
        System.out.println(ended ? "  (closed)" : "  no field or button: " + line);
        m_result = ended ? 0 : -1;
        continue;
      }
      ended = (line == null);
      button.doClick();
    }
  }
}
