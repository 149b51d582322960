/*
 * Implements Site Studio service actions that copy configuration and version values into the
 * request binder, read and write project and web asset default metadata, rewrite the websites
 * fields of a checkin, deploy fragment library asset zips and inject default documents as checkin
 * primary files. Action methods read the request through m_binder, m_currentAction and m_service
 * and write their results back as local values or result sets. At startup, handleStartup builds a
 * temporary service, runs doStartupTasks through it and then checks the project default metadata.
 * All reads and writes of the metadata hda files are serialized on m_siteConfigLock.
 */
package jalvivex;

import zendatra.common.DateUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DataUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.DocProfileManager;
import zendatra.server.Service;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.zip.ZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;

import jalvivex.definition.SSDefinitionFlags;

public class SSServiceHandler extends SSPublishServiceHandler
{
	/**
	 * Binder keys filled by getVersionNumber: the fixed Site Studio version string and, when
	 * SSVersionInfo reports one, the component build number.
	 */
	static final String SS_VERSION_NUMBER_LABEL = "JalviVexVersion";
	static final String SS_COMPONENT_VERSION_LABEL = "BuildVersion";

	/**
	 * Binder keys filled by getConfigInfo with the absolute ASP path and the absolute and relative
	 * websites roots computed by SSCommon.
	 */
	static final String SS_HTTP_ASP_URL = "HttpAspUrl";
	static final String SS_HTTP_WEBSITES_ROOT = "HttpWebsitesRoot";
	static final String SS_HTTP_RELATIVE_WEBSITES_ROOT = "HttpRelativeWebsitesRoot";

	/**
	 * Column names of the SSDefaultDocuments table. populateDefaultDocument looks rows up by the
	 * token column and reads path, evaluateFile and the component name from them;
	 * SSDefaultAssetsFilter matches rows on the consumer and website object type columns.
	 */
	static final String SS_DEFAULT_DOCS_FIELD_TOKEN = "token";
	static final String SS_DEFAULT_DOCS_FIELD_DESCRIPTION = "description";
	static final String SS_DEFAULT_DOCS_FIELD_PRIMARY_FILE = "primaryFile";
	static final String SS_DEFAULT_DOCS_FIELD_PATH = "path";
	static final String SS_DEFAULT_DOCS_FIELD_COMPONENT_NAME = "componentName";
	static final String SS_DEFAULT_DOCS_FIELD_WEBSITE_OBJECT_TYPE = "xWebsiteObjectType";
	static final String SS_DEFAULT_DOCS_FIELD_SUB_TYPE = "subType";
	static final String SS_DEFAULT_DOCS_FIELD_CONSUMER = "consumer";
	static final String SS_DEFAULT_DOCS_FIELD_EVALUATE_FILE = "evaluateFile";
	static final String SS_DEFAULT_DOCS_TABLE_NAME = "SSDefaultDocuments";
	/**
	 * The filter key has the same value as SS_DEFAULT_DOCS_FIELD_WEBSITE_OBJECT_TYPE, so the
	 * default column list and the type filter refer to one column.
	 */
	static final String SS_DEFAULT_DOCS_FILTER_KEY = "xWebsiteObjectType";
	/**
	 * Columns kept by ssGetDefaultAssets when SSDefaultDocumentsFields is unset or empty, which
	 * gives "token,description,primaryFile,xWebsiteObjectType,subType"; any other column of the
	 * table, such as path or consumer, is dropped from the returned copy.
	 */
	static final String SS_DEFAULT_DOCS_COLUMNS =
		SS_DEFAULT_DOCS_FIELD_TOKEN + "," +
		SS_DEFAULT_DOCS_FIELD_DESCRIPTION + "," +
		SS_DEFAULT_DOCS_FIELD_PRIMARY_FILE + "," +
		SS_DEFAULT_DOCS_FILTER_KEY + "," +
		SS_DEFAULT_DOCS_FIELD_SUB_TYPE;

	/**
	 * Result set names under which ssGetDefaultAssets and ssGetDefaultSiteAssetCategories return
	 * their rows; the categories name is also the shared table the categories are read from.
	 */
	static final String SS_DEFAULT_ASSETS_TABLE_NAME = "SSDefaultAssets";
	static final String SS_DEFAULT_ASSET_CATEGORIES_TABLE_NAME = "SSDefaultAssetCategories";

	/**
	 * Trace and report section names; fragment deployment messages use SS_TRACE_SECTION_NAME.
	 */
	static final String SS_TRACE_SECTION_NAME = "jalvivex";
	static final String SS_URL_TRACE_SECTION_NAME = "jalvivex-urls";
	static final String SS_CT_TRACE_SECTION_NAME = "jalvivex-tracker";

	/**
	 * Name of the Contributor console page: its presence in the Contributor base folder is what
	 * checkContributorConsoleEnabled reports, and ssEnableContributorConsole copies it there from
	 * the support folder or deletes it.
	 */
	public static String CONTRIBUTOR_CONSOLE_FILE_NAME = "wcm.console.htm";

	/**
	 * Reports the fixed Site Studio version and, only when SSVersionInfo returns a non-null value,
	 * the BuildVersion key; the content server product version and version info are always added
	 * as CSProductVersion and CSVersionInfo.
	 */
	public void getVersionNumber() throws ServiceException
	{
		m_binder.putLocal(SS_VERSION_NUMBER_LABEL, "7.7.0.1");
		String component_version = SSVersionInfo.getBuildNumber();
		if (component_version != null)
		{
			m_binder.putLocal(SS_COMPONENT_VERSION_LABEL, component_version);
		}

		String productVersion = SystemUtils.getProductVersion();
		String versionInfo = SystemUtils.getProductVersionInfo();
		m_binder.putLocal("CSProductVersion", productVersion);
		m_binder.putLocal("CSVersionInfo", versionInfo);
	}

	public void getConfigInfo() throws ServiceException
	{
		// make some pertinent data available via simple services

		m_binder.putLocal(SS_HTTP_ASP_URL, SSCommon.getHttpAbsoluteAspPath());
		m_binder.putLocal(SS_HTTP_WEBSITES_ROOT, SSCommon.getHttpWebsitesRoot());
		m_binder.putLocal(SS_HTTP_RELATIVE_WEBSITES_ROOT, SSCommon.getHttpRelativeWebsitesRoot());
		m_binder.putLocal("SSDefaultUrlPageName", SSFileServiceHandler.DEFAULT_PRIMARY_URL_NAME);
		// Each of these environment variables is copied under its own name, and only when it has a
		// value, so an unset variable leaves any existing local value of that name untouched. The
		// last name is built from an entry of SSDefinitionFlags.SS_REGION_FLAGS.
		String[] simple_config_vars = { "webdavbaseurl", "SSUrlFieldName", "DCTemplateTypeFieldName", "SSDefaultEditor",
			"SSDefaultDefinitionFlagValue_" + SSDefinitionFlags.SS_REGION_FLAGS[12] };
		for (int i=0; i < simple_config_vars.length; ++i)
		{
			String vname = simple_config_vars[i];
			String vvalue = SharedObjects.getEnvironmentValue(vname);
			if (vvalue != null)
			{
				m_binder.putLocal(vname, vvalue);
			}
		}

		// make some configuration info values available via boolean services

		String[][] boolean_config_vars = { {"SSUseUniversalQueryFormat", "false"}, {"SSUseOSMenus", "false"}, {"SSWeblayoutUrlUsesDocNames", "true"}, {"SSEnableASPSupport", "false"} };
		// Each pair is a variable name and its default; the default string is turned into a
		// boolean, the environment value overrides it, and the binder always gets "1" or "0". With
		// nothing configured, SSWeblayoutUrlUsesDocNames yields "1" and the other three yield "0".
		for (int i=0; i < boolean_config_vars.length; ++i)
		{
			String vname = boolean_config_vars[i][0];
			boolean value_as_bool = StringUtils.convertToBool( boolean_config_vars[i][1], false);
			value_as_bool = SharedObjects.getEnvValueAsBoolean(vname, value_as_bool);
			String vvalue = ( (value_as_bool == true) ? "1" : "0");
			m_binder.putLocal(vname, vvalue);
		}

		// the SSFullUrlFieldName value, if supplied, is the field name used for storing friendly name URL info

		String friendly_name_field_name = SSCommon.getFriendlyNameFieldName();
		if (friendly_name_field_name != null && friendly_name_field_name.length() != 0)
		{
			m_binder.putLocal("SSFullUrlFieldName", friendly_name_field_name);
		}

		// Offer the help root. If no external help root is provided, assume help is running
		// under this instance.

		String help_root = SharedObjects.getEnvironmentValue( "HttpAbsoluteHelpRoot" );
		// The configured HttpAbsoluteHelpRoot is kept unless it is missing, empty or contains
		// "_ocsh"; in those cases SSHttpAbsoluteHelpRoot is used, with "<$HttpWebRoot$>help/" as
		// its default.
		if (help_root == null || help_root.length() == 0 || help_root.indexOf("_ocsh") >= 0)
		{
			help_root = SSCommon.getEnvironmentValue( "SSHttpAbsoluteHelpRoot", "<$HttpWebRoot$>help/");

			// resolve the script tokens in the help root
			try {
				// Evaluation turns script tokens such as <$HttpWebRoot$> into their values; if it
				// throws, the exception is only dumped and the unevaluated string is kept and
				// published.
				help_root = m_service.getPageMerger().evaluateScript(help_root);
			}
			catch (Exception ex) {
				SystemUtils.dumpException(null,ex);
			}
		}

		if (help_root != null)
		{
			m_binder.putLocal("HttpHelpRoot", help_root);
			// The Contributor help path is appended without adding a slash, so the help root is
			// expected to end in one, as the built-in default does.
			String contributor_help_url = help_root + "jalvivex/contributor";
			m_binder.putLocal("SSContributorHttpHelpUrl", contributor_help_url);
		}

		// flag indicating whether the BraviNex component is enabled
		String content_tracker_enabled = (SSCommon.componentEnabled("BraviNex", "JalviVexSupport")) ? "1" : "0";
		m_binder.putLocal("CTRAvailable", content_tracker_enabled);

		// Run any additional customization/configuration tasks
		SSCommon.getResourceInclude("ss_load_extended_config_info", m_service);
	}

