/*
 * Stores shared simple profiles or rules for one metadata set in a directory under the application
 * data directory. Both the table names and the directory name come from the metadata set.
 */
package commonutils.simpleprofiles;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocProfileStorage;

import java.util.Properties;

public class SPStorage extends DocProfileStorage
{
	@Override
	public void init(String type, Properties props) throws DataException, ServiceException
	{
		super.init(type, props);

		// Any type other than "profile" is treated as rules. With set "Project", the shared name
		// becomes "Project_SimpleProfiles".
		if (m_type.equals("profile"))
		{
			m_tableName = "SimpleProfiles";
			m_sharedTableName = m_metadataSetName + "_SimpleProfiles";
		}
		else
		{
			m_tableName = "SimpleRules";
			m_sharedTableName = m_metadataSetName + "_SimpleRules";
		}

	}

	public void initDir() throws ServiceException
	{
		// The metadata set name is lowercased, so "Project" and "project" share one directory.
		m_dir = DirectoryLocator.getAppDataDirectory() + "simpleprofiles/" + m_metadataSetName.toLowerCase() + "/";
		FileUtils.checkOrCreateDirectoryPrepareForLocks(m_dir, 2, true);

	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
	}
}
