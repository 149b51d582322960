package oracle.wcc.adf.vc;

import java.io.Serializable;

import oracle.adf.controller.v2.lifecycle.PagePhaseListener;

/** The web views' listener on the page life cycle, registered once when the task flow starts. */
public class WccPagePhaseListener implements PagePhaseListener, Serializable
{
  private static final WccPagePhaseListener s_Instance = new WccPagePhaseListener();

  public static WccPagePhaseListener getCurrentInstance()
  {
    return s_Instance;
  }
}
