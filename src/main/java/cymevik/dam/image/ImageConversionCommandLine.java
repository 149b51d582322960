/*
 * Runs an external image conversion executable as a rendition engine and interprets what it
 * produced. init must come first: it stores the engine name, path and flags, creates the
 * ConverterLaunch, and registers this object in the shared ExecutionContext. validateEngine checks
 * the executable path and may resolve it as a script. launchEngine runs the path plus parameters
 * through the launcher. After that, engineReportedError, buildErrorMessage and loadImageInfoToMap
 * read the launcher's exit value, timeout state and captured text, following rules named in the
 * flags. cleanup kills every process listed in m_postDestroyPids.
 */
package cymevik.dam.image;

import cymevik.convert.ConversionScriptEvaluator;
import cymevik.convert.ConverterLaunch;
import cymevik.data.TimeOutData;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.util.IdcMessage;
import zendatra.util.IdcMessageUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class ImageConversionCommandLine implements ImageConversionEngineInterface
{
	/**
	 * One launcher serves both the run in launchEngine and every later read of its results, so
	 * those reads only mean something after launchEngine.
	 */
	public ConverterLaunch m_launch = null;

	public String m_name = null;
	public String m_path = null;
	/**
	 * Engine definition flags read through getFlagValue under the keys IndicatesError,
	 * BuildErrorMessage, RenditionInfoParams, ImageInfoLoader and CustomImageInfoMap.
	 */
	public Map<String, String> m_flags = null;
	public ProcessExtraRenditions m_step = null;
	public ExecutionContext m_context = null;
	/**
	 * Keys are process ids as decimal strings and values are names used only in the trace line;
	 * cleanup kills every entry whose key is non-empty.
	 */
	public HashMap<String,String> m_postDestroyPids = null;

	@Override
	public void init(String iedName, String iedPath, Map iedFlags, ExecutionContext cxt)
	{
		m_name = iedName;
		m_path = iedPath;
		m_context = cxt;
		m_flags = iedFlags;

		m_launch = new ConverterLaunch(m_context);		

		// Expects a ProcessExtraRenditions object already cached under this key, because every log
		// entry written by this class goes through m_step.
		m_step = (ProcessExtraRenditions)m_context.getCachedObject("ProcessExtraRenditions");
		// The image export engine registers under the same key, so whichever engine ran init last
		// is the one other code finds there.
		m_context.setCachedObject("ImageConversionEngineBase", this);
		m_postDestroyPids = new HashMap<String,String>();
	}

	@Override
	public String getFlagValue(String key)
	{
		// Missing keys come back as "" rather than null, so callers can call equalsIgnoreCase on
		// the result directly.
		String val = m_flags.get(key);
		if(val == null)
		{
			val = "";
		}
		return val;
	}

	@Override
	public boolean validateEngine()
	{
		boolean isValid = false;

		// Does the file specified exist?
		if(m_path != null && m_path.length() > 0)
		{
			if(FileUtils.checkFile(m_path, true, false) == 0)
			{
				isValid = true;
			}
			else
			{
				// Do we have a dynamic path using script syntax?
				ConversionScriptEvaluator eval = (ConversionScriptEvaluator)m_context.getCachedObject("ConversionScriptEvaluator");
				// m_path is overwritten with the evaluated result, so launchEngine uses the
				// resolved path and the failure log below shows the evaluated value.
				m_path = eval.evaluateScript(m_path);
				if(FileUtils.checkFile(m_path, true, false) == 0)
				{
					isValid = true;
				}
			}
		}
		if(isValid == false)
		{
			m_step.writeLogEntry(IdcMessageUtils.lc("csRenditionEngineInvalidPath", m_path));
		}
		return isValid;
	}

	@Override
	public void launchEngine(String engineParameters, TimeOutData timeout, String sourceFile, IdcMessage statusMsg) throws ServiceException
	{
		// This joined string is built only for the log, with backslashes shown as forward slashes;
		// the launcher receives the path and parameters separately.
		String cmd = m_path + " " + engineParameters;
		m_step.writeLogEntry(IdcMessageUtils.lc("csRenditionCmd", cmd.replace('\\','/')));

		m_launch.setExeInfo(m_path, engineParameters);
		m_launch.setTimeOuts(timeout, sourceFile);
		m_launch.setDefaultMsg(statusMsg, null);
		m_launch.setUseCompanion(false);
		// All launcher settings must be applied before execute, which runs the converter under the
		// given timeouts.
		m_launch.execute();
	}

	@Override
	public boolean engineReportedError()
	{
		// A timeout counts as an error whatever the IndicatesError rule says.
		if(m_launch.didProcessTimeOut())
		{
			return true;
		}

		boolean hadError = false;
		String errRule = getFlagValue("IndicatesError");
		int exitVal = m_launch.getExitValue();

		// RETURNCODE_NONZERO is the only rule recognised; with any other or missing rule the exit
		// code is ignored, so exit value 3 gives true with the rule and false without it.
		if(errRule.equalsIgnoreCase("RETURNCODE_NONZERO"))
		{
			hadError = (exitVal == 0 ? false : true);
		}
		return hadError;
	}

	@Override
	public void cleanup()
	{
		NativeOsUtils utils = new NativeOsUtils();

		// Kill any processes that were registered for destruction after the conversion
		Set entries = m_postDestroyPids.entrySet();

		Iterator iter = entries.iterator();
		while(iter.hasNext())
		{
			Map.Entry<String,String> entry = (Map.Entry<String,String>)iter.next();
			String pid = entry.getKey();
			String name = entry.getValue();
			if(pid != null && pid.length() > 0)
			{
				utils.kill(Integer.parseInt(pid), NativeOsUtils.SIGKILL);
				Report.trace("refinery", "Cleanup killing pid: " + pid + " (" + name + ")", null);			
			}
		}
	}
	
	@Override
	public String buildErrorMessage()
	{
		String errMsg = null;
		
		// The timeout message takes precedence over any stderr text.
		if(m_launch != null && m_launch.didProcessTimeOut())
		{
			return LocaleResources.localizeMessage("!csRenditionCreateFileTimeoutError", m_context);
		}
		String errMsgRule = getFlagValue("BuildErrorMessage");
		String stderr = m_launch != null ? m_launch.getStdErrText() : null;

		if(errMsgRule != null && errMsgRule.length() > 0 && stderr != null)
		{
			// Example: stderr "Loading\r\nbad header\r\n" loses its last two characters, becoming
			// "Loading\r\nbad header", and the text after the last '\n' gives "bad header".
			if(errMsgRule.equalsIgnoreCase("ImageAlchemy"))
			{
				// Strip the last two characters (the trailing line end) from the text
				stderr = stderr.substring(0, stderr.length() - 2);

				// The message is the last line of the stdErr stream
				int errTok = stderr.lastIndexOf('\n');
				errMsg = stderr.substring(errTok + 1);
			}
			else if(errMsgRule.equalsIgnoreCase("Helios"))
			{
				// Helix returns the error and warning messages in a markup format
				List strArray = null;
				// Example: the line "[ERROR] cannot open" has ']' at index 6, so the text from
				// index 8 is kept and gives "cannot open."; a second tagged line appends to give
				// "cannot open. bad size."; the loop stops before the last list element.
				strArray = StringUtils.appendListFromSequence(strArray, stderr, 0, stderr.length(), '\n', ' ', ' ');		
				for(int i = 0; i < strArray.size() - 1; i++)
				{
					String line = (String)strArray.get(i);
					if(line.startsWith("["))
					{
						int start = line.indexOf(']') + 2;
						line = line.substring(start);
						line = line.replace('\n', ' ');
						if(errMsg == null)
						{
							errMsg = line;
						}
						else
						{
							errMsg = errMsg + " " + line;
						}

						errMsg = errMsg + ".";
					}
				}
			}
		}
		// When no rule produced a message the whole stderr text is returned; the result is null
		// only when there is no stderr.
		if(errMsg == null && stderr != null)
		{
			// If all else fails, return all output stderr
			errMsg = stderr;
		}

		return errMsg;
	}

	/**
	 * getRenditionInfoParam()
	 * 
	 * The convert utility may be asked to return an information report on the image. If a
	 * converter supports this feature, the engine definition specifies the parameters
	 * in the "RenditionInfoParams" flag.
	 * 
	 * @return (String) The parameter list that makes the converter report image information
	 */
	@Override
	public String getRenditionInfoParam()
	{
		return getFlagValue("RenditionInfoParams");
	}

	/**
	 * loadImageInfoToMap()
	 * 
	 * Given the data stream returned from the conversion processor, parse the stream looking for "standard"
	 * image parameter information
	 * 
	 * @return the parsed image information, or null if no loader is configured
	 */
	@Override
	public Map loadImageInfoToMap()
	{
		Map imageDataMap = null;
		String imgInfoLoader = getFlagValue("ImageInfoLoader");
		String customMapTable = getFlagValue("CustomImageInfoMap");
		// The text parsed below comes from the launcher through getStdInText.
		String stdOut = m_launch.getStdInText();
		
		if(imgInfoLoader.equalsIgnoreCase("DefaultInfoParser"))
		{
			Properties props = new Properties();
			// Lines split on '\n' with ':' between key and value and '\\' as escape; keys are
			// lower-cased into a TreeMap, so entries are sorted and keys differing only by case
			// collapse into one.
			StringUtils.parsePropertiesEx(props, stdOut, '\n', '\\', ':');
			imageDataMap = new TreeMap<String,String>();
			Enumeration kenum = props.keys();
			while(kenum.hasMoreElements())
			{
				String key = (String)kenum.nextElement();
				String val = props.getProperty(key);
				imageDataMap.put(key.toLowerCase(), val);
			}
		}
		else if(imgInfoLoader.equalsIgnoreCase("HelixInfoLoader"))
		{
			// Each line holds a "key: value" pair; the key is lower-cased and any
			// embedded line breaks are replaced with spaces.
			List strArray = null;
			// Example: the line "Image Width: 640" is split at the first ':' into key "image
			// width" and value "640"; the last list element is not read.
			strArray = StringUtils.appendListFromSequence(strArray, stdOut, 0, stdOut.length(), '\n', ' ', ' ');			
			imageDataMap = new TreeMap<String,String>();
			
			for(int i = 0; i < strArray.size() - 1; i++)
			{
				String str = (String)strArray.get(i);
				int septok = str.indexOf(':');					
				
				String key = str.substring(0, septok).trim().toLowerCase();
				String val = str.substring(septok + 1, str.length()).trim();
				
				key = key.replace('\n',' ');
				val = val.replace('\n',' ');
								
				imageDataMap.put(key, val);
			}		
		}
		// Add any custom mappings if one exists
		if(customMapTable != null && customMapTable.length() > 0)
		{
			// The custom mapping replaces the parsed map entirely when it returns non-null; when
			// neither loader matched, imageDataMap is still null when passed here.
			Map customMap = ImageRenditionData.mapCustomProperties(customMapTable, imageDataMap, false);
			if(customMap != null)
			{
				imageDataMap = customMap;
			}
			else
			{
				m_step.writeLogEntry(IdcMessageUtils.lc("csImageParametersMissingCustomMapTable", customMapTable));
			}
		}
		return imageDataMap;
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 120987 $";
	}
}
