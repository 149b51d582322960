/*
 * Backs the refinery configuration pages: it loads and saves per-conversion timeout settings, the
 * table of accepted conversions with their job limits, the OI filter time zone option and the
 * distiller setup. Timeout values come from a saved config file laid over defaults from the shared
 * TimeOutSettings table, and the save methods check numeric fields before writing through
 * ConfigPageUtils. The distiller save finds a Ghostscript install and picks its 32- or 64-bit
 * build in computeGhostcriptArch, which stores the choice in m_useGS64; getGSVersion and the later
 * property writes read that field, so computeGhostcriptArch must run first.
 */
package cymevik.server;

import cymevik.data.DocumentConversions;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.OsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.configpage.ConfigPageService;
import zendatra.configpage.ConfigPageUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.refinery.configure.OitFontUtilsHelper;
import zendatra.shared.SharedObjects;
import zendatra.taskmanager.TaskInfo;
import zendatra.taskmanager.TaskMonitor;
import zendatra.util.IdcVector;

import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.Vector;

public class RefineryConfig extends ConfigPageService
{
	/**
	 * Set only by computeGhostcriptArch, and true whenever the 64-bit console executable exists,
	 * even when the 32-bit one exists as well.
	 */
	boolean m_useGS64;

	/**
	 * Merges the effective timeout values, saved or default, into the request's local data, so the
	 * page has a value for every name#min, name#max and name#factor key.
	 */
	public void loadTimeoutOptions()
		throws ServiceException
	{
		Properties toProps = loadTimeoutData();
		DataBinder toBinder = new DataBinder();
		toBinder.setLocalData(toProps);
		m_binder.merge(toBinder);
	}

	public void saveTimeoutOptions()
		throws ServiceException, FileNotFoundException
	{
		// Keys follow the pattern name#min, name#max, name#factor in table order, and the same
		// vector is passed to saveConfigOptions as the key order.
		Vector order = new Vector();
		DataResultSet timeoutTbl = SharedObjects.getTable("TimeOutSettings");
		int numNames = timeoutTbl.getNumRows();
		for(int i=0; i<numNames; ++i)
		{
			Vector row = timeoutTbl.getRowValues(i);
			String toName = (String)row.elementAt(0);
			order.addElement(toName + "#min");
			order.addElement(toName + "#max");
			order.addElement(toName + "#factor");
		}

		// Make sure values are numbers. Or empty.
		String val;
		// Empty or absent values pass. Any text that Integer.parseInt rejects, such as "3.5" or
		// "10s", aborts the save, while negative numbers such as "-5" are accepted.
		for(int i=0; i<order.size(); ++i)
		{
			String n = (String)order.get(i);
			val = m_binder.getLocal(n);
			try
			{
				if(val != null && !val.isEmpty())
					Integer.parseInt(val);
			}
			catch(NumberFormatException ex)
			{
				// Replacing the local data with an empty Properties drops every submitted value
				// before the error is raised.
				m_binder.setLocalData(new Properties());
				throw new ServiceException(null,
					"The value for " + n + " is not valid.");
			}
		}

		ConfigPageUtils.saveConfigOptions("timeout-options.cfg",
				m_binder.getLocalData(), order);
	}

