/*
 * Keeps the need-to-know settings in ntk_config.hda under the app data directory and caches a
 * parsed NTKConfigData in static fields. getConfigData compares the file's last-modified time with
 * m_timestamp and rereads the file on any difference, so changes on disk show up on the next call.
 * Reads go from file to DataBinder to NTKConfigData through the set* methods, and the load*
 * methods copy a snapshot back into a request binder. updateConfigData reads the file, replaces
 * one section's keys with request values and writes it back. Both read and write hold a
 * reservation on the directory and release it in a finally block.
 */
package elronex;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

//---------------------------------------------------------------------------
// Need To Know Config Data Utils
//---------------------------------------------------------------------------

public class NTKConfigDataUtils
{
	/**
	 * Section selectors for updateConfigData; any other value rewrites the file with its keys
	 * unchanged.
	 */
	static final public int	CONTENT_SECURITY = 0;
	static final public int	SEARCH_RESULTS = 1;
	static final public int	HIT_LIST_ROLES = 2;

	/**
	 * File name only; it is appended to getConfigDirectory's result, which ends in a slash.
	 */
	static public String		m_configFileName = "ntk_config.hda";
	/**
	 * refreshConfigData assigns this only after the new object is fully filled.
	 */
	static public NTKConfigData	m_configData = null;
	/**
	 * Last-modified time of the file when m_configData was built. The start value -1 differs from
	 * the 0 that File.lastModified gives for a missing file, so the first getConfigData call
	 * always reloads.
	 */
	static public volatile long			m_timestamp = -1;

	// List of authentication groups.
	static public Vector m_authGroupList = null;

	/**
	 * Rereads the whole file into a new NTKConfigData and records the file's timestamp with it.
	 */
	static public void refreshConfigData()
		throws ServiceException
	{
		String configDir = getConfigDirectory();
		try
		{
			// updateConfigData takes the same reservation, so a read and a rewrite of the file do
			// not overlap.
			FileUtils.reserveDirectory(configDir);
		
			DataBinder data = new DataBinder();
			ResourceUtils.serializeDataBinder(configDir, m_configFileName, data, false, false);

			NTKConfigData configData = new NTKConfigData();
			setConfigData(data, configData);

			String configFilePath = configDir + m_configFileName;
			File configFile = new File(configFilePath);
			// Timestamp and snapshot are stored only after a successful parse. If parsing throws,
			// the old pair stays and the next getConfigData retries.
			long fileTimestamp = configFile.lastModified();
			m_configData = configData;
			m_timestamp = fileTimestamp;
		}
		finally
		{
			FileUtils.releaseDirectory(configDir);
		}
	}

	/**
	 * Runs the reload check on every call, and any change of lastModified, earlier or later,
	 * triggers a reload. Example: with 1000 cached and the file now at 1200, the file is reloaded;
	 * with the file still at 1000, the cached object is returned.
	 */
	static public NTKConfigData getConfigData()
		throws ServiceException
	{
		String configDir = getConfigDirectory();
		String configFilePath = configDir + m_configFileName;
		File configFile = new File(configFilePath);
		long fileTimestamp = configFile.lastModified();
		if (fileTimestamp != m_timestamp)
		{
			refreshConfigData();
		}
		return m_configData;
	}

	/**
	 * Fills three disjoint field groups from the binder's locals. Missing keys become "" or false
	 * through getStringValue and getBooleanValue.
	 */
	static public void setConfigData(DataBinder data, NTKConfigData configData)
	{
		setContentSecurityData(data, configData);
		setSearchResultsData(data, configData);
		setHitListRolesData(data, configData);
	}

	//------------------------------------------------------------------------
	// Tool/Web System Data
	//------------------------------------------------------------------------

	static public void loadConfigData(DataBinder data) throws DataException, ServiceException
	{
		// Passes true for info-only. Security settings go out as a SecurityInfo result set with
		// encoded scripts, and search results settings as encoded locals.
		NTKConfigData configData = getConfigData();
		loadContentSecurityData(data, configData, true);
		loadSearchResultsData(data, configData, true);
		loadHitListRolesData(data, configData);
	}

	/**
	 * Read-modify-write: only the chosen section's keys are replaced, so keys of the other
	 * sections survive. A DataException from a script check aborts before the write and leaves the
	 * file as it was. The cached snapshot is not touched here; the new file time makes the next
	 * getConfigData reload it.
	 */
	static public void updateConfigData(DataBinder data, int configType, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		String configDir = getConfigDirectory();
		try
		{
			FileUtils.reserveDirectory(configDir);
			
			DataBinder hdaData = new DataBinder();
			ResourceUtils.serializeDataBinder(configDir, m_configFileName, hdaData, false, false);

			if (configType == CONTENT_SECURITY)
			{
				updateContentSecurityData(hdaData, data, cxt);
			}
			else if (configType == SEARCH_RESULTS)
			{
				updateSearchResultsData(hdaData, data, cxt);
			}
			else if (configType == HIT_LIST_ROLES)
			{
				updateHitListRolesData(hdaData, data);
			}

			// Writing changes the file's last-modified time, and getConfigData uses that to pick
			// up the new values.
			ResourceUtils.serializeDataBinder(configDir, m_configFileName, hdaData, true, false);
		}
		finally
		{
			FileUtils.releaseDirectory(configDir);
		}
	}

