/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: what the framework hands a plug-in's paste steps: the arguments and the move plan. */
package oracle.as.t2p.sdk.model.bean;

import oracle.as.t2p.sdk.model.jaxb.moveplan.MovePlan;

public class FMWT2PPasteBean
{
  protected PasteArgumentBean m_pasteArgumentBean;
  protected MovePlan m_movePlan;

  public FMWT2PPasteBean(PasteArgumentBean args, MovePlan plan)
  {
    m_pasteArgumentBean = args;
    m_movePlan = plan;
  }

  public PasteArgumentBean getPasteArgumentBean()
  {
    return m_pasteArgumentBean;
  }

  public MovePlan getMovePlan()
  {
    return m_movePlan;
  }
}
