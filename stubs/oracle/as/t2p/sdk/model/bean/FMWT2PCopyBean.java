/* Stand-in of the environment-move (test to production) framework that loads and calls the plug-in: what the framework hands a plug-in's copy steps. */
package oracle.as.t2p.sdk.model.bean;

public class FMWT2PCopyBean
{
  protected CopyArgumentBean m_copyArgumentBean;

  public FMWT2PCopyBean(CopyArgumentBean args)
  {
    m_copyArgumentBean = args;
  }

  public CopyArgumentBean getCopyArgumentBean()
  {
    return m_copyArgumentBean;
  }
}
