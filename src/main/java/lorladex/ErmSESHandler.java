/*
 * Connects external sources to an SES search server, both while a source is set up in a wizard and
 * when a federated search runs. Wizard steps read their inputs from m_binder locals and stage the
 * connection, chosen data groups, attribute mapping and sesOnly flag in a per-wizard file.
 * saveSESConfig packs that staged data into comma- and "##"-delimited columns of the source's
 * ExternalSource row, and loadSavedDataIntoWizardFile unpacks them again. At search time the
 * validate methods vet the query rows, executeSESBasedSearches turns them into SES filters and
 * pages through results, and processSESResults zips each page as metadata.xml and hands it to
 * ErmHandler.saveSearchTrackingData. Nearly every method reads or writes m_binder locals such as
 * wizardFile and dSource, so callers must set those first.
 */
package lorladex;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import oracle.search.query.webservice.client.Attribute;
import oracle.search.query.webservice.client.CustomAttribute;
import oracle.search.query.webservice.client.DataGroup;
import oracle.search.query.webservice.client.Filter;
import oracle.search.query.webservice.client.OracleSearchResult;
import oracle.search.query.webservice.client.OracleSearchService;
import oracle.search.query.webservice.client.ResultElement;
import oracle.search.query.webservice.client.Status;

import norrano.RecordsProcessingUtils;

/**
 * Extends ServiceHandler and works through the inherited m_binder, m_service, m_currentAction and
 * m_workspace members; m_ermHandler is the only state it adds per instance.
 */
public class ErmSESHandler extends ServiceHandler
{
	/**
	 * Relative subdirectory passed to ErmHandler.loadExternalData and saveExternalData for the
	 * per-wizard file, which holds the SESConnection, SESGroups and SESMapping tables plus a
	 * sesOnly local.
	 */
	public static final String m_ermWizardSubdir = "externalretentionmanager/wizard";
	/**
	 * Appended to the app data directory to give the folder where saveSESSearchData writes and
	 * getSESSearchData reads the sessearch_<millis>.hda binders.
	 */
	public static final String m_ermSESSubdir = "externalretentionmanager/search/ses";
	/**
	 * Stays null until init runs; processSESResults depends on it to record search tracking data.
	 */
	protected ErmHandler m_ermHandler = null;

	@Override
	public void init(Service service) throws ServiceException, DataException
	{
		super.init(service);
		// The peer handler is looked up by class name on the same service; the cast fails with a
		// ClassCastException if that name resolves to some other handler type.
		m_ermHandler = (ErmHandler) m_service
				.getHandler("lorladex.ErmHandler");
	}
	
	/**
	 * Guards wizard-only actions: an absent or empty wdWizard local sends csErmImproperWizardEntry
	 * to createServiceException.
	 */
	public void checkIfInsideWizard() throws ServiceException
	{
		String str = m_binder.getLocal("wdWizard");
		if (str == null || str.length() == 0)
		{
			IdcMessage msg = new IdcMessage("csErmImproperWizardEntry");
			m_service.createServiceException(msg);
		}
	}
	
	/**
	 * Load the SES connection, groups, mapping and sesOnly config from the External Source table into the
	 * current wizard data.
	 * @throws Exception
	 * @throws ServiceException
	 */
	public void loadSavedDataIntoWizardFile() throws Exception, ServiceException
	{
		// Copies the stored SES settings of the dSource row back into the wizard file. The
		// getStringValueByName reads below depend on findRow leaving the found row current;
		// nothing is done when the source has no row or an empty sesConnection.
		String sourceName = m_binder.getLocal("dSource");
		DataBinder db = ErmHandler.loadExternalDataBinder();
		DataResultSet externalSourceRS = (DataResultSet) db.getResultSet("ExternalSource");
		FieldInfo fi = new FieldInfo();
		externalSourceRS.getFieldInfo("sourceName", fi);
		Vector row = externalSourceRS.findRow(fi.m_index, sourceName);
		
		if (row != null)
		{
			String sesConnection = externalSourceRS.getStringValueByName("sesConnection");
			if (sesConnection != null && sesConnection.length() > 0)
			{
				String[] values = sesConnection.split(",");
				m_binder.putLocal("sesUrl", values[0]);
				if (values.length >= 2)
				{
					m_binder.putLocal("username", values[1]);
				}
				if (values.length >= 3)
				{
					m_binder.putLocal("password", values[2]);
				}
				// Each save call persists the local set just before it. Order matters: the
				// connection is written first because saveSESMetadataConfig reaches the SES server
				// through getStub(true), which reloads the connection from this same wizard file.
				saveSESServerConfig();
				
				String sesGroups = externalSourceRS.getStringValueByName("sesGroups");
				m_binder.putLocal("sesGroups", sesGroups);
				saveSESGroupsConfig();

				String sesMapping = externalSourceRS.getStringValueByName("sesMapping");
				m_binder.putLocal("sesMapping", sesMapping);
				saveSESMetadataConfig();

				String sesOnly = externalSourceRS.getStringValueByName("sesOnly");
				m_binder.putLocal("sesOnly", sesOnly);
				saveSESOnlyConfig();
			}
		}
	}
	
	/**
	 * Keeps only the last path element, so a wizardFile such as "../other/abc.hda" becomes
	 * "abc.hda". A null value is returned unchanged.
	 */
	private String getWizardFileName()
	{
		String filename = m_binder.getLocal("wizardFile");
		if (filename != null)
		{
			// keep the file inside the wizard directory
			filename = new File(filename).getName();
		}
		return filename;
	}
	
	/**
	 * Copies the staged SESConnection values into the sesUrl, username and password locals. If the
	 * wizard file has no SESConnection table, those locals are left untouched.
	 */
	public void loadSavedSESServerConfig() throws ServiceException
	{
		String filename = getWizardFileName();
		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		MutableResultSet mrset = (MutableResultSet) db.getResultSet("SESConnection");
		if (mrset != null)
		{
			m_binder.putLocal("sesUrl", mrset.getStringValueByName("sesUrl"));
			m_binder.putLocal("username", mrset.getStringValueByName("username"));
			m_binder.putLocal("password", mrset.getStringValueByName("password"));
		}
	}
	
	/**
	 * Reloads the connection from the wizard file, which also overwrites the three locals, and
	 * joins them in the same "url,username,password" layout that loadSavedDataIntoWizardFile
	 * splits apart.
	 */
	private String getSavedSESConnectionString() throws ServiceException
	{
		loadSavedSESServerConfig();
		return m_binder.getLocal("sesUrl") + "," + m_binder.getLocal("username") + 
				"," + m_binder.getLocal("password");
	}
	
	/**
	 * Writes a one-row SESConnection table into the wizard file, replacing any earlier one. A null
	 * username or password is stored as an empty string.
	 */
	public void saveSESServerConfig() throws ServiceException
	{
		String filename = getWizardFileName();
		String sesUrl = m_binder.getLocal("sesUrl");
		String username = m_binder.getLocal("username");
		if (username == null)
		{
			username = "";
		}
		char[] pswrd = new char[0];
		if (m_binder.getLocal("password") != null)
		{
			pswrd = m_binder.getLocal("password").toCharArray();
		}
		MutableResultSet mrset = new DataResultSet(new String[] {"sesUrl", "username", "password"});
		Vector<String> row = new Vector<String>();
		row.add(sesUrl);
		row.add(username);
		row.add(String.valueOf(pswrd));
		mrset.addRow(row);
		// clear password char array
		Arrays.fill(pswrd, ' ');
		// The existing wizard binder is loaded first so that the groups, mapping and sesOnly data
		// already saved in it survive this save.
		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		db.addResultSet("SESConnection", mrset);
		ErmHandler.saveExternalData(db, m_ermWizardSubdir, filename, false);
	}
	
	/**
	 * Builds an SES client pointed at sesUrl without logging in. Passing true first refreshes
	 * sesUrl from the wizard file, so callers inside the wizard use the staged server rather than
	 * the request's value.
	 */
	private OracleSearchService getStub(boolean loadSaved) throws ServiceException
	{
		if (loadSaved)
		{
			loadSavedSESServerConfig();
		}
		String sesUrl = m_binder.getLocal("sesUrl");
		OracleSearchService stub = new OracleSearchService();
		stub.setSoapURL(sesUrl);
		return stub;
	}
	
