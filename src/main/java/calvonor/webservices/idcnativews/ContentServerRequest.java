/*
 * Runs one content server request for a web service call. It rewrites the incoming HDA header so
 * that REMOTE_USER names the authenticated caller, then invokes
 * CalvoNorRequestUtils.executeRequest, loaded through the wrapper's class loader, on a worker
 * thread. The worker writes into a PipedOutputStream whose PipedInputStream backs the DataHandler
 * that run returns immediately, so the caller streams the response while it is still being
 * produced. The worker carries the caller's application ID onto its own thread, writes an error
 * reply (StatusCode -1) into the pipe when the request fails, and once the request ends it drains
 * and closes the input and closes the output, which ends the returned stream.
 */
package calvonor.webservices.idcnativews;

import calvonor.common.ClassHelperUtils;
import calvonor.common.StringUtils;
import calvonor.webservices.InputStreamDataSource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.security.auth.Subject;
import javax.xml.ws.WebServiceException;

/**
 * This class implements a PrivilegedExceptionAction, to allow the web services
 * handler to run the request using JAAS.
 */
public class ContentServerRequest implements PrivilegedExceptionAction {

	/**
	 * Only its class loader is used, to find the request utilities in the same class space as the
	 * server.
	 */
	private Object m_integrateWrapper;
	private DataHandler m_dh;

	/**
	 * Constants which determine how many consecutive bytes will be read from
	 * a request input stream until it is identified as a valid IdcWebServices
	 * request.
	 */
	private static final int m_maxBytesToReadInHeader =
		Integer.getInteger("calvonor.webservices.maxHeaderBytes", 128000 );

	/**
	 * Flag to determine whether a dump of any bad header bytes found in a stream
	 * should be dumped to a file in java.io.tmpdir. Useful for diagnosing problems.
	 */
	private static final boolean m_dumpHeaderToTmpIfMaxBytesExceeded =
		Boolean.getBoolean("calvonor.webservices.dumpHeaderToTmpIfMaxBytesExceeded");

	/**
	 * Class handle for the JPS security context class (AppSecurityContext),
	 * used to read and set the application ID.
	 */
	private static final Class m_appSecurityContextClass =
		ClassHelperUtils.assertclass( "oracle.security.jps.runtime.AppSecurityContext" );

	/**
	 * Constructor.
	 * @param integrateWrapper value from IdcClassLoader class as a base
	 * 			Object class handle.
	 * @param dh DataHandler object.
	 */
	public ContentServerRequest(Object integrateWrapper, DataHandler dh) {
		m_integrateWrapper = integrateWrapper;
		m_dh = dh;
	}

