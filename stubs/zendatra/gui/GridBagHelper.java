/* Stand-in of the host server core's desktop toolkit: lays a container's components out on a grid bag, a row at a time. */
package zendatra.gui;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import javax.swing.JLabel;

public class GridBagHelper
{
  /** The constraints the next component is added with. */
  public GridBagConstraints m_gc = new GridBagConstraints();

  /** Gives the container a grid bag and starts the constraints afresh. */
  public void useGridBag(Container container)
  {
    container.setLayout(new GridBagLayout());
    m_gc = new GridBagConstraints();
  }

  /** The next component takes one cell of the row. */
  public void prepareAddRowElement(int anchor)
  {
    m_gc.gridwidth = 1;
    m_gc.anchor = anchor;
  }

  /** The next component ends its row. */
  public void prepareAddLastRowElement(int anchor)
  {
    m_gc.gridwidth = GridBagConstraints.REMAINDER;
    m_gc.anchor = anchor;
  }

  public void prepareAddLastRowElement()
  {
    prepareAddLastRowElement(m_gc.anchor);
  }

  /** Ends the row with an empty cell. */
  public void addEmptyRowElement(Container container)
  {
    prepareAddLastRowElement();
    container.add(new JLabel(""), m_gc.clone());
  }
}