	/**
	 * Lists every data group on the staged server, always asking in language "en", and publishes
	 * them in m_binder as SESGroups with the numeric group ID converted to text. A server that
	 * returns no groups still yields an empty SESGroups table with the three columns.
	 */
	public void getAvailableSESGroups() throws Exception, ServiceException
	{
		OracleSearchService stub = getStub(true);
		DataGroup[] groups = null;
		groups = stub.getDataGroups("en");
		MutableResultSet mrset = new DataResultSet(new String[]
				{"groupID", "groupName", "groupDisplayName"});
		if (groups != null && groups.length > 0)
		{
			for (int i = 0; i < groups.length; i++)
			{
				String groupID = String.valueOf(groups[i].getGroupID());
				String groupName = groups[i].getGroupName();
				String groupDisplayName = groups[i].getGroupDisplayName();
				Vector<String> row = new Vector<String>();
				row.add(groupID);
				row.add(groupName);
				row.add(groupDisplayName);
				mrset.addRow(row);
			}
		}
		m_binder.addResultSet("SESGroups", mrset);
	}
	
	/**
	 * Returns null when the wizard file contains no SESGroups table.
	 */
	private MutableResultSet loadSavedDataGroups(String filename) throws ServiceException
	{
		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		return (MutableResultSet) db.getResultSet("SESGroups");
	}
	
	private String loadSavedSESOnly(String filename) throws ServiceException
	{
		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		return db.getLocal("sesOnly");
	}
	
	/**
	 * Requires SESGroups to already be in m_binder, as getAvailableSESGroups leaves it, because it
	 * appends a "checked" column to that table. Each saved group ID sets "true" in the matching
	 * row, and saved IDs the server no longer lists are ignored. For example, with groups 1, 2 and
	 * 3 available and "2" saved, only row 2 is marked.
	 */
	public void loadSavedSESGroupsConfig() throws ServiceException, DataException
	{
		String filename = getWizardFileName();
		MutableResultSet savedGroups = loadSavedDataGroups(filename);
		String sesOnly = loadSavedSESOnly(filename);
		if (sesOnly != null)
		{
			m_binder.putLocal("sesOnly", sesOnly);
		}
		
		MutableResultSet allGroups = (MutableResultSet) m_binder.getResultSet("SESGroups");
		FieldInfo fi = new FieldInfo();
		fi.m_name = "checked";
		Vector<FieldInfo> fieldList = new Vector<FieldInfo>();
		fieldList.addElement(fi);
		allGroups.appendFields(fieldList);
		
		if (savedGroups != null)
		{
			savedGroups.first();
			while (savedGroups.isRowPresent())
			{
				String groupID = savedGroups.getStringValueByName("groupID");
				FieldInfo[] finfo = ResultSetUtils.createInfoList(allGroups, 
						new String[] {"groupID", "checked"}, true);
				Vector<String> row = allGroups.findRow(finfo[0].m_index, groupID);
				if (row != null)
				{
					row.setElementAt("true", finfo[1].m_index);
				}
				savedGroups.next();
			}
		}
		m_binder.addResultSet("SESGroups", allGroups);
	}
	
	/**
	 * Joins the saved group IDs with a trailing comma, e.g. "3,7,". Later String.split calls drop
	 * the trailing empty piece. The wizard file must contain SESGroups for this to work.
	 */
	private String getSavedSESGroupsString(String filename) throws ServiceException, DataException
	{
		MutableResultSet savedGroups = loadSavedDataGroups(filename);
		String sesGroups = "";
		savedGroups.first();
		while (savedGroups.isRowPresent())
		{
			sesGroups += savedGroups.getStringValueByName("groupID") + ",";
			savedGroups.next();
		}
		return sesGroups;
	}
	
	/**
	 * The sesGroups local must be present. An empty value stores an empty SESGroups table, which
	 * getAvailableSESAttributes then treats as "all groups".
	 */
	public void saveSESGroupsConfig() throws Exception, ServiceException
	{
		String filename = getWizardFileName();
		String sesGroups = m_binder.getLocal("sesGroups");
		MutableResultSet mrset = new DataResultSet(new String[] {"groupID"});
		if (sesGroups.length() > 0)
		{
			String[] groups = sesGroups.split(",");
			
			for (int i = 0; i < groups.length; i++)
			{
				Vector<String> row = new Vector<String>();
				row.add(groups[i]);
				mrset.addRow(row);
			}
		}
		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		db.addResultSet("SESGroups", mrset);
		ErmHandler.saveExternalData(db, m_ermWizardSubdir, filename, false);
	}
	
	/**
	 * Turns a stored list such as "3,7," into two DataGroup objects with IDs 3 and 7; split drops
	 * the trailing empty piece. An empty string yields null, so the search is not limited to any
	 * group. A non-numeric ID throws NumberFormatException.
	 */
	private DataGroup[] convertGroupsStringToArray(String sesGroups)
	{
		if (sesGroups.length() == 0)
		{
			return null;
		}
		String[] values = sesGroups.split(",");
		DataGroup[] groups = new DataGroup[values.length];
		for (int i = 0; i < values.length; i++)
		{
			DataGroup group = new DataGroup();
			group.setGroupID(Integer.valueOf(values[i]));
			groups[i] = group;
		}
		return groups;
	}
	
	/**
	 * Needs the SESGroups table to be saved in the wizard file first, since its row count sizes
	 * the array. It fetches the attributes of those groups, strips the excluded IDs, and publishes
	 * them as SESAttributes rows shaped like metadata definitions. It also publishes the raw types
	 * in the SESAttributeTypes local.
	 */
	public void getAvailableSESAttributes() throws Exception, ServiceException
	{
		String filename = getWizardFileName();

		// retrieve the saved list of groups
		MutableResultSet savedGroups = loadSavedDataGroups(filename);
		DataGroup[] groups = new DataGroup[savedGroups.getNumRows()];
		int i = 0;
		savedGroups.first();
		while (savedGroups.isRowPresent())
		{
			String groupID = savedGroups.getStringValueByName("groupID");
			DataGroup group = new DataGroup();
			group.setGroupID(Integer.valueOf(groupID));
			groups[i++] = group;
			savedGroups.next();
		}
		
		OracleSearchService stub = getStub(true);
		IdcLocale locale = LocaleResources.getSystemLocale();
		String csLang = locale.m_languageId;
		String sesLang = getSESLanguageByLocale(csLang);
		
		// if no groups, return attributes for all groups
		Attribute[] attributes = null;
		// An empty group array is sent as null, which the existing comment above takes to mean all
		// groups. Either way the groups are combined with "or".
		if (groups.length == 0)
		{
			attributes = stub.getAttributes(sesLang, null, "or");
		}
		else
		{
			attributes = stub.getAttributes(sesLang, groups, "or");
		}
		if (attributes != null)
		{
			attributes = removeNoGetAttributes(attributes);
		}
		MutableResultSet mrset = new DataResultSet(new String[]
				{"id", "name", "dName", "dCaption", "dType", "dIsRequired", "dIsEnabled", 
				"dIsSearchable", "dIsOptionList", "dOptionListKey", "dOptionListType", "dDefaultValue"});
		StringBuffer fieldTypes = new StringBuffer();
		if (attributes != null && attributes.length > 0)
		{
			for (int j = 0; j < attributes.length; j++)
			{
				String id = String.valueOf(attributes[j].getId());
				String name = attributes[j].getName();
				String type = attributes[j].getType();
				// The raw SES type is recorded before it is translated, so attribute 2 of type
				// STRING adds "2,STRING##". Types other than STRING, DATE and NUMBER pass through
				// to the dType column unchanged.
				fieldTypes.append(id + "," + type + "##");
				if (type.equals("STRING"))
				{
					type = "BigText";
				}
				else if (type.equals("DATE"))
				{
					type = "Date";
				}
				else if (type.equals("NUMBER"))
				{
					type = "Int";
				}
				// Column order must match the field list above. The SES id doubles as dName and
				// the SES name as dCaption, and the flags mark each row as not required, enabled,
				// not searchable and an option list fed by SESMapFields_View. dDefaultValue starts
				// empty; loadSavedSESMetadataConfig later writes the mapped field into it.
				Vector<String> row = new Vector<String>();
				row.add(id);
				row.add(name);
				row.add(id);
				row.add(name);
				row.add(type);
				row.add("0");
				row.add("1");
				row.add("0");
				row.add("1");
				row.add("view://SESMapFields_View");
				row.add("strict");
				row.add("");
				mrset.addRow(row);
			}
		}
		m_binder.addResultSet("SESAttributes", mrset);
		m_binder.putLocal("SESAttributeTypes", fieldTypes.toString());
	}
	