	/**
	 * Called on every getConfigData, so the directory check runs each time. The trailing slash
	 * lets callers append the file name directly.
	 */
	static public String getConfigDirectory()
		throws ServiceException
	{
		String configDir = DirectoryLocator.getAppDataDirectory() + "elronex/";
		FileUtils.checkOrCreateDirectory(configDir, 2);
		return configDir;
	}

	static public void setContentSecurityData(DataBinder data, NTKConfigData configData)
	{
		configData.m_isReadSecurity = getBooleanValue(data, "isReadSecurity");
		configData.m_isReadSecurityLimit = getBooleanValue(data, "isReadSecurityLimit");
		configData.m_readSecurityScript = getStringValue(data, "readSecurityScript");

		configData.m_isWriteSecurity = getBooleanValue(data, "isWriteSecurity");
		configData.m_isWriteSecurityLimit = getBooleanValue(data, "isWriteSecurityLimit");
		configData.m_writeSecurityScript = getStringValue(data, "writeSecurityScript");

		configData.m_isDeleteSecurity = getBooleanValue(data, "isDeleteSecurity");
		configData.m_isDeleteSecurityLimit = getBooleanValue(data, "isDeleteSecurityLimit");
		configData.m_deleteSecurityScript = getStringValue(data, "deleteSecurityScript");

		configData.m_disclosureField = getStringValue(data, "disclosureField");

		String groupListStr = getStringValue(data, "securityGroupList");
		// Stored in the file as one ','-separated string and split into a Vector here.
		configData.m_securityGroupList = StringUtils.parseArrayEx(groupListStr, ',', '^', true);

		configData.m_isSecurityDebug = getBooleanValue(data, "isSecurityDebug");
	}

	/**
	 * With isInfoOnly true, builds a SecurityInfo table with one row each for Read, Write and
	 * Delete, with scripts escaped by encodeScriptValue. With false, puts the raw values as locals
	 * for editing. In both cases the disclosure field, group list and debug flag are set as
	 * locals.
	 */
	static public void loadContentSecurityData(DataBinder data, NTKConfigData configData, boolean isInfoOnly)
		throws ServiceException
	{
		if (isInfoOnly)
		{
			String fields[] = { "accessLevelStr", "isEnabled", "isLimit",
			 "script", "accessLevel" };
			DataResultSet drset = new DataResultSet(fields);
			data.addResultSet("SecurityInfo", drset);

			int numFields = fields.length;
			Vector row = new Vector();
			row.setSize(numFields);

			row.setElementAt("Read", 0);
			// Booleans become "true" or "false" through string concatenation.
			row.setElementAt("" + configData.m_isReadSecurity, 1);
			row.setElementAt("" + configData.m_isReadSecurityLimit, 2);
			String readSecurityScript = encodeScriptValue(configData.m_readSecurityScript);
			row.setElementAt(readSecurityScript, 3);
			row.setElementAt("1", 4);
			drset.addRow(row);

			row = new Vector();
			row.setSize(numFields);
			row.setElementAt("Write", 0);
			row.setElementAt("" + configData.m_isWriteSecurity, 1);
			row.setElementAt("" + configData.m_isWriteSecurityLimit, 2);
			String writeSecurityScript = encodeScriptValue(configData.m_writeSecurityScript);
			row.setElementAt(writeSecurityScript, 3);
			row.setElementAt("2", 4);
			drset.addRow(row);

			row = new Vector();
			row.setSize(numFields);
			row.setElementAt("Delete", 0);
			row.setElementAt("" + configData.m_isDeleteSecurity, 1);
			row.setElementAt("" + configData.m_isDeleteSecurityLimit, 2);
			String deleteSecurityScript = encodeScriptValue(configData.m_deleteSecurityScript);
			row.setElementAt(deleteSecurityScript, 3);
			row.setElementAt("4", 4);
			drset.addRow(row);
		}
		else
		{
			data.putLocal("isReadSecurity", "" + configData.m_isReadSecurity);
			data.putLocal("isReadSecurityLimit", "" + configData.m_isReadSecurityLimit);
			data.putLocal("readSecurityScript", configData.m_readSecurityScript);

			data.putLocal("isWriteSecurity", "" + configData.m_isWriteSecurity);
			data.putLocal("isWriteSecurityLimit", "" + configData.m_isWriteSecurityLimit);
			data.putLocal("writeSecurityScript", configData.m_writeSecurityScript);

			data.putLocal("isDeleteSecurity", "" + configData.m_isDeleteSecurity);
			data.putLocal("isDeleteSecurityLimit", "" + configData.m_isDeleteSecurityLimit);
			data.putLocal("deleteSecurityScript", configData.m_deleteSecurityScript);
		}

		data.putLocal("disclosureField", configData.m_disclosureField);

		String groupListStr = StringUtils.createString(configData.m_securityGroupList, ',', '^');
		data.putLocal("securityGroupList", groupListStr);

		data.putLocal("isSecurityDebug", "" + configData.m_isSecurityDebug);

		// Each load with debug on calls initLogFile(false); the clear service passes true instead.
		if (configData.m_isSecurityDebug)
		{
			NTKSecurityDebugUtils.initLogFile(false);
		}
	}

