package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the metadata forms. */
public class DynamicFormBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    return new Object[][] {
      { "REQUIRED_FIELD_MISSING", "Required field missing: {0}" },
      { "NO_SELECTION_LABEL", "No selection label" },
    };
  }
}
