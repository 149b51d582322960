/*
 * Converts images in process through ImageExportWrapper instead of launching an executable.
 * launchEngine parses the parameter string into properties, requires an outFile entry, loads the
 * wrapper's resource, applies the properties, writes the resource back and runs the wrapper's
 * engine, keeping its exit value. engineReportedError and buildErrorMessage then read that value
 * and the wrapper's stderr. Validation always passes, and no image information is produced.
 */
package cymevik.dam.image;

import cymevik.convert.ConverterLaunch;
import cymevik.dam.utils.ImageExportWrapper;
import cymevik.data.TimeOutData;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.util.IdcMessage;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Image conversion through the image export wrapper
 *
 */
public class ImageConversionImageExportEngine implements ImageConversionEngineInterface
{
	public ConverterLaunch m_launch = null;

	public String m_name = null;
	public String m_path = null;
	public Map<String, String> m_flags = null;
	public ProcessExtraRenditions m_step = null;
	public ExecutionContext m_context = null;
	protected ImageExportWrapper m_exportUtils;
	/**
	 * Zero means success; -99 is set when no outFile parameter was given.
	 */
	protected int m_exitVal;

	// particular to DAM image exporter
	@Override
	public void init(String iedName, String iedPath, Map iedFlags, ExecutionContext cxt)
	{
		m_name = iedName;
		m_path = iedPath;
		m_context= cxt;
		m_flags = iedFlags;

		m_launch = new ConverterLaunch(m_context);		

		m_step = (ProcessExtraRenditions)m_context.getCachedObject("ProcessExtraRenditions");
		m_context.setCachedObject("ImageConversionEngineBase", this);
	}

	@Override
	public String getFlagValue(String key)
	{
		String val = m_flags.get(key);
		if(val == null)
		{
			val = "";
		}
		return val;
	}
	
	// particular to DAM image exporter
	@Override
	public boolean validateEngine()
	{
		return true;
	}

	// particular to DAM image exporter
	@Override
	public void launchEngine(String engineParameters, TimeOutData timeout, String sourceFile, IdcMessage statusMsg) throws ServiceException
	{
		m_exportUtils  = new ImageExportWrapper(m_context);
		Map params = ProcessExtraRenditions.buildFlags(engineParameters);
		Properties damProps = new Properties();
		damProps.putAll(params);
		String renditionPath = damProps.getProperty("outFile");
		
		if(renditionPath != null && !renditionPath.isEmpty())
		{
			try
			{
				// These three calls run in order: load the resource, apply the parsed properties,
				// then write the resource before executeEngine is called.
				m_exportUtils.loadIXResourceForConversion();
				m_exportUtils.overrideProps(damProps);
				m_exportUtils.writeIXResourceForDAM();
			}
			catch(IOException ioerr)
			{
				Report.trace(null, null, ioerr);
				// The failure is traced and rethrown as a ServiceException, leaving m_exitVal
				// unchanged.
				throw new ServiceException(ioerr);
			}
			
			m_exitVal = m_exportUtils.executeEngine(sourceFile, renditionPath, m_step.m_stepData.m_report, timeout);
		}
		else
		{
			// Nothing runs here, but the non-zero value still makes engineReportedError return
			// true.
			m_exitVal = -99;
		}			
	}

	// particular to DAM image exporter
	@Override
	public boolean engineReportedError()
	{
	    if (m_exitVal != 0) {
	        return true;
	    }
		return false;
	}

	// particular to DAM image exporter
	@Override
	public String buildErrorMessage()
	{
	    // m_exportUtils is only created in launchEngine, so this must not be called before a
	    // launch.
	    return m_exportUtils.getProcessStdErr();
	}
	
	@Override
	public String getRenditionInfoParam()
	{
		return null;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public Map loadImageInfoToMap() {
		// Returns null where the command-line engine can return a parsed map, so callers must
		// accept null.
		return null;
	}

	public static Object idcVersionInfo(Object arg)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 116037 $";
	}
}