	/**
	 * Executes the request as the user found in the Subject of the current
	 * access control context.
	 * @return {@link javax.activation.DataHandler}
	 */
	@SuppressWarnings("unchecked")
	public Object run() throws Exception {
		Class c = m_integrateWrapper.getClass();
		ClassLoader cl = c.getClassLoader();
		// Loaded by name through the wrapper's loader so the class resolves in that loader's class
		// space rather than this one.
		Class reqUtilsClass = cl.loadClass("zendatra.idcwls.CalvoNorRequestUtils");
		
		// Now we need to find the user name for this request.
	    String user = null;
	    Subject subject = Subject.getSubject( AccessController.getContext() );
	    if ( subject != null ) {
	        Principal[] plist = subject.getPrincipals().toArray( new Principal[0] );
	        for( Principal p : plist ) {
	            String className = p.getClass().getName();
	            // The last principal whose class name contains "user" gives the name; with a
	            // subject but no such principal, user stays null.
	            if ( className.toLowerCase().indexOf("user") >= 0 )
	                user = p.getName();
	        }
	    } else {
	    	user = "anonymous";	// assume that we run without authentication
	    }

		// Build ExecuteRequest env param
	    Map<String,String> env = new HashMap<String,String>();
	    env.put("REMOTE_USER", user);

	    // Build ExecuteRequest params param
	    Map params = new HashMap();
	    
	    // Build ExecuteRequest ins param
	    final InputStream instream = m_dh.getInputStream();
	    // Consumes the header from the attachment stream and returns a stream that replays the
	    // rewritten header followed by the rest of the body.
	    InputStream in = getModifiedInputStream(instream, user);

	    // Build ExecuteRequest outs param
	    final PipedOutputStream out = new PipedOutputStream();
	    // Connected to out, so bytes the worker writes become readable from retStream; reading and
	    // writing must happen on different threads, which is why the request runs on its own
	    // thread.
	    InputStream retStream = new PipedInputStream(out);

	    // Build ExecuteRequest args param
	    Map args = new HashMap();

	    // Build ExecuteRequest results param
	    Map results = new HashMap();

	    // Build the array of ExecuteRequest arguments
	    final Object[] methArgs = new Object[]{ env, params, in, out, args, results };

	    // Read on the calling thread so that its application ID can be copied onto the worker
	    // thread.
	    final String appID = (String)ClassHelperUtils.executeStaticMethodSuppressException
		( m_appSecurityContextClass, "getApplicationID" );

	    // execute the request in a separate thread that writes the response
	    // into the pipe read by the returned DataHandler.
	    Thread t = new Thread( new Runnable() {
	    	public void run() {
		    	boolean threadAppIDModified = false;
		    	String threadOriginalAppID =(String)ClassHelperUtils.executeStaticMethodSuppressException
				( m_appSecurityContextClass, "getApplicationID" );
		    	try {
		    		// The request cannot proceed when neither the caller nor the new thread has an
		    		// application ID.
		    		if ( appID == null &&
	    				threadOriginalAppID == null ) {
		    			throw new Exception(
		    		    "Application ID required by JPS could not be determined." );
		    		}
		    		// The ID is set only when it differs from the thread's own, and the flag
		    		// records that it was changed.
		    		if ( appID != null &&
		    			 !appID.equals(threadOriginalAppID) ) {
		    			setApplicationID(appID);
		    			threadAppIDModified = true;
		    		}
		    		ClassHelperUtils.executeStaticMethodConvertToStandardExceptions
		    		( reqUtilsClass, "executeRequest", methArgs  );
		    	} catch (Exception e) {
		    		// The failure goes into the response as the error reply the web method gives
		    		// for its own failures, so the caller does not get an empty answer.
		    		try {
		    			new DataHandler(new HdaErrorPayloadDataSource
		    				(-1, "Error processing Web Service request:" + e.toString())).writeTo(out);
		    		} catch (IOException ioe) {
		    			// the reader is gone, so no one is left to tell
		    		}
		    		throw new WebServiceException
							( "Internal error processing web service request.", e);
		    	} finally {
					// Flush the entire contents of the ins input stream:
					InputStream in = (InputStream)methArgs[2];
					try {
					if (in != null) {
						try {
							int n = in.read();
							try {
								while (n >= 0) {
									in.skip(64*1024);
									n = in.read();
								}
							} catch (IOException e) {
								throw new WebServiceException(
									"I/O error while flushing incoming attachment stream.", e);
							} finally {
							// Close the ins input stream:
							try {
								in.close();
							} catch (IOException e) {
									throw new WebServiceException(
										"Error closing incoming attachment stream.", e);
							}
							}
						} catch (IOException e) {
							// stream could not be read, so there is nothing to flush
						}
					}
					} finally {
					// Close the outs output stream:
					OutputStream out = (OutputStream)methArgs[3];
					if (out != null) {
						try {
							// Closing the pipe's write end lets the reader of the returned
							// DataHandler see end of stream instead of waiting for more data.
							out.close();
						} catch (IOException e) {
							throw new WebServiceException(
								"Error closing response stream.", e);
						}
					}
					}
			    }
	    	}
	    	private void setApplicationID(final String applicationID){
	    	    // Runs the reflective setApplicationID call inside doPrivileged, and only prints
	    	    // an exception if the call fails.
	    	    AccessController.doPrivileged(new PrivilegedAction() {
	    	    	public Object run() {
	    	    		try {
		    	    		ClassHelperUtils.executeStaticMethodEx
	    		    	    ( m_appSecurityContextClass, "setApplicationID", 
							new Object[] { applicationID }, null, null, 
							null, null, null );
	    	    		} catch ( Exception e ) {
		    				e.printStackTrace();
		    			}
		    			return null;
					}
	    	    });
	    	}
	    });
	    // Started before returning so the pipe is filled while the caller reads from the returned
	    // handler.
	    t.start();
	    
	    DataSource ds = new InputStreamDataSource(retStream,
	    		"application/octet-stream");
	    DataHandler dh = new DataHandler(ds);
	    
	    return dh;
	}

