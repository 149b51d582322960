/* Stand-in of the host server core's desktop toolkit: a panel of an application, with the frame's helper and its own. */
package zendatra.apps.shared;

import javax.swing.JPanel;
import zendatra.gui.AppFrameHelper;
import zendatra.gui.ContainerHelper;

public class BasePanel extends JPanel
{
  public AppFrameHelper m_systemInterface;
  public ContainerHelper m_helper;
}