	// Runs the startup tasks of this handler through a temporary service
	static boolean handleStartup(Workspace ws)
	{
		boolean success = true;

		try
		{
			Service svc = SSCommon.createService(ws);
			if (svc != null)
			{
				try
				{
					// The handler must be fetched from the service and initialized with it, so
					// that m_workspace, m_binder and m_service used by doStartupTasks belong to
					// this temporary service.
					SSServiceHandler handler = (SSServiceHandler)svc.getHandler("jalvivex.SSServiceHandler");
					if (handler != null)
					{
						handler.init(svc);
						success = handler.doStartupTasks();
					}
				}
				finally
				{
					// Released in finally so the temporary service is returned even when the
					// startup tasks throw.
					SSCommon.releaseService(svc);
				}
			}
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch (DataException e)
		{
			e.printStackTrace();
			success = false;
		}

		// Check that the project default metadata is configured; if not, output a non-fatal
		// information message.

		if (success)
		{
			try
			{
				// A missing project default metadata file never fails startup; its exception is
				// reported only as an info message.
				verifyProjectDefaultMetadataIsConfigured();
			}
			catch (Exception e)
			{
				String error_message = e.getLocalizedMessage();
				// Messages starting with "!" are encoded message keys, so they are localized
				// before logging; any other text is logged as it stands.
				if (error_message != null && error_message.startsWith("!")) {
					error_message = LocaleResources.localizeMessage(error_message, (ExecutionContext)null);
				}
				SystemUtils.infoEx(error_message, "Site Studio");
			}
		}

		return success;
	}


	// This function ensures that any per-component data is correctly initialized without overwriting
	// customized values
	@Override
	public boolean doStartupTasks() throws ServiceException
	{
		// Sets the environment clauses used to find items by site id in the websites and
		// don't-show-in-lists fields, one set for database queries and one for searches, before
		// deferring to the parent startup tasks. Each clause is offered through
		// putEnvironmentValueIfNotSet, and the SSComputeContainsOperatorExpressions filter runs
		// last with the same workspace, binder and service.
		try
		{
			// SSContainsExpressions rows are scanned in order: the first row whose dbName is empty
			// or matches the current database type is used and the loop stops, so an empty dbName
			// row acts as a catch-all for every database type below it.
			ResultSet rset = SharedObjects.getTable( "SSContainsExpressions" );
			int db_name_index = ResultSetUtils.getIndexMustExist(rset, "dbName");
			int db_expression_index = ResultSetUtils.getIndexMustExist(rset, "dbExpression");

			for (rset.first(); rset.isRowPresent(); rset.next())
			{
				String db_name = rset.getStringValue(db_name_index);
				if (db_name.length() != 0 && !WorkspaceUtils.isDatabaseType( m_workspace, db_name) )
				{
					// skip to next row in the table if current dbName is not the current db type
					continue;
				}

				String db_expression = rset.getStringValue(db_expression_index);

				// Only <$fieldName$> is filled here, with the websites field name and the
				// don't-show-in-lists field name; any other tokens in the expression are left in
				// place.
				String websites_exp = SSCommon.stringReplace(db_expression, "<$fieldName$>",SSCommon.getWebsitesName() );
				String dont_show_in_exp = SSCommon.stringReplace(db_expression, "<$fieldName$>",SSCommon.getDontShowInListsForWebsitesName() );

				SSCommon.putEnvironmentValueIfNotSet("SSWebsitesContainsQueryClause", websites_exp);
				SSCommon.putEnvironmentValueIfNotSet("SSDontShowInListsForWebsitesContainsQueryClause", dont_show_in_exp);
				break;
			}

			// Choose the search expression used to match site ids in the websites fields

			boolean use_contains = StringUtils.convertToBool( SharedObjects.getEnvironmentValue("SSUseContains"), true);
			boolean use_substring_search = StringUtils.convertToBool( SharedObjects.getEnvironmentValue("SSUseSubstring"),false);

			// The substring form wraps the id in commas, so it matches whole ids in a comma-padded
			// list: a value ",a,b," matches ",b," but a value ",ab," does not match ",b,". The
			// site id stays as the <$siteId$> token in every form.
			String substring_search = "(<$fieldName$> <substring> `,<$siteId$>,`)";
			String contains_search  = "(<$fieldName$> <contains> `<$siteId$>`)";
			// This form covers an id at the start, at the end, as the whole value, or between
			// commas, so it matches whole ids in lists with or without comma padding.
			String content_tracker_search = "(<$fieldName$> <starts> `<$siteId$>,` <or> ";
			content_tracker_search += "<$fieldName$> <ends> `,<$siteId$>` <or> ";
			content_tracker_search += "<$fieldName$> <matches> `<$siteId$>` <or> ";
			content_tracker_search += "<$fieldName$> <substring> `,<$siteId$>,`)";

			String fn_replacement_expression;
			if (use_substring_search == true)
			{
				fn_replacement_expression = substring_search;
			}
			else if (use_contains == true)
			{
				fn_replacement_expression = contains_search;
			}
			else
			{
				fn_replacement_expression = content_tracker_search;
			}

			String websites_exp = SSCommon.stringReplace(fn_replacement_expression, "<$fieldName$>",SSCommon.getWebsitesName() );
			String dont_show_in_exp = SSCommon.stringReplace(fn_replacement_expression,"<$fieldName$>",SSCommon.getDontShowInListsForWebsitesName() );

			SSCommon.putEnvironmentValueIfNotSet("SSWebsitesContainsSearchClause", websites_exp);
			SSCommon.putEnvironmentValueIfNotSet("SSDontShowInListsForWebsitesContainsSearchClause", dont_show_in_exp);

			// The database search falls back to the fully constructed expression when the contains
			// operator is not supported by the database search.

			if ( fn_replacement_expression.equals(contains_search) && (!SSCommon.isComponentEnabled("DrataTo")) )
			{
				fn_replacement_expression = content_tracker_search;
			}

			// Both clause pairs come from the same template logic, so the search and database
			// clauses differ only when the fallback above applied.
			websites_exp = SSCommon.stringReplace(fn_replacement_expression, "<$fieldName$>",SSCommon.getWebsitesName() );
			dont_show_in_exp = SSCommon.stringReplace(fn_replacement_expression,"<$fieldName$>",SSCommon.getDontShowInListsForWebsitesName() );

			SSCommon.putEnvironmentValueIfNotSet("SSWebsitesDBContainsSearchClause", websites_exp);
			SSCommon.putEnvironmentValueIfNotSet("SSDontShowInListsForWebsitesDBContainsSearchClause", dont_show_in_exp);

			PluginFilters.filter("SSComputeContainsOperatorExpressions", m_workspace, m_binder, m_service);
		}
		catch (DataException e)
		{
			SystemUtils.dumpException( (String)null, e);
			// A DataException, such as a missing dbName or dbExpression column, is dumped and then
			// rethrown as a ServiceException, so the parent startup tasks do not run.
			throw new ServiceException(e);
		}


		// we are finished so call parent implementation

		return super.doStartupTasks();
	}

	/**
		This simple code just throws a specified error message.
	*/
	public void throwServiceException() throws ServiceException, DataException
	{
		// The first action parameter, when present and non-empty, is encoded as a message key;
		// with no parameter the exception is thrown with a null message. The method always throws.
		String localized_error_message = null;
		if (m_currentAction.getNumParams() > 0)
		{
			String pb_error_message = m_currentAction.getParamAt(0);
			if (pb_error_message != null && pb_error_message.length() > 0)
			{
				localized_error_message = LocaleUtils.encodeMessage( pb_error_message, null );
			}
		}

		throw new ServiceException(localized_error_message);
	}


	// Throw exception error if there is no project default metadata

	protected static void verifyProjectDefaultMetadataIsConfigured() throws ServiceException
	{
		// The binder is discarded, so only whether the project metadata file could be read matters
		// here; unlike checkProjectDefaultMetadata, the loaded values are not inspected.
		DataBinder temp_binder = new DataBinder();
		if (serializeProjectDefaultMetadata(false, temp_binder) == false)
		{
			String localized_notice;
			localized_notice = LocaleUtils.encodeMessage("csSSNoProjectDefaultMetadata", null);

			throw new ServiceException(localized_notice);
		}
	}

	/**
		Fills in the m_binder with the name-value pairs of all project metadata default values
	*/
	public void mergeProjectDefaultMetadata() throws ServiceException, DataException
	{
		// A failed read is ignored: the temporary binder then has no local values, and nothing is
		// merged.
		DataBinder temp_binder = new DataBinder();
		serializeProjectDefaultMetadata(false, temp_binder);

		// Merge values from the hda file into the data in this binder

		mergeLocalData(temp_binder,m_binder);
	}

	/**
		Computes a default doc type: the first existing one of a preferred list, else the
		first doc type in the DocTypes table.
	*/
	public void setPreferredProjectDocType() throws ServiceException
	{
		// Doc types are tried in this order and the first one that exists wins; only when none
		// exists is the first row of the DocTypes table used, and if that table is missing or
		// empty dDocType is not set at all.
		final String doctypes[] = { "Document", "WCMWebAsset", "ADACCT" };
		String project_doc_type = null;

		for (int i=0; i< doctypes.length; ++i)
		{
			String type_for_test = doctypes[i];
			if ( SSCommon.docTypeExists(type_for_test) )
			{
				project_doc_type = type_for_test;
				break;
			}
		}

		if (project_doc_type == null)
		{
			try
			{
				DataResultSet doctypes_rset = SharedObjects.getTable("DocTypes");
				if (doctypes_rset != null && !doctypes_rset.isEmpty() )
				{
					final String[] temp_doctypes_fields = {"dDocType"};
					FieldInfo fi[] = ResultSetUtils.createInfoList(doctypes_rset,temp_doctypes_fields,true);

					// The cached DocTypes table's current row is saved before moving to row zero
					// and restored afterward, so its cursor is left where other code had it.
					int nrow = doctypes_rset.getCurrentRow();
					doctypes_rset.setCurrentRow(0);
					if (doctypes_rset.first() && !doctypes_rset.isEmpty() )
					{
						project_doc_type = doctypes_rset.getStringValue(fi[0].m_index);
					}
					doctypes_rset.setCurrentRow(nrow);
				}
			}
			catch (Exception e)
			{
				// Any failure reading DocTypes is only dumped; the action then succeeds without
				// setting dDocType.
				SystemUtils.dumpException( (String)null, e);
			}
		}

		if (project_doc_type != null)
		{
			m_binder.putLocal("dDocType", project_doc_type);
		}
		return;
	}

	/**
		Turn the stored project default metadata into local data.
	*/

	public void loadProjectDefaultMetadata() throws ServiceException
	{
		// Reads the stored values straight into m_binder and ignores a failed read, unlike
		// mergeProjectDefaultMetadata, which fills in only the d and x keys that the request
		// lacks.
		serializeProjectDefaultMetadata(false, m_binder);
	}

	/*
		Store the local data as project default metadata.
	*/
	public void saveProjectDefaultMetadata() throws ServiceException
	{
		// Writes m_binder as the project defaults; the date values in the request's own local data
		// are converted to system format in place as a side effect.
		serializeProjectDefaultMetadata(true, m_binder);
	}

	/**
	 * Throws csSSNoProjectDefaultMetadata when the stored metadata lacks a non-empty
	 * dSecurityGroup or dDocType, including when the file could not be read, unless
	 * SSIgnoreNoProjectDefaultMetadataMessage is true. A file that loads but has only one of the
	 * two values still fails.
	 */
	public void checkProjectDefaultMetadata() throws ServiceException
	{
		// This code will throw exception if there is no project default metadata

		String securityGroup = null;
		String docType = null;

		DataBinder temp_binder = new DataBinder();
		serializeProjectDefaultMetadata(false, temp_binder);
		securityGroup = temp_binder.getLocal( "dSecurityGroup" );
		docType = temp_binder.getLocal( "dDocType" );

		if ((securityGroup == null || docType == null || securityGroup.length() == 0 || docType.length() == 0 ) && SharedObjects.getEnvValueAsBoolean("SSIgnoreNoProjectDefaultMetadataMessage",false) == false)
		{
			String localized_notice;
			localized_notice = LocaleUtils.encodeMessage("csSSNoProjectDefaultMetadata", null);

			throw new ServiceException(localized_notice);
		}
	}

	/**
		Update binder to have values converted to the system format, such as ODBC dates.
	*/
	public static void convertLocalDataDatesToODBC( DataBinder binder)
	{
		// The local data is cloned before iteration because putLocal writes into the same
		// Properties; every local value is passed through convertToSystem by name and written
		// back.
		Properties props = (Properties) binder.getLocalData().clone();
		Enumeration e = props.keys();

		while( e.hasMoreElements() )
		{
			String name = (String) e.nextElement();

			String raw_value = props.getProperty(name);
			String odbc_value = binder.convertToSystem(name,raw_value);
			binder.putLocal(name,odbc_value);
		}
	}

	/**
		Accesses the location where project default metadata is stored.

		SAVE
		If a binder is passed, that data is serialized. If not, the data on file is deleted.

		LOAD
		The binder passed is filled with the properties from the serialized data. If an error
		is encountered, the boolean return value is set to false.
	*/
	static boolean serializeProjectDefaultMetadata( boolean writeStore, DataBinder binder) throws ServiceException
	{
		// Always uses the project file: passing "Project" selects ~project_default_metadata.hda in
		// serializeWebAssetDefaultMetadata.
		return serializeWebAssetDefaultMetadata(writeStore,binder, "Project");
	}

	/**
		Same as the project default metadata, but any asset type other than 'Project'
		(including null) uses the web asset default metadata file.
	*/
	static boolean serializeWebAssetDefaultMetadata( boolean writeStore, DataBinder binder, String assetType ) throws ServiceException
	{
		// Returns whether the read, write or delete succeeded; callers that load use false to
		// detect a missing or unreadable file.
		boolean successLoad = false;
		String fileName = "~project_default_metadata.hda";

		// The comparison ignores case, so "project" also selects the project file, while null or
		// any other type selects ~web_asset_default_metadata.hda.
		if ( ("Project".equalsIgnoreCase(assetType)) == false )
		{
			fileName = "~web_asset_default_metadata.hda";
		}

		String siteConfigDir = getSiteConfigDir();
		String fn =  siteConfigDir + fileName;

		// Access to the site configuration files is single threaded

		synchronized(m_siteConfigLock)
		{
			if (writeStore)
			{
				// If the folder used to store this data doesn't exist, create it now

				FileUtils.checkOrCreateDirectory(siteConfigDir, 2);
				// Writing with a null binder deletes the stored file and reports success, which
				// clears the stored defaults.
				if (binder == null)
				{
					// there is no content to store, so just delete file from disk
					FileUtils.deleteFile(fn);
					successLoad = true;
				}
				else
				{
					// Dates are converted to system format before saving, so the file always holds
					// them in that form whatever the request used.
					convertLocalDataDatesToODBC(binder);

					successLoad = ResourceUtils.serializeDataBinder( siteConfigDir, fileName, binder, true, false);
				}
			}
			else
			{ // reading local binder with values drawn from disk

				// Local data is converted only after a successful read; a failed read leaves the
				// binder as the file read left it.
				successLoad = ResourceUtils.serializeDataBinder( siteConfigDir, fileName, binder, false, false);

				// Convert to current date format for convenience
				if (successLoad) {
					convertLocalDataDatesToODBC(binder);
				}
			}
		}

		return successLoad;
	}

	/**
		Turn the stored web asset default metadata into local data.
	*/

	public void loadWebAssetDefaultMetadata() throws ServiceException
	{
		// A null asset type selects the web asset default metadata file.
		serializeWebAssetDefaultMetadata(false, m_binder,null);
	}

	/**
		Save the web asset default metadata from local data.
	*/
	public void saveWebAssetDefaultMetadata() throws ServiceException
	{
		serializeWebAssetDefaultMetadata(true, m_binder,null);
	}

	/**
		Copies the local values of the source binder whose names begin with d or x into
		the target binder, where the target binder has no value for them yet.
	*/
	void mergeLocalData(DataBinder srcBinder, DataBinder binder)
	{
		// Copies only keys whose first letter is d or x, and only when the target's getLocal
		// returns null; a target value that is an empty string still counts as set and is kept.
		// Example: a stored xColor="red" is not copied into a target holding xColor="".
		Properties props = srcBinder.getLocalData();
		for (Enumeration en = props.keys(); en.hasMoreElements();)
		{
			String key = (String) en.nextElement();
			String value = srcBinder.getLocal(key);

			if (key.length() > 0)
			{
				char ch = key.charAt(0);

				// An xCollection variable that is equal to the empty string is not copied
				// unless configured otherwise
				if  (key.startsWith("xCollection") && "".equals(value))
				{
					boolean ignoreEmptyFolderValues = SharedObjects.getEnvValueAsBoolean("SSRemoveEmptyFoldersDefaultValues", true);
					if (ignoreEmptyFolderValues)
					{
						continue;
					}
				}

				boolean doCopy;
				if (ch == 'd' || ch == 'x')
				{
					// if the current binder has a value for this value, then use that
					// value instead of the saved default value
					String binderValue = binder.getLocal(key);
					doCopy = (binderValue == null);
					if (doCopy)
					{
						binder.putLocal(key, value);
					}
				}
			}
		}
	}

	/**
	 * Rejects a siteId that checkSiteIdChars flags with a non-negative index, then one longer than
	 * SSMaxSiteIdLength (30 by default); a 31-character id fails with the default setting. A
	 * missing siteId is rejected by getRequiredLocal.
	 */
	public void checkSiteIdNamingRules() throws ServiceException
	{
		final String site_name_unique_error_msg = "csSSInvalidSiteName";

		String nickname_id = SSCommon.getRequiredLocal(m_binder,"siteId");
		int bad_char_index = checkSiteIdChars(nickname_id);

		if (bad_char_index >= 0)
		{
			String localized_error_message = LocaleUtils.encodeMessage(site_name_unique_error_msg, null, nickname_id );
			localized_error_message = LocaleResources.localizeMessage(localized_error_message, m_service);
			throw new ServiceException (localized_error_message);
		}

		// The length rule is checked only after the character rule, so an id with a bad character
		// always reports csSSInvalidSiteName even when it is also too long.
		int max_nickname_length = SharedObjects.getEnvironmentInt("SSMaxSiteIdLength", 30);
		if (nickname_id.length() > max_nickname_length)
		{
			String localized_error_message = LocaleUtils.encodeMessage("csSSSiteIdTooLong", null,  "" + max_nickname_length);
			localized_error_message = LocaleResources.localizeMessage(localized_error_message, m_service);
			throw new ServiceException (localized_error_message);
		}
	}

	/**
		Updates the websites fields of a checkin: adds the site of a valid specified node,
		and applies the addWebsiteID/removeWebsiteID requests.
	*/
	protected static void validateCheckinData(Workspace ws, DataBinder binder, ExecutionContext cxt) throws ServiceException
	{
		// Rewrites both the websites and don't-show-in-lists fields of the binder. The site of the
		// website section value is added only when the node exists in that site, and then the
		// addWebsiteID and removeWebsiteID requests are applied for the siteId and fieldName
		// locals. Both fields are reformatted and written back on every call, even when nothing
		// changed.
		String sitename_for_website_field = "";
		String nodeid_for_website_field = "";

		String siteIdNodeIdPair = binder.getLocal( SSCommon.getWebsiteSectionName() );
		boolean clear_checkin_websiteid = StringUtils.convertToBool(binder.getLocal("clearWebsiteID"), false);

		// A website section that is missing, empty or "0", or a true clearWebsiteID, means no site
		// is taken from the section value.
		if (siteIdNodeIdPair != null && siteIdNodeIdPair.length() > 0 && !siteIdNodeIdPair.equals("0") && !clear_checkin_websiteid)
		{
			String siteName = SSFileServiceHandler.getSiteIdFromCompositeNodeId(siteIdNodeIdPair);
			String nodeIdPath = SSFileServiceHandler.getNodeIdFromCompositeNodeId(siteIdNodeIdPair);

			try
			{
				// The node check is done only when the context is a Service that has this handler
				// attached; in any other context the site is never added from the section value.
				if (cxt instanceof Service)
				{
					Service service = (Service)cxt;
					SSServiceHandler handler = (SSServiceHandler)service.getHandler("jalvivex.SSServiceHandler");
					if (handler != null)
					{
						// By default the node is looked up in the site maps through
						// nodeExistsUseMaps; setting SSUseMapsInNodeExistenceChecks to false uses
						// getNodePathToSite instead, which must return non-null.
						boolean use_maps_in_node_exist_test = SharedObjects.getEnvValueAsBoolean("SSUseMapsInNodeExistenceChecks", true);

						if (use_maps_in_node_exist_test)
						{
							if ( nodeExistsUseMaps( siteName, nodeIdPath ) == true)
							{
								sitename_for_website_field = siteName;
								nodeid_for_website_field = nodeIdPath;
							}
						}
						else
						{
							if (handler.getNodePathToSite(siteName, nodeIdPath) != null)
							{
								sitename_for_website_field = siteName;
								nodeid_for_website_field = nodeIdPath;
							}
						}
					}
				}

			}
			catch (Exception e)
			{
				// checkin will still succeed, without the site value
				sitename_for_website_field = "";
			}
		}

		// Get the values to update from the current binder

		String nameWebsites = SSCommon.getWebsitesName();
		String nameDontShowInLists = SSCommon.getDontShowInListsForWebsitesName();

		// Allow empty values as well as missing values

		String Websites_Metadata = binder.getSearchAllAllowMissing(nameWebsites);
		if (Websites_Metadata == null)
		{
			Websites_Metadata = "";
		}

		String DontShowInLists_Metadata = binder.getSearchAllAllowMissing(nameDontShowInLists);
		if (DontShowInLists_Metadata == null)
		{
			DontShowInLists_Metadata = "";
		}

		// If the node was specified and is valid, add it to the websites field

		String updated_Websites_Metadata = AddToList( Websites_Metadata, sitename_for_website_field);

		boolean adding_website_entry = StringUtils.convertToBool(binder.getLocal("addWebsiteID"),false);
		boolean remove_website_entry = StringUtils.convertToBool(binder.getLocal("removeWebsiteID"),false);

		// Both requests may be set at once; the add is applied first, so adding and removing the
		// same id for the same field leaves the id absent.
		if (adding_website_entry || remove_website_entry)
		{
			// fieldName must name the websites or don't-show-in-lists field, compared without
			// case; any other name makes the add or remove throw.
			String field_name = binder.getLocal("fieldName");
			String site_id = binder.getLocal("siteId");

			// Don't allow it to proceed unless desired field and website ID are included
			if (field_name == null || field_name.equals("") )
			{
				throw new ServiceException ("SS_ADD_WEBSITE_ID and SS_REMOVE_WEBSITE_ID must specify which metadata field they are referring to.");
			}

			if (site_id == null || site_id.equals("") )
			{
				throw new ServiceException ("SS_ADD_WEBSITE_ID and SS_REMOVE_WEBSITE_ID must specify a siteID.");
			}

			if (adding_website_entry)
			{
				if (field_name.equalsIgnoreCase(nameWebsites) )
				{
					updated_Websites_Metadata = AddToList( updated_Websites_Metadata, site_id );
				}
				else if (field_name.equalsIgnoreCase(nameDontShowInLists) )
				{
					DontShowInLists_Metadata = AddToList( DontShowInLists_Metadata, site_id );
				}
				else
				{
					throw new ServiceException ("Bad metadata field passed to SS_ADD_WEBSITE_ID.");
				}
			}

			if (remove_website_entry)
			{
				if (field_name.equalsIgnoreCase(nameWebsites) )
				{
					updated_Websites_Metadata = RemoveFromList( updated_Websites_Metadata, site_id);
				}
				else if (field_name.equalsIgnoreCase(nameDontShowInLists) )
				{
					DontShowInLists_Metadata = RemoveFromList( DontShowInLists_Metadata, site_id );
				}
				else
				{
					throw new ServiceException ("Bad metadata field passed to SS_REMOVE_WEBSITE_ID.");
				}
			}
		}

		// usable strings are returned that are properly padded with commas.

		updated_Websites_Metadata = SSCommon.formatWebsitesFieldValue(updated_Websites_Metadata);
		DontShowInLists_Metadata = SSCommon.formatWebsitesFieldValue(DontShowInLists_Metadata);

		// Well formed strings are now filed back in the binder

		binder.putLocal(nameWebsites, updated_Websites_Metadata);
		binder.putLocal(nameDontShowInLists, DontShowInLists_Metadata);
	}

	//
	// AddToList
	//
	private static String AddToList( String listValue, String itemToAddValue )
	{
		// add the item to the list if it isn't there already
		if (itemToAddValue != null && !itemToAddValue.equals(""))
		{
			Vector websitesVector = SSCommon.parseWebsitesFieldValue(listValue);
			if (SSCommon.findWebsitesFieldValue(websitesVector, itemToAddValue) < 0)
			{
				websitesVector.addElement(itemToAddValue);
			}
			listValue = SSCommon.formatWebsitesFieldValue(websitesVector);
		}
		return listValue;
	}

	//
	// RemoveFromList
	//
	private static String RemoveFromList( String listValue, String itemToRemoveValue )
	{
		// A null or empty item returns the list unchanged; otherwise the list is reformatted even
		// when the item was not present.
		if (itemToRemoveValue != null && !itemToRemoveValue.equals(""))
		{
			// remove all occurrences of this item from the list
			Vector websitesVector = SSCommon.parseWebsitesFieldValue(listValue);
			int siteLocation = -1;
			// The search is repeated until it returns -1, so every duplicate is removed, not just
			// the first. Example: a list holding a, b, a with item a leaves only b.
			while ((siteLocation = SSCommon.findWebsitesFieldValue(websitesVector, itemToRemoveValue)) != -1)
			{
				websitesVector.removeElementAt(siteLocation);
			}
			listValue = SSCommon.formatWebsitesFieldValue(websitesVector);
		}
		return listValue;
	}

	//
	// padStringWithChar
	//
	// Ensures a non-empty value begins and ends with the given character.
	//

	public static String padStringWithChar(String ContentFolderProperty, char ch)
	{
		String resultValue = ContentFolderProperty;

		if ( ContentFolderProperty != null && ContentFolderProperty.length() > 0 )
		{
			if (resultValue.charAt(0) != ch)
			{
				resultValue = ch + resultValue;
			}

			int current_value_length = resultValue.length();

			if (resultValue.charAt(current_value_length-1) != ch)
			{
				resultValue += ch;
			}
		}

		return(resultValue);
	}


	/**
		Uses the site maps to identify if the specified node exists in the given site.
	*/

	public static boolean nodeExistsUseMaps(String siteId, String nodeIdPath )
	{
		boolean exists_flag = false;

		try
		{
			if ( getNode(getSiteInfoEx(siteId), nodeIdPath) != null )
			{
				exists_flag = true;
			}
		}
		catch ( Exception e )
		{
			exists_flag = false;
		}
		return exists_flag;
	}

	/**
		Maps the values of the result set named by the first action parameter into local data.
	*/

	public void mapAllNamedResultSetValues() throws ServiceException, DataException
	{
		// The first action parameter names the result set. A missing set and a set with no current
		// row are both reported through createServiceException with csResultSetNotFoundOrEmpty.
		String resultset_name = m_currentAction.getParamAt(0);
		ResultSet rset = m_binder.getResultSet(resultset_name);

		// Error if supplied resultset name can't be found

		if (rset == null || !rset.isRowPresent())
		{
			String localized_error_message = LocaleUtils.encodeMessage("csResultSetNotFoundOrEmpty", null, resultset_name);
			m_service.createServiceException(null, localized_error_message);
		}

		// Result set was valid, so map all values as local data
		SSCommon.mapResultSet(rset, m_binder, false);
	}

	public void clearPreviewCache() throws DataException, ServiceException
	{
		// A missing or empty previewId does nothing; otherwise the id is checked for validity
		// before it is used as the dPreviewId query parameter.
		String cacheId = m_binder.getLocal("previewId");

		if (cacheId != null && cacheId.equals("") == false)
		{
			SSCommon.checkPreviewIdValidity(cacheId);

			DataBinder cache_find_binder = new DataBinder();
			cache_find_binder.putLocal("dPreviewId",cacheId );
			Workspace ws = m_service.getWorkspace();

			ResultSet rset = ws.createResultSet( "QssPreviewCacheById", cache_find_binder);

			if (rset != null && rset.isRowPresent() )
			{
				// The access check runs only when a cache row exists, so a request for an unknown
				// preview id returns quietly without any access check.
				if (SSCommon.isPreviewAccessAllowed(m_service, cacheId) == false)
				{
					SSCommon.throwPreviewAccessDenied(m_service);
				}
				SSCommon.removePreviewCacheFolder(rset, ws);
			}

		}
	}


	/**
		Returns the names of the Site Studio metadata fields.
	*/

	public void ssGetComponentConfig() throws ServiceException
	{
		m_binder.putLocal("xWebsiteObjectType",SSCommon.getWebsiteObjectTypeName());
		m_binder.putLocal("xWebsiteID",SSCommon.getWebsiteIDName());
		m_binder.putLocal("xWebsites",SSCommon.getWebsitesName());
		m_binder.putLocal("xDontShowInListsForWebsites",SSCommon.getDontShowInListsForWebsitesName());
		m_binder.putLocal("xWebsiteSection",SSCommon.getWebsiteSectionName());
		m_binder.putLocal("xRegionDefinition",SSCommon.getRegionDefinitionName());
	}

	public void unzipFragmentAssets()
	{
		unzipFragmentAssets(m_binder);
	}

	/**
	 * Deploys the vault file of the document described by the binder. If the vault path cannot be
	 * computed the DataException is printed, the path stays null and the String overload does
	 * nothing.
	 */
	public static void unzipFragmentAssets(DataBinder binder)
	{
		String zipFilePath = null;
		try
		{
			zipFilePath = DirectoryLocator.computeVaultPath(DirectoryLocator.computeVaultFileName(binder),binder);
		}
		catch( DataException e )
		{
			e.printStackTrace();
		}

		unzipFragmentAssets(zipFilePath);
	}

	// This code assumes every top level directory in the zip file is a fragment library directory.
	// The assets are deployed to the weblayout fragments folder and to the fragments folder of
	// each JSP enabled web group.

	static public void unzipFragmentAssets( String zipFilePath )
	{
		// Nothing happens unless the path is non-empty and checkFile reports an existing file.
		if ( ( zipFilePath != null )
		&&   ( zipFilePath.length() > 0 )
		&&   ( 0 == FileUtils.checkFile( zipFilePath, true, false ) ) )
		{
			// an empty zip archive is 22 bytes long
			if ( new File( zipFilePath ).length() <= 22 )
			{
				SystemUtils.trace(SS_TRACE_SECTION_NAME, "Fragment library checked in with empty asset zip file: assuming no asset deployment needed!" );
				return;
			}

			// refuse to deploy archives containing denied entries or entries outside the fragments folder
			String denied_entry = getFragmentAssetZipEntryOutsideRoot(zipFilePath);
			if ( denied_entry == null )
			{
				denied_entry = getDeniedFragmentAssetZipEntry(zipFilePath);
			}
			if ( denied_entry != null )
			{
				Report.warning( SS_TRACE_SECTION_NAME, LocaleUtils.encodeMessage(
					"csSSBlockedFragmentAssetDeployment", null, denied_entry ), null );
				return;
			}

			SystemUtils.trace(SS_TRACE_SECTION_NAME, "Unzipping fragment library: " + zipFilePath);

			// The top-level folder names of the archive are the fragment library folders that get
			// replaced in every target.
			Vector dirs_at_interest = getFragmentDirs( zipFilePath );
			String fragment_library_root_directory = FileUtils.directorySlashes( SharedObjects.getEnvironmentValue("WeblayoutDir") );
			String fragment_asset_dir = fragment_library_root_directory + SSCommon.FRAGMENTS_ROOT_FOLDER;

			// When enabled, the assets are extracted to a temporary folder and the library
			// folders are then swapped in by renaming.
			boolean flag_extractWithRename = SharedObjects.getEnvValueAsBoolean("SSExtractFragmentAssetsWithRename", false);

			// temporary extraction folders, removed at the end
			Vector temp_file_folders = new Vector();
			// The file counter makes the temporary name unique per call, for example "~temp_17",
			// and the same suffix names the folders set aside during the swap.
			String temp_folder_base = "~temp_" + DataBinder.getNextFileCounter();
			String tempFragmentFoldersDir = fragment_asset_dir + temp_folder_base + "/";
			temp_file_folders.addElement(tempFragmentFoldersDir);

			try
			{
				// The fragments folder is reserved while its contents change and released in
				// finally, even if extraction throws.
				FileUtils.checkOrCreateDirectory(fragment_asset_dir, 1);
				FileUtils.reserveDirectory(fragment_asset_dir);
				try
				{
					if (flag_extractWithRename == false)
					{
						// Deleting each library folder first means files absent from the new zip
						// don't survive from the old deployment; folders of other libraries are
						// left alone.
						deleteFragmentRootDirs( fragment_asset_dir, dirs_at_interest );
						ZipFunctions.extractZipFiles(zipFilePath, fragment_asset_dir);
					}
					else
					{
						// Trace for a library "lib1" and suffix "~temp_17": the zip goes to
						// fragments/~temp_17/, then fragments/lib1/ is renamed to
						// fragments/lib1~temp_17/, fragments/~temp_17/lib1/ is renamed to
						// fragments/lib1/, and the set-aside folder is deleted.
						ZipFunctions.extractZipFiles(zipFilePath, tempFragmentFoldersDir);
						for (int k=0; k < dirs_at_interest.size(); ++k)
						{
							String target_dir = fragment_asset_dir + dirs_at_interest.elementAt(k) + "/";
							String old_dir = fragment_asset_dir + dirs_at_interest.elementAt(k) + temp_folder_base + "/";
							String extracted_dir = tempFragmentFoldersDir + dirs_at_interest.elementAt(k) + "/";
							File target_file = new File(target_dir);
							File old_file = new File(old_dir);
							File extracted_file = new File(extracted_dir);
							target_file.renameTo(old_file);
							extracted_file.renameTo(target_file);
							FileUtils.deleteDirectory(old_file, true);
						}
					}
				}
				finally
				{
					FileUtils.releaseDirectory(fragment_asset_dir);
				}

				// JspEnabledGroups is a comma list with backslash escapes; every listed web group
				// gets the same deployment under WEB-INF plus the fragments folder, using the same
				// replace-or-swap choice.
				Vector comps = StringUtils.parseArray( SharedObjects.getEnvironmentValue("JspEnabledGroups"), ',', '\\' );
				int max = comps.size();
				for (int i = 0; i < max; i++)
				{
					String piRootDir = DirectoryLocator.getWebGroupRootDirectory( (String)comps.elementAt(i) );
					String group_fragment_dir = piRootDir + "WEB-INF/" + SSCommon.FRAGMENTS_ROOT_FOLDER;
					String group_temp_dir = group_fragment_dir + temp_folder_base + "/";
					// The group's temporary folder is recorded before any extraction, so the
					// cleanup in finally covers it even if this group fails.
					temp_file_folders.addElement(group_temp_dir);
					FileUtils.checkOrCreateDirectory(group_fragment_dir, 0);
					FileUtils.reserveDirectory(group_fragment_dir);
					try
					{
						if (flag_extractWithRename == false)
						{
							deleteFragmentRootDirs( group_fragment_dir, dirs_at_interest );
							ZipFunctions.extractZipFiles(zipFilePath, group_fragment_dir);
						}
						else
						{
							ZipFunctions.extractZipFiles(zipFilePath, group_temp_dir);
							for (int k=0; k < dirs_at_interest.size(); ++k)
							{
								String extracted_dir = group_temp_dir + dirs_at_interest.elementAt(k) + "/";
								String old_dir = group_fragment_dir + dirs_at_interest.elementAt(k) + temp_folder_base + "/";
								String target_dir = group_fragment_dir + dirs_at_interest.elementAt(k) + "/";
								File target_file = new File(target_dir);
								File old_file = new File(old_dir);
								File extracted_file = new File(extracted_dir);
								target_file.renameTo(old_file);
								extracted_file.renameTo(target_file);
								FileUtils.deleteDirectory(old_file, true);
							}
						}
					}
					finally
					{
						FileUtils.releaseDirectory(group_fragment_dir);
					}
				}
			}
			catch (ServiceException e)
			{
				Report.warning(SS_TRACE_SECTION_NAME,
					"Site Studio: Automatic deployment of fragment assets failed. extractWithRename=" + flag_extractWithRename, e);
			}
			finally
			{
				// remove the temporary extraction folders
				for (int k=0; flag_extractWithRename && k < temp_file_folders.size(); ++k)
				{
					String fn = (String) temp_file_folders.elementAt(k);
					try
					{
						FileUtils.deleteDirectory( new File(fn), true);
					}
					catch (ServiceException e)
					{
						SystemUtils.dumpException(null, e);
					}
				}
			}
		}
	}

	/**
		Returns the first entry of the zip file that is denied by the SSFragmentAssetDenyList
		table, the zip file path itself if the zip file can't be read, or null.
	*/
	protected static String getDeniedFragmentAssetZipEntry( String zipFilePath )
	{
		if (SharedObjects.getEnvValueAsBoolean("SSDisableFragmentAssetDenyList", false))
		{
			return null;
		}

		DataResultSet deny_list = SharedObjects.getTable("SSFragmentAssetDenyList");
		if (deny_list == null)
		{
			return null;
		}

		Hashtable denied_segments = new Hashtable();
		Hashtable denied_filenames = new Hashtable();
		Hashtable denied_extensions = new Hashtable();
		loadFragmentAssetDenyList(deny_list, denied_segments, denied_filenames, denied_extensions);

		try
		{
			Hashtable entries = ZipFunctions.readZipFile( zipFilePath );
			if ( entries != null )
			{
				Enumeration enumerator = entries.elements();
				while( enumerator.hasMoreElements() )
				{
					String entry_name = ((ZipEntry)enumerator.nextElement()).getName();
					// Each entry is tested both as stored and after decodeHttpHeaderStyle, so a
					// name is denied when either form matches the list.
					if (isDeniedFragmentAssetZipEntry(entry_name, denied_segments, denied_filenames, denied_extensions)
						|| isDeniedFragmentAssetZipEntry(StringUtils.decodeHttpHeaderStyle(entry_name), denied_segments,
							denied_filenames, denied_extensions))
					{
						return entry_name;
					}
				}
			}
			return null;
		}
		catch( ServiceException e )
		{
			SystemUtils.dumpException(null, e);
			return zipFilePath;
		}
		catch( IOException e )
		{
			SystemUtils.dumpException(null, e);
			return zipFilePath;
		}
	}

	// Returns the first entry that would resolve outside the extraction folder, the zip file path
	// itself if the zip file can't be read, or null.
	private static String getFragmentAssetZipEntryOutsideRoot( String zipFilePath )
	{
		try
		{
			Hashtable entries = ZipFunctions.readZipFile( zipFilePath );
			if ( entries != null )
			{
				Enumeration enumerator = entries.elements();
				while( enumerator.hasMoreElements() )
				{
					String entry_name = ((ZipEntry)enumerator.nextElement()).getName();
					if (isPathOutsideRoot(entry_name) || isPathOutsideRoot(StringUtils.decodeHttpHeaderStyle(entry_name)))
					{
						return entry_name;
					}
				}
			}
			return null;
		}
		catch( ServiceException e )
		{
			SystemUtils.dumpException(null, e);
			return zipFilePath;
		}
		catch( IOException e )
		{
			SystemUtils.dumpException(null, e);
			return zipFilePath;
		}
	}

	/**
	 * Backslashes are normalized first, so both separators count. A leading slash or a drive
	 * letter form such as "C:x" is outside the root, and so is any segment that trims to "..":
	 * "lib/ ../x" is outside, while "lib/..x" is not.
	 */
	private static boolean isPathOutsideRoot( String entry_name )
	{
		if (entry_name == null)
		{
			return false;
		}
		String path = entry_name.replace('\\', '/');
		if (path.startsWith("/") || (path.length() > 1 && path.charAt(1) == ':'))
		{
			return true;
		}
		StringTokenizer tokenizer = new StringTokenizer(path, "/");
		while (tokenizer.hasMoreTokens())
		{
			if (tokenizer.nextToken().trim().equals(".."))
			{
				return true;
			}
		}
		return false;
	}

	// Splits the deny list rows by type into segment, file name and extension tables (lower case keys)
	protected static void loadFragmentAssetDenyList( DataResultSet rset, Hashtable denied_segments,
		Hashtable denied_filenames, Hashtable denied_extensions )
	{
		Object present = new Object();
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			String type_value = ResultSetUtils.getValue(rset, "type");
			String value = ResultSetUtils.getValue(rset, "value");
			if (type_value != null && value != null)
			{
				type_value = type_value.trim().toLowerCase(Locale.ENGLISH);
				value = value.trim().toLowerCase(Locale.ENGLISH);
				if (value.length() > 0)
				{
					if (type_value.equals("segment"))
					{
						denied_segments.put(value, present);
					}
					else if (type_value.equals("filename"))
					{
						denied_filenames.put(value, present);
					}
					else if (type_value.equals("extension"))
					{
						denied_extensions.put(value, present);
					}
				}
			}
		}
	}

