/*
 * Shows and hides the panels (show detail items) of the viewer's accordion and tab areas: a shown
 * panel is rendered and disclosed; hiding one tells whether its container still shows another, so
 * that the caller collapses the area when none is left.
 */
package oracle.imaging.ui.model.common;

import javax.faces.component.UIComponent;

import oracle.adf.view.rich.component.rich.layout.RichShowDetailItem;

public class RichShowDetailItemContainer
{
  public static void showItem(RichShowDetailItem item)
  {
    item.setRendered(true);
    item.getAttributes().put("disclosed", Boolean.TRUE);
  }

  /** Hides the panel; true while another panel of its container is still shown. */
  public static boolean hideItem(RichShowDetailItem item)
  {
    item.setRendered(false);
    item.getAttributes().put("disclosed", Boolean.FALSE);
    if (item.getParent() != null)
    {
      for (UIComponent sibling : item.getParent().getChildren())
      {
        if (sibling != item && sibling instanceof RichShowDetailItem && sibling.isRendered())
        {
          return true;
        }
      }
    }
    return false;
  }
}
