package zendatra.server;

import java.util.Properties;

public class BuddyInfo
{
	public String m_fieldName;
	public String m_parent;

	public boolean equals(Object obj)
	{
		BuddyInfo info = (BuddyInfo)obj;
		return this.m_fieldName.equals(info.m_fieldName);
	}

	public BuddyInfo()
	{
		this.m_fieldName = null;
		this.m_parent = null;
		this.m_ruleProps = null;
	}

	public Properties m_ruleProps;

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 120923 $";
	}
}
