/*
 * Supplies the English texts of two pin errors by key, each with one argument filled into its {0}
 * placeholder.
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of pinned items. */
public class PinningBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    return new Object[][] {
      { "ACTIVATE_PIN_ERROR_MESSAGE", "Activate pin error message: {0}" },
      { "INVALID_PIN_MESSAGE", "Invalid pin message: {0}" },
    };
  }
}