	/**
	 * Flags default to "0" when absent or empty, so an unchecked box is stored as off. Each
	 * non-empty script is syntax-checked before it is stored. A failing script throws partway
	 * through, and updateConfigData then skips the write.
	 */
	static public void updateContentSecurityData(DataBinder hdaData,
		DataBinder updateData, ExecutionContext cxt)
		throws DataException
	{
		setBooleanValue(hdaData, updateData, "isReadSecurity");
		setBooleanValue(hdaData, updateData, "isReadSecurityLimit");
		setScriptValue(hdaData, updateData, "readSecurityScript", cxt);

		setBooleanValue(hdaData, updateData, "isWriteSecurity");
		setBooleanValue(hdaData, updateData, "isWriteSecurityLimit");
		setScriptValue(hdaData, updateData, "writeSecurityScript", cxt);

		setBooleanValue(hdaData, updateData, "isDeleteSecurity");
		setBooleanValue(hdaData, updateData, "isDeleteSecurityLimit");
		setScriptValue(hdaData, updateData, "deleteSecurityScript", cxt);

		setScriptValue(hdaData, updateData, "globalSecurityScript", cxt);

		setStringValue(hdaData, updateData, "disclosureField");
		setStringValue(hdaData, updateData, "securityGroupList");

		setBooleanValue(hdaData, updateData, "isSecurityDebug");
	}

	//------------------------------------------------------------------------
	// Tool System Data
	//------------------------------------------------------------------------

	static public void setSearchResultsData(DataBinder data, NTKConfigData configData)
	{
		// Hidden field names are kept as one ','-separated string.
		String hiddenListStr = getStringValue(data, "hiddenFieldList");
		configData.m_hiddenFieldList = StringUtils.parseArrayEx(hiddenListStr, ',', '^', true);

		configData.m_searchResultsScript = getStringValue(data, "searchResultsScript");
	}

	static public void loadSearchResultsData(DataBinder data, NTKConfigData configData, boolean isInfoOnly)
		throws DataException, ServiceException
	{
		if (isInfoOnly)
		{
			String hiddenListStr = StringUtils.createString(configData.m_hiddenFieldList, ',', '^');
			data.putLocal("hiddenFieldList", hiddenListStr);

			String script = encodeScriptValue(configData.m_searchResultsScript);
			data.putLocal("searchResultsScript", script);
		}
		else
		{
			String fields[] = { "fieldName", "fieldCaption" };
			DataResultSet drset = new DataResultSet(fields);

			// Records names already handled, so a field listed twice produces one row.
			Properties addedProps = new Properties();

			// Get meta data definition table
			DataResultSet metaSet = SharedObjects.getTable("DocMetaDefinition");
			int nameIndex = ResultSetUtils.getIndexMustExist(metaSet, "dName");
			int captionIndex = ResultSetUtils.getIndexMustExist(metaSet, "dCaption");

			int numFields = configData.m_hiddenFieldList.size();
			for (int i = 0; i < numFields; ++i)
			{
				String fieldName = (String)configData.m_hiddenFieldList.elementAt(i);
				// Empty names and repeats are skipped. Example: "xA,xA,Title" yields rows for xA
				// and Title only.
				if (!fieldName.equals("") && (addedProps.getProperty(fieldName) == null))
				{
					String fieldCaption = null;
					// Names starting with x are looked up in DocMetaDefinition by dName and take
					// its dCaption; an unknown x name uses itself. Other names are resolved as the
					// localized string "ww"+name.
					if (fieldName.startsWith("x"))
					{
						Vector foundRow = metaSet.findRow(nameIndex, fieldName);
						if (foundRow != null)
						{
							// findRow positions metaSet on the matching row, so getStringValue
							// reads that row's caption.
							fieldCaption = metaSet.getStringValue(captionIndex);
						}
						else // unknown field => use name
						{
							fieldCaption = fieldName;
						}
					}
					else
					{
						fieldCaption = LocaleResources.getString("ww" + fieldName, null);
						// A result that still starts with ww is treated as no translation, and the
						// raw name is shown.
						if (fieldCaption.startsWith("ww"))
						{
							fieldCaption = fieldName;
						}
					}

					Vector row = drset.createEmptyRow();
					row.setElementAt(fieldName, 0);
					row.setElementAt(fieldCaption, 1);
					drset.addRow(row);
				}
				addedProps.put(fieldName, fieldName);
			}

			data.addResultSet("HiddenFields", drset);
			// Unlike the info-only branch, the script is put unencoded here for editing.
			data.putLocal("searchResultsScript", configData.m_searchResultsScript);
		}
	}