	/**
	 * Scans SESLanguages in table order and returns the first language that is a prefix of csLang,
	 * otherwise "en". Because the first match wins, a shorter code listed earlier shadows any
	 * longer code that starts with it.
	 */
	private String getSESLanguageByLocale(String csLang)
	{
		// match the first SES language that the locale's language id starts with
		DataResultSet sesLanguages = SharedObjects.getTable("SESLanguages");
		String lang = "en"; // default SES language
		sesLanguages.first();
		while (sesLanguages.isRowPresent())
		{
			String sesLang = sesLanguages.getStringValueByName("language");
			if (csLang.startsWith(sesLang))
			{
				lang = sesLang;
				break;
			}
			sesLanguages.next();
		}
		return lang;
	}
	
	/**
	 * Drops attributes whose id is in the fixed exclusion list and keeps the rest in their
	 * original order. The list lookup compares Integer values with equals, not by reference.
	 */
	private Attribute[] removeNoGetAttributes(Attribute[] attributes)
	{
		// remove attribute ids that don't have get permissions
		ArrayList<Integer> excludeIDs = new ArrayList<Integer>();
		excludeIDs.add(new Integer(5));
		excludeIDs.add(new Integer(8));
		excludeIDs.add(new Integer(13));
		excludeIDs.add(new Integer(14));
		excludeIDs.add(new Integer(15));
		excludeIDs.add(new Integer(18));
		excludeIDs.add(new Integer(19));
		ArrayList<Attribute> saved = new ArrayList<Attribute>();
		for (int i = 0; i < attributes.length; i++)
		{
			Integer id = attributes[i].getId();
			if (!excludeIDs.contains(id))
			{
				saved.add(attributes[i]);
			}
		}
		Attribute[] result = new Attribute[saved.size()];
		saved.toArray(result);
		return result;
	}
	
	/**
	 * Add mappedName, mappedCaption, and displayName fields to the SESMapFields
	 * result set for use in SES attribute mapping.
	 * @throws DataException
	 */
	public void addMappedFieldColumnsToResultSet() throws DataException
	{
		// Requires the shared SESMapFields table and a shared table named dSource + "Map". For
		// every SESMapFields row it looks up the map row for that dName and copies externalField
		// and externalCaption across. It then sets displayName to the localized caption followed
		// by the external caption in parentheses, e.g. "Title (Doc Title)".
		DataResultSet drset = SharedObjects.getTable("SESMapFields");
		String sourceName = m_binder.getLocal("dSource");
		DataResultSet map = SharedObjects.getTable(sourceName + "Map");
		int rmFieldIndex = ResultSetUtils.getIndexMustExist(map, "rmField");
		Vector finfo = ResultSetUtils.createFieldInfo(new String[] {"mappedName", "mappedCaption", "displayName"}, 0);
		drset.mergeFieldsWithFlags(finfo, 0);
		int mappedNameIndex = ResultSetUtils.getIndexMustExist(drset, "mappedName");
		int mappedCaptionIndex = ResultSetUtils.getIndexMustExist(drset, "mappedCaption");
		int displayNameIndex = ResultSetUtils.getIndexMustExist(drset, "displayName");

		drset.first();
		while (drset.isRowPresent())
		{
			String dName = drset.getStringValueByName("dName");
			// The returned row is not used; the externalField and externalCaption reads below rely
			// on findRow having made the matching map row current.
			map.findRow(rmFieldIndex, dName);
			String externalField = map.getStringValueByName("externalField");
			drset.setCurrentValue(mappedNameIndex, externalField);
			String externalCaption = map.getStringValueByName("externalCaption");
			drset.setCurrentValue(mappedCaptionIndex, externalCaption);
			String dCaption = drset.getStringValueByName("dCaption");
			String combinedName = LocaleResources.localizeMessage(LocaleUtils
					.encodeMessage(dCaption, null), null)
					+ " (" + externalCaption + ")";
			drset.setCurrentValue(displayNameIndex, combinedName);
			drset.next();
		}
		SharedObjects.putTable("SESMapFields", drset);
	}
	
	/**
	 * Build SESMapFields from the metadata definitions with a displayName column (copy over dCaption).
	 * @throws DataException
	 */
	public void addDisplayNameColumnToResultSet() throws DataException
	{
		// Builds SESMapFields as the rows of StdDocMetaDefinition followed by those of
		// DocMetaDefinition, sets displayName to a plain copy of dCaption, and publishes the
		// result as a shared table.
		DataResultSet drset = new DataResultSet();
		DataResultSet stdDocMeta = SharedObjects.getTable("StdDocMetaDefinition");
		DataResultSet docMeta = SharedObjects.getTable("DocMetaDefinition");
		drset.mergeFields(stdDocMeta);
		drset.merge(null, stdDocMeta, false);
		drset.mergeFields(docMeta);
		drset.merge(null, docMeta, false);
		Vector finfo = ResultSetUtils.createFieldInfo(new String[] {"displayName"}, 0);
		drset.mergeFieldsWithFlags(finfo, 0);
		int displayNameIndex = ResultSetUtils.getIndexMustExist(drset, "displayName");
		drset.first();
		while (drset.isRowPresent())
		{
			String dCaption = drset.getStringValueByName("dCaption");
			drset.setCurrentValue(displayNameIndex, dCaption);
			drset.next();
		}
		// remove the dDocName row
		int dNameIndex = ResultSetUtils.getIndexMustExist(drset, "dName");
		// Only the first dDocName row is removed, since deleteCurrentRow acts on the row that
		// findRow made current.
		if (drset.findRow(dNameIndex, "dDocName") != null)
		{
			drset.deleteCurrentRow();
		}
		
		SharedObjects.putTable("SESMapFields", drset);
	}
	
	private MutableResultSet loadSavedMapping(String filename) throws ServiceException
	{
		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		return (MutableResultSet) db.getResultSet("SESMapping");
	}
	
	/**
	 * Requires SESAttributes in m_binder, as getAvailableSESAttributes leaves it. For each saved
	 * mapping it writes the mapped field into dDefaultValue of the attribute row with the same id;
	 * for instance, saved attributeID 2 with field dDocTitle gives row 2 a default of dDocTitle.
	 * The same table object is then also published as SESMapping.
	 */
	public void loadSavedSESMetadataConfig() throws ServiceException, DataException
	{
		String filename = getWizardFileName();
		MutableResultSet savedMapping = loadSavedMapping(filename);
		String sesOnly = loadSavedSESOnly(filename);
		if (sesOnly != null)
		{
			m_binder.putLocal("sesOnly", sesOnly);
		}
		
		MutableResultSet allAttributes = (MutableResultSet) m_binder.getResultSet("SESAttributes");
		if (savedMapping != null)
		{
			savedMapping.first();
			while (savedMapping.isRowPresent())
			{
				String attributeID = savedMapping.getStringValueByName("attributeID");
				String field = savedMapping.getStringValueByName("field");
				FieldInfo[] finfo = ResultSetUtils.createInfoList(allAttributes, 
						new String[] {"id", "dDefaultValue"}, true);
				Vector<String> row = allAttributes.findRow(finfo[0].m_index, attributeID);
				if (row != null)
				{
					row.setElementAt(field, finfo[1].m_index);
				}
				savedMapping.next();
			}
		}
		m_binder.addResultSet("SESMapping", allAttributes);
	}
	
	/**
	 * Serializes the saved mapping as "attributeID,field,mappedField,attributeType##" per row,
	 * e.g. "1,dDocName,DocID,STRING##2,dDocTitle,Title,STRING##". convertMappingStringToArray and
	 * generateExternalFieldMapResultSet read this same layout. The wizard file must contain
	 * SESMapping.
	 */
	private String getSavedSESMappingString(String filename) throws ServiceException, DataException
	{
		MutableResultSet savedMapping = loadSavedMapping(filename);
		StringBuffer sesMapping = new StringBuffer();
		savedMapping.first();
		while (savedMapping.isRowPresent())
		{
			sesMapping.append(savedMapping.getStringValueByName("attributeID") + ",");
			sesMapping.append(savedMapping.getStringValueByName("field") + ",");
			sesMapping.append(savedMapping.getStringValueByName("mappedField") + ",");
			sesMapping.append(savedMapping.getStringValueByName("attributeType") + "##");
			savedMapping.next();
		}
		return sesMapping.toString();
	}
	
