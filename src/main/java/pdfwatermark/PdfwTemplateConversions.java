/*
 * Keeps the template selection rules in the PdfwRulesDRS table, stored in
 * pdfwTemplateSelectionRules.hda under the app-data pdfwatermark directory and cached in
 * SharedObjects. refresh reads the file, writes an empty rule set when the file has none, and
 * publishes the table. getCurrentRules falls back to refresh when the cache is empty, and
 * saveRules writes an incoming set to disk before replacing the cached copy. loadRules and the
 * metadata helpers add the cached rules, DocFormats and a field/caption list to a caller's binder.
 * Every write is bracketed by reserveDirectory and releaseDirectory.
 */
package pdfwatermark;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.converter.TemplateConversions;
import zendatra.shared.SharedObjects;
import zendatra.shared.ViewFieldDef;
import zendatra.shared.ViewFields;

import java.util.Vector;

public class PdfwTemplateConversions extends TemplateConversions
{

    /**
     * file name to be used for the rules
     */
    public static String m_fileName = "pdfwTemplateSelectionRules.hda";

    /**
     * Set only by initConversions and checked only by refresh. The other methods call
     * initDirectory themselves each time.
     */
    protected static boolean m_isInitialized = false;



    public static void initDirectory()
        throws ServiceException
    {
	// m_directory is the inherited static field from TemplateConversions. Every read and write
	// here builds its path from it, so this must run before any file access.
	m_directory = DirectoryLocator.getAppDataDirectory() + "pdfwatermark/";
	FileUtils.checkOrCreateDirectory(m_directory, 1);
    }



    public static void refresh()
        throws DataException, ServiceException
    {
	String methodName = "refresh";
	trace(methodName, "Function Entry");

	if ( ! m_isInitialized )
	{
	    initConversions();
	}

	trace(methodName, "Load conversion file");
	DataBinder binder = new DataBinder();
	// The false fourth argument reads the file into the fresh binder, while true in the write
	// below saves it. A file without a PdfwRulesDRS table is handled next.
	ResourceUtils.serializeDataBinder(m_directory, m_fileName, binder, false, false);

	DataResultSet drset = (DataResultSet)binder.getResultSet("PdfwRulesDRS");
	boolean isSaveFile = false;
	// The empty table uses the PdfwDefs.DRS_RULES_COLS columns and is written once, so later loads
	// find a table in the file.
	if ( drset == null )
	{
	    trace(methodName, "Found NULL template rules - creating empty set");
	    drset = new DataResultSet(PdfwDefs.DRS_RULES_COLS);
	    binder.addResultSet("PdfwRulesDRS", drset);
	    isSaveFile = true;
	}

	trace(methodName, "Maybe save conversion file");
	if ( isSaveFile )
	{
	    // The directory is reserved before writing and released in finally, so an exception during
	    // serialization does not leave it held.
	    FileUtils.reserveDirectory(m_directory);
	    try
	    {
		trace(methodName, "********* WRITING CONFIG BINDER ***********");
		ResourceUtils.serializeDataBinder(m_directory, m_fileName,
			binder, true, false);
	    }
	    finally
	    {
		FileUtils.releaseDirectory(m_directory);
	    }
	}

	trace(methodName, "Saving ruleset as PdfwRulesDRS");
	// The cached table is the one that getCurrentRules returns and that loadRules adds to binders.
	SharedObjects.putTable("PdfwRulesDRS", drset);

	trace(methodName, "Load Config Values");
	loadConfigValues();
    }


    public static void initConversions()
        throws ServiceException
    {
	String methodName = "initConversions";
	trace(methodName, "Function Entry");
	initDirectory();

	m_isInitialized = true;
    }


    public static void loadConfigValues()
        throws DataException, ServiceException
    {
	String methodName = "loadConfigValues";
	trace(methodName, "Function Entry");

	initDirectory();

	trace(methodName, "Load the config binder from " + m_directory + "/" + m_fileName );
	DataBinder binder = new DataBinder();
	ResourceUtils.serializeDataBinder(m_directory, m_fileName, binder, false, false);
    }


    public static void XXX_loadConfig(ExecutionContext cxt, DataBinder binder, boolean isDisplay)
        throws DataException
    {
	String methodName = "loadConfig";
	trace(methodName, "Function Entry");
    }


    public static void XXX_saveConfig(DataBinder binder)
        throws DataException, ServiceException
    {
	String methodName = "saveConfig";
	trace(methodName, "Function Entry");

	initDirectory();

	DataBinder convBinder = new DataBinder();
	ResourceUtils.serializeDataBinder(m_directory, m_fileName,
				convBinder, false, false);

	FileUtils.reserveDirectory(m_directory);
	try
	{
	    trace(methodName, "********* WRITING CONFIG BINDER ***********");
	    ResourceUtils.serializeDataBinder(m_directory, m_fileName,
				convBinder, true, false);
	}
	finally
	{
	    FileUtils.releaseDirectory(m_directory);
	}
	loadConfigValues();
    }


    protected static void loadMetadataLists(ExecutionContext cxt, DataBinder binder)
        throws DataException
    {
	//Load format handling data
	loadDocFormats( binder );

	trace(false, "loadMetadataLists", "Fetching the Doc/Field map");
	loadDocFieldMapping(cxt, binder);

	//Remove data no longer needed
	binder.removeResultSet("DocFormats");
    }


