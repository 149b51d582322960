package ixvito;

import zendatra.common.ClassHelper;
import zendatra.common.ClassHelperUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * IxviToSourceLocation.
 * Contains a specially crafted script to generate a comma-separated list of
 * sources associated with the document defined in the data binder. The data
 * portion of this script has two parts - the core script and a custom script
 * inserted into the core. The core script is within the sceCoreFilter
 * attribute. The custom script is within the m_script field within this class,
 *  and the same script is used in sceSourceLocation.hda via the
 * sceSourceLocationScript property. If sceCoreFilter is not configured
 * then just the custom script will be used
 * to calculate the sources. DataBinder used in the Service should be
 * filled with documentInfo.
 *
 */
public class IxviToSourceLocation
{
	/**
* String with path name of the sce source location file
*/
	public static final String m_sceSourceLocationFile = "sceSourceLocation.hda";

/**
* String with name of the source location script in the sce source location file
*/
	public static final String m_sceSourceLocationScript =
		"sceSourceLocationScript";

	/**
* Customized script that determines the source location script.
*/
	protected boolean   m_init = false;
	protected String    m_script = null;

	/**
* Page merger object used to execute the source location script.
*/
	protected PageMerger    m_pm = null;
	protected DataBinder    m_binder = null;
	protected ExecutionContext m_cxt = null;
    protected boolean       m_addBatchSQLExists;    //whether the workspace supports addBatchSQL


	/**
* Constructor for IxviToSourceLocation class
*/
	public IxviToSourceLocation()
	{
	}

	/**
* Inits a newly created IxviToSourceLocation object so
* that it can be used. It sets up the page merger, creates a new
* data binder for the class.
*/
	public void init()
	{
		if (!m_init)
		{
			m_binder = new DataBinder();

			if (m_cxt == null)
			{
				ExecutionContext context = new ExecutionContextAdaptor();
				m_pm = new PageMerger(m_binder, context);
			}
			else
			{
				m_pm = (PageMerger)m_cxt.getCachedObject("PageMerger");
			}

            //cache whether the workspace supports addBatchSQL
            try 
            {
                ClassHelper wsHelperClass = ClassHelperUtils.createClassHelperRef("zendatra.data.Workspace");
                Object addBatch = wsHelperClass.m_class.getMethod("addBatchSQL",new Class[] {String.class});
                if (addBatch == null)
                {
                    m_addBatchSQLExists = false;
                }
                else 
                {
                    m_addBatchSQLExists = true;
                }
            }
            catch (Exception e)
            {
                m_addBatchSQLExists = false;
            }
			
			m_init = true;
		}
		load(); // load this every time in case it changes
	}

	public void init(ExecutionContext cxt)
	{
		m_cxt = cxt;
		init();
	}

	/**
* Loads a sce source location script from a file on disk
* @return The value of the script.
*/
	public String load()
	{
		String basedir = DirectoryLocator.getZendatraDir() +
			"data/ixvito/";
		String scriptLoc = basedir + m_sceSourceLocationFile;

		DataBinder binder = new DataBinder();
		BufferedReader input = null;
		try
		{
			//single server
			input = new BufferedReader(FileUtilsCfgBuilder.getCfgReader(scriptLoc));
			binder.receive(input);
		}
		catch (FileNotFoundException e)
		{
			//multi server
			scriptLoc = IxviToUtils.m_feedLoc +m_sceSourceLocationFile;
			try
			{
				input = new BufferedReader(new FileReader(scriptLoc));
				binder.receive(input);
			}
			catch (Exception e1)
			{
			}
		}
		catch (IOException e)
		{
			IxviToUtils.trace("IOException reading " + scriptLoc);
			e.printStackTrace();
		}
		finally
		{
			FileUtils.closeObject(input);
		}
		m_script = binder.getAllowMissing(m_sceSourceLocationScript);
		if (m_script == null)
		{
			m_script = "#all";   //set to original default behavior
		}
		return(m_script);
	}

