/*
 * A list resource bundle that maps each AxfExceptionCode constant to English message text.
 * AxfResourceStrings loads it by its fully qualified name, and AxfException fills the {0}-style
 * placeholders with MessageFormat.
 */
package calvonor.webservices.idcws.axfexception;

import java.util.ListResourceBundle;

public class AxfExceptionMessages extends ListResourceBundle
		implements AxfExceptionCode
{
	public AxfExceptionMessages()
	{
	}

	protected Object[][] getContents()
	{
		return contents;
	}
	
	/**
	 * Placeholders are numbered from {0} in the order of the params array passed to AxfException.
	 */
	private static final Object contents[][] = {
		{CMD_PARAMETER_INVALID, "Command Parameter Key {0} has an invalid value of {1} for Solution Namespace = {2},  Command Namespace = {3}"},
		{UNSUPPORTED_ENCODING, "Unable to decode the value in URL {0}"},
		{NOT_AXF_ADMIN_USER, "Please login as Admin user to perform the grant operation."},
		{INVALID_CONTENTSERVER_USER, "Please login to Content Server with Valid Credentials."},
		{ERROR_ACCESSING_CREDENTIALS, "Error accessing credential from CSF having key {0}"}
	};
  public static Object idcVersionInfo(Object arg)
  {
    return IDC_VERSION_INFO;
  }

}
