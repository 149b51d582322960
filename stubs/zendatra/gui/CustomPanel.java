/* Stand-in of the host server core's desktop toolkit: a plain panel. */
package zendatra.gui;

import javax.swing.JPanel;

public class CustomPanel extends JPanel
{
}