	/**
* Writes a string representing a sce source location script to file on disk
* sceSourceLocation.hda.
* @param script Script value to be written to file.
* @throws ServiceException
*/
	public void write(String script) throws ServiceException
	{
		DataBinder  binder = new DataBinder();
		binder.putLocal(m_sceSourceLocationScript, script);

		String basedir = DirectoryLocator.getZendatraDir() +
			"data/ixvito/";

		IxviToUtils.checkOrCreateDirectory(basedir);

		String scriptLoc = basedir + m_sceSourceLocationFile;

		BufferedWriter output = null;
		try
		{
			output =
				new BufferedWriter(FileUtilsCfgBuilder.getCfgWriter(scriptLoc,
					"IxviTo"));
			binder.send(output);
		}
		catch (IOException e1)
		{
			SystemUtils.trace(null, "IxviToSourceLocation - error creating script" +
				scriptLoc);
			SystemUtils.trace(null, e1.getMessage());
			throw new ServiceException(
				"IxviToSourceLocation::write - failed to create BufferedWriter:" +
				e1.getMessage());
		}
		finally
		{
			FileUtils.closeObject(output);
		}
	}

	/**
* Evaluates script by parsing using page merger. It is set up so that more recent date
* strings are available. Date fields are checked for release date, create date, last
* modified date, in date, and out date. If the dates are present then a new string called
* StdFmt is added to the string. The Java date format is used to make the changes
* to the date and the pagemerger script uses formatDate to make use of this value.
* It also removes any whitespace and validates the source name.
* @param metadata Key/Value pairs supplied to the data binder for use during page merge.
* @return Evaluated value of script.
*/
	public Set getSource(Properties metadata)
	{

		Set sources = new HashSet();
		String sourceList = "";

		if (m_init)
		{
			m_binder.setLocalData(metadata);

			// convert dates to standard format for date function in pm
			final String OLD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			final String NEW_FORMAT = "M/d/yyyy HH:mm:ss";

			// array of date fields to be converted
			String[] sArray = {"dCreateDate", "dReleaseDate", "dDocLastModifiedDate",
								   "dInDate", "dOutDate"};
			// Convert array to a list

			List<String> dateList = Arrays.asList(sArray);
			for (int i=0;i<dateList.size(); i++)
			{
				String oldDateString = m_binder.getLocal(dateList.get(i));  //get date
				if (oldDateString != null) // only reformat if date is present
				{
					SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);

					IxviToUtils.trace(dateList.get(i) + " oldDateString is " + oldDateString);

					Date d = null;
					try
					{
						d = sdf.parse(oldDateString);
						sdf.applyPattern(NEW_FORMAT);
						String newDateString = sdf.format(d);
						IxviToUtils.trace(dateList.get(i) + " newDateString is " + newDateString);
						m_binder.putLocal(dateList.get(i)+"StdFmt", newDateString);
					}
					catch (ParseException e1)
					{
						IxviToUtils.trace("The old format is not valid. Exception message is: " + e1.getMessage());
					}
				}

			}

			String coreFilter = IxviToUtils.m_config.getParam("sceCoreFilter");

			String newScript;
			if (coreFilter == null)
			{
				newScript = m_script;   //just a custom script
			} // escape \ and $ so replaceAll keeps them literal in the custom script
			else
			{
				String tmpscript = m_script.replace("\\","\\\\").replace("$","\\$");
				newScript = coreFilter.replaceAll("#customScript#", tmpscript);
			}

			try
			{
				m_pm.setDataBinder(m_binder);
				sourceList = m_pm.evaluateScriptReportError(newScript);
			}
			catch (IOException e)
			{
				sourceList = "#none";
				SystemUtils.trace(null, "IxviTo: sceSourceLocation script exception");
				SystemUtils.dumpException("ixviTo", e);

			}
			catch (IllegalArgumentException e)
			{
				sourceList = "#none";
				SystemUtils.trace(null, "IxviTo: sceSourceLocation script exception");
				SystemUtils.dumpException("ixviTo", e);
			}
			catch (ParseSyntaxException e)
			{
				sourceList = "#none";
				SystemUtils.trace(null, "IxviTo: sceSourceLocation script exception");
				SystemUtils.dumpException("ixviTo", e);
			}
            //release page merger memory
            finally
            {
                IxviToUtils.releasePageMergerMemory(m_pm);
            }

			sourceList = StringUtils.removeWhitespace(sourceList);

			Vector v;

			v = StringUtils.parseArray(sourceList, ',', '^');

			sources.addAll(v);

				Iterator i = sources.iterator();

				while(i.hasNext())
				{   //drop invalid source names
					String src = (String) i.next();
					if (!IxviToUtils.isValidSourceName(src))
					{
						SystemUtils.trace(null, "IxviTo: sceSourceLocation script evaluated to: " +
										 "<" + sourceList + "> which contained an invalid source:<" +
										 src + ">");
						i.remove();
					}
					if (src.equals("#none")) // don't include #none in set
					{
						i.remove();
					}
				}
		}
		else
		{
			IxviToUtils.trace("Uninitialized call to IxviToSourceLocation");
		}

