/*
 * Holds a process-wide refinery version label and level in static fields, each of which can be set
 * once. The first setter call stores its value; later calls leave it unchanged and only write a
 * trace. Getters return null until the matching setter has run.
 */
package cymevik.data;

import zendatra.common.Report;
import zendatra.common.VersionInfo;

/**
 * Holds global data that controls the version information that 
 * the converter uses.
 */
public class RefineryVersionInfo extends VersionInfo
{
	// Core feature name
	public static final	String	REFINERY_CORE_FEATURE_NAME = "Refinery";

	/**
	 * Refinery Product version
	 */
	protected static String    m_refProductVersion = null;

	/**
	 * Refinery Product version info
	 */
	protected static String    m_refProductVersionInfo = null;

	/**
	 * Refinery Product build info
	 */
	protected static String    m_refProductBuildInfo = "dev";
	/**
	 * Set the refinery product version
	 */
	public static void setRefineryVersionLabel(String verLbl)
	{
		if(m_refProductVersion == null)
		{
			m_refProductVersion = verLbl;
		}
		else
		{
			// The new Throwable is passed only so the trace records the call stack of the later
			// caller; nothing is thrown.
			Report.trace(null, "The version label is: "+m_refProductVersion+" do not reset it", new Throwable());
		}
	}

	/**
	 * Set the refinery product version info
	 */
	public static void setRefineryVersionLevel(String verLvl)
	{
		if(m_refProductVersionInfo == null)
		{
			m_refProductVersionInfo = verLvl;
		}
		else
		{
			Report.trace(null, "The version level is: "+m_refProductVersionInfo+" do not reset it", new Throwable());
		}
	}
	/**
	 * Get the refinery product version
	 */
	public static String getRefineryVersionLabel()
	{
		return m_refProductVersion;
	}

	/**
	 * Get the refinery product version info
	 */
	public static String getRefineryVersionLevel()
	{
		return m_refProductVersionInfo;
	}

	public static Object idcVersionInfo(Object m_classID)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
	}
}