	/**
	 * Rebuilds the whole AllowedConversions table from the form, one row for every
	 * DocumentConversions entry, adds four global limits and writes everything to
	 * notaccepted-conversions.hda. A conversion whose fields are absent from the request is still
	 * written, with isAccepted "false", an empty method and no extra renditions.
	 */
	public void saveConversionsAllowed()
		throws ServiceException, FileNotFoundException
	{
		DocumentConversions docConvTable =
		(DocumentConversions)SharedObjects.getTable("DocumentConversions");
		DataResultSet allowedConversions = new DataResultSet(new String[] {
			"drConversion", "NumberJobsAllowed", "JobIsAccepted", "JobConversionMethod",
			"JobAdditionalRenditions"
		});

		for(int i=0; i<docConvTable.getNumRows(); ++i)
		{
			Vector row = docConvTable.getRowValues(i);
			String dConversion = (String)row.elementAt(0);
			Vector<String> allowedRow = new Vector();

			// Every form field for this conversion is keyed by this name: uiName alone is the
			// accept flag, and the _max, _method, _doThumbnailRendition and _doXmlRendition
			// suffixes hold the other columns.
			String uiName = cleanConversionNameForWeb(dConversion);

			// Make sure values are numbers. Or empty.
			String numberJobsAllowed = m_binder.getLocal(uiName + "_max");
			// Uses the same numeric rule as the timeout page: empty or absent passes, and
			// unparsable text clears the local data and aborts before anything is written.
			try
			{
				if(numberJobsAllowed != null && !numberJobsAllowed.isEmpty())
					Integer.parseInt(numberJobsAllowed);
			}
			catch(NumberFormatException ex)
			{
				m_binder.setLocalData(new Properties());
				throw new ServiceException(null,
					"The value for " + uiName + "_max is not valid.");
			}

			String isAccepted = m_binder.getLocal(uiName);
			if(isAccepted == null)
				isAccepted = "false";

			String jobConversionMethod = m_binder.getLocal(uiName + "_method");
			if(jobConversionMethod == null)
				jobConversionMethod = "";

			boolean createThumbnail = DataBinderUtils.getBoolean(m_binder,
					uiName + "_doThumbnailRendition", false);
			boolean createXml = DataBinderUtils.getBoolean(m_binder,
					uiName + "_doXmlRendition", false);
			// Builds a comma list. Both boxes give "CreateThumbnail,CreateXML", only the XML box
			// gives "CreateXML", and neither gives an empty string.
			String additionalRenditions = "";
			if(createThumbnail)
				additionalRenditions = "CreateThumbnail";
			if(createXml)
			{
				if(createThumbnail)
					additionalRenditions += ",";
				additionalRenditions += "CreateXML";
			}

			// The values must be added in the column order declared for allowedConversions above.
			allowedRow.add(dConversion);
			allowedRow.add(numberJobsAllowed);
			allowedRow.add(isAccepted);
			allowedRow.add(jobConversionMethod);
			allowedRow.add(additionalRenditions);

			allowedConversions.addRow(allowedRow);

			Report.trace("monitor", null, "ibrAllowedConversions".intern(),
				new Object[] {dConversion, numberJobsAllowed, isAccepted});
		}

		DataBinder allowedBinder = new DataBinder();
		String[] localDataToSave = { "MaxJobAllowedQueued",
			"MaxPostConvertedJobsQueued", "RefineryBusyTimeSeconds",
			"IBR_TaskNumLaunchers"	};
		// Each global limit defaults to "0" when the form omits it, so the saved binder holds all
		// four keys.
		for(int i=0; i<localDataToSave.length; ++i)
		{
			String setting = localDataToSave[i];
			String val = m_binder.getLocal(setting);
			if(val == null)
				val = "0";
			allowedBinder.putLocal(setting, val);
		}
		allowedBinder.addResultSetDirect("AllowedConversions", allowedConversions);
		ConfigPageUtils.saveConfigOptions("notaccepted-conversions.hda", allowedBinder, null);
	}

	/**
	 * Static, so it needs no service instance. It adds three keys for each TimeOutSettings row and
	 * uses the row defaults alone when the saved file cannot be loaded.
	 */
	public static Properties loadTimeoutData()
	{
		Properties toProps = new Properties();
		Properties cachedToProps = null;
		try
		{
			cachedToProps = ConfigPageUtils.loadConfigOptions("timeout-options.cfg");
		}
		catch(ServiceException ignore)
		{
			/*
			  If we cant load the config options file, we still want to
			  display the defaults.  This will happen on the install page
			  if the file hasnt been created yet, but we should display
			  defaults.
			  Unfortunately since we cannot determine if the file
			  exists or not we have to simply catch the exception.
			*/
			Report.debug(null, null, ignore);
		}

		// Column 0 of each row is the name that prefixes the keys, and columns 2, 3 and 4 hold the
		// default min, max and factor.
		DataResultSet timeoutTbl = SharedObjects.getTable("TimeOutSettings");
		int numNames = timeoutTbl.getNumRows();
		for(int i=0; i<numNames; ++i)
		{
			Vector row = timeoutTbl.getRowValues(i);
			String toName = (String)row.elementAt(0);
			String toMin = (String)row.elementAt(2);
			String toMax = (String)row.elementAt(3);
			String toFactor = (String)row.elementAt(4);
			buildTimeoutData(toProps, cachedToProps, toName, "min", toMin);
			buildTimeoutData(toProps, cachedToProps, toName, "max", toMax);
			buildTimeoutData(toProps, cachedToProps, toName, "factor", toFactor);
		}
		return toProps;
	}