	static public void updateSearchResultsData(DataBinder hdaData,
		DataBinder updateData, ExecutionContext cxt)
		throws DataException
	{
		setStringValue(hdaData, updateData, "hiddenFieldList");
		setScriptValue(hdaData, updateData, "searchResultsScript", cxt);
	}

	//------------------------------------------------------------------------
	// Hit List Roles Data
	//------------------------------------------------------------------------

	static public void setHitListRolesData(DataBinder data, NTKConfigData configData)
	{
		configData.m_queryHitListRole = getStringValue(data, "queryHitListRole");
		configData.m_updateHitListRole = getStringValue(data, "updateHitListRole");
		// The file key is allowHitListAnonymous, without the "is" prefix the field uses.
		configData.m_isAllowHitListAnonymous = getBooleanValue(data, "allowHitListAnonymous");
	}

	static public void loadHitListRolesData(DataBinder data, NTKConfigData configData)
		throws ServiceException
	{
		data.putLocal("queryHitListRole", configData.m_queryHitListRole);
		data.putLocal("updateHitListRole", configData.m_updateHitListRole);
		data.putLocal("allowHitListAnonymous", "" + configData.m_isAllowHitListAnonymous);
	}

	static public void updateHitListRolesData(DataBinder hdaData,
		DataBinder updateData)
	{
		setStringValue(hdaData, updateData, "queryHitListRole");
		setStringValue(hdaData, updateData, "updateHitListRole");
		setBooleanValue(hdaData, updateData, "allowHitListAnonymous");
	}

	//------------------------------------------------------------------------
	// Miscellaneous
	//------------------------------------------------------------------------

	static public String getStringValue(DataBinder data, String key)
	{
		// Missing keys become "" and values are trimmed, so "  abc " yields "abc".
		String value = data.getLocal(key);
		if (value == null)
		{
			value = "";
		}
		else
		{
			value = value.trim();
		}
		return value;
	}

	static public boolean getBooleanValue(DataBinder data, String key)
	{
		String strValue = data.getLocal(key);
		// The false default applies when the key is missing.
		boolean value = StringUtils.convertToBool(strValue, false);
		return value;
	}

	/**
	 * Escapes literal sequences first, and the XML pass then runs on that output, so the script
	 * can be shown in a result set or page value.
	 */
	static public String encodeScriptValue(String value)
	{
		value = StringUtils.encodeLiteralStringEscapeSequence(value);
		value = StringUtils.encodeXmlEscapeSequence(value);
		return value;
	}

	static public void setBooleanValue(DataBinder hdaData,
		DataBinder updateData, String key)
	{
		// Unlike setStringValue, the value is not trimmed; an absent or empty value is stored as
		// "0".
		String value = updateData.getLocal(key);
		if ((value == null) || value.equals(""))
		{
			value = "0";
		}
		hdaData.putLocal(key, value);
	}

	static public void setStringValue(DataBinder hdaData,
		DataBinder updateData, String key)
	{
		String value = updateData.getLocal(key);
		if (value == null)
		{
			value = "";
		}
		else
		{
			value = value.trim();
		}
		hdaData.putLocal(key, value);
	}

	static public void setScriptValue(DataBinder hdaData,
		DataBinder updateData, String key, ExecutionContext cxt)
		throws DataException
	{
		// Trimmed as in setStringValue. An empty result is stored unchecked, which clears the
		// script.
		String value = updateData.getLocal(key);
		if (value == null)
		{
			value = "";
		}
		else
		{
			value = value.trim();
		}

		if (!value.equals(""))
		{
			// Verify the script is correct.
			String errorMsg = NTKUtils.checkIdocScript(value, cxt);
			// A parse error message from NTKUtils.checkIdocScript aborts the update with a
			// DataException.
			if (errorMsg != null)
			{
				// Appends the rejected script after a CRLF so the error shows what failed.
				errorMsg += "\r\n" + value;
				throw new DataException(errorMsg);
			}
		}

		hdaData.putLocal(key, value);
	}

    static public Object idcVersionInfo(Object obj)
    {
        return "releaseInfo=dev," + "releaseRevision=$Rev: 72230 $";
    }
}