	/**
	 * Parses the sesMapping local, a "##"-separated list of comma entries in which only the first
	 * value (attribute ID), the second (field) and the last (type) are read. It works out a
	 * mappedField for each entry, sorts the rows by attributeID, and replaces SESMapping in the
	 * wizard file. An empty sesMapping stores an empty table.
	 */
	public void saveSESMetadataConfig() throws Exception, DataException, ServiceException
	{
		String filename = getWizardFileName();
		String sesMapping = m_binder.getLocal("sesMapping");
		String sourceName = m_binder.getLocal("dSource");
		String sesOnlyStr = m_binder.getLocal("sesOnly");
		boolean sesOnly = StringUtils.convertToBool(sesOnlyStr, false);
		
		DataResultSet drset = new DataResultSet(new String[]
				{"attributeID", "field", "mappedField", "attributeType"});
		if (sesMapping.length() > 0)
		{
			DataResultSet sourceMap = SharedObjects.getTable(sourceName + "Map");
			// Fetched whenever there is a mapping, even when the source's field map ends up
			// supplying every value, so the staged server must be reachable at this point.
			HashMap<String, String> sesMap = getSESAttributeMap(filename);
			int rmFieldIndex = -1;
			// The "~~" source has no field map, so rmFieldIndex stays -1; the branch below that
			// would use it is skipped for that source.
			if (!sourceName.equals("~~"))
			{
				rmFieldIndex = ResultSetUtils.getIndexMustExist(sourceMap, "rmField");
			}
			String[] mapping = sesMapping.split("##");
			for (int i = 0; i < mapping.length; i++)
			{
				String[] values = mapping[i].split(",");
				Vector<String> row = new Vector<String>();
				row.add(values[0]);
				row.add(values[1]);

				String externalField = "";
				// use the source's field map unless the source is SES only
				if (!sourceName.equals("~~") && !sesOnly)
				{
					sourceMap.findRow(rmFieldIndex, values[1]);
					externalField = sourceMap.getStringValueByName("externalField");
				}
				else if (values[0].equals("1"))
				{
					// attribute 1 is mapped to DocID
					externalField = "DocID";
				}
				else
				{	
					externalField = sesMap.get(values[0]);
				}
				row.add(externalField);
				// Taking the last value means both three-part and four-part entries are accepted;
				// "5,dTitle,STRING" and "5,dTitle,x,STRING" both yield the type STRING.
				row.add(values[values.length - 1]); // attribute type
				drset.addRow(row);
			}
		}
		// sort the resultset by attributeID
		ResultSetUtils.sortResultSet(drset, new String[] {"attributeID"});

		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		db.addResultSet("SESMapping", drset);
		ErmHandler.saveExternalData(db, m_ermWizardSubdir, filename, false);
	}
	
	/**
	 * Each row becomes the split array itself rather than the preallocated length-3 array, so rows
	 * from getSavedSESMappingString have four entries. For example, "1,dDocName,DocID,STRING##"
	 * gives one row, because split drops the trailing empty piece. An empty string gives a single
	 * row holding one empty string.
	 */
	public static String[][] convertMappingStringToArray(String sesMapping)
	{
		String[] mapIn = sesMapping.split("##");
		String[][] mapOut = new String[mapIn.length][3];
		for (int i = 0; i < mapIn.length; i++)
		{
			String[] input = mapIn[i].split(",");
			mapOut[i] = input;
		}
		return mapOut;
	}
	
