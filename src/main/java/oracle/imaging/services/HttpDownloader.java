/*
 * Streams an InputStream into an HttpServletResponse as an inline or attachment download. When
 * asked, it also copies the same bytes to a server-side temp file and returns that file's URL.
 * sendFileWithCaching does the work: it settles on a file name and MIME type, resets the response,
 * sets encoding, content type, Content-Disposition and any extra headers, then copies the input in
 * 8 KB blocks to the response and, when caching, to the temp file. sendResource feeds it a
 * class-path resource. All temp files share one name prefix, and removeAllTempFiles deletes every
 * file carrying it; this also runs once when the class loads.
 */
package oracle.imaging.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.ui.common.RequestUtils;

public class HttpDownloader  {
  // Files that are sent with the cache flag set to true are put into a temp directory and a URL to that
  // file is returned. It's the caller's responsibility to be sure that file is removed after it's been
  // downloaded by the web browser. removeAllTempFiles() deletes all files in the default temp directory
  // that begin with:
  private static final String TEMP_FILE_PREFIX = "HttpDownloader.";

  // Character encoding used for the response and the encoded file name.
  private static final String CHARACTER_ENCODING = "UTF-8";

  // The MIME type used if we can't determine the type from the file name:
  private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  // the HTTP response header to send to write a file to a user's computer:
  public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";  

  /**
   * The logger with this name is handed to the temp-file cleanup.
   */
  private static final String LOGGER_NAME = "oracle.imaging.ui";
  
  // Remove all leftover temp files when the class is loaded.
  static
  {
    // A static initializer runs once per loading of the class, before its first use.
    removeAllTempFiles();
  }
  /**
   * This method will attempt to remove all of caller's previously created temporary files.
   * It does this by attempting to delete all files in the default temp directory that begin with
   * the temp file prefix.
   */
  public static void removeAllTempFiles() {
    TempFileManager.cleanupTempFiles(Logger.getLogger(LOGGER_NAME), TEMP_FILE_PREFIX);  
  }
 
  /**
   * Every member is static; the protected constructor limits instantiation to subclasses and this
   * package.
   */
  protected HttpDownloader() {
    }
  

  /**
   * Rejects names that hold a path separator, a control character or a character reserved on
   * common file systems; the caller replaces a rejected name with "file" instead of failing the
   * send.
   */
  private static boolean isValidFileName(String fileName) {
    
    //check for reserved filenames for multiple OS's    
    if( fileName.contains("/") || 
        fileName.contains("\n") || 
        fileName.contains("\r") || 
        fileName.contains("\t") || 
        fileName.contains("\0")|| 
        fileName.contains("\f")|| 
        fileName.contains("`")|| 
        fileName.contains("?")|| 
        fileName.contains("*")|| 
        fileName.contains("\\")|| 
        fileName.contains("<")|| 
        fileName.contains(">")|| 
        fileName.contains("|")|| 
        fileName.contains("\"")|| 
        fileName.contains(":")) 
    {
      return false;
    } else {
      return true;
    }
  }
  
