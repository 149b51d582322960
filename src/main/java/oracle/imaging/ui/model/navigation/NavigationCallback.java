/*
 * An action of the navigation pane run through SafeNavigationCallback: the outcome it gives.
 */
package oracle.imaging.ui.model.navigation;

import javax.faces.event.ActionEvent;

public interface NavigationCallback
{
    String processCallback(ActionEvent actionEvent);
}
