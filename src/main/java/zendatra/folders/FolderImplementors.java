/*
 * Holds the five per-application implementations a folders framework uses: item factory,
 * operations, path utilities, security and quota operations. Each one is created by
 * BaseFolders.createInterfaceForApplication from the application name and a fixed key.
 */
package zendatra.folders;

import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.folders.quota.QuotaOperationsInterface;

public class FolderImplementors
{
	public BaseFolders m_framework;
	public String m_application;
	public FolderItemFactoryInterface m_itemFactory;
	public FolderOperationsInterface m_operations;
	public FolderPathUtilitiesInterface m_pathUtilities;
	public FolderSecurityInterface m_security;
	public QuotaOperationsInterface m_quotaOperations;
	
	/**
	 * All five are created before the first init call, and each init gets the same framework
	 * object; any exception stops the sequence, leaving the later fields as they were.
	 */
	public void init(BaseFolders framework, String fApplication) throws DataException, ServiceException
	{
		m_framework = framework;
		m_application = fApplication;

		m_itemFactory = (FolderItemFactoryInterface)BaseFolders.createInterfaceForApplication(
				fApplication, "FolderItemFactory");
		m_operations = (FolderOperationsInterface) BaseFolders.createInterfaceForApplication(
				fApplication, "FolderOperations");
		m_pathUtilities = (FolderPathUtilitiesInterface) BaseFolders.createInterfaceForApplication(
				fApplication, "FolderPathUtilities");
		m_security = (FolderSecurityInterface) BaseFolders.createInterfaceForApplication(
				fApplication, "FolderSecurity");
		m_quotaOperations = (QuotaOperationsInterface) BaseFolders.createInterfaceForApplication(
				fApplication, "QuotaOperations");

		m_itemFactory.init(framework);
		m_operations.init(framework);
		m_pathUtilities.init(framework);
		m_security.init(framework);
		m_quotaOperations.init(framework);
	}
  
	public static Object idcVersionInfo(Object curObj)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 97131 $";
    }
}