	/**
	 * This method replaces the user name from the request input stream with the 
	 * authenticated user name obtained from the method's caller.
	 */
	protected InputStream getModifiedInputStream( final InputStream in, String user )
		throws IOException {

		// we use us-ascii charset to read in header of unknown charset.
		String charset = "US-ASCII";

		// The header is decoded twice from this byte copy: first as US-ASCII to find
		// HEADER_ENCODING, then with that charset to rewrite it.
		byte[] headers = getHeaderAsBytes(in);
		InputStream headerStream = new ByteArrayInputStream(headers);
		InputStreamReader headerReader = new InputStreamReader(headerStream, charset);
		BufferedReader reader = new BufferedReader(headerReader);

		// find charset of the header
		String line = null;
		do {
			line = reader.readLine();
			// The scan stops at the first HEADER_ENCODING line or at the "$$$$" line, so an
			// encoding given after the terminator is never seen and US-ASCII remains.
			if ( line.startsWith("HEADER_ENCODING=") ) {
				charset = line.substring("HEADER_ENCODING=".length());
				break;
			}
		} while ( !line.equals("$$$$") ); // $$$$ denotes end of Header part

		reader.close();
		
		// now that we have charset, read in header part again
		headerStream = new ByteArrayInputStream(headers);
		headerReader = new InputStreamReader(headerStream, charset);
		reader = new BufferedReader(headerReader);
		
		// Rewrite the header lines into a buffer.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(buffer, charset);
		String rewriteLine;
		do {
			String userStr;
			rewriteLine = reader.readLine();

			// Only an existing REMOTE_USER line is replaced; if the header has none, no such line
			// is added.
			if ( rewriteLine.startsWith("REMOTE_USER=") ) {
				// replace the REMOTE_USER value with the user who called us:

				// There are two cases: encode the passed in string for
				// a us-ascii header, else leave as is:
				if ( charset.equals("US-ASCII") ) {
					// encode the user name using calvonor.common.StringUtils#encodeHttpHeaderStyle
					userStr = StringUtils.encodeHttpHeaderStyle(user, true);
				} else {
					userStr = user;
				}
				writer.write("REMOTE_USER=" + userStr + "\n");
			} else {
				// readLine strips line endings, so every line is written back ending in a single
				// "\n" even if it arrived with "\r\n".
				writer.write(rewriteLine + "\n");
			}
		} while ( !rewriteLine.equals("$$$$") ); // $$$$ denotes end of Header part
		writer.flush();
		
		// wrap the header part as well as the rest of the message
		// into SequenceInputStream
		InputStream revisedHeaders = new ByteArrayInputStream(buffer.toByteArray());
		// in is already positioned just past the terminator, so the rewritten header and the
		// untouched body follow each other with no gap.
		InputStream stream = new SequenceInputStream(revisedHeaders, in);
		
		reader.close();
		writer.close();

		return stream;
	}
	