	/**
	 * Matching ignores case and treats backslashes as slashes. Example with segment "web-inf"
	 * denied: "Lib/WEB-INF/a.css" is denied, because every path token, including the file name, is
	 * checked against the segment set.
	 */
	protected static boolean isDeniedFragmentAssetZipEntry( String entry_name, Hashtable denied_segments,
		Hashtable denied_filenames, Hashtable denied_extensions )
	{
		if (entry_name == null)
		{
			return false;
		}

		String path = entry_name.replace('\\', '/').toLowerCase(Locale.ENGLISH);

		// any denied path segment
		StringTokenizer tokenizer = new StringTokenizer(path, "/");
		while (tokenizer.hasMoreTokens())
		{
			if (denied_segments.containsKey(tokenizer.nextToken()))
			{
				return true;
			}
		}

		// An entry ending in a slash is a folder entry: after the segment check it has an empty
		// file name and is not denied.
		int slashIndex = path.lastIndexOf('/');
		String file_name = slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
		if (file_name.length() == 0)
		{
			return false;
		}

		if (denied_filenames.containsKey(file_name))
		{
			return true;
		}

		// extensions are compared including the leading dot; versioned shared libraries are caught too
		int dotIndex = file_name.lastIndexOf('.');
		if (dotIndex >= 0)
		{
			if (denied_extensions.containsKey(file_name.substring(dotIndex)))
			{
				return true;
			}
			if (denied_extensions.containsKey(".so") && file_name.indexOf(".so.") >= 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Throws csSSASPSupportNotEnabled unless SSCommon reports ASP support enabled.
	 */
	public void ensureASPSupportEnabled() throws ServiceException
	{
		if (!SSCommon.isASPSupportEnabled())
		{
			String localized_error_message = LocaleUtils.encodeMessage("csSSASPSupportNotEnabled", null);
			throw new ServiceException(localized_error_message);
		}
	}


	/**
	 * Refuses ASP site types when ASP support is not enabled.
	 */
	public void checkSiteTypeAllowed() throws ServiceException
	{
		String siteType = m_binder.getLocal("siteType");

		// A missing or empty siteType is always allowed; the value "asp", in any case, is refused
		// while ASP support is disabled.
		if (siteType == null || siteType.length()==0)
		{
			// do nothing -
		}
		else if ((siteType).equalsIgnoreCase("asp") && !SSCommon.isASPSupportEnabled())
		{
			String localized_error_message = LocaleUtils.encodeMessage("csSSASPSupportNotEnabled", null);
			throw new ServiceException(localized_error_message);
		}
	}

	/**
	 * The action parameters are stored as a cached object under SSFragmentLibrariesList before the
	 * filter runs, so filter code reads the library names from the service.
	 */
	public void checkInStandardFragmentLibraries() throws ServiceException, DataException
	{
		// the library names are passed to the filter as the action parameters
		m_service.setCachedObject("SSFragmentLibrariesList", m_currentAction.getParams());

		PluginFilters.filter("JalviVexCheckinFragmentLibraries", m_workspace, m_binder, m_service);
	}

	public void publishASPSupportFilesAtStartup() throws ServiceException, DataException
	{
		// Registers the websiteassets:jalvivex publishing class with the service for publishing
		// at startup.
		SSCommon.addPublishStaticClassAtStartup(m_service, "websiteassets:jalvivex" );
	}

	/**
		Generates a new ID for a document checkin and validates it.
	*/
	public void generateAutoId() throws ServiceException, DataException
	{
		// If it is auto number, then compute name
		if (StringUtils.convertToBool(m_binder.getAllowMissing("IsAutoNumber"), false))
		{
			boolean autonum = true;
			String dDocNameLocal = m_binder.getAllowMissing("dDocName");
			String dRevClassIDLocal = m_binder.getAllowMissing("dRevClassID");
			String prefixName = m_binder.getAllowMissing("AutoNumberPrefix");
			if (prefixName == null)
			{
				prefixName = "";
			}
			if (dRevClassIDLocal == null)
			{
				autonum = false;
			}
			if (dDocNameLocal != null && dDocNameLocal.length() > 0)
			{
				autonum = false;
			}

			if (autonum == true)
			{
				String autonumName = dRevClassIDLocal;

				// create a string which is 0's up to 6 characters followed by the latest id.
				int len = dRevClassIDLocal.length();
				int desiredLength = 6;
				if (len < desiredLength)
				{
					int diff = desiredLength - len;
					char[] charBuffer = new char[desiredLength];
					for (int i = 0; i < desiredLength; i++)
					{
						if (i < diff)
						{
							charBuffer[i] = '0';
						}
						else
						{
							charBuffer[i] = dRevClassIDLocal.charAt(i - diff);
						}
					}
					autonumName = new String(charBuffer);
				}

				String prefixNameEvaluated = null;
				try
				{
					// AutoNumberPrefix is evaluated as script and stripped of whitespace before
					// being prepended; with prefix "WEB" and dRevClassID "42" the name is
					// "WEB000042", and a missing prefix evaluates the empty string.
					prefixNameEvaluated = m_service.getPageMerger().evaluateScript(prefixName);
				}
				catch (Throwable t)
				{
					m_service.createServiceException(t,
						"!csUnableToEvalAutoNumber");
				}
				prefixNameEvaluated = StringUtils.removeWhitespace(prefixNameEvaluated);

				autonumName = prefixNameEvaluated + autonumName;
				m_binder.putLocal("dDocName", autonumName);
			}
		}

		// Check dDocName so it conforms to URL standards.

		String idValue = m_binder.getLocal("dDocName");

		// checkUrlFileSegment codes pick the message detail: -3 for invalid characters, -2 for
		// spaces, -1 for an undefined id; any other non-zero code keeps the general
		// csCheckinIDNotValid message.
		final int stat = Validation.checkUrlFileSegment(idValue);
		if (stat != 0)
		{
			String msg = LocaleUtils.encodeMessage("csCheckinIDNotValid", null, idValue);
			switch (stat)
			{
			case -3:
				msg = LocaleUtils.encodeMessage("csCheckinIDHasInvalidChars", msg);
				break;
			case -2:
				msg = LocaleUtils.encodeMessage("csCheckinIDHasSpaces", msg);
				break;
			case -1:
				msg = "!csCheckinIDNotDefined";
				break;
			default:
				break;
			}
			m_service.createServiceException(null, msg);
		}

		// Validate that the specified id is in fact unique

		ResultSet rset = m_workspace.createResultSet("QdocName", m_binder);
		boolean docHasUniqueName = true;
		if (rset != null && rset.isRowPresent())
		{
			docHasUniqueName = false;
		}

		if (!docHasUniqueName)
		{
			String msg = LocaleUtils.encodeMessage("csCheckinIDNotUnique2", null, m_binder.getLocal("dDocName"));
			m_service.createServiceException(null, msg);
		}
	}

	/**
		Load the DC Rule table, falling back to the DCConversions80 table.
	*/
	public void getDCRules() throws ServiceException
	{
		String dc_rules_dc_80 = "DCConversions";
		String dc_rules_dc_49 = "DCConversions80";

		DataResultSet rset = SharedObjects.getTable(dc_rules_dc_80);
		if (rset == null)
		{
			rset = SharedObjects.getTable(dc_rules_dc_49);
		}

		if (rset !=null)
		{
			m_binder.addResultSet(dc_rules_dc_80, rset);
		}
	}

	/**
	 * Copies each listed field-name variable under its own name, only when the environment has a
	 * value for it.
	 */
	public void getServerEnvironmentVars() throws ServiceException
	{
		String[] simple_config_vars =
		{
			"DCTemplateTypeFieldName", "SSObjectTypeFieldName", "SSWebsiteIDFieldName", "SSWebsitesFieldName",
			"SSDontShowInListsForWebsitesFieldName", "SSWebsiteSectionFieldName"
		};

		for (int i=0; i < simple_config_vars.length; ++i)
		{
			String vname = simple_config_vars[i];
			String vvalue = SharedObjects.getEnvironmentValue(vname);
			if (vvalue != null)
			{
				m_binder.putLocal(vname, vvalue);
			}
		}
	}

	/**
	 * The result of evaluating the first action parameter is discarded, so only the script's side
	 * effects, such as values it sets in the binder, matter; any exception becomes a service error
	 * carrying its message.
	 */
	public void evaluate() throws ServiceException, DataException
	{
		try
		{
			String rawContent = m_currentAction.getParamAt(0);
			m_service.getPageMerger().evaluateScript(rawContent);
		}
		catch (Exception e)
		{
			m_service.createServiceException(null, e.getMessage());
		}
	}

	/**
		Expose APIs provided by SSUrlMap to clients
	*/

	public void getSiteDomains() throws ServiceException
	{
		// siteId is validated before the domain map is read or written through SSUrlMap.
		String siteId = m_binder.getLocal("siteId");
		SSHierarchyServiceHandler.validateSiteId(siteId);
		SSUrlMap.getSiteDomains(m_service, m_binder, siteId);
	}

	public void setSiteDomains() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");
		SSHierarchyServiceHandler.validateSiteId(siteId);
		SSUrlMap.setSiteDomains(m_service, m_binder, siteId);
	}

	public void getAllSiteDomains() throws ServiceException
	{
		// Element one of the array from getUrlMaps is returned as DomainMap; nothing is added when
		// it is null.
		ResultSet domainMap = SSUrlMap.getUrlMaps(m_service.getWorkspace())[1];
		if (domainMap != null)
		{
			m_binder.addResultSet("DomainMap", domainMap);
		}
	}

	public void addSiteDomain() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		validateSiteId(siteId);
		String domain = SSCommon.getRequiredLocal(m_binder, "ssDomain");
		// Both siteId and ssDomain are required locals; the entry is added through
		// SSUrlMap.addDomainMapEntry with null and false as its last two arguments.
		SSUrlMap.addDomainMapEntry(m_service, m_workspace, siteId, domain, null, false);
	}

	public void removeSiteDomain() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		String domain = SSCommon.getRequiredLocal(m_binder, "ssDomain");
		SSUrlMap.removeDomainMapEntry(m_service, siteId, domain);
	}

