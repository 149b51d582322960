/*
 * Stand-in of the host server core's desktop toolkit: builds a container's components on a grid
 * bag and exchanges the values of its named components with its settings (m_props): a check box
 * holds 1 or 0, a text field its text. Without a display (java.awt.headless) windows print
 * themselves and the user's actions come from standard input, a line each (readInput).
 */
package zendatra.gui;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;
import zendatra.common.LocaleResources;

public class ContainerHelper
{
  public JPanel m_mainPanel;
  public GridBagHelper m_gridHelper = new GridBagHelper();
  public Properties m_props = new Properties();
  protected AppFrameHelper m_systemInterface;
  /** The named components whose values are exchanged, in the order they were added. */
  protected Map<String, Component> m_exchange = new LinkedHashMap<>();

  public void attachToContainer(Container container, AppFrameHelper sys, Properties props)
  {
    m_systemInterface = sys;
    if (props != null)
    {
      m_props = props;
    }
    m_gridHelper.useGridBag(container);
  }

  /** Gives the panel a grid bag whose components fill their cells as given (GridBagConstraints.NONE, BOTH, ...). */
  public void makePanelGridBag(JPanel panel, int fill)
  {
    m_gridHelper.useGridBag(panel);
    m_gridHelper.m_gc.fill = fill;
  }

  public void addComponent(Container container, Component comp)
  {
    container.add(comp, m_gridHelper.m_gc.clone());
  }

  public void addLastComponentInRow(Container container, Component comp)
  {
    m_gridHelper.prepareAddLastRowElement();
    addComponent(container, comp);
  }

  public void addExchangeComponent(Container container, Component comp, String name)
  {
    addComponent(container, comp);
    m_exchange.put(name, comp);
  }

  /** A file's path: a text field of the given width and a button that picks the file. */
  public void addFilePathComponent(Container container, int columns, String browseLabel, String name)
  {
    JTextField field = new JTextField(columns);
    addExchangeComponent(container, field, name);
    JButton browse = new JButton(browseLabel);
    browse.addActionListener(e -> {
      JFileChooser chooser = new JFileChooser(field.getText());
      if (chooser.showSaveDialog(container) == JFileChooser.APPROVE_OPTION)
      {
        field.setText(chooser.getSelectedFile().getPath());
      }
    });
    addLastComponentInRow(container, browse);
  }

  /** Puts the settings' values into the named components; a setting that is missing leaves its component as it is. */
  public void loadComponentValues()
  {
    for (Map.Entry<String, Component> entry : m_exchange.entrySet())
    {
      String value = m_props.getProperty(entry.getKey());
      if (value != null)
      {
        setComponentValue(entry.getValue(), value);
      }
    }
  }

  /** Takes the named components' values into the settings once each is valid; false, after telling the user why, when one is not. */
  public boolean retrieveComponentValues()
  {
    for (Map.Entry<String, Component> entry : m_exchange.entrySet())
    {
      Component comp = entry.getValue();
      String value = (comp instanceof AbstractButton) ? (((AbstractButton) comp).isSelected() ? "1" : "0")
        : ((JTextComponent) comp).getText();
      DynamicComponentExchange exchange = new DynamicComponentExchange(entry.getKey(), value, comp);
      if (!validateComponentValue(exchange))
      {
        MessageBox.doMessage(m_systemInterface, LocaleResources.localizeMessage(String.valueOf(exchange.m_errorMessage), null), 1);
        return false;
      }
      m_props.put(exchange.m_compName, exchange.m_compValue);
    }
    return true;
  }

  public boolean validateComponentValue(DynamicComponentExchange exchange)
  {
    return true;
  }

  static void setComponentValue(Component comp, String value)
  {
    if (comp instanceof AbstractButton)
    {
      ((AbstractButton) comp).setSelected(value.equals("1"));
    }
    else
    {
      ((JTextComponent) comp).setText(value);
    }
  }

  // ---- without a display

  public static boolean isHeadless()
  {
    return java.awt.GraphicsEnvironment.isHeadless();
  }

  protected static InputStream m_inputStream;
  protected static BufferedReader m_input;

  /** The user's next line of standard input, trimmed; null at its end. */
  public static synchronized String readInput()
  {
    if (m_inputStream != System.in)
    {
      m_inputStream = System.in;
      m_input = new BufferedReader(new InputStreamReader(System.in));
    }
    try
    {
      String line = m_input.readLine();
      return (line == null) ? null : line.trim();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** The lines a window shows: labels, buttons ([text], a check box (x) or ( )), texts and the rows of tables. */
  public static void describe(Component comp, List<String> lines)
  {
    if (comp instanceof JToggleButton)
    {
      lines.add("(" + (((JToggleButton) comp).isSelected() ? "x" : " ") + ") " + ((JToggleButton) comp).getText());
    }
    else if (comp instanceof AbstractButton)
    {
      lines.add("[" + ((AbstractButton) comp).getText() + "]" + (comp.isEnabled() ? "" : " (disabled)"));
    }
    else if (comp instanceof JLabel)
    {
      lines.add(((JLabel) comp).getText());
    }
    else if (comp instanceof JTextComponent)
    {
      lines.add(((JTextComponent) comp).getText());
    }
    else if (comp instanceof JTable)
    {
      JTable table = (JTable) comp;
      for (int row = -1; row < table.getRowCount(); row++)
      {
        StringBuilder line = new StringBuilder();
        for (int col = 0; col < table.getColumnCount(); col++)
        {
          line.append(col == 0 ? "" : "\t").append(row < 0 ? table.getColumnName(col) : table.getValueAt(row, col));
        }
        lines.add(line.toString());
      }
    }
    else if (comp instanceof javax.swing.JScrollPane)
    {
      describe(((javax.swing.JScrollPane) comp).getViewport().getView(), lines);
    }
    else if (comp instanceof Container)
    {
      for (Component child : ((Container) comp).getComponents())
      {
        describe(child, lines);
      }
    }
  }

  /** The enabled button of the container, or of its menu, whose text or command is given. */
  public static AbstractButton findButton(Component comp, String text)
  {
    if (comp instanceof AbstractButton && comp.isEnabled()
      && (text.equals(((AbstractButton) comp).getText()) || text.equals(((AbstractButton) comp).getActionCommand())))
    {
      return (AbstractButton) comp;
    }
    Component[] children = (comp instanceof javax.swing.JMenu) ? ((javax.swing.JMenu) comp).getMenuComponents()
      : (comp instanceof Container) ? ((Container) comp).getComponents() : new Component[0];
    for (Component child : children)
    {
      AbstractButton button = findButton(child, text);
      if (button != null)
      {
        return button;
      }
    }
    return null;
  }
}
