/*
 * Supplies the asset basket's texts by key. ADD_RENDITION_ERROR and ADD_RENDITION_SUCCESS take one
 * argument in {0}.
 */
package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the asset basket. */
public class AssetsBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    // Keys must match the callers' lookups exactly.
    return new Object[][] {
      { "ADD_RENDITION_ERROR", "Add rendition error: {0}" },
      { "ADD_RENDITION_SUCCESS", "Add rendition success: {0}" },
      { "DELETE_RENDITIONS_ERROR", "Delete renditions error" },
      { "DELETE_RENDITIONS_SUCCESS", "Delete renditions success" },
    };
  }
}