		return(sources);
	}

	/**
* Parses a script using page merger.
* @param service Service object to access cached page merger from.
* @param metadata Key/Value pairs supplied to the data binder.
* @param binder Binder with script to parse and values to perform page merge on.
* @return Evaluated value of script.
*/
	public String parseScript(Service service, Properties metadata, DataBinder binder)
	{
		PageMerger merger = (PageMerger)service.getCachedObject("PageMerger");
		Properties saveProps = binder.getLocalData();
		String result = "";
		try
		{
			String script = binder.getLocal("script");

			if (script != null)
			{
				binder.setLocalData(metadata);
				result = merger.evaluateScriptReportError(script);
			}
		}
		catch (Exception e)
		{
			String mergerOutput = merger.getDebugTrace();
			if (mergerOutput.length() == 0)
			{
				result = LocaleResources.localizeMessage(
						LocaleUtils.encodeMessage("wwSceParseError", null),
						service);
				return(result);
			}

			result = "exception:<" + mergerOutput + ">";
			return(result);
		}
		finally
		{
			//restore the hashtable
			binder.setLocalData(saveProps);
			//release page merger memory
            IxviToUtils.releasePageMergerMemory(merger);
		}
		return(result);
	}

	/**
* Evaluates the submitted script against the latest released revision
* of a test document.
* @param cxt Execution context to perform service on.
* @param binder Data binder with the test document name and the script.
* @return Evaluated value of the script, otherwise error message.
*/
	public String test(ExecutionContext cxt, DataBinder binder)
	throws DataException, ServiceException
	{
		String result = "";
		String docName = binder.getLocal("testDoc");   //get test doc name
		DataBinder queryBinder = ((Service)cxt).getBinder();
		queryBinder.putLocal("dataSource", "sceLatestReleasedDocuments");
		queryBinder.putLocal("resultName", "fresh");
		// escape quotes in the document name

		String whereClause = "Revisions.dDocName like '" +
			IxviToUtils.createQuotableString(docName) + "'";
		queryBinder.putLocal("whereClause", whereClause);

		((Service)cxt).createResultSetSQL();
		ResultSet query = queryBinder.getResultSet("fresh");

		if (query.isRowPresent())
		{
			Properties docMetadata = new Properties();
			int col = query.getNumFields();
			for (int i=0; i < col; i++)
			{
				String field = query.getFieldName(i);

				String value = query.getStringValue(i);
				// StdFmt is a SimpleDate format used in sce sources
				if ((field.equals("dInDate")) ||
					(field.equals("dCreateDate")) ||
					(field.equals("dReleaseDate")) ||
					(field.equals("dDocLastModifiedDate")) ||
					(field.equals("dOutDate")))
				{
					docMetadata.setProperty(field + "StdFmt", value);
				}
				docMetadata.setProperty(field, value);

			}
			result = parseScript((Service)cxt, docMetadata, binder);
		}
		else
		{
			result = "Could not find dDocName:<" +
				IxviToUtils.createQuotableString(docName) + ">";
		}
		return(result);
	}

	/**
* Matches the docname to the old source and new source sets.
* @param docName docname in document that was released or deleted.
* @param previousSet Set of old sources.
* @param newSet Set of new sources.
* @throws DataException
*/
	public void setPreviousSource(String docName, Set previousSet,
									  Set newSet, Workspace ws)
			throws DataException
	{

		Set cleanup = new HashSet(previousSet);
		cleanup.removeAll(newSet);

		Set adds = new HashSet(newSet);
		adds.removeAll(previousSet);

		String source = "";
		Iterator i = cleanup.iterator();
		while (i.hasNext())
		{
			source = (String) i.next();

			String cmd = "DELETE FROM sceSourceLocation ";

			String whereClause = "WHERE dDocName = '" +
					IxviToUtils.createQuotableString(docName.toUpperCase()) +
					"' AND dSceSourceLocation = '" +
					IxviToUtils.createQuotableString(source) +
						"'";

			long rows = ws.executeSQL( cmd + whereClause);
			if (rows == 0)
			{
				SystemUtils.trace(null,
										"IxviTo: Error updating sceSourceLocation with command:" +
										cmd + whereClause);
			}
		}
		i = adds.iterator();
		while (i.hasNext())
		{
			source = (String) i.next();

			String cmd = "INSERT INTO sceSourceLocation (dDocName,dSceSourceLocation) VALUES ('";
			cmd = cmd +
					IxviToUtils.createQuotableString(docName.toUpperCase()) +
					"', '" +
					IxviToUtils.createQuotableString(source) + "')";

			long rows = ws.executeSQL(cmd);
			if (rows == 0)
			{
				SystemUtils.trace(null,
										"IxviTo: Error updating sceSourceLocation with command:" +
										cmd);
			}
		}
	}

    /**
* Adds source locations in a batch when the workspace supports it.
* @param items  -   key doc, value source location
*/

    public void bulkAdd( Properties items, Workspace ws )
        throws DataException, ServiceException
    {
        IxviToUtils.trace("starting bulk add of " + items.size() + " items");
        if (m_addBatchSQLExists)
        {
            ClassHelper wsObj = ClassHelperUtils.createClassHelperRef("zendatra.data.Workspace");
            wsObj.setObject(ws);
            Enumeration keys = items.keys();
            while (keys.hasMoreElements())
            {
                String docName = (String)keys.nextElement();
                String src = (String)items.get(docName);
                IxviToUtils.trace("adding to batch:");

                String cmd = "INSERT INTO sceSourceLocation (dDocName,dSceSourceLocation) VALUES ('";
                cmd = cmd +
                        IxviToUtils.createQuotableString(docName.toUpperCase()) +
                        "', '" +
                    IxviToUtils.createQuotableString(src) + "')";
                wsObj.invoke("addBatchSQL",cmd);
                IxviToUtils.trace(cmd);
            }
            try
            {
                wsObj.invoke("executeBatch");
            }
            catch (Exception e)
            {
                SystemUtils.trace(null,"IxviTo - bulk add failed: " + e.getMessage());
                e.printStackTrace();
                throw new ServiceException("IxviTo - bulk add failed: " + e.getMessage());
            }
        }
        else
        {
            bulkAddLegacy(items, ws);
        }

        IxviToUtils.trace("bulk add finished");
   }

   protected void bulkAddLegacy(Properties items, Workspace ws)
        throws DataException
    {
        Enumeration keys = items.keys();

        while (keys.hasMoreElements())
        {
            String docName = (String)keys.nextElement();
            String src = (String)items.get(docName);

            String cmd = "INSERT INTO sceSourceLocation (dDocName,dSceSourceLocation) VALUES ('";
            cmd = cmd +
                    IxviToUtils.createQuotableString(docName.toUpperCase()) +
                    "', '" +
                IxviToUtils.createQuotableString(src) + "')";

            ws.executeSQL(cmd);
        }
    }

	/**
 * Remove all rows that reference a given source name
 * @param ws
 * @param source
 * @throws DataException
 */

	public void truncateSource(Workspace ws, String source)
			throws DataException
	{
			String cmd = "DELETE FROM sceSourceLocation ";

			String whereClause = "WHERE   dSceSourceLocation = '" +
					IxviToUtils.createQuotableString(source) +
						"'";

			ws.executeSQL( cmd + whereClause);
	}

	public static Object idcVersionInfo(Object arg)
	{
	  return "releaseInfo=dev,releaseRevision=$Rev: 128938 $";
	}



	}