	/**
	 * Save the SES data from the wizard into the External Source table for the current source.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void saveSESConfig() throws ServiceException, DataException
	{
		// Copies the wizard's staged SES settings into the dSource row of ExternalSource, touching
		// five columns. The binder is stored and the shared table republished only if at least one
		// column actually changed; nothing happens when the source has no row.
		String filename = getWizardFileName();
		String sourceName = m_binder.getLocal("dSource");
		DataBinder db = ErmHandler.loadExternalDataBinder();
		DataResultSet externalSourceRS = (DataResultSet) db.getResultSet("ExternalSource");
		FieldInfo fi = new FieldInfo();
		externalSourceRS.getFieldInfo("sourceName", fi);
		Vector<String> row = externalSourceRS.findRow(fi.m_index, sourceName);
		if (row != null)
		{
			boolean isModified = false;
			
			// Update federatedSearchEngines field value (2 = SES)
			externalSourceRS.getFieldInfo("federatedSearchEngines", fi);
			String oldEngineValueStr = row.elementAt(fi.m_index);
			int oldEngineValue = 0;
			if (oldEngineValueStr != null && oldEngineValueStr.length() > 0) {
				oldEngineValue = Integer.parseInt(oldEngineValueStr);
			}

			// Bit 2 marks SES, as the comment above says, and it is added only if not already set.
			// A stored 1 becomes 3, while 2 or 3 is left alone; an empty value counts as 0 and
			// becomes 2.
			if ((oldEngineValue & 2) == 0) {
				int newEngineValue = oldEngineValue + 2;
				String newEngineValueStr = Integer.toString(newEngineValue);
				row.setElementAt(newEngineValueStr, fi.m_index);
				isModified = true;
			}
			
			// update the SES url,username,password
			String sesConnection = getSavedSESConnectionString();
			externalSourceRS.getFieldInfo("sesConnection", fi);
			String oldConnectionValue = row.elementAt(fi.m_index);
			if (!oldConnectionValue.equals(sesConnection))
			{
				row.setElementAt(sesConnection, fi.m_index);
				isModified = true;
			}

			// update selected data groups
			String sesGroups = getSavedSESGroupsString(filename);
			externalSourceRS.getFieldInfo("sesGroups", fi);
			String oldGroupsValue = row.elementAt(fi.m_index);
			if (!oldGroupsValue.equals(sesGroups))
			{
				row.setElementAt(sesGroups, fi.m_index);
				isModified = true;
			}

			// update ses mapping config
			String sesMapping = getSavedSESMappingString(filename);
			externalSourceRS.getFieldInfo("sesMapping", fi);
			String oldMappingValue = row.elementAt(fi.m_index);
			if (!oldMappingValue.equals(sesMapping))
			{
				row.setElementAt(sesMapping, fi.m_index);
				isModified = true;
			}
			
			// update sesOnly flag
			String sesOnly = m_binder.getLocal("sesOnly");
			if (sesOnly == null)
			{
				sesOnly = "";
			}
			externalSourceRS.getFieldInfo("sesOnly", fi);
			String oldSESOnlyValue = row.elementAt(fi.m_index);
			if (!oldSESOnlyValue.equals(sesOnly))
			{
				row.setElementAt(sesOnly, fi.m_index);
				isModified = true;
			}

			if (isModified)
			{
				// The binder is persisted before the in-memory shared table is swapped in, so the
				// shared table changes only after a successful save.
				ErmHandler.saveExternalDataBinder(db);
				SharedObjects.putTable("ExternalSource", externalSourceRS);
			}
		}
	}
	
	/**
	 * Needs dSourceList, and needs action parameter 0 to name the criteria result set. Sources
	 * with SES bit 2 are searched; the criteria rows become a full-text term, one connector and a
	 * filter list. A request that is not scheduled processes only the first block of the first SES
	 * source, queues SCHEDULE_SES_SEARCH_SUB and returns. The scheduled run then covers every
	 * source, skipping sources already complete and starting the first source after the block
	 * already done. With no SES source, csErmNoSESSourcesSelected is passed to
	 * createServiceException.
	 */
	public void executeSESBasedSearches() throws Exception, DataException
	{
		String isScheduledSESSearchStr = m_binder.getLocal("isScheduledSESSearch");
		boolean isScheduledSESSearch = StringUtils.convertToBool(isScheduledSESSearchStr, false);

		String dSearchTaskID = m_binder.getLocal("dSearchTaskID");
		String dSourceList = m_binder.getLocal("dSourceList");
		String[] searchSources = dSourceList.split(",");
		String queryLang = m_binder.getLocal("searchLanguage");

		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		FieldInfo[] fi = ResultSetUtils.createInfoList(externalSourceRS,
				new String[] {"sourceName", "federatedSearchEngines"}, true);

		ArrayList<String> sesSources = new ArrayList<String>();
		for (int i = 0; i < searchSources.length; i++) {
		    // Entries are trimmed so lists written with spaces after commas still match
		    // sourceName. The value read below comes from the row that findRow made current.
		    String src = searchSources[i].trim();
		    externalSourceRS.findRow(fi[0].m_index, src);
		    String searchEngines = externalSourceRS.getStringValue(fi[1].m_index);
		    if (searchEngines != null && searchEngines.length() > 0) {
			int engineValue = Integer.parseInt(searchEngines);			
			// Bit test: "3" gives 3 & 2 = 2, so the source is included, while "1" gives 0 and is
			// left out.
			if ((engineValue & 2) != 0) {
			    sesSources.add(src);
			}
		    }
		}

		String resultSetName = m_currentAction.getParamAt(0);
		MutableResultSet searchTextRS = (MutableResultSet)
				m_binder.getResultSet(resultSetName);

		if (sesSources.size() > 0)
		{
			String searchTerm = "";
			ArrayList<String[]> searchFields = new ArrayList<String[]>();
			String filterConnector = "and"; // default
			searchTextRS.first();
			while (searchTextRS.isRowPresent())
			{
	    		String conjunction = searchTextRS.getStringValueByName("conjunction");
	    		String field = searchTextRS.getStringValueByName("field");
				String operator = searchTextRS.getStringValueByName("operator");
				String value = searchTextRS.getStringValueByName("value");
				if (field.equals("FullTextValue"))
				{
					searchTerm = value;
					// remove ftx markup from search term
					searchTerm = searchTerm.replaceAll("</?ftx>", "");
					// Trace for "<ftx>foo  bar -baz</ftx>": the tags are stripped and whitespace
					// collapsed to "foo bar -baz"; each space not followed by + or - becomes " +",
					// giving "foo +bar -baz"; the start anchor adds "+", giving "+foo +bar -baz".
					// If several FullTextValue rows exist, only the last one is kept.
					searchTerm = searchTerm.replaceAll("\\s+", " ");
					// + marks a required term on SES, add it unless the term already has + or -
					searchTerm = searchTerm.replaceAll("\\s(?![+-])", " +");
					searchTerm = searchTerm.replaceAll("^(?=[^+\\-\\s])", "+");
					// replace commas with spaces
					searchTerm = searchTerm.replaceAll(",", " ");
				}
				else if (conjunction.length() > 0)
				{
					// overwrite default with latest conjunction
					filterConnector = conjunction.toLowerCase();
				}
				else
				{
					// map the search operators to SES filter operators
					if (operator.equals("hasAsSubstring"))
					{
						operator = "contains";
						// Substring matching becomes "contains" with a trailing wildcard, so "abc"
						// becomes "abc*".
						value += "*";
					}
					else if (operator.equals("numberGreater"))
					{
						operator = "greaterthan";
					}
					else if (operator.equals("numberGE"))
					{
						operator = "greaterthanequals";
					}
					else if (operator.equals("numberEquals"))
					{
						operator = "equals";
					}
					else if (operator.equals("numberLess"))
					{
						operator = "lessthan";
					}
					else if (operator.equals("numberLE"))
					{
						operator = "lessthanequals";
					}
					else if (operator.equals("dateGE"))
					{
						operator = "greaterthanequals";
						// convert date format back to MM/DD/YYYY
						Date date = LocaleUtils.parseODBC(value);
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						value = sdf.format(date);
					}
					else if (operator.equals("dateLess"))
					{
						operator = "lessthan";
						// convert date format back to MM/DD/YYYY
						Date date = LocaleUtils.parseODBC(value);
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						value = sdf.format(date);
					}
					// illegal operators are checked by validateSESCompatibleSearch
					searchFields.add(new String[] {field, operator, value});
				}
				searchTextRS.next();
			}

			for (int i = 0; i < sesSources.size(); i++) {			
				String sourceName = sesSources.get(i);

				// Reads isSearchComplete for this task and source from the QfederatedSearchSource
				// query; sources already marked complete are skipped.
				if (isScheduledSESSearch) {
					// check if the source has been completely searched
					DataBinder db = new DataBinder();
					db.putLocal("dSearchTaskID", dSearchTaskID);
					db.putLocal("dSource", sourceName);
					ResultSet rset = m_workspace.createResultSet(
							"QfederatedSearchSource", db);
					String isSearchComplete = 
							rset.getStringValueByName("isSearchComplete");
					if (StringUtils.convertToBool(isSearchComplete, false)) {
						continue;
					}
				}
				externalSourceRS.findRow(fi[0].m_index, sourceName);
				String sesConnection = externalSourceRS.getStringValueByName("sesConnection");
				String sesGroups = externalSourceRS.getStringValueByName("sesGroups");
				String sesMapping = externalSourceRS.getStringValueByName("sesMapping");
				String[] connection = sesConnection.split(",");
				DataGroup[] groups = convertGroupsStringToArray(sesGroups);
				String[][] mapping = convertMappingStringToArray(sesMapping);
				
				// collect the custom attribute IDs in mapping order
				ArrayList<Integer> customAttributes = new ArrayList<Integer>();
				for (int k = 0; k < mapping.length; k++)
				{
					Integer id = Integer.valueOf(mapping[k][0]);
					if (id.intValue() > 100) // custom attributes
					{
						customAttributes.add(id);
					}
				}
				
				ArrayList<Filter> filts = new ArrayList<Filter>();
				for (int j = 0; j < searchFields.size(); j++)
				{
					String[] searchField = searchFields.get(j);
					// map the dName to the attributeID
					int attributeID = getAttributeIdByField(mapping, searchField[0]);
					// map the dName to the attributeType
					String attributeType = getAttributeTypeByField(mapping, searchField[0]);
					
					filts.add(new Filter(new Integer(attributeID), attributeType,
							searchField[1], searchField[2]));
				}
				Filter[] filters = new Filter[filts.size()];
				filts.toArray(filters);
				
				OracleSearchService stub = new OracleSearchService();
				String sesServerURL = connection[0];
				stub.setSoapURL(sesServerURL);
				// if use username and password, login
				if (connection.length == 3)
				{
					Status status = stub.login(connection[1], connection[2]);
					if (status.getStatus().equals("failed"))
					{
						IdcMessage msg = new IdcMessage("csErmSESLoginFailed");
						m_service.createServiceException(msg);
					}
				}
				// Result indexes are 1-based. The block size comes from SESSearchResultChunkSize
				// and defaults to 200.
				int startIndex = 1;
				int docsRequested = SharedObjects.getEnvironmentInt("SESSearchResultChunkSize", 200);
				boolean dupRemoved = false;
				boolean dupMarked = false;
				String docLang = null;
				boolean returnCount = false;
				Integer[] fetchAttributes = new Integer[customAttributes.size()];
				customAttributes.toArray(fetchAttributes);

				boolean firstBlock = true;
				boolean moreResults = true;
				// for a scheduled search, the first source starts after the first block
				if (isScheduledSESSearch && i == 0)
				{
					// For the first source, the request that is not scheduled already processed
					// results 1 to 200 with a 200 block size. The scheduled run therefore starts
					// at 201, and its first block is not treated as the first upload.
					startIndex += docsRequested;
					firstBlock = false;
				}
				
				// loop to handle possibility of > chunk size results
				while (moreResults)
				{
					OracleSearchResult result = stub.doOracleSearch(searchTerm, new Integer(startIndex),
							new Integer(docsRequested), new Boolean(dupRemoved), new Boolean(dupMarked), groups,
							queryLang, docLang, new Boolean(returnCount), filterConnector, filters, fetchAttributes);
					
					// check if at the end
					int docsReturned = result.getDocsReturned();
					// A short block marks the last one. If the total is an exact multiple of the
					// block size, such as 200 of 200, the next request returns 0 items and
					// processSESResults runs once with an empty array to record the end.
					if (docsReturned < docsRequested)
					{
						moreResults = false;
					}
					ResultElement[] resElements = result.getResultElements();
					processSESResults(dSearchTaskID, sourceName, mapping, resElements, sesServerURL, firstBlock, moreResults);
					// The index advances by the number actually returned, not by the number
					// requested.
					startIndex += resElements.length;
					firstBlock = false;
					// if not scheduled, schedule the rest of the search and stop here
					if (!isScheduledSESSearch) {
					    // Every result set in the binder is cleared and only the criteria are
					    // re-added as ExternalSearchTextRS before the scheduling sub-service runs,
					    // so that service sees the same query rows.
					    m_binder.clearResultSets();
					    m_binder.addResultSet("ExternalSearchTextRS",
								  searchTextRS);
					    m_service.executeService("SCHEDULE_SES_SEARCH_SUB");
					    break;
					}
				}
				// clean up
				stub.logout();
				// return to calling service
				if (!isScheduledSESSearch) {
				    return;
				}
			}
		}
		else
		{
			IdcMessage msg = new IdcMessage("csErmNoSESSourcesSelected");
			m_service.createServiceException(msg);
		}
	}
	