	public void makeSiteDomainDefault() throws ServiceException
	{
		String siteId = SSCommon.getRequiredLocal(m_binder, "siteId");
		validateSiteId(siteId);
		String domain = SSCommon.getRequiredLocal(m_binder, "ssDomain");
		// makeDefault defaults to true, so omitting it makes the domain the site's default.
		boolean makeDefault = StringUtils.convertToBool(m_binder.getLocal("makeDefault"), true);
		SSUrlMap.changeDefaultDomainMapEntry(m_service, siteId, domain, makeDefault);
	}

	public void addHttpSiteAddressToBinder() throws ServiceException
	{
		String siteId = m_binder.getLocal("siteId");

		// The address is computed from siteId as given, which may be null when the local is
		// absent.
		String httpSiteAddress = getDefaultHttpSiteAddress(siteId);
		m_binder.putLocal("HttpSiteAddress", httpSiteAddress);
	}

	/**
		Returns the current time in ODBC format
	*/
	public void ssGetCurrentTime() throws ServiceException
	{
		// Zero days ago is the current time, formatted as an ODBC date string.
		String currentTime = LocaleUtils.formatODBC(DateUtils.getDateXDaysAgo(0));
		m_binder.putLocal("currentTime", currentTime);
	}

	/**
		Expects the result set 'SS_DOC_NAMES' with a dDocName column. Returns the doc info of the
		latest revision of each document in 'SS_DOC_INFOS', or a status code and message for
		documents that can't be returned.
	*/