	/**
	 * Scans the input stream and returns all bytes up to and including
	 * the sequence:
	 *
	 * '\n$$$$' 
	 * or
	 * '\n$$$$\r'
	 *
	 * followed by '\n'.
	 */
	protected byte[] getHeaderAsBytes( InputStream in )
		throws IOException {
	
	    // State machine: state holds how much of "\n$$$$" or "\n$$$$\r" has been seen, and a
	    // following "\n" ends the scan. For example, "A=1\n$$$$\n" moves through "\n", "\n$" ...
	    // "\n$$$$" and then stops, with every byte including the final "\n" kept in the buffer.
	    int b; // as read and returned by the stream
		
	    // The stream builder to build the request header:
 		ByteArrayOutputStream buffer = new ByteArrayOutputStream();		
		
		// the current character we're checking on in the stream.
		char c;
	    // The state of where we are in the stream:
	    String state = "";

		try {
			int count = 0;
		    // Because the state starts empty, the terminator must follow a newline; a stream that
		    // begins with "$$$$" is not recognized at its first line.
		    while ( count < m_maxBytesToReadInHeader ) {
		    	b = in.read();
	    		// End of stream before the terminator is an error, not a short header.
	    		if (b < 0)
	    			throw new IOException("!syStreamTerminatedBeforeProtocol");

		        buffer.write( b ); // append the char to the buffer.
		    	c = (char)b;

				if ( c == '\n' ) {
					if ( state.equals("\n$$$$") || state.equals("\n$$$$\r") ) {
						// we got to the end of the request:
						break;
					} else {
						// Any newline that does not complete the terminator restarts matching, so
						// "\n\n$$$$\n" still ends correctly.
						state = "\n";
					}
				} else if ( c == '\r' ) {
					if ( state.equals("\n$$$$") ) {
						state = "\n$$$$\r";
					} else {
						// Unexpected char, reset state:
						state = "";
					}
				} else if ( c == '$' ) {
					if ( state.equals("\n") ) {
						state = "\n$";
					} else if ( state.equals("\n$") ) {
						state = "\n$$";
					} else if ( state.equals("\n$$") ) {
						state = "\n$$$";
					} else if ( state.equals("\n$$$") ) {
						state = "\n$$$$";
					} else {
						// Unexpected char, reset state:
						state = "";
					}
				} else {
					// Unexpected char, reset state:
					state = "";
				}

		    	// The break comes before this increment, so only bytes that do not end the header
		    	// count toward the limit.
		    	count++;
			}
			if ( count >= m_maxBytesToReadInHeader ) {
				// We searched the entire write limit and couldnt figure it out
				// bail out with exception, and dump out whatever is in the buffer.
				if ( m_dumpHeaderToTmpIfMaxBytesExceeded ) {
					buffer.flush();
					byte[] headers = buffer.toByteArray();
					OutputStream outputStream = null;
					try {
						// The dump goes to a new temporary file that is removed when the JVM
						// exits.
						File headerFile =
							createTemporaryFile( "idcnativews", ".headerdump", true );
						outputStream = new FileOutputStream( headerFile );
						outputStream.write(headers);
					} finally {
						streamClose( outputStream );
					}
				}
				throw new IOException("!syNoTerminatingStringFoundInHeader");
			}
			
			buffer.flush();
			byte[] headers = buffer.toByteArray();

			return headers;
		} finally {
			buffer.close();
		}
	}
	
	/**
	 * Creates a temporary file in java.io.tmpdir, with optional flag to
	 * delete the file automatically when the VM exits.
	 */
	private File createTemporaryFile( String prefix, String suffix, boolean deleteOnExit )
		throws IOException {
	
		// File.createTempFile puts the file in java.io.tmpdir with a generated unique name between
		// prefix and suffix.
		File tmpFile = File.createTempFile( prefix, suffix );
		
		if ( deleteOnExit ) {
			tmpFile.deleteOnExit();
		}
		
		return tmpFile;	
	}
	
	/**
	 * Closes an output stream.
	 */
	private void streamClose( OutputStream out ) {
		// Flush and close failures are both ignored, so this never throws; a null stream is
		// skipped.
		if ( out != null ) {
			try {
				out.flush();
			} catch ( IOException e ) {
				// ok
			}
			try {
				out.close();
			} catch ( IOException e ) {
				// ok
			}
		}	
	}
	
    public static Object idcVersionInfo( Object obj) {
        return "releaseInfo=dev,releaseRevision=$Rev: 142155 $";
    }
}
