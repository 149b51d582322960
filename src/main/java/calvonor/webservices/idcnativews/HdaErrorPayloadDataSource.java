/*
 * Builds, once in the constructor, an error reply as bytes: a Content-type line, a Content-Length
 * line and a blank line, followed by an HDA LocalData section that holds StatusCode and
 * StatusMessage. The bytes are served as a read-only DataSource, so the web service can return the
 * error as an attachment in the same shape as a normal response.
 */
package calvonor.webservices.idcnativews;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.activation.DataSource;

/**
 * Provides message body headers and HDA payload in a DataSource to the invoker
 */
public class HdaErrorPayloadDataSource implements DataSource {

	private String m_name;
	private String m_contentType;
	private byte[] m_sourceBytes;
	
	public HdaErrorPayloadDataSource(int statusCode, String statusMessage) {
		m_name = "";
		// This is the content type of the DataSource itself; the bytes it serves repeat it in
		// their own header line.
		m_contentType = "text/plain; charset=UTF-8";
		Charset utf8 = Charset.forName("UTF-8");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		StringBuffer body = new StringBuffer();
		// Example: for (-1, "x") the body is the HDA line, "@Properties LocalData",
		// "StatusCode=-1", "StatusMessage=x" and "@end", each ending in "\n".
		body.append("<?hda jcharset=\"UTF8\" encoding=\"utf-8\"?>\n@Properties LocalData\n");
		body.append("StatusCode=" + statusCode + '\n');
		body.append("StatusMessage=" + statusMessage + '\n');
		body.append("@end\n");
		byte[] bodyBytes = body.toString().getBytes(utf8);
		// Counts UTF-8 bytes, not characters, so a message containing "é" adds two to the length.
		int contentLength = bodyBytes.length;
		
		StringBuffer header = new StringBuffer();
		header.append("Content-type: text/plain; charset=utf-8\r\n");
		header.append("Content-Length: " + contentLength + "\r\n\r\n");
		byte[] headerBytes = header.toString().getBytes(utf8);
		baos.write(headerBytes, 0, headerBytes.length);
		baos.write(bodyBytes, 0, bodyBytes.length);
		
		m_sourceBytes = baos.toByteArray();
	}
	
	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		// Each call returns a new stream over the same array, so unlike InputStreamDataSource the
		// payload can be read any number of times.
		return new ByteArrayInputStream( m_sourceBytes );
	}

	/* (non-Javadoc)
	 * @see javax.activation.DataSource#getOutputStream()
	 */
	public OutputStream getOutputStream() throws IOException {
		// Writing is never supported; any caller that asks for an output stream gets an
		// IOException.
		throw new IOException("HdaErrorPayloadDataSource does not have an OutputStream.");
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
	
    public static Object idcVersionInfo( Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 122154 $";
    }
}