	/**
	 * Returns the attribute ID of the first mapping row whose field matches, or 0 when none does.
	 */
	private int getAttributeIdByField(String[][] mapping, String urmField)
	{
		int attributeID = 0;
		for (int i = 0; i < mapping.length; i++)
		{
			if (mapping[i][1].equals(urmField))
			{
				attributeID = Integer.parseInt(mapping[i][0]);
				break;
			}
		}
		return attributeID;
	}
	/**
	 * Reads index 3, so it needs the four-part rows that getSavedSESMappingString produces;
	 * returns "" when no row matches.
	 */
	private String getAttributeTypeByField(String[][] mapping, String urmField)
	{
		String attributeType = "";
		for (int i = 0; i < mapping.length; i++)
		{
			if (mapping[i][1].equals(urmField))
			{
				attributeType = mapping[i][3];
				break;
			}
		}
		return attributeType;
	}
	
	/**
	 * Writes one block of results as metadata.xml inside a new zip in the temp directory, then
	 * records counts and the zip path through m_ermHandler. Each result becomes an item holding
	 * its mapped standard attributes, then docID and url, then its custom attributes. The file
	 * item count equals the result count only when isIncludeContent is true, and is "0" otherwise.
	 */
	private void processSESResults(String searchTaskID, String sourceName,
			String[][] mapping, ResultElement[] resElements,
			String sesServerURL, boolean firstBlockUpload, boolean hasMoreItems) throws Exception
	{
		String searchItemCount = "0";
		String fileItemCount = "0";
		String zipFilePath = null;
		
		boolean isIncludeContent = StringUtils.convertToBool(
				m_binder.getLocal("isIncludeContent"), false);
		
		// Unlike the metadata temp file further down, the zip path is not registered with
		// addTempFile; it is passed on to saveSearchTrackingData instead.
		zipFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
		File zipFile = new File(zipFilePath);
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try
		{
		String xmlMetadata = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n";
		for (int i = 0; i < resElements.length; i++)
		{
			String docID = resElements[i].getDocID().toString();
			String url = resElements[i].getUrl();

			xmlMetadata += "\t<item>\n";
			for (int j = 0; j < mapping.length; j++)
			{
				int id = Integer.parseInt(mapping[j][0]);
				String value = null;
				// Mapping IDs without a case here leave value null, so no element is written for
				// them; custom IDs above 100 are handled in the loop further down.
				switch (id)
				{
					case 1: value = docID;
					break;
					case 2: value = resElements[i].getTitle();
					break;
					case 3: value = resElements[i].getAuthor();
					break;
					case 4: value = resElements[i].getDescription();
					break;
					case 6: value = resElements[i].getMimetype();
					break;
					case 7: value = resElements[i].getLanguage();
					break;
					case 9: value = resElements[i].getLastModified().toString();
					break;
					case 10: value = resElements[i].getInfoSourceID();
					break;
					case 16: value = url;
					break;
					case 17: value = resElements[i].getInfoSourcePath();
					break;
				}
				if (value != null)
				{
					// The ampersand is escaped first so the entities added by the later
					// replacements are not escaped again; "a<b&c" becomes "a&lt;b&amp;c".
					value = value.replaceAll("&", "&amp;");
					value = value.replaceAll("<", "&lt;");
					value = value.replaceAll(">", "&gt;");
					value = value.replaceAll("\"", "&quot;");
					value = value.replaceAll("'", "&apos;");
					// The mapped metadata field name is used as the element name, so a mapping to
					// dDocTitle writes <dDocTitle>value</dDocTitle>.
					xmlMetadata += "\t\t<" + mapping[j][1] + ">" + value + "</" + mapping[j][1] + ">\n";
				}
			}
			// always add docID and url
			xmlMetadata += "\t\t<docID>" + docID + "</docID>\n";
			// Only ampersands are escaped in the URL, which is enough for it to sit inside element
			// text.
			String escapedUrl = url.replaceAll("&", "&amp;");
			xmlMetadata += "\t\t<url>" + escapedUrl + "</url>\n";
			
			CustomAttribute[] customAttributes = resElements[i].getCustomAttributes();
			if (customAttributes != null)
			{
				// the custom attributes (id > 100) are matched to the mapping in order
				int k = 0;
				for (int m = 0; m < mapping.length; m++)
				{
					int id = Integer.parseInt(mapping[m][0]);
					if (id > 100) // custom attributes
					{

						String value = customAttributes[k].getValue().toString();
						value = value.replaceAll("&", "&amp;");
						value = value.replaceAll("<", "&lt;");
						value = value.replaceAll(">", "&gt;");
						value = value.replaceAll("\"", "&quot;");
						value = value.replaceAll("'", "&apos;");
						xmlMetadata += "\t\t<" + mapping[m][1] + ">" + value + "</" + mapping[m][1] + ">\n";
						k++;
					}
				}
			}
			xmlMetadata += "\t</item>\n";			
		}
		xmlMetadata += "</metadata>";
		String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
		m_binder.addTempFile(tempFilePath);
		File tempFile = new File(tempFilePath);

		Writer writer = FileUtils.openDataWriter(tempFile);
		try
		{
			writer.write(xmlMetadata);
		}
		finally
		{
			writer.close();
		}
		RecordsProcessingUtils.rmaAddFileToArchive("", "metadata.xml", tempFile, zos);
		}
		finally
		{
			// Both streams are closed in the finally block even if building the XML fails, and the
			// zip stream is closed before its underlying file stream.
			zos.close();
			fos.close();
		}

		searchItemCount = Integer.toString(resElements.length);
		if (isIncludeContent)
		{
			fileItemCount = searchItemCount;
		}
		m_ermHandler.saveSearchTrackingData(sourceName, searchTaskID,
				searchItemCount, fileItemCount, firstBlockUpload,
				hasMoreItems, zipFilePath);
	}

