/*
 * Extends the content server's UserService so that the SctSequence and SctParentSequence values in
 * the request binder survive the inherited remote credentials check. remoteCredentialsCheck saves
 * both local values, runs the parent check, and then writes them back in a finally block, whether
 * the check succeeds or throws.
 */
package pelravia.server;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.UserService;

public class SctUserService extends UserService
{
  protected static final String SCT_SEQUENCE_KEY = "SctSequence";
  protected static final String SCT_PARENT_SEQ_KEY = "SctParentSequence";
  
  protected String m_sctSequence = null;
  protected String m_sctParentSequence = null;

  @Override
  public void remoteCredentialsCheck( ) throws DataException, ServiceException
  {
    // Both values are read before the parent call so they can be restored afterwards, whatever
    // that call does to the binder.
    m_sctSequence = m_binder.getLocal( SCT_SEQUENCE_KEY );
    m_sctParentSequence = m_binder.getLocal( SCT_PARENT_SEQ_KEY );
    try
    {
      super.remoteCredentialsCheck( );
    } // try
    catch (ServiceException svcEx)
    {
      throw svcEx;
    } // catch (ServiceException svcEx)
    catch (DataException dataEx)
    {
      throw dataEx;
    } // catch (DataException dataEx)
    finally
    {
      // Re-loads the cached values
      if (null != m_sctSequence)
      {
        // Nothing is restored when SctSequence was absent, and the parent sequence is put back
        // only together with it, even if the parent sequence was present on its own.
        m_binder.putLocal( SCT_SEQUENCE_KEY, m_sctSequence );
        if (null != m_sctParentSequence)
        {
          m_binder.putLocal( SCT_PARENT_SEQ_KEY, m_sctParentSequence );
         } // if (null != m_sctParentSequence)
      } // if (null != m_sctSequence)
    } // finally
    
  } // end of remoteCredentialsCheck( ) method

  static public Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94238 $";
  } // end of idcVersionInfo( ) static method

} // end of class SctUserService
