/*
 * Holds the settings of one conversion step and answers queries about them. init stores the raw
 * strings, builds a TimeOutData from the timeout name, and parses the comma-separated control
 * codes into m_controlCodeTable, which compareCode then reads. getValueFromParameters pulls a
 * quoted value out of the free-form parameter string. Given an ExecutionContext, it then passes
 * that value through the context's ConversionScriptEvaluator.
 */
package cymevik.data;

import cymevik.agent.AgentData;
import cymevik.convert.ConversionScriptEvaluator;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class pulls the data stored in one step out of the binder that stores all of the
 * steps.
 */
public class StepData
{
	/**
	 * The name of the step
	 */
	public  String		m_name = null;

	/**
	 * The step type
	 */
	public  String		m_type = null;

	/**
	 * The step action
	 */
	public  String		m_action = null;

	/**
	 * The step parameters
	 */
	public  String		m_parameters = null;

	/**
	 * The step timeout value
	 */
	public TimeOutData	m_timeout = null;

	/**
	 * The step report that is created
	 */
	public  String		m_report = null;

	/**
	 * The step control codes
	 */
	public  String		m_controlCodes = null;

	/**
	 * The step description
	 */
	public  String		m_description = null;

	/**
	 * Is the step enabled?
	 */
	public  String		m_isEnabled = null;

	/**
	 * The results of the step
	 */
	public  StepResult	m_result = null;

	/**
	 * A Hash table of the control codes
	 */
	public  Hashtable<String, String>	m_controlCodeTable = null;

	/**
	 * @param name The step name
	 * @param type The step type
	 * @param action The step action
	 * @param parameters The step parameters
	 * @param timeoutName The step timeout name
	 * @param report The step report
	 * @param controlCodes The step controlCodes
	 * @param description The step description
	 * @param isEnabled Is the step enabled?
	 */
	protected void init(String     name,
						String     type,
						String     action,
						String     parameters,
						String     timeoutName,
						String     report,
						String     controlCodes,
						String     description,
						String     isEnabled)
	{
		if(SystemUtils.m_verbose)
		{
			Report.trace("refsteplogic", "Loading data for step: "+name, null);
		}
		// the step name
		m_name = name;
		// the step type
		m_type = type;
		// the step action
		m_action = action;
		// the context specific step parameters
		m_parameters = parameters;
		// the timeout value
		m_timeout = new TimeOutData(timeoutName);
		// report file for the last action done
		m_report = report;
		// the control codes for this step
		m_controlCodes = controlCodes;
		// The control codes represented as a hash table
		m_controlCodeTable = new Hashtable<String, String>();

		// a description of the step
		m_description = description;
		// Is the step enabled?
		m_isEnabled = isEnabled;

		// This must run last, because createCodeTable reads m_controlCodes and fills the table
		// created above.
		createCodeTable();
	}

	/**
	 * Check a key against the control codes; returns true if the code's
	 * value converts to true
	 */
	public boolean compareCode(String keyCode)
	{
		// A code absent from the table gives null, which converts to the default false.
		return(StringUtils.convertToBool(m_controlCodeTable.get(keyCode), false));
	}

	/**
	 * Method to get a parameter from the context specific parameters.
	 * The value must be in quotes.
	 * @param key	The parameter to get
	 * @return The parameter value
	 */
	public String getValueFromParameters(String key, ExecutionContext cxt)
	{
		if(m_parameters == null	|| m_parameters.length() ==0)
		{
			return(null);
		}

		String val   = null;
		// This is a plain substring search, so the first occurrence anywhere wins, even inside
		// another key or a value. The value is the text between the next two double quotes after
		// that point. For width="10" height="20" and key height, the result is 20.
		int tok = m_parameters.indexOf(key);
		if(tok == -1)
		{
			return(null);
		}

		int start = m_parameters.indexOf("\"", tok);

		if(start == -1)
		{
			return(null);
		}
		start++;
		// With no closing quote, end is -1 and substring throws; the catch below handles that.
		int end   = m_parameters.indexOf("\"", start);

		try
		{
			val = m_parameters.substring(start, end);
		}
		catch(StringIndexOutOfBoundsException e)
		{
			if(cxt != null)
			{
				// The context is expected to hold AgentData and jobId. The error is logged against
				// that job and null is returned.
				AgentData adata = (AgentData)cxt.getCachedObject("AgentData");
				String jobId    = (String)cxt.getCachedObject("jobId");
				adata.getAgentLogger().logError(jobId, "!csLookupError,"+key+","+m_parameters+","+e.toString(), e);
				val = null;
			}
			else
			{
				Report.trace(null, "No context passed to log error", e);
			}
		}

		// check for scripting
		if(val != null && cxt != null)
		{
			// Script evaluation runs only when a context is given, so a caller passing null gets
			// the raw quoted text.
			ConversionScriptEvaluator scriptEvaluator = (ConversionScriptEvaluator)cxt.getCachedObject("ConversionScriptEvaluator");
			val = scriptEvaluator.evaluateScript(val);
		}

		return val;
	}

	/**
	 * Print the most important attributes
	 */
	@Override
	public String toString()
	{
		return("name: "+m_name+"\n"+
			   "type: "+m_type+"\n"+
			   "action: "+m_action+"\n"+
			   "parameters: "+m_parameters+"\n"+
			   "is enabled: "+m_isEnabled);
	}

	/**
	 * Create the control code list
	 */
	protected void createCodeTable()
	{
		Vector<String> codes = StringUtils.parseArray(m_controlCodes, ',', ',');
		int size = codes.size();
		for (int i = 0; i < size; i++) 
		{
			String str = codes.elementAt(i).trim();

			int tok = str.indexOf('=');
			// tok > 0 requires a non-empty name. A bare code, or one starting with '=', is stored
			// whole with value "1". For "keep, retries = 2" the table holds keep=1 and retries=2.
			if(tok > 0)
			{
				String name = str.substring(0, tok);
				String val = str.substring(tok+1);
				m_controlCodeTable.put(name.trim(), val.trim());
			}
			else
			{
				m_controlCodeTable.put(str, "1");
			}
		}
	}

	public static Object idcVersionInfo(Object m_classID)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 128435 $";
	}
}