	public void executeBatchDocInfoLatest() throws ServiceException, DataException
	{
		// Each name in SS_DOC_NAMES yields exactly one row, in input order. Readable documents add
		// their QdocInfo columns through mergeFields and merge, while the rest get a status row:
		// -18 when access is denied, -1 with a message when no latest revision or doc info is
		// found.
		DataResultSet result = new DataResultSet(new String[] { "dDocName", "StatusCode", "StatusMessage" });
		m_binder.addResultSet("SS_DOC_INFOS", result);

		Workspace ws = m_service.getWorkspace();
		ResultSet docNames = m_binder.getResultSet("SS_DOC_NAMES");

		int name_index = ResultSetUtils.getIndexMustExist(docNames,"dDocName");
		docNames.first();

		while(docNames.isRowPresent())
		{
			String docName = docNames.getStringValue(name_index);
			boolean addRow = false;
			String statusMsg = "";
			String statusCode = "-1";

			try
			{
				DataBinder newBnd = new DataBinder();
				newBnd.putLocal("dDocName", docName);
				ResultSet rset1 = ws.createResultSet("QlatestIDByName", newBnd);
				// QlatestIDByName gives the latest dID, which becomes the parameter of QdocInfo;
				// an empty dID leaves status -1 with an empty message.
				if(rset1 != null && !rset1.isEmpty() && rset1.first())
				{
					int id_index = ResultSetUtils.getIndexMustExist(rset1,"dID");
					String id = rset1.getStringValue(id_index);
					if(id != null && id.length() != 0)
					{
						// Load the dID param for docInfo call
						newBnd.putLocal("dID", id);
						ResultSet rset2 = ws.createResultSet("QdocInfo", newBnd);
						if (rset2 != null && !rset2.isEmpty() && rset2.first())
						{
							DataResultSet tempSet = new DataResultSet ();
							tempSet.copy(rset2);

							newBnd.addResultSet("DOC_INFO", tempSet);
							// The access check runs on the copied doc info row; only rows the user
							// passes are merged into the result.
							if (m_service.checkAccess(newBnd, tempSet, 1))
							{
								result.mergeFields(tempSet);
								result.merge(null, tempSet,false);
								addRow = true;
							}
							else
							{
								statusCode = "-18";
								statusMsg = LocaleUtils.encodeMessage("csUserInsufficientAccess",
									null, m_service.getUserData().m_name);
								statusMsg = LocaleResources.localizeMessage(statusMsg,m_service);
							}
						}
						else
						{
							statusCode = "-1";
							statusMsg = LocaleUtils.encodeMessage("csUnableToGetLatestRevision", null);
							statusMsg = LocaleResources.localizeMessage(statusMsg,m_service);
						}
					}
				}
				else
				{
					statusCode = "-1";
					statusMsg = LocaleUtils.encodeMessage("csItemHasNoLatestRevision", null);
					statusMsg = LocaleResources.localizeMessage(statusMsg,m_service);
				}
			}
			catch (Exception e)
			{
				// the document is reported with its status row
			}

			// documents without doc info get a status row
			if (addRow == false)
			{
				Vector row = result.createEmptyRow();
				row.setElementAt(docName, 0);
				row.setElementAt(statusCode, 1);
				row.setElementAt(statusMsg, 2);
				result.addRow(row);
			}

			docNames.next();
		}
	}


