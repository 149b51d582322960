/*
 * JButton whose setEnabled serves as a completion signal: enabling it tells the owning
 * SccBatchLoaderFrame that batch loading is done, disabling it does nothing, and the button's own
 * enabled state never changes through this override.
 */
package renreno;

import javax.swing.JButton;

public class SccDummyButton extends JButton
{
        protected SccBatchLoaderFrame  m_parent;
	
	public SccDummyButton ( SccBatchLoaderFrame parent )
	{
	        super();
		
	        m_parent = parent;
	}
	
	@Override
	public void  setEnabled ( boolean b )
	{
	        if ( b )  {  m_parent.setBatchLoaderDone();  }
		
		/* Ignore unless that's the case! */
	}
	
	public static Object idcVersionInfo( Object obj )
        {
                return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
        }
}
