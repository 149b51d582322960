/*
 * A bean that a menu item's popup dialog is prepared by: its content is reset, then it is given the
 * dialog's parameters.
 */
package oracle.imaging.ui.model.menu;

import java.util.Map;

public interface DialogInitializer
{
    void initializeDialogContent();

    void provideDialogParameter(Map<String, String> params);
}
