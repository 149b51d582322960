/*
 * Parses the plain-text result files left by legacy pre-conversion and custom conversion steps
 * into public fields, which callers read after calling readPreConversionResults or
 * readCustomResults. Both methods read the whole file into a string and cut two characters from
 * each line end. On short or malformed data they fall back to localized error messages.
 */
package cymevik.data;

import zendatra.common.LocaleResources;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reads the result files produced by the pre- and custom conversion
 * steps of the 3.x version of the convert agent.
 */
public class Old3xFormatResultsReader
{
	/**
	 * Where are the results?
	 */
	private String		m_resultFile	= null;

	/**
	 * Grab the out extension from a custom conversion
	 */
	public String		m_outFileExtension	= null;

	/**
	 * Grab the out format from a custom conversion
	 */
	public String		m_outFormatType		= null;

	/**
	 * Pull out the most recent error message from a pre- (or custom) -conversion result
	 */
	public String		m_errMsg		= null;



	/**
	 * @param resultFile    The full path to pre/custom conversion results from the previous version
	 */
	public Old3xFormatResultsReader(String resultFile)
	{
		m_resultFile = resultFile;
	}

	/**
	 * Read the pre-conversion result message.
	 */
	public void readPreConversionResults()
			throws Exception
	{
		String resultData = readFile();

		// check and see if there was a result...
		int len = resultData.length();
		// More than three characters are required, and the last two are cut. A file holding Done
		// followed by a carriage return and line feed, length 6, gives Done.
		if(len > 3)
		{
			// remove the linefeed from the end
			m_errMsg = resultData.substring(0, (len - 2));
		}
		else
		{
			m_errMsg = LocaleResources.localizeMessage("!csBadLegacyPreResultsError", null);
		}
	}

	/**
	 * Read the custom conversion extension, format and message.
	 */
	public void readCustomResults()
			throws Exception
	{	
		String resultData = readFile();

		int length = resultData.length();

		try
		{
			// extension, format, message
			int index;
			int index2;
			index = resultData.indexOf("\n");
			// Three lines are expected: extension, format, then message, and each index - 1 also
			// drops the character before the newline. With no newline, indexOf gives -1 and
			// substring throws; the catch below then sets placeholder values.
			m_outFileExtension = resultData.substring(0, (index - 1));
			index2 = resultData.indexOf("\n", (index + 1));
			m_outFormatType = resultData.substring((index + 1), (index2 - 1));
			m_errMsg = resultData.substring((index2 + 1), (length - 2));
		}
		catch(Exception badData)
		{
			m_outFileExtension = "---";
			m_outFormatType = "application/x-unknown";
			m_errMsg = LocaleResources.localizeMessage("!csBadLegacyCustomResultsError", null);
		}
	}

	/**
	 * Reads the result file.
	 * @return The file contents
	 */
	private String readFile()
		throws Exception
	{
		File resultFile = new File(m_resultFile);

		byte[] buf              = new byte[1024];
		StringBuffer sb         = new StringBuffer();
		FileInputStream statStream = new FileInputStream(resultFile);
		int nread = 0;
		try
		{
			while((nread = statStream.read(buf)) > 0)
			{
				sb.append(new String(buf, 0, nread));
			}
		}
		finally
		{
			statStream.close();
		}

		return(sb.toString());
	}

	public static Object idcVersionInfo(Object m_classID)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 59949 $";
	}
}
