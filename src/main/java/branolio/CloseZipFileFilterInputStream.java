/*
 * Wraps a stream read from a ZipFile so that closing the stream also closes the archive it came
 * from.
 */
package branolio;

import zendatra.common.Report;
import zendatra.common.SystemUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class CloseZipFileFilterInputStream extends FilterInputStream {

	public ZipFile m_zipFile;

	public CloseZipFileFilterInputStream(InputStream inputStream, ZipFile m_zipFile) {
		super(inputStream);
		this.m_zipFile = m_zipFile;
	}
	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			// Calling this in finally closes the archive even when closing the inner stream
			// throws.
			closeZipStream();
		}
	}

	public void closeZipStream()
	{
		// m_zipFile is set to null afterwards, so repeated close calls do nothing. Close failures
		// are swallowed and traced only when verbose.
		if(m_zipFile == null)
			return;
		try
		{
			m_zipFile.close();
		}
		catch (Throwable ignore)
		{
				if(SystemUtils.m_verbose)
				  Report.trace("system", null, ignore);
		}
		m_zipFile = null;
	}

	/**
	 * Version Info
	 */
	public static Object idcVersionInfo(Object obj)
	{
		final String VERSION = 
		"releaseInfo=dev,releaseRevision=$Rev: 87306 $";

		return VERSION;
	}
}
