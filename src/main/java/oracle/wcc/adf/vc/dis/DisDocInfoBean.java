package oracle.wcc.adf.vc.dis;

import java.io.Serializable;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The document properties page as the desktop integration shows it (bean wccDisDocInfoBean): a
 * link on it asks the desktop client, through the page's callback, to open the target in a window
 * of its own.
 */
public class DisDocInfoBean implements Serializable
{
  public static final String OPERATION_LAUNCHWINDOWCONTEXT = "launchWindowContext";

  public static DisDocInfoBean getCurrentInstance()
  {
    return (DisDocInfoBean) JsfUtils.resolveExpression("#{wccDisDocInfoBean}");
  }

  public void launchWindowContext(String launchTarget)
  {
    final String disCallback = (String) JsfUtils.resolveExpression("#{param.disCallback}");
    JsfUtils.invokeJavaScript("var returnObj = new Object();returnObj.operation = '" + OPERATION_LAUNCHWINDOWCONTEXT +
                              "';returnObj.launchTarget = '" + DisHelper.escapeDisCallback(launchTarget) +
                              "';oracle.wcc.adf.dis._invokeDisCallback('" + DisHelper.escapeDisCallback(disCallback) +
                              "', returnObj);");
  }
}
