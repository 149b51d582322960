/* Stand-in of the application framework (ADF): the popup component; showing and hiding it is the browser's part
 * of the page. */
package oracle.adf.view.rich.component.rich;

import java.util.EnumMap;

import javax.faces.component.UIComponentBase;

public class RichPopup extends UIComponentBase
{
  public String getFamily()
  {
    return "oracle.adf.RichPopup";
  }

  public void show(PopupHints hints)
  {
  }

  public void cancel()
  {
  }

  public void hide()
  {
  }

  /** Where and how a popup is shown. */
  public static class PopupHints extends EnumMap<PopupHints.HintTypes, Object>
  {
    public enum HintTypes { HINT_ALIGN_ID, HINT_LAUNCH_ID, HINT_ALIGN }

    public enum AlignTypes { ALIGN_AFTER_END }

    public PopupHints()
    {
      super(HintTypes.class);
    }

    public PopupHints add(HintTypes type, Object value)
    {
      put(type, value);
      return this;
    }
  }
}
