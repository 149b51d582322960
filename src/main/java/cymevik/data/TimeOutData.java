/*
 * Resolves a step timeout's min, max and factor; when built from a name, all three are in
 * milliseconds. The named constructor loads the timeout properties from RefineryConfig and looks
 * up each setting as name#min, name#max and name#factor. A missing setting falls back to the
 * DefaultUndefinedTimeout environment value.
 */
package cymevik.data;

import cymevik.server.RefineryConfig;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.SystemUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;

public class TimeOutData
{
	/**
	 * The property data from the config
	 */
	Properties           m_toProps;

	/**
	 * The name of the timeout
	 */
	public String        m_timeoutName;

	/**
	 * The minimum to allocate
	 */
	public long          m_min;

	/**
	 * The maximum amount of time to allocate
	 */
	public long          m_max;

	/**
	 * The timeout factor
	 */
	public long          m_factor;

	/**
	 * Constructor - get all of the timeouts
	 * @param name - The name of the timeout
	 */
	public TimeOutData(String name)
	{
		if(name != null && name.length() > 0)
		{
			m_timeoutName = name;
		}
		else
		{
			// a default
			m_timeoutName = "DefaultTimeout";
			if(SystemUtils.m_verbose)
			{
				Report.trace("refsteplogic", "No timeout name was passed....using: "+m_timeoutName, null);
			}
		}

		m_toProps = RefineryConfig.loadTimeoutData();
		m_min = setTimeoutElement("min");
		m_max = setTimeoutElement("max");
		m_factor = setTimeoutElement("factor");
	}

	/**
	 * Build the timeouts from explicit values
	 */
	public TimeOutData(long min, long max, long factor)
	{
		// minutes to ms
		m_min = min * 60000;
		// minutes to ms
		m_max = max * 60000;
		// The explicit constructor converts min and max from minutes but stores factor as given.
		m_factor = factor;
	}

	/**
	 * load up one setting
	 */
	protected long setTimeoutElement(String col)
	{
		int defTimeout = SharedObjects.getEnvironmentInt("DefaultUndefinedTimeout", 5);

		String timeoutName = m_timeoutName+"#"+col;
		String val = m_toProps.getProperty(timeoutName);
		if(val == null)
		{
			Report.trace(null, "The timeout value '"+timeoutName+"' is not explicitly defined using default of "+defTimeout, null);
		}
		// Values are read as minutes, and every setting, factor included, is multiplied by 60000.
		// DefaultTimeout#max of 10 gives 600000, and a missing entry with the default of 5 gives
		// 300000.
		long timeOutVal = NumberUtils.parseLong(val, defTimeout);
		return(timeOutVal * 60000);
	}

	public static Object idcVersionInfo(Object m_classID)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 93540 $";
	}
}