	/**
	 * A saved value wins only if it is present and non-empty. For example, a saved "X#max" of ""
	 * falls back to the row's default max, as does every key when cachedProps is null because the
	 * file could not be loaded.
	 */
	protected static void buildTimeoutData(Properties toProps, Properties cachedProps,
		String toName, String col, String defVal)
	{
		String name = toName + "#" + col;
		if(cachedProps != null)
		{
			String val = cachedProps.getProperty(name);
			if(val != null && val.length() > 0)
				toProps.put(name, val);
			else
				toProps.put(name, defVal);
		}
		else
			toProps.put(name, defVal);
	}


	/**
	 * Turns the stored time zone into the page's form: the special value 0xF000, matched
	 * case-insensitively, becomes a checked UseOISystemTimezoneOffset box and a blank time zone
	 * field. The cached Properties object is changed in place.
	 */
	public void loadOIOptions()
	{
		Properties configData = (Properties)getCachedObject
								("CurrentConfigOptions-OIFilterOptions");
		String timeZone = configData.getProperty("timezone");
		if (timeZone.equalsIgnoreCase("0xF000"))
		{
			configData.put("UseOISystemTimezoneOffset", "1");
			configData.put("timezone", "");
		}

		OitFontUtilsHelper.loadConfigureFontAndRenderingOption(configData);
	}

	/**
	 * Reverses loadOIOptions on submit by editing the posted Properties in params[0] in place.
	 */
	public void saveOIOptions()
		throws ServiceException, DataException
	{
		Object[] params = (Object[])getCachedObject("CustomConfigPostParams-OIFilterOptions");
		Properties props = (Properties)params[0];

		// Set the value of useOISystemTimezoneOffset using a checkbox instead of the enter system offset
		boolean useOISystemTimezoneOffset = StringUtils.convertToBool(props.getProperty("UseOISystemTimezoneOffset"), false);
		// The fallback passed to convertToBool is false, so an absent UseOISystemTimezoneOffset
		// property keeps any offset that was typed.
		if (useOISystemTimezoneOffset)
		{
		  props.put("timezone", "0xF000");
		}
	}

	public void saveDistillerConfiguration()
		throws ServiceException, DataException
	{
		Object[] params = (Object[])getCachedObject("CustomConfigPostParams-DistillerOptions");
		Properties props = (Properties)params[0];
		Vector order = (Vector)params[1];

		// Inserting at fixed indexes puts these twelve keys, in this order, ahead of any keys the
		// posted order vector already held.
		order.add(0,  "DistillerName");
		order.add(1,  "PDFOptimizationName");
		order.add(2,  "GhostscriptBaseDir");
		order.add(3,  "GhostscriptBaseGS_LIB");
		order.add(4,  "GhostscriptBaseGS_DLL");
		order.add(5,  "DistillerPath");
		order.add(6,  "DistillerParameters");
		order.add(7,  "PDFOptimizationPath");
		order.add(8,  "PDFOptimizationParameters");
		order.add(9,  "UseGhostscript64");
		order.add(10, "GhostscriptVer");
		order.add(11, "UseGhostscriptLegacypdfopt");

		String useGhostscript = m_binder.get("UseGhostscript");
		boolean useGS = StringUtils.convertToBool(useGhostscript, false);

		if (useGS)
		{
			// Ghostscript setup is accepted only on the Windows family; the paths built below name
			// .exe and .dll files.
			if (! OsUtils.isFamily("windows"))
			{
				throw new ServiceException(null,
											IdcMessageFactory.lc("csGhostscriptConfigErrOnOS"));
			}

			String gsBasePath = m_binder.get("GhostscriptBaseDir");
			// The concatenations below, such as gsBasePath + "lib", assume the normalized base
			// path ends with a slash.
			gsBasePath = FileUtils.directorySlashes(gsBasePath);
			FileUtils.validatePath(gsBasePath,
			    IdcMessageFactory.lc("csGhostscriptPathError"), 0);

			// Must run before gsdll is chosen and before getGSVersion, since both read the
			// m_useGS64 it sets. It throws if neither gswin32c.exe nor gswin64c.exe is under bin.
			computeGhostcriptArch(gsBasePath);

			String gslib = gsBasePath + "lib";
			// When a Resource directory exists (checkFile returns 0), GS_LIB grows from the lib
			// path alone to three entries: lib, ../fonts and Resource, joined by the environment's
			// path separator.
			if(FileUtils.checkFile(gsBasePath + "Resource", 0) == 0)
			{
				String sep = EnvUtils.getPathSeparator();
				gslib += sep + gsBasePath + "../fonts" + sep
					+ gsBasePath + "Resource";
			}
			String gsdll = gsBasePath + "bin/gsdll32.dll";
			if(m_useGS64)
				gsdll = gsBasePath + "bin/gsdll64.dll";
			boolean usePdfOptPS = FileUtils.checkPathExists(gsBasePath + "/lib/pdfopt.ps");
			String version = getGSVersion(gsBasePath);
			props.put("DistillerName", "GhostscriptDistiller");
			props.put("PDFOptimizationName", "GhostscriptPDFOptimization");
			props.put("GhostscriptBaseDir", gsBasePath);
			props.put("GhostscriptBaseGS_LIB", gslib);
			props.put("GhostscriptBaseGS_DLL", gsdll);
			props.put("UseGhostscript64", (m_useGS64) ? "true" : "false");
			props.put("GhostscriptVer", version);
			props.put("UseGhostscriptLegacypdfopt", (usePdfOptPS) ? "true" : "false");
		}
		else
		{
			// Without Ghostscript only the two names change, and the Ghostscript keys keep
			// whatever values were posted.
			props.put("DistillerName", "CustomDistiller");
			props.put("PDFOptimizationName", "CustomPDFOptimization");
		}
	}

