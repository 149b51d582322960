/*
 * Stores simple profiles or rules per user, in that user's profile directory under
 * simpleprofiles/<lowercased metadata set>/. The directory comes from the context's cached
 * UserData on every call. Reads go through user profile topics named with the same relative path,
 * and writes go straight to files in the resolved directory. Caching and the shared table are
 * turned off, so each user sees only their own listing.
 */
package commonutils.simpleprofiles;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocProfileStorage;
import zendatra.server.DocProfileUtils;
import zendatra.server.Service;
import zendatra.server.UserProfileManager;
import zendatra.server.UserProfileUtils;
import zendatra.shared.DocProfileData;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class SPUserStorage extends DocProfileStorage
{
	@Override
	public void init(String type, Properties props) throws DataException, ServiceException
	{
		super.init(type, props);

		if (m_type.equals("profile"))
		{
			m_tableName = "SimpleProfiles";
		}
		else // rule
		{
			m_tableName = "SimpleRules";
		}

		// Data depends on the calling user, so results must not be cached or shared across users.
		m_isDataCached = false;
		m_sharedTableName = null;
	}

	public void initDir() throws ServiceException
	{
		// The directory depends on the current user and is resolved in getDir.
	}

	/**
	 * Returns null when the definition file is missing. For example, name "Invoice" gives the file
	 * m_filePrefix + "invoice.hda". The topic is built from the same name without ".hda".
	 */
	public DocProfileData getData(String name, ExecutionContext cxt) throws ServiceException
	{
		String dir = getDir(cxt);
		String filename = m_filePrefix + name.toLowerCase();
		String filePath = dir + filename + ".hda";

		File file = new File(filePath);
		// Checked first, so a missing file yields null without loading a topic.
		if (!file.exists())
		{
			return null;
		}

		String topic = getTopicDefinition(filename);
		TopicInfo topicInfo = UserProfileUtils.getTopicInfo(cxt, topic);
		long timestamp = topicInfo.m_lastLoaded;

		DocProfileData profileData = new DocProfileData(m_columns[0]);
		profileData.init(topicInfo.m_data, timestamp);

		return profileData;
	}

	public DataResultSet getListingSet(ExecutionContext cxt) throws ServiceException
	{
		DataBinder binder = readListingFile(cxt);

		DataResultSet drset = (DataResultSet) binder.getResultSet(m_tableName);
		if (drset == null)
		{
			// With no listing stored yet, returns an empty set with the standard columns.
			drset = new DataResultSet(m_columns);
		}

		if (cxt instanceof Service)
		{
			Service service = (Service) cxt;
			DataBinder serviceBinder = service.getBinder();
			String labelPrefix = serviceBinder.getLocal("spUserProfilePrefix");
			// Labels are prefixed only for Service contexts with a non-empty spUserProfilePrefix.
			// For example, prefix "My " turns "Invoice" into "My Invoice".
			if (labelPrefix != null && labelPrefix.length() > 0)
			{
				try
				{
					// The labels are changed on a new set filled by copy rather than on the set
					// read from the topic binder.
					DataResultSet cloneSet = new DataResultSet();
					cloneSet.copy(drset);
					drset = cloneSet;

					int labelIndex = ResultSetUtils.getIndexMustExist(drset, "dpDisplayLabel");
					drset.first();
					while (drset.isRowPresent())
					{
						String label = drset.getStringValue(labelIndex);
						label = labelPrefix + label;
						drset.setCurrentValue(labelIndex, label);

						drset.next();
					}
				}
				catch (DataException e)
				{
					throw new ServiceException(e);
				}
			}
		}

		return drset;
	}

	public Vector getGlobalRules(ExecutionContext cxt) throws ServiceException
	{
		// User storage contributes no global rules.
		return new Vector();
	}

	public Vector getTriggerMapList(ExecutionContext cxt) throws ServiceException
	{
		Vector list = new Vector();
		DataResultSet drset = getListingSet(cxt);
		drset.first();
		while (drset.isRowPresent())
		{
			String profileName = ResultSetUtils.getValue(drset, "dpName");
			String triggerValue = ResultSetUtils.getValue(drset, "dpTriggerValue");

			// Each entry is {trigger value, profile name, storage name}, one per listing row.
			String[] values = new String[3];
			values[0] = triggerValue;
			values[1] = profileName;
			values[2] = m_storageName;

			list.addElement(values);

			drset.next();
		}

		return list;
	}

	public DataBinder readListingFile(ExecutionContext cxt) throws ServiceException
	{
		String topic = getTopicListing();
		TopicInfo topicInfo = UserProfileUtils.getTopicInfo(cxt, topic);

		return topicInfo.m_data;
	}

	public void writeListingFile(DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String dir = getDir(cxt);
		DocProfileUtils.writeListingFile(dir, m_name, binder);
	}

	public DataBinder readDefinitionFile(String filename, ExecutionContext cxt) throws ServiceException
	{
		String topic = getTopicDefinition(filename);
		TopicInfo topicInfo = UserProfileUtils.getTopicInfo(cxt, topic);

		return topicInfo.m_data;
	}

	public void writeDefinitionFile(String filename, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String dir = getDir(cxt);
		DocProfileUtils.writeDefinitionFile(dir, filename, binder);
	}

	public void deleteDefinitionFile(String filename, DataBinder serviceBinder, ExecutionContext cxt) throws DataException, ServiceException
	{
		String dir = getDir(cxt);
		DocProfileUtils.deleteDefinitionFile(dir, filename, serviceBinder);
	}

	public String getDir(ExecutionContext cxt) throws ServiceException
	{
		// Needs UserData cached in the context. The directory is created if missing, so any read
		// or write may create it.
		UserData userData = (UserData) cxt.getCachedObject("UserData");
		String userName = userData.m_name;
		String userDir = UserProfileManager.makeUserProfileDirectoryNameEx(userName);
		String dir = userDir + "simpleprofiles/" + m_metadataSetName.toLowerCase() + "/";
		FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 2, true);

		return dir;
	}

	public String getTopicListing()
	{
		// Uses the same relative path as getDir, so topic reads and file writes refer to the same
		// files.
		String topic = "simpleprofiles/" + m_metadataSetName.toLowerCase() + "/" + m_name;

		return topic;
	}

	public String getTopicDefinition(String filename)
	{
		String topic = "simpleprofiles/" + m_metadataSetName.toLowerCase() + "/" + filename;

		return topic;
	}

	public static Object idcVersionInfo(Object arg)
	{
		// Returns a fixed release string and ignores arg.
		return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
	}
}
