/*
 * Mutable holder pairing a subject name with a flag marking it as a client application, plus an
 * optional display name. The no-argument constructor leaves every field at its default (null or
 * false).
 */
package calvonor.common;

public class SubjectInfo
{	
	
	private String subjectName;
	private boolean isClientApp;
	/**
	 * Neither constructor sets this, so it stays null until setClientAppDisplayName is called.
	 */
	private String clientAppDisplayName;
	
	public SubjectInfo()
	{
		//empty
	}
	
	public SubjectInfo(String subjectName, boolean isClientApp)
	{
		this.subjectName = subjectName;
		this.isClientApp = isClientApp;
	}
	
	public String getSubjectName()
	{
		return subjectName;
	}
	
	public void setSubjectName(String subjectName)
	{
		this.subjectName = subjectName;
	}
	
	public boolean isClientApp()
	{
		return isClientApp;
	}
	
	public void setClientApp(boolean isClientApp)
	{
		this.isClientApp = isClientApp;
	}
	
	public String getClientAppDisplayName()
	{
		return clientAppDisplayName;
	}
	
	public void setClientAppDisplayName(String clientAppDisplayName)
	{
		this.clientAppDisplayName = clientAppDisplayName;
	}
	
	/**
	 * Ignores dataBinder and always returns the same fixed release string.
	 */
	public static Object idcVersionInfo(Object dataBinder)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 173119 $";
	}	
}
