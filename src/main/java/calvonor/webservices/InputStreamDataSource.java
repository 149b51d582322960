/*
 * Exposes an already open InputStream and a fixed content type as a read-only javax.activation
 * DataSource, so a stream produced elsewhere can be returned as a DataHandler attachment.
 */
package calvonor.webservices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Implements the javax.activation.DataSource interface to allow web service
 * responses to include file attachments.
 */
public class InputStreamDataSource implements DataSource {

	private InputStream m_in;
	private String m_contentType;
	private String m_name;

	public InputStreamDataSource(InputStream in, String contentType) {
		m_in = in;
		m_contentType = contentType;
		// The name stays empty until setName is called.
		m_name = "";
	}
	
	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		// Every call returns the same stream object, so its bytes can be consumed only once across
		// all readers of this source.
		return m_in;
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		// Writing is never supported; any caller that asks for an output stream gets an
		// IOException.
		throw new IOException("InputStreamDataSource does not have "
							+ "an OutputStream.");
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getContentType()
	 */
	public String getContentType() {
		return m_contentType;
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getName()
	 */
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public static Object idcVersionInfo( Object obj)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 77661 $";
	}
}