	//
	// Removes the local values named by the action parameters.
	//

	public void removeLocalValues() throws DataException
	{
		// Every action parameter is a local name to remove; null parameters are skipped.
		int numParams = m_currentAction.getNumParams();
		for (int i = 0; i < numParams; ++i)
		{
			String name = m_currentAction.getParamAt(i);
			if (name != null)
			{
				m_binder.removeLocal(name);
			}
		}
	}

	public void addUserLanguageIdToBinder() throws ServiceException
	{
		// Falls back to the system locale's language id when the service has no locale resource
		// for the user.
		String localeId = (String) m_service.getLocaleResource(1);
		if (localeId == null)
		{
			localeId = LocaleResources.getSystemLocale().m_languageId;
		}

		if (localeId != null)
		{
			m_binder.putLocal("userLanguageId", localeId);

			// script format, for example en.us
			String helpLocaleId = localeId.replace('-','.').toLowerCase();
			m_binder.putLocal("scriptUserLanguageId", helpLocaleId);

			// help format, for example en-US
			helpLocaleId = localeId.replace('-','.').toLowerCase();
			int index = helpLocaleId.indexOf('.');
			if (index != -1)
			{
				helpLocaleId = helpLocaleId.substring(0,index).toLowerCase() + '-' + helpLocaleId.substring(index+1).toUpperCase();
			}
			m_binder.putLocal("helpUserLanguageId", helpLocaleId);
		}
	}

	public void addProfileTriggerFieldToBinder() throws ServiceException
	{
		// The old value is removed first so a stale dpTriggerField never survives when no trigger
		// field is configured.
		m_binder.removeLocal("dpTriggerField");

		String triggerField = DocProfileManager.getTriggerField();
		if (triggerField != null)
		{
			m_binder.putLocal("dpTriggerField", triggerField);
		}
	}

	/**
		Localizes values within a result set.

		The name of the result set must be given as the first argument. Anything after the first
		argument is expected to be a set of column names in the specified result set. Those
		columns will be looked up the the local string table, and if found the values in the
		rows of that column will be updated with the localized value.
	 */
	public void localizeResultSetStrings() throws DataException
	{
		// If localizeResultSets is explicitly set to 0, then we do not need to do any localization

		if ( StringUtils.convertToBool(m_binder.getLocal("localizeResultSets"), true)
		     && ( m_service.getCurrentAction().getNumParams() >= 2 )
		     && ( null != m_service.getCurrentAction().getParamAt( 0 ))
		)
		{
			String rSetName = m_service.getCurrentAction().getParamAt( 0 );
			ResultSet rSet = m_binder.getResultSet(rSetName);
			if(null != rSet){
				// The first argument is the result set name and the rest are field names, so we need
				// an array of field indices that is 1 less than the number of parameters.
				int[] colIndex = new int[(m_service.getCurrentAction().getNumParams())-1];
				for(int i = 1; i< m_service.getCurrentAction().getNumParams(); i++)
				{
					colIndex[i-1] = ResultSetUtils.getIndexMustExist(rSet, m_service.getCurrentAction().getParamAt( i ));
				}
				ResultSet rSetUpdated = localizeResultSet(rSet, colIndex);
				// The localized copy replaces the original under the same name.
				m_binder.addResultSet(rSetName, rSetUpdated);
			}
		}
	}

	/**
		Takes a result set and localizes values in the given array of column indices,
		then returns a new result set.
	*/
	protected ResultSet localizeResultSet(ResultSet rset, int[] colIndex) throws DataException
	{
		// Copy into a DataResultSet since a ResultSet is read only
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		// A cell is replaced only when a string is found and differs from the key, so values that
		// aren't string keys stay as they are.
		for(drset.first(); drset.isRowPresent(); drset.next())
		{
			for(int i = 0; i < colIndex.length; i++)
			{
				String keyValue = drset.getStringValue(colIndex[i]);
				String localizedValue = LocaleResources.getString(keyValue, m_service);

				// keep original key if translated value is null or the same as the key
				if(localizedValue != null && !keyValue.equals(localizedValue))
				{
					drset.setCurrentValue(colIndex[i], localizedValue);
				}
			}
		}
		return drset;
	}

	/**
		Evaluates values within a result set as scripts.

		The name of the result set must be given as the first argument. Anything after the first
		argument is expected to be a set of column names in the specified result set. The values
		in those columns are replaced with their evaluated value.
	 */
	public void evaluateResultSetStrings() throws DataException
	{
		// Uses the same parameter layout as localizeResultSetStrings but has no switch to turn it
		// off; the evaluated copy replaces the named set.
		if ( m_service.getCurrentAction().getNumParams() >= 2 && null != m_service.getCurrentAction().getParamAt( 0 ))
		{
			String rSetName = m_service.getCurrentAction().getParamAt( 0 );
			ResultSet rSet = m_binder.getResultSet(rSetName);
			if(null != rSet){
				// The first argument is the result set name and the rest are field names, so we need
				// an array of field indices that is 1 less than the number of parameters.
				int[] colIndex = new int[(m_service.getCurrentAction().getNumParams())-1];
				for(int i = 1; i< m_service.getCurrentAction().getNumParams(); i++)
				{
					colIndex[i-1] = ResultSetUtils.getIndexMustExist(rSet, m_service.getCurrentAction().getParamAt( i ));
				}
				ResultSet rSetUpdated = evaluateResultSet(rSet, colIndex);
				m_binder.addResultSet(rSetName, rSetUpdated);
			}
		}
	}

	/**
		Takes a result set and evaluates strings in the given array of column indices,
		then returns a new result set.
	*/
	protected ResultSet evaluateResultSet(ResultSet rset, int[] colIndex) throws DataException
	{
		// Copy into a DataResultSet since a ResultSet is read only
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);

