/* Stand-in of the host server core's desktop toolkit: what a dialog's button runs; true lets the dialog close. */
package zendatra.gui;

import java.awt.event.ActionEvent;

public interface DialogCallback
{
  boolean handleDialogEvent(ActionEvent e);
}
