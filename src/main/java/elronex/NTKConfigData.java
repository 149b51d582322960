/*
 * Holds one parsed snapshot of the need-to-know settings: read, write and delete switches with
 * their scripts, the disclosure field, the group and hidden field lists, and the hit list roles.
 * NTKConfigDataUtils fills a new instance each time it reloads and then publishes it whole.
 */
package elronex;

import java.util.Vector;

public class NTKConfigData
{
	public boolean		m_isReadSecurity = false;
	public boolean		m_isReadSecurityLimit = false;
	public String		m_readSecurityScript = null;

	public boolean		m_isWriteSecurity = false;
	public boolean		m_isWriteSecurityLimit = false;
	public String		m_writeSecurityScript = null;

	public boolean		m_isDeleteSecurity = false;
	public boolean		m_isDeleteSecurityLimit = false;
	public String		m_deleteSecurityScript = null;

	public String		m_disclosureField = null;
	/**
	 * Split from one ','-separated string by setContentSecurityData and joined back the same way
	 * by loadContentSecurityData.
	 */
	public Vector		m_securityGroupList = null;

	public boolean		m_isSecurityDebug = false;
	public Vector		m_hiddenFieldList = null;
	public String		m_searchResultsScript = null;

	public String		m_queryHitListRole = null;
	public String		m_updateHitListRole = null;
	public boolean		m_isAllowHitListAnonymous = false;

    static public Object idcVersionInfo(Object obj)
    {
        return "releaseInfo=dev," + "releaseRevision=$Rev: 72230 $";
    }
}