	/**
	 * Validate that the Query Builder search criteria can be supported by 1 or more SES sources.
	 * If not, throw a ServiceException with the appropriate error message.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateSESCompatibleSearch() throws ServiceException, DataException
	{
		// Action parameter 0 names the local holding the source list, and parameter 1 names the
		// criteria result set. The criteria are checked only if a listed source, other than CS or
		// Physical and present in ExternalSource, has SES bit 2. The checks are: no left
		// wildcards, one consistent conjunction, and supported operators only. Every failure goes
		// to createServiceException.
		String sourceListName = m_currentAction.getParamAt(0);
		String sourceList = m_binder.getLocal(sourceListName);
		if (sourceList == null || sourceList.length() == 0)
		{
			// no sources to check
			return;
		}
		String[] sources =  sourceList.split(",");
		DataResultSet externalSourceRS = SharedObjects.getTable("ExternalSource");
		FieldInfo fi = new FieldInfo();
		externalSourceRS.getFieldInfo("sourceName", fi);

		// check that at least 1 source supports SES
		boolean foundSESSource = false;
		for (int i = 0; i < sources.length; i++)
		{
			String source = sources[i].trim();
			if (source.equalsIgnoreCase("CS") || source.equalsIgnoreCase("Physical"))
			{
				continue;
			}
			if (externalSourceRS.findRow(fi.m_index, source) == null)
			{
				continue;
			}
			String searchEngines = externalSourceRS.getStringValueByName("federatedSearchEngines");
			if (searchEngines != null && searchEngines.length() > 0) {
			    int engineValue = Integer.parseInt(searchEngines);
			if ((engineValue & 2) != 0) {
				foundSESSource = true;
				break;
			}
			}
		}
		// search criteria only needs to be validated if at least one source supports SES
		if (foundSESSource)
		{
			String resultSetName = m_currentAction.getParamAt(1);
			DataResultSet searchTextRS = (DataResultSet)
					m_binder.getResultSet(resultSetName);
			if (searchTextRS == null || searchTextRS.isEmpty())
			{
				// no search criteria to validate
				return;
			}
			
			ArrayList<String> supportedOps = new ArrayList<String>();
			supportedOps.add("equals"); // same for SES
			supportedOps.add("hasAsSubstring");
			supportedOps.add("numberGreater");
			supportedOps.add("numberGE");
			supportedOps.add("numberEquals");
			supportedOps.add("numberLess");
			supportedOps.add("numberLE");
			supportedOps.add("dateGE");
			supportedOps.add("dateLess");

			String previousConjunction = null;
			searchTextRS.first();
			while (searchTextRS.isRowPresent())
			{
	    		String conjunction = searchTextRS.getStringValueByName("conjunction");
	    		String field = searchTextRS.getStringValueByName("field");
				String operator = searchTextRS.getStringValueByName("operator");
				String value =  searchTextRS.getStringValueByName("value");
				if (field.equals("FullTextValue"))
				{
					// check that the full text search value doesn't use a left wildcard
					if (value.matches(".*\\*\\w.*"))
					{
						IdcMessage msg = new IdcMessage("csErmLeftWildcardsNotSupported");
						m_service.createServiceException(msg);
					}
				}
				else if (conjunction.length() > 0)
				{
					// Conjunctions are compared case-sensitively, so "AND" after "and" counts as a
					// different connector.
					if (previousConjunction == null)
					{
						// first conjunction overwrites default null value
						previousConjunction = conjunction;
					}
					else if (!conjunction.equals(previousConjunction))
					{
						// different connector values are not supported
						IdcMessage msg = new IdcMessage("csErmDifferentConjunctionsNotSupported");
						m_service.createServiceException(msg);
					}
				}
				else
				{
					if (!supportedOps.contains(operator))
					{
						IdcMessage msg = new IdcMessage("csErmOperatorNotSupported");
						m_service.createServiceException(msg);
					}
					// check that the field value doesn't use a left wildcard
					if (value.matches(".*\\*\\w.*"))
					{
						IdcMessage msg = new IdcMessage("csErmLeftWildcardsNotSupported");
						m_service.createServiceException(msg);
					}
				}
				searchTextRS.next();
			}	
		}
	}

	/**
	 * Validate that the search criteria in a SES Only search does not contain a filter on docName. If
	 * it does, throw a ServiceException with the appropriate error message.
	 * @throws ServiceException
	 * @throws DataException
	 */
	public void validateSESOnlyNoDocName() throws ServiceException, DataException
	{
		// Finds the first listed source, other than CS or Physical and present in ExternalSource,
		// that has sesOnly set. If there is one, any criteria row on dDocName is reported with
		// that source's name in the message.
		String sourceListName = m_currentAction.getParamAt(0);
		String sourceList = m_binder.getLocal(sourceListName);
		if (sourceList == null || sourceList.length() == 0)
		{
			// no sources to check
			return;
		}
		String[] sources = sourceList.split(",");
		DataResultSet externalSourceRS = SharedObjects
				.getTable("ExternalSource");
		FieldInfo fi = new FieldInfo();
		externalSourceRS.getFieldInfo("sourceName", fi);

		// check that at least 1 source is SES Only
		String sesOnlySource = "";
		for (int i = 0; i < sources.length; i++)
		{
			String source = sources[i].trim();
			if (source.equalsIgnoreCase("CS") || source.equalsIgnoreCase("Physical"))
			{
				continue;
			}
			if (externalSourceRS.findRow(fi.m_index, source) == null)
			{
				continue;
			}
			String sesOnlyStr = externalSourceRS.getStringValueByName("sesOnly");
			boolean sesOnly = StringUtils.convertToBool(sesOnlyStr, false);
			if (sesOnly)
			{
				sesOnlySource = source;
				break;
			}
		}

		// only needs to  be validated if at least one source is SES Only
		if (sesOnlySource.length() > 0)
		{
			String resultSetName = m_currentAction.getParamAt(1);
			DataResultSet searchTextRS = (DataResultSet)
					m_binder.getResultSet(resultSetName);
			if (searchTextRS == null || searchTextRS.isEmpty())
			{
				// no search criteria to validate
				return;
			}

			searchTextRS.first();
			while (searchTextRS.isRowPresent())
			{
				String field = searchTextRS.getStringValueByName("field");
				if (field.equals("dDocName"))
				{
					IdcMessage msg = new IdcMessage("csErmSesOnlyNoDocName", sesOnlySource);
					m_service.createServiceException(msg);
				}
				searchTextRS.next();
			}
		}
	}
	
	/**
	 * Collects the union of mapped field names across the sources in the ses:sourcesList local and
	 * keeps only those rows of the merged ExtItems metadata definitions. The result is sorted by
	 * dCaption and published as SESMetaDefinition. An empty list passes csErmNoSESSourcesFound to
	 * createServiceException.
	 */
	public void generateSESMappedFieldsResultSet() throws DataException, ServiceException
	{
		DataResultSet externalSourceRS = SharedObjects
				.getTable("ExternalSource");
		FieldInfo fi = new FieldInfo();
		externalSourceRS.getFieldInfo("sourceName", fi);
		
		String sourcesList = m_binder.getLocal("ses:sourcesList");
		if (sourcesList == null || sourcesList.length() == 0)
		{
			IdcMessage msg = new IdcMessage(
					"csErmNoSESSourcesFound");
			m_service.createServiceException(msg);
		}
		String[] sources = sourcesList.split(",");
		HashSet<String> fields = new HashSet<String>();
		for (int i = 0; i < sources.length; i++)
		{
			externalSourceRS.findRow(fi.m_index, sources[i]);
			String sesMapping = externalSourceRS.getStringValueByName("sesMapping");
			if (sesMapping != null && sesMapping.length() > 0)
			{
				String[][] mappings = convertMappingStringToArray(sesMapping);
				for (int j = 0; j < mappings.length; j++)
				{
					fields.add(mappings[j][1]);
				}
			}
		}
		// merge the metadata definitions and keep only the mapped fields
		DataResultSet existingMetaDefinitionRS = SharedObjects.getTable("ExtItemsMetaDefinition");
		DataResultSet existingMetaDefinitionRMRS = SharedObjects.getTable("ExtItemsRMMetaDefinition");
		DataResultSet mergedRS = new DataResultSet();
		mergedRS.copy(existingMetaDefinitionRS);
		mergedRS.merge("dName", existingMetaDefinitionRMRS, false);

		mergedRS.first();
		while (mergedRS.isRowPresent())
		{
			String dName = mergedRS.getStringValueByName("dName");
			// The loop advances only when a row is kept, because it relies on deleteCurrentRow
			// leaving the cursor on the following row.
			if (!fields.contains(dName))
			{
				mergedRS.deleteCurrentRow();
			}
			else
			{
				mergedRS.next();
			}
		}
		ResultSetUtils.sortResultSet(mergedRS, new String[] { "dCaption" });
		m_binder.addResultSet("SESMetaDefinition", mergedRS);
	}

	/**
	 * Uses the user's dUserLocale when it is set, otherwise the system locale, and converts its
	 * language through SESLanguages into the userLang local, which falls back to "en".
	 */
	public void getCurrentUserLocale() {
	    // get current user's locale
	    UserData userData = m_service.getUserData();
	    String lcName = userData.getProperty("dUserLocale");
	    IdcLocale locale = null;
	    if (lcName != null && lcName.length() > 0) {
	    	locale = LocaleResources.getLocale(lcName);
	    } else {
		locale = LocaleResources.getSystemLocale();
	    }
	    String csLang = locale.m_languageId;
	    // convert into an SES language
	    String sesLang = getSESLanguageByLocale(csLang);
	    m_binder.putLocal("userLang", sesLang);
	}
	