	/**
	 * Checks only that the two console executables exist under bin, and raises the error only when
	 * both are missing.
	 */
	protected void computeGhostcriptArch(String gsBasePath)
		throws ServiceException
	{
		String gs32Exe = gsBasePath + "bin/gswin32c.exe";
		boolean exe32Valid = FileUtils.checkPathExists(gs32Exe);
		String gs64Exe = gsBasePath + "bin/gswin64c.exe";
		boolean exe64Valid = FileUtils.checkPathExists(gs64Exe);
		if (!exe32Valid && !exe64Valid)
		{
		 	throw new ServiceException("csGhostscriptPathError");
		}
		m_useGS64 = exe64Valid;
	}

	/**
	 * Runs the chosen console executable with -version through TaskMonitor and parses its output,
	 * returning an empty string whenever no version can be read.
	 */
	protected String getGSVersion(String gsBasePath)
	{
		String gsExe = gsBasePath + "bin/gswin32c.exe";
		if (m_useGS64)
		{
			gsExe = gsBasePath + "bin/gswin64c.exe";
		}
		IdcVector cmdLine = new IdcVector(2);
		cmdLine.addElement(gsExe);
		cmdLine.addElement("-version");

		TaskInfo taskInfo = new TaskInfo("GhostscriptConfig", cmdLine, null);
		taskInfo.m_idleTimeout = 5;   //  5 sec idle time out
		taskInfo.m_timeout = 30000L;  // 30 sec timeout
		TaskMonitor.addToQueue(taskInfo);


		// Waits on the TaskInfo monitor until the task has finished, or the server stops, before
		// m_output is read.
		synchronized(taskInfo)
		{
			while(!taskInfo.m_isFinished && !SystemUtils.m_isServerStopped)
			{
				try
				{
					taskInfo.wait(500);
				}
				catch(InterruptedException ignore)
				{
					if(SystemUtils.m_verbose)
					{
						Report.debug(null, null, ignore);
					}
				}
			}
		}

		String out = taskInfo.m_output;
		String gsName = "Ghostscript";
		int nameLength = gsName.length();
		// The version is the trimmed text between "Ghostscript" and the next "(". For example,
		// "GPL Ghostscript 9.50 (x)" gives stok 15 and returns "9.50".
		if (out != null && out.contains(gsName))
		{
			int stok = out.indexOf(gsName) + nameLength;
			int endtok = out.indexOf("(", stok);

			if (stok > nameLength && endtok > 0)
			{
				return out.substring(stok, endtok).trim();
			}
		}

		return "";
	}

	/**
	 * @return version info about this class
	 * @param arg - not used
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 155445 $";
	}
}