  // Send the file to the web client with or without caching the file (on the server side).
  // If we cache the file, we return a URL to the cached content.
  public static URL sendFileWithCaching(HttpServletResponse response, boolean cacheToTemp, boolean forDownload,
                                        String fileName, String mimeType, InputStream fileContents,
                                        Map<String, Object> customHeaders, boolean noCacheInClient)
  		  throws IOException, Exception {
		OutputStream bufOut = null;
		InputStream bufInp = null;
		BufferedOutputStream bufOutCache = null;
		File tempFile = null;
        URL tempFileUrl = null;
        FileOutputStream fos = null;
        boolean completed = false;
	  	try {
            // Null content produces a 404, and the method returns null before any header is set or
            // any temp file is created.
            if (null == fileContents) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
                }
		  	// fall back to a default file name, then determine the mime type if it wasn't specified:
		  	if ( (null == fileName) || (0 == fileName.length()) || !isValidFileName(fileName) ) {
				// For example, "a/b.pdf" fails the validity check and becomes "file", which has no
				// extension, so unless a MIME type was passed in, the default type is used below.
				fileName = "file";
		  		}
		  	if ( (null == mimeType) || (0 == mimeType.length()) ) {
                // The guess is based on the file name's extension only.
                mimeType = URLConnection.guessContentTypeFromName(fileName);
                }
		  	if ( (null == mimeType) || (0 == mimeType.length()) ) {
                mimeType = DEFAULT_MIME_TYPE;
		  		}

            try {
                // reset rewinds a stream that supports mark; for a stream that does not, it throws
                // IOException, which is logged, and sending continues from the stream's current
                // position.
                fileContents.reset();
            }
            catch (IOException ignore) {
                ExceptionHandler.logAndIgnoreException(ignore);
            }
            bufInp = new BufferedInputStream(fileContents);

		  	// if requested, create a buffered output stream to the temporary file:
		  	if (cacheToTemp)
		  	{
                // The temp file is created before any header is written, so a failure here leaves
                // the response untouched.
                tempFile = TempFileManager.createTempFile(TEMP_FILE_PREFIX, ".tmp");
                fos = new FileOutputStream(tempFile);
                bufOutCache = new BufferedOutputStream(fos);
		  	}

            // the filename we pass back in the HTTP header is URL-encoded as UTF-8:
            fileName = URLEncoder.encode(fileName, CHARACTER_ENCODING).replace("+", "%20");
            String contentDisposition = (((forDownload) ? "attachment" : "inline") + "; filename=\"" + fileName + "\";");
            contentDisposition = RequestUtils.replaceCRLF(contentDisposition);
            // reset discards any status, headers and buffered body set earlier; on a response that
            // is already committed it throws IllegalStateException.
            response.reset();
            // Set the character encoding on the response object.
            response.setCharacterEncoding(CHARACTER_ENCODING);

		  	// configure the HTTP response for a file download:
		  	response.setContentType(mimeType);
            response.setHeader(HEADER_CONTENT_DISPOSITION, contentDisposition);
            if (noCacheInClient) {
                response.setHeader("Cache-Control", "no-cache");
              }

            if (null != customHeaders) {
                for (Map.Entry<String, Object> entry : customHeaders.entrySet()) {
                    // Custom headers are applied last, so a key such as Content-Disposition or
                    // Cache-Control overrides the value set above; a null value is sent as the
                    // text "null".
                    response.setHeader(entry.getKey(), String.valueOf(entry.getValue()));
                  }
              }

		  	// write the file data to the servlet response:
		  	byte buffer[] = new byte[8192];
		  	int bytesRead = 0;
            bufOut = response.getOutputStream();

            // read returns -1 at end of stream; each block goes to both outputs with the same byte
            // count, so the temp file matches what the client received.
            while (-1 != (bytesRead = bufInp.read(buffer))) {
			  	bufOut.write(buffer, 0, bytesRead);
	
            if (null != bufOutCache) {
                bufOutCache.write(buffer, 0, bytesRead);
                }
		  	}
            bufOut.flush();
            completed = true;
	  		}
	  		finally {

                try {
                    if (null != bufOut) {
                        // Each close sits in its own try block, so one failing close doesn't stop
                        // the others from running.
                        bufOut.close();
                     }
                }
                catch (IOException ignore) {
                    ExceptionHandler.logAndIgnoreException(ignore);
                }

                try {
                    if (null != bufOutCache) {
                        bufOutCache.close();

                        // deliver a URL that accesses the cached file:
                        tempFileUrl = tempFile.toURI().toURL();
                    }

                    if (null != fos)
                    {
                      // Closing the buffered stream above already closes this one; closing it
                      // again has no effect.
                      fos.close();
                    }
                }
                catch (Exception ignore) {
                    ExceptionHandler.logAndIgnoreException(ignore);
                }

                if (!completed && null != tempFile) {
                    tempFile.delete();
                }

                try {
                    if (null != bufInp) {
                        bufInp.close();
                    }
                }
                catch (IOException ignore) {
                     ExceptionHandler.logAndIgnoreException(ignore);
                }
            }

	  	// Null when caching was not requested, when the content was null, or when closing the
	  	// cache stream failed.
	  	return tempFileUrl;
		}
  
  /**
   * This method loads the specified resource, guesses a mime type from its file name, and sends the data to the servlet response.
   * @param response
   * @param cl
   * @param resourcePath
   * @param isDownload
   * @param customHeaders
   * @throws IOException
   * @throws Exception
   */
  public static void sendResource(HttpServletResponse response, ClassLoader cl, String resourcePath, boolean isDownload, Map<String, Object> customHeaders)
      throws IOException, Exception
    {
      // getResourceAsStream returns null for a missing resource, which leads sendFileWithCaching
      // to answer with a 404.
      final InputStream stream = cl.getResourceAsStream(resourcePath);
      
      File resourceFile = new File(resourcePath);
      // File is used only to take the last path segment, e.g. "images/logo.png" gives "logo.png"
      // and a guessed type of "image/png".
      final String fileName = resourceFile.getName();
      final String mimeType = URLConnection.guessContentTypeFromName(fileName);
      // Caching and the client no-cache flag are both off, and the returned URL, always null in
      // this case, is discarded.
      sendFileWithCaching(response, false, isDownload, fileName, mimeType, stream, customHeaders, false);
    }
}