	/**
	 * Reorders each saved mapping entry into field-map form. For example,
	 * "2,dDocTitle,Title,STRING" gives rmField dDocTitle, externalField 2 and externalCaption
	 * Title. The result is published as externalFieldMap.
	 */
	public void generateExternalFieldMapResultSet() throws Exception, DataException,
			ServiceException
	{
		String filename = getWizardFileName();
		DataResultSet externalFieldMap = new DataResultSet(new String[] {
				"rmField", "externalField", "externalCaption" });
		String sesMapping = getSavedSESMappingString(filename);
		String[] maps = sesMapping.split("##");
		for (String map : maps) {
			String[] values = map.split(",");
			Vector<String> row = new Vector<String>();
			// rmField = mapped field name
			row.add(values[1]);
			// externalField = SES attribute ID
			row.add(values[0]);
			// externalCaption = SES mapped field
			row.add(values[2]);
			externalFieldMap.addRow(row);
		}
		m_binder.addResultSet("externalFieldMap", externalFieldMap);
	}

    /**
     * Maps every attribute ID, as text, to its SES name, using the staged server and the system
     * locale's SES language. The lookup covers all attributes rather than only those of the chosen
     * groups.
     */
    protected HashMap<String,String> getSESAttributeMap(String filename)
			throws Exception, ServiceException
	{
		OracleSearchService stub = getStub(true);
		IdcLocale locale = LocaleResources.getSystemLocale();
		String csLang = locale.m_languageId;
		String sesLang = getSESLanguageByLocale(csLang);
		Attribute[] attributes = stub.getAllAttributes(sesLang);
		HashMap<String, String> map = new HashMap<String, String>();
		if (attributes != null && attributes.length > 0)
		{
			for (int j = 0; j < attributes.length; j++)
			{
				String id = String.valueOf(attributes[j].getId());
				String name = attributes[j].getName();
				map.put(id, name);
			}
		}
		return map;
	}

    public static String parseFilenameFromUrl(String url)
	{
    	String filename = null;
		// url filename comes after last / or last %2F
		int slashIndex = url.lastIndexOf("%2F");
		if (slashIndex == -1)
		{
			slashIndex = url.lastIndexOf("/");
			filename = url.substring(slashIndex + 1);
		}
		else
		{
			filename = url.substring(slashIndex + 3);
		}
		// strip anything after the filename starting with &
		int ampIndex = filename.indexOf("&");
		if (ampIndex >= 0)
		{
			filename = filename.substring(0, ampIndex);
		}
		return filename;
	}

    /**
     * Returns the sesConnection column of the ExternalSource row whose sourceName matches.
     */
    public static String getSESConnectionStringBySource(String sourceName) throws DataException
    {
    	DataResultSet externalSourceRS = SharedObjects
    			.getTable("ExternalSource");
    	return ResultSetUtils.findValue(externalSourceRS, "sourceName", sourceName, "sesConnection");
    }

    public void saveSESSearchData() throws ServiceException, DataException
	{
    	// Creates the SES search directory if needed, then writes the whole request binder as
    	// sessearch_<millis>.hda. dInData is set to "file:<name>" before the write, so the saved
    	// binder records its own file reference for getSESSearchData.
    	String sesDir = DirectoryLocator.getAppDataDirectory() + m_ermSESSubdir;
    	FileUtils.checkOrCreateDirectory(sesDir, 1, 0);
		Date date = new Date();
    	long timestamp = date.getTime();
		String fileName = "sessearch_" + timestamp;
		fileName = StringUtils.removeWhitespace(fileName);
		fileName += ".hda";
		m_binder.putLocal("dInData", "file:" + fileName);
	    ResourceUtils.serializeDataBinder(sesDir, fileName, m_binder, true, true);
	}

    public void getSESSearchData() throws DataException, ServiceException
	{
    	String fileStr = "file:";
    	// dInData must contain "file:"; otherwise csSESSearchDataFileNotListed goes to
    	// createServiceException.
    	String inData = m_binder.get("dInData");
		if (inData == null || inData.indexOf(fileStr) < 0)
		{
			IdcMessage msg = new IdcMessage("csSESSearchDataFileNotListed");
			m_service.createServiceException(msg);
		}
		// The name is taken after the first five characters and reduced to its last path element,
		// so "file:sessearch_1.hda" reads sessearch_1.hda from the SES search directory.
		String fileName = inData.substring(fileStr.length());
		// keep the file inside the SES search directory
		fileName = new File(fileName).getName();

		String sesDir = DirectoryLocator.getAppDataDirectory() + m_ermSESSubdir + "/";
		// A non-zero status from checkFile passes csErmUnableToReadSESSearchData, with the full
		// path, to createServiceException. Otherwise serializeDataBinder runs with false where
		// saveSESSearchData passes true.
		int status = FileUtils.checkFile(sesDir + fileName, true, true);
		if (status != 0)
		{
			IdcMessage msg = new IdcMessage("csErmUnableToReadSESSearchData",
					sesDir + fileName);
			m_service.createServiceException(msg);
		}
		ResourceUtils.serializeDataBinder(sesDir, fileName, m_binder, false, true);
	}

    /**
     * Download the file of an SES search result into the external search working directory.
     * The file is named docID.ext, where ext is the extension of the file name in the url.
     */
	public static void downloadFileForFreezing(String sourceName, String searchTaskID,
			String docID, String url, ExecutionContext cxt) throws DataException
	{
		// Only the server URL part of the source's stored connection is used, as the base for
		// resolving relative result URLs.
		String sesConnection = getSESConnectionStringBySource(sourceName);
		String[] connectStr = sesConnection.split(",");
	
		String sesServerURL = connectStr[0];
		
		String nativefile = parseFilenameFromUrl(url);
		// The saved name is the docID plus the extension of the URL's file name, so docID 42 with
		// ".../report.pdf" becomes "42.pdf". Files are stored under <working
		// dir>/<searchTaskID>/<sourceName>/, where the working dir defaults to
		// externalretentionmanager/search under app data when ExternalSearchWorkingDirectory is
		// not set.
		nativefile = docID + "." + FileUtils.getExtension(nativefile);
		// store file in external search directory
		String externalSearchWorkingDirectory = SharedObjects
				.getEnvironmentValue("ExternalSearchWorkingDirectory");
		if (externalSearchWorkingDirectory == null
				|| externalSearchWorkingDirectory.length() == 0) {
			String dataDir = DirectoryLocator.getAppDataDirectory();
			externalSearchWorkingDirectory = dataDir + "externalretentionmanager/search";
			externalSearchWorkingDirectory = FileUtils
					.fileSlashes(externalSearchWorkingDirectory);
		}
		String directory = externalSearchWorkingDirectory + "/" + searchTaskID + "/"
				+ sourceName + "/";
		directory = FileUtils.fileSlashes(directory);
		
		// copy the stream to a file
		HttpURLConnection connection = null;
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			URL server = null;
			// url may be absolute or relative to the SES server
			if (url.startsWith("http:")) {
				server = new URL(url);
			} else {
				// Relative URLs are resolved against the SES server URL. java.net.URL keeps an
				// absolute spec such as an https address as it is even on this path.
				server = new URL(new URL(sesServerURL), url);
			}
			connection = (HttpURLConnection) server.openConnection();
			connection.connect();
			in = connection.getInputStream();
			FileUtils.checkOrCreateDirectory(directory, 3);
			fos = new FileOutputStream(directory + nativefile);
			int buffSize = 1024;
			byte[] buffer = new byte[buffSize];
			int readCount = 0;
			while ((readCount = in.read(buffer)) != -1) {
				// write only the bytes that were read
				if (readCount < buffSize) {
					fos.write(buffer, 0, readCount);
				} else {
					fos.write(buffer);
				}
			}
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// Any failure while connecting, creating the directory or copying is wrapped in a
			// DataException carrying the localized csErmUnableToDownloadFileFromSES message. The
			// streams and the connection are still released in the finally block.
			throw new DataException(LocaleResources.getString(
					"csErmUnableToDownloadFileFromSES", cxt), e);
		} finally {
			FileUtils.closeObjects(fos, in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

    /**
     * Stores sesOnly as a plain local in the wizard binder, where loadSavedSESOnly reads it back;
     * a null local is passed to putLocal unchanged.
     */
    public void saveSESOnlyConfig() throws Exception, ServiceException
    {
		String filename = getWizardFileName();
		String sesOnly = m_binder.getLocal("sesOnly");
		DataBinder db = ErmHandler.loadExternalData(m_ermWizardSubdir, filename, false);
		db.putLocal("sesOnly", sesOnly);
		ErmHandler.saveExternalData(db, m_ermWizardSubdir, filename, false);
    }

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}

}