    public static void loadRules(ExecutionContext cxt, DataBinder binder, boolean isDisplay)
        throws DataException
    {
	String methodName = "loadRules";
	trace(methodName, "Function Entry");

	loadDocFormats( binder );

	// The field mapping is built only for display requests. DocFormats and the rules are added
	// either way.
	if (isDisplay)
	{
	    trace(methodName, "Fetching the Doc/Field map");
	    loadDocFieldMapping(cxt, binder);
	}

	DataResultSet drset = SharedObjects.getTable("PdfwRulesDRS");
	// Unlike getCurrentRules, no refresh is tried here, so an empty cache is an error.
	if (drset == null)
	{
	    trace(methodName, "Internal Error: Couldn't find PdfwRulesDRS");
	    String msg = LocaleUtils.encodeMessage("csPdfwUnableToLoadTable",
						null, "PdfwRulesDRS");
	    throw new DataException(msg);
	}
	binder.addResultSet("PdfwRulesDRS", drset);
	trace(methodName, "Done");
    }




    public static void saveRules(DataBinder xferBinder)
        throws DataException, ServiceException
    {
	String methodName = "saveRules";
	trace(methodName, "Function Entry");

	initDirectory();

	DataBinder localBinder = new DataBinder();
	// The existing file is read first, so any other result sets or local values in it survive the
	// rewrite. Only PdfwRulesDRS is replaced.
	ResourceUtils.serializeDataBinder(m_directory, m_fileName, localBinder, false, false);

	DataResultSet drsNewRules = (DataResultSet)xferBinder.getResultSet("PdfwRulesDRS");
	// A null incoming table saves an empty rule set, which clears all existing rules on disk and
	// in the cache.
	if ( drsNewRules == null )
	{
	    trace(methodName, "Tranfer DataBinder had NULL rules - creating new empty set");
	    drsNewRules = new DataResultSet(PdfwDefs.DRS_RULES_COLS);
	}
	localBinder.removeResultSet("PdfwRulesDRS");
	localBinder.addResultSet("PdfwRulesDRS", drsNewRules);

	FileUtils.reserveDirectory(m_directory);
	try
	{
	    trace(methodName, "********* WRITING CONFIG BINDER ***********");
	    ResourceUtils.serializeDataBinder(m_directory, m_fileName, localBinder, true, false);
	}
	finally
	{
	    FileUtils.releaseDirectory(m_directory);
	}

	// The cache is updated only after the write returns. A failed write throws before this point
	// and leaves the old cached rules in place.
	SharedObjects.putTable("PdfwRulesDRS", drsNewRules);
    }


    public static DataResultSet getCurrentRules()
        throws DataException, ServiceException
    {
	// An empty cache triggers one refresh, which also creates the file's table if it is missing. A
	// second miss after that is an error.
	DataResultSet drset = SharedObjects.getTable("PdfwRulesDRS");
	if (drset == null)
	{
	    refresh();
	    drset = SharedObjects.getTable("PdfwRulesDRS");
	    if (drset == null)
	    {
                trace(false, "getCurrentRules", "Internal Error: Couldn't find PdfwRulesDRS");
		String msg = LocaleUtils.encodeMessage("csPdfwUnableToLoadTable",
					null, "PdfwRulesDRS");
		throw new DataException(msg);
	    }
	}

	return drset;
    }



    // **********************************************************************
    // ********************* METADATA LOADING METHODS ***********************
    // **********************************************************************
    public static void loadDocFormats(DataBinder binder)
        throws DataException
    {
	trace(false, "loadDocFormats", "Function Entry");

	// DocFormats must already be in SharedObjects. If it is absent, a DataException is thrown and
	// nothing is added to the binder.
	DataResultSet formatSet = SharedObjects.getTable("DocFormats");
	if (formatSet == null)
	{
		String msg = LocaleUtils.encodeMessage("csUnableToLoadTable", null, "DocFormats");
		throw new DataException(msg);
	}

	binder.addResultSet("DocFormats", formatSet);
    }



    public static void loadDocFieldMapping(ExecutionContext cxt, DataBinder binder)
        throws DataException
    {
	// The field list combines the standard document fields with those from the DocMetaDefinition
	// table.
	ViewFields fields = new ViewFields(cxt);
	fields.addStandardDocFields();
	DataResultSet docMetaSet = SharedObjects.getTable("DocMetaDefinition");
	fields.addMetaFields(docMetaSet);

	String[] docMappingList = { "docField", "caption" };
	DataResultSet drset = new DataResultSet(docMappingList);

	Vector docFields = fields.m_viewFields;
	int numDocFields = docFields.size();

	for (int i=0; i < numDocFields; ++i)
	{
	    ViewFieldDef fieldDef = (ViewFieldDef)docFields.elementAt(i);
	    String name = fieldDef.m_name;
	    String caption = fieldDef.m_caption;

	    //Don't include memo fields
	    if ( ! fieldDef.m_type.equalsIgnoreCase("memo" ) )
	    {
		Vector<String> row = new Vector<String>();
		row.addElement(name);
		row.addElement(caption);
		drset.addRow(row);
	    }
	}

	//Add renditions as pseudo-fields
	Vector<String> row = new Vector<String>();
	row.addElement("dFormat");
	row.addElement("wwFormat");
	drset.addRow(row);

	binder.addResultSet("DocFieldMapping", drset);
    }



    public static Object idcVersionInfo(Object arg)
    {
	    return "releaseInfo=dev,"
	    +"releaseRevision=$Rev: 88009 $";
    }


    protected static void trace(boolean force, String methodName, String msg)
    {
	// A fixed class name is used because these static methods have no instance to call getClass()
	// on.
	String origin  = "PdfwTemplateConversions." + methodName + "( )";
	String fullMsg = origin + " - " + msg;
	Report.trace("pdfwatermark", fullMsg, null);
	if (force)
	    System.out.println(fullMsg);
    }


    protected static void trace(String methodName, String msg)
    {
	trace(false, methodName, msg);
    }
}
