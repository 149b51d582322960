/*
 * Declares how a named subject is checked for change within an interval and how a detected change
 * is handled.
 */
package zendatra.server;

/**
  *	SubjectEventMonitor checks subjects for changes and handles them.
  */
public interface SubjectEventMonitor
{
	public static final String IDC_VERSION_INFO =
		"releaseInfo=dev,releaseRevision=$Rev: 66660 $";
		
	public boolean checkForChange(String subject, long interval);
	
	public void handleChange(String subject, boolean terminateNow, 
		long interval, long sleepInterval);
	
}
