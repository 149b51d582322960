/*
 * Holds a field name, parent and rule properties, with equality and hashing based on the field
 * name alone.
 */
package zendatra.server;

import java.util.Properties;

public class BuddyInfo
{
	public String m_fieldName;
	public String m_parent;

	public boolean equals(Object obj)
	{
		if (!(obj instanceof BuddyInfo))
		{
			return false;
		}
		BuddyInfo info = (BuddyInfo)obj;
		// Two null field names count as equal, and parent and rule properties are ignored, so
		// equal instances may still differ in them.
		return (this.m_fieldName == null) ? (info.m_fieldName == null) : this.m_fieldName.equals(info.m_fieldName);
	}

	public int hashCode()
	{
		return (this.m_fieldName == null) ? 0 : this.m_fieldName.hashCode();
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
