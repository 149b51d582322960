/* The labels of a revision's status (dStatus), English. */
package oracle.wcc.adf.model.resource;

import java.util.ListResourceBundle;

/**
 * Each status key maps to its label; a status with no key here makes getString throw
 * MissingResourceException.
 */
public class DStatusResourceBundle extends ListResourceBundle
{
  private static final Object[][] CONTENTS = {
    {"DELETED", "Deleted"},
    {"DONE", "Done"},
    {"EDIT", "Edit"},
    {"EXPIRED", "Expired"},
    {"GENWWW", "Converting"},
    {"RELEASED", "Released"},
    {"REVIEW", "In Review"},
    {"PENDING", "Pending"},
  };

  @Override
  protected Object[][] getContents()
  {
    // The shared array is returned as is, and the bundle builds its lookup table from it.
    return CONTENTS;
  }
}