		for(drset.first(); drset.isRowPresent(); drset.next())
		{
			for(int i = 0; i < colIndex.length; i++)
			{
				String keyValue = drset.getStringValue(colIndex[i]);
				// If evaluation throws, the value stays "", so a non-empty cell whose script fails
				// is replaced by an empty string; a cell that evaluates to its own text is left
				// alone.
				String evaluatedValue = "";

				try	{
					evaluatedValue = m_service.getPageMerger().evaluateScript(keyValue);
				}
				catch (Exception e)	{
					SystemUtils.dumpException(null, e);
				}

				if(evaluatedValue != null && !keyValue.equals(evaluatedValue))
				{
					drset.setCurrentValue(colIndex[i], evaluatedValue);
				}
			}
		}
		return drset;
	}


	/**
	 * Fixed filters: consumer "jalvivex" and the two types "Native Document" and "Data File";
	 * the rows are returned as SSDefaultDocuments.
	 */
	public void ssGetDefaultDocuments() throws ServiceException, DataException
	{
		ResultSet rset;
		String consumer = "jalvivex";
		String typesString = "Native Document,Data File";

		rset = ssGetDefaultAssets(consumer, typesString);
		if(rset != null)
		{
			m_binder.addResultSet(SS_DEFAULT_DOCS_TABLE_NAME, rset);
		}
	}

	public void ssGetDefaultAssets() throws ServiceException, DataException
	{
		ResultSet rset;
		// Both filters come from the request; a missing filter is passed as null, which accepts
		// every row for that column.
		String consumer = m_binder.getLocal("consumerFilter");
		String typesString = m_binder.getLocal("websiteObjectTypeFilter");

		rset = ssGetDefaultAssets(consumer, typesString);
		if(rset != null)
		{
			m_binder.addResultSet(SS_DEFAULT_ASSETS_TABLE_NAME, rset);
		}
	}

	public ResultSet ssGetDefaultAssets(String consumerFilter, String websiteObjectTypeFilter) throws ServiceException, DataException
	{
		DataResultSet rsetCloned = null;

		// The shared table must exist as a DataResultSet, or csSSMissingEnvTable is thrown.
		// Filtering runs on a shallow clone, and the filtered rows are copied into a new result
		// set that the caller owns.
		ResultSet rset = (ResultSet)SharedObjects.getTable(SS_DEFAULT_DOCS_TABLE_NAME);
		if(rset != null && (rset instanceof DataResultSet))
		{
			rsetCloned = ((DataResultSet)rset).shallowClone();

			SSDefaultAssetsFilter filter = new SSDefaultAssetsFilter(rsetCloned, consumerFilter, websiteObjectTypeFilter);

			DataResultSet rsetFiltered = new DataResultSet();
			rsetFiltered.copyFiltered(rsetCloned, null, filter);

			String columnList = SharedObjects.getEnvironmentValue("SSDefaultDocumentsFields");
			if(columnList == null || columnList.length() == 0)
			{
				columnList = SS_DEFAULT_DOCS_COLUMNS;
			}

			// The keep list is parsed with ^ as its escape character; every column not named in it
			// is removed, and names are compared with case.
			Vector keepColumns = StringUtils.parseArray(columnList, ',', '^');
			Vector removeColumns = new Vector();
			for(int i = 0; i < rsetFiltered.getNumFields(); i++)
			{
				String columnName = rsetFiltered.getFieldName(i);
				if(!keepColumns.contains(columnName))
				{
					removeColumns.addElement(columnName);
				}
			}
			rsetFiltered.removeFields(StringUtils.convertToArray(removeColumns));

			return rsetFiltered;
		}
		else
		{
			String localized_error_message = LocaleUtils.encodeMessage("csSSMissingEnvTable", null, SS_DEFAULT_DOCS_TABLE_NAME);
			throw new ServiceException(localized_error_message);
		}
	}

	public void populateMissingDocumentValues() throws DataException, ServiceException
	{
		// Set default metadata for the asset type if needed

		setDefaultWebAssetMetadata(m_binder);

		m_service.doCodeEx("populateMissingDocumentValues",this);
	}

	/**
	 * Runs only when ssSetDefaultWebAssetMetadata is true, and then throws
	 * csSSNoWebAssetDefaultMetadata if the stored file can't be read. Missing d and x values are
	 * filled from the file; a dDocAuthor that was missing or empty before the merge is then set to
	 * the current user, so the user name wins over a stored default author.
	 */
	public void setDefaultWebAssetMetadata( DataBinder binder) throws ServiceException
	{
		// If ssSetDefaultWebAssetMetadata is set, then use the stored web asset default metadata

		if( DataUtils.getLocalBoolean(binder, "ssSetDefaultWebAssetMetadata", false) )
		{
			String documentAuthor = binder.getLocal("dDocAuthor");

			DataBinder tempBinder = new DataBinder();

			if(serializeWebAssetDefaultMetadata(false, tempBinder, null) == false) {
				String errorMsg = LocaleUtils.encodeMessage("csSSNoWebAssetDefaultMetadata", null);
				throw new ServiceException(errorMsg);
			}

			mergeLocalData(tempBinder, binder);

			// If no dDocAuthor value is specified for the checkin, use the current user as the document author by default

			UserData userData = m_service.getUserData();
			if( !(userData == null || userData.m_name == null || userData.m_name.length() == 0) &&
				(documentAuthor == null || documentAuthor.length() ==0) )
			{
				binder.putLocal("dDocAuthor", userData.m_name);
			}
		}
	}

	public void sccComputeMetadataCheckin() throws DataException, ServiceException
	{
		// The default document is injected before the action is handed on to m_service.doCodeEx.
		populateDefaultDocument(m_binder, m_service.getWorkspace(), m_service);

		m_service.doCodeEx("sccComputeMetadataCheckin",this);
	}

	/**
		Injects the default document named by ssDefaultDocumentToken as the primary file of a
		checkin that has no primary file path.
	*/
	public void populateDefaultDocument(DataBinder binder, Workspace ws, ExecutionContext cxt)
	{
		try
		{
			String primary_file_name = binder.getLocal("primaryFile");
			String primary_file_path = binder.getLocal("primaryFile:path");
			String default_token_name = binder.getLocal("ssDefaultDocumentToken");

			if ((primary_file_path == null || primary_file_path.length() == 0) && (default_token_name != null && default_token_name.length() != 0 ) )
			{
				PluginFilters.filter ("prePopulateDefaultDocument", ws, binder, cxt);

				DataResultSet rset = SharedObjects.getTable(SS_DEFAULT_DOCS_TABLE_NAME);

				if (rset != null )
				{
					// The row is found by the token column; an unknown token still runs the post
					// filter but injects nothing.
					Vector row_found = rset.findRow(ResultSetUtils.getIndexMustExist(rset,SS_DEFAULT_DOCS_FIELD_TOKEN), default_token_name);

					if (row_found != null )
					{
						// Look to see if flag indicates to evaluate this file
						boolean run_evaluate_flag = false;
						FieldInfo finfo = new FieldInfo();
						if (rset.getFieldInfo(SS_DEFAULT_DOCS_FIELD_EVALUATE_FILE,finfo))
						{
							run_evaluate_flag = StringUtils.convertToBool((String)row_found.elementAt(finfo.m_index), false);
						}

						String default_path = (String)row_found.elementAt(ResultSetUtils.getIndexMustExist(rset,SS_DEFAULT_DOCS_FIELD_PATH));
						File default_file = new File(default_path);
						boolean exists = default_file.exists();
						// A path that doesn't exist as given is retried relative to the component
						// folder named by idcComponentName, or by componentName when that column
						// is absent; if neither column exists, nothing is injected.
						if (!exists)
						{
							// the path may be relative to the directory of the component
							FieldInfo cinfo = new FieldInfo();
							boolean has_component = rset.getFieldInfo("idcComponentName", cinfo);
							if (!has_component)
							{
								has_component = rset.getFieldInfo(SS_DEFAULT_DOCS_FIELD_COMPONENT_NAME, cinfo);
							}
							if (has_component)
							{
								String component_dir = SSCommon.getComponentDir((String)row_found.elementAt(cinfo.m_index));
								default_path = component_dir + default_path;
								default_file = new File(default_path);
								exists = default_file.exists();
							}
						}

						if (exists)
						{
							// copy the default document to a temporary file
							String temp_dir = DataBinder.getTemporaryDirectory();
							// The copy goes to the binder's temporary folder under a counter-based
							// name with the default file's extension, such as "1234.htm", and is
							// added to the binder's temp files.
							String temp_path_ext = temp_dir + DataBinder.getNextFileCounter();
							String extension = FileUtils.getExtension(FileUtils.getName(FileUtils.fileSlashes(default_path)));
							if (extension.length() != 0)
							{
								temp_path_ext = temp_path_ext + "." + extension;
							}
							binder.addTempFile(temp_path_ext);
							FileUtils.copyFile(default_file, new File(temp_path_ext), true);

							if (run_evaluate_flag == true)
							{
								// Before evaluation, ssDocName is set to the canonical form of
								// dDocName so the script sees the name as it will be stored.
								String canonical_doc_name = getCanonicalFormDocName(binder.getLocal("dDocName"));
								if (canonical_doc_name != null)
								{
									binder.putLocal("ssDocName", canonical_doc_name);
								}
								evaluateDefaultDocument( temp_path_ext, binder, cxt);
							}

							binder.putLocal("primaryFile:path", temp_path_ext);
							binder.putLocal("JalviVexPrimaryFileIsDefaultDocument", "1");

							// Change the primary file name if it is not set or matches the default document name
							String default_name = FileUtils.getName(default_path);
							// The primary file name is replaced only when it is empty or equals
							// the default file's name, ignoring case. With dDocName "about" and
							// default "blank.hcsp" it becomes "about.hcsp"; without dDocName it
							// becomes "blank.hcsp".
							if (primary_file_name == null || primary_file_name.length() == 0 || primary_file_name.equalsIgnoreCase(default_name))
							{
								String new_primary_file = default_name;
								String doc_name = binder.getLocal("dDocName");
								if (doc_name != null && doc_name.length() != 0)
								{
									String default_extension = FileUtils.getExtension(default_path);
									new_primary_file = doc_name + "." + default_extension;
								}
								binder.putLocal("primaryFile", new_primary_file);
								binder.putLocal("JalviVexSetPrimaryFile", "1");
							}
						}
					}
				}

				PluginFilters.filter ("postPopulateDefaultDocument", ws, binder, cxt);
			}
		}
		catch (Exception e)
		{
			SystemUtils.dumpException(null, e);
		}
	}

	/**
		Returns the doc name in upper case when the database preserves case and dDocName is
		one of the upper case columns.
	*/
	public static String getCanonicalFormDocName(String dDocName)
	{
		// Upper-cases only when DatabasePreserveCase is true and UpperCaseColumns, which defaults
		// to "dDocName,dProjectID", lists dDocName; "about" then becomes "ABOUT". A null name is
		// returned as null.
		String dDocNameCan = dDocName;

		final boolean prsrveCase = SharedObjects.getEnvValueAsBoolean("DatabasePreserveCase", false);
		if(dDocName != null && prsrveCase)
		{
			final String listUC = SSCommon.getEnvironmentValue("UpperCaseColumns", "dDocName,dProjectID");
			final Vector candidateSet = StringUtils.parseArray(listUC,',',',');

			if(candidateSet.contains("dDocName"))
			{
				dDocNameCan = dDocName.toUpperCase();
			}
		}

		return dDocNameCan;
	}

	/**
		Evaluates the file as a script and saves the result back into the same file.
	*/
	public void evaluateDefaultDocument(String tempPath, DataBinder binder, ExecutionContext cxt) throws ServiceException
	{
		// The file is read, evaluated as script with isoEncoding set from the binder's encoding,
		// and written back to the same path in that encoding; an IOException during evaluation
		// becomes csSSScriptEvaulationFailed.
		String inputContent = SSCommon.loadFileContents(m_service, cxt, tempPath);
		String contentEncoding = DataSerializeUtils.determineEncoding(binder,null);
		String isoContentEncoding = DataSerializeUtils.getIsoEncoding(contentEncoding);
		if (isoContentEncoding != null)
		{
			binder.putLocal("isoEncoding", isoContentEncoding);
		}

		String outText;
		try
		{
			outText = m_service.getPageMerger().evaluateScript(inputContent);
		}
		catch (IOException e)
		{
			String errMsg = LocaleUtils.encodeMessage("csSSScriptEvaulationFailed", null);
			throw new ServiceException(errMsg);
		}

		SSCommon.saveStringToFile(outText, tempPath, contentEncoding);
	}

	public void ssGetDefaultSiteAssetCategories() throws ServiceException, DataException
	{
		String categoriesName = SSServiceHandler.SS_DEFAULT_ASSET_CATEGORIES_TABLE_NAME;
		// A non-empty first parameter only renames the output result set; the rows always come
		// from the SSDefaultAssetCategories table. SSAssetCategoriesResultSet tells pages which
		// name was used.
		if(m_currentAction.getNumParams() > 0)
		{
			String temp = m_currentAction.getParamAt(0);
			if(temp != null && temp.length() > 0)
			{
				categoriesName = temp;
			}
		}

		DataResultSet rset = SharedObjects.getTable(SS_DEFAULT_ASSET_CATEGORIES_TABLE_NAME);
		if(rset != null)
		{
			final String siteType = m_binder.getLocal("siteType");

			DataResultSet rsetFiltered = new DataResultSet();
			// Rows are kept when the request has no siteType, when their siteTypeFilter value is
			// empty, or when matchEx matches siteType against that value; the
			// SSGetDefaultSiteAssetCategories filter runs even when the table is absent.
			rsetFiltered.copyFiltered(rset, "siteTypeFilter", new ResultSetFilter() {
				public int checkRow(final String name, final int index, final Vector data)
				{
					// 1 keeps the row, 0 skips it
					int result = 0;
					if(siteType == null || siteType.length() == 0 || name == null || name.length() == 0
						|| StringUtils.matchEx(siteType, name, true, true))
					{
						result = 1;
					}
					return result;
				}
			});

			m_binder.putLocal("SSAssetCategoriesResultSet", categoriesName);
			m_binder.addResultSet(categoriesName, rsetFiltered);
		}

		PluginFilters.filter("SSGetDefaultSiteAssetCategories", m_workspace, m_binder, m_service);
	}

	/**
		Compresses the Contributor JavaScript, with pre- and post-compression filters.
	*/
	public void compressContributorJavaScript() throws ServiceException, DataException
	{
		// A non-zero return from the pre-compression filter skips both compression and the
		// post-compression filter.
		boolean continueProcessingFlag = (0 == PluginFilters.filter("SSPreJavaScriptCompression", m_service.getWorkspace(), m_binder, m_service));

		if (continueProcessingFlag)
		{
			SSJavaScriptCompressor compressor = new SSJavaScriptCompressor();
			compressor.compress();

			continueProcessingFlag = (0 == PluginFilters.filter("SSPostJavaScriptCompression", m_service.getWorkspace(), m_binder, m_service));
		}
	}

	/**
	 * Parameters are the local name, an optional environment variable and an optional default, and
	 * nothing changes when the local already exists, even as an empty string. Example with (foo,
	 * SSFoo, bar): an unset foo takes SSFoo's value if set, otherwise "bar"; with only two
	 * parameters and SSFoo unset, foo stays unset.
	 */
	public void setLocalValueIfMissing() throws ServiceException, DataException
	{
		int numParams = m_currentAction.getNumParams();
		if (numParams >= 1)
		{
			String key = m_currentAction.getParamAt(0);
			if (key != null && key.length() != 0 &&
				m_binder.getLocal(key) == null)
			{
				String fallbackValue = null;
				if (numParams >= 3)
				{
					fallbackValue = m_currentAction.getParamAt(2);
				}
				if (numParams >= 2)
				{
					String environmentKey = m_currentAction.getParamAt(1);
					if (environmentKey != null && environmentKey.length() != 0)
					{
						fallbackValue = SSCommon.getEnvironmentValue(environmentKey, fallbackValue);
					}
				}
				if (fallbackValue != null)
				{
					m_binder.putLocal(key, fallbackValue);
				}
			}
		}
	}

	/**
		Check to see if the console is enabled.
	 */
	public void checkContributorConsoleEnabled() throws ServiceException
	{
		// Reports "1" only when the console page exists in the Contributor base folder.
		String filePathToConsole = SSCommon.getContributorDir() + "base/" + CONTRIBUTOR_CONSOLE_FILE_NAME;

		// checkFile returns 0 if file exists
		boolean consoleEnabled = ( 0 == FileUtils.checkFile(filePathToConsole,true,false));

		m_binder.putLocal("SSConsoleEnabled", (consoleEnabled == true) ? "1" : "0");
	}

	/**
		Enables or disables the Contributor console by copying the console file into
		place or removing it, depending on the boolean variable 'enable'.
	*/
	public void ssEnableContributorConsole() throws ServiceException, DataException
	{
		// enable true copies the page from the support folder and false deletes it;
		// consoleFilePath then gives the SSEnableContributorConsole filter the page's path under
		// resources.
		boolean enable = DataUtils.getLocalBoolean(m_binder, "enable", false);
		String filePathToConsole = SSCommon.getContributorDir() + "base/" + CONTRIBUTOR_CONSOLE_FILE_NAME;

		if (enable)
		{
			FileUtils.copyFile( SSCommon.getSupportDir() + CONTRIBUTOR_CONSOLE_FILE_NAME, filePathToConsole );
		} else
		{
			FileUtils.deleteFile( filePathToConsole );
		}

		final String consoleFilePath = "resources/" + SSCommon.getContributorSourceDir() + "/base/" + CONTRIBUTOR_CONSOLE_FILE_NAME;
		m_binder.putLocal("consoleFilePath", consoleFilePath);

		PluginFilters.filter("SSEnableContributorConsole", m_service.getWorkspace(), m_binder, m_service);
	}

	/**
	 * Retrieve the version of the Site Studio Designer installation package
	 */
	public void ssGetClientInstallInfo() throws ServiceException, DataException
	{
		// The version comes from the DeliverableList row whose dlClientDownloadID is
		// "sitestudiodesigner"; SSDesignerVersion is removed first so it is absent whenever no
		// version is found.
		String sitestudiodesigner_version = null;

		String dTableName = "DeliverableList";
		DataResultSet rset = SharedObjects.getTable(dTableName);
		if (rset != null && !rset.isEmpty())
		{
			sitestudiodesigner_version = ResultSetUtils.findValue(rset, "dlClientDownloadID", "sitestudiodesigner", "dlClientDownloadVersion");
		}

		m_binder.removeLocal("SSDesignerVersion");
		if (sitestudiodesigner_version != null)
		{
			m_binder.putLocal("SSDesignerVersion", sitestudiodesigner_version);
		}
	}

	/**
	 * Parse a zip file to find the unique top level directory names, which are the
	 * fragment library directories.
	 *
	 * @param zipFilePath Name of zip file
	 * @return A vector of directory names
	 */
	static protected Vector getFragmentDirs( String zipFilePath )
	{
		// Collects the distinct top-level folder names, decoded with decodeHttpHeaderStyle:
		// "lib1/a.css" gives "lib1", while an entry at the archive root such as "a.css" gives
		// nothing. Read errors are printed and an empty vector is returned, and order follows the
		// Hashtable's keys.
		Vector dirs_used = new Vector();

		try
		{
			Hashtable dirs_found = new Hashtable();
			Object present = new Object();
			Hashtable entries = ZipFunctions.readZipFile( zipFilePath );
			if ( entries != null )
			{
				String path = null;
				ZipEntry ze = null;
				Enumeration enumerator = entries.elements();
				while( enumerator.hasMoreElements() )
				{
					ze = (ZipEntry)enumerator.nextElement();

					path = ze.getName();
					path = FileUtils.fileSlashes(path);
					int slashIndex = path.indexOf('/');
					if (slashIndex > 0)
					{
						String topLevelDir = StringUtils.decodeHttpHeaderStyle(path.substring(0,slashIndex));
						if (topLevelDir.length() != 0)
						{
							dirs_found.put(topLevelDir, present);
						}
					}
				}

				Enumeration dir_names = dirs_found.keys();
				while( dir_names.hasMoreElements() )
				{
					dirs_used.addElement((String)dir_names.nextElement());
				}
			}
		}
		catch( ServiceException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return dirs_used;
	}

	// Deletes the named library directories below the given root directory
	static protected void deleteFragmentRootDirs( String fragment_asset_dir, Vector dirs_elements_used )
	{
		// Each library folder below the root is deleted on its own; a failure is printed and the
		// remaining folders are still processed.
		String root_weblayout_folder = FileUtils.directorySlashes(fragment_asset_dir);
		for( int i=0; i<dirs_elements_used.size(); ++i )
		{
			String dirName = (String)dirs_elements_used.elementAt(i);
			String lib_path_to_remove = root_weblayout_folder + dirName;
			try
			{
				FileUtils.deleteDirectory( new File(lib_path_to_remove), true);
			}
			catch( ServiceException e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
		Filters the default assets by consumer and website object type. A null filter
		accepts every row.
	*/
	public class SSDefaultAssetsFilter implements ResultSetFilter
	{
		Map m_websiteObjectTypeMap = null;
		int m_websiteObjectTypeField = -1;
		Map m_consumerMap = null;
		int m_consumerField = -1;
		public final Object UNUSED_OBJECT = new Object();

		public SSDefaultAssetsFilter(ResultSet rset, String consumerFilter, String websiteObjectTypeFilter) throws DataException
		{
			if (consumerFilter != null)
			{
				m_consumerMap = createFilterMap(consumerFilter);
				m_consumerField = ResultSetUtils.getIndexMustExist(rset, SS_DEFAULT_DOCS_FIELD_CONSUMER);
			}
			if (websiteObjectTypeFilter != null)
			{
				m_websiteObjectTypeMap = createFilterMap(websiteObjectTypeFilter);
				m_websiteObjectTypeField = ResultSetUtils.getIndexMustExist(rset, SS_DEFAULT_DOCS_FIELD_WEBSITE_OBJECT_TYPE);
			}
		}

		public Map createFilterMap(String filterList)
		{
			Map filterMap = new HashMap();
			// The filter list is comma separated with ^ as its escape character.
			Vector values = StringUtils.parseArrayEx(filterList, ',', '^', true);
			for (int i = 0; i < values.size(); i++)
			{
				filterMap.put((String)values.elementAt(i), UNUSED_OBJECT);
			}
			return filterMap;
		}

		/**
		 * A row is kept, by returning 1, only when both the consumer and the website object type
		 * tests pass; an unfiltered column always passes.
		 */
		public int checkRow(String name, int index, Vector row)
		{
			boolean consumerMatches = false;
			if (m_consumerMap != null)
			{
				if (valueMatchesFilter((String)row.elementAt(m_consumerField), m_consumerMap))
				{
					consumerMatches = true;
				}
			}
			else
			{
				consumerMatches = true;
			}

			boolean typeMatches = false;
			if (m_websiteObjectTypeMap != null)
			{
				if (valueMatchesFilter((String)row.elementAt(m_websiteObjectTypeField), m_websiteObjectTypeMap))
				{
					typeMatches = true;
				}
			}
			else
			{
				typeMatches = true;
			}

			// 1 keeps the row, 0 skips it
			int result = 0;
			if (consumerMatches && typeMatches)
			{
				result = 1;
			}
			return result;
		}

		/**
		 * The row's cell is itself a comma list, and any one of its values found in the filter set
		 * is enough. Example: a consumer cell "jalvivex,other" passes the filter "jalvivex".
		 */
		public boolean valueMatchesFilter(String value, Map filterMap)
		{
			boolean matches = false;
			Vector values = StringUtils.parseArrayEx(value, ',', '^', true);
			for (int i = 0; i < values.size(); i++)
			{
				if (filterMap.containsKey((String)values.elementAt(i)))
				{
					matches = true;
					break;
				}
			}
			return matches;
		}
	}
}
