package oracle.wcc.adf.vc;

import java.io.Serializable;

import oracle.wcc.adf.vc.util.JsfUtils;

/** The pins bar (bean wccPinningBean): the user's pinned pages, each with its label. */
public class PinningBean implements Serializable
{
  public static PinningBean getCurrentInstance()
  {
    return (PinningBean) JsfUtils.resolveExpression("#{wccPinningBean}");
  }

  /** The label of the user's pin of that id, or null when the user has none. */
  public String getPinLabel(String pinId)
  {
    for (UserPinHelper.UserPin pin : UserPinHelper.getInstance().getUserPins())
    {
      if (pin.getID().equals(pinId))
      {
        return pin.getLabel();
      }
    }
    return null;
  }
}
