/*
 * Fetches a document, its information and its annotations over HTTP using URLs held as session
 * parameters, and posts edited annotations back. Each request carries the session's COOKIES
 * parameter as a Cookie header. Document and information requests go through getUrlResponse, which
 * can also send a request body and turns a server error page into an IOException message. The
 * document stream and its file extension are resolved once by connectStreamAndCalcExt and cached,
 * so getDocument and getExtension share state. initializeDocument must run first, because every
 * request reads URLs from the session it stores.
 */
package oracle.imaging.rendering.surfaces.session;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.imaging.RenderingException;

public class ImagingDocumentProviderImpl implements DocumentProvider, DocumentProviderStream
{
    protected static Logger logger= Logger.getLogger("oracle.imaging.service");
    GraphicsSession session;
    String documentId;

    /**
     * Holds the last stream returned by getAnnotations; it is set to null when a fetch or save
     * fails with a non-I/O error.
     */
    InputStream documentAnnotations;
    InputStream documentAnnotationPermissions; 
    File cacheDir; 
    String fileExtenstion;
    /**
     * Cached document download; once non-null, connectStreamAndCalcExt returns this same stream
     * without reconnecting.
     */
    InputStream inputStream;
    
    public void initializeDocument(GraphicsSession session, String documentId)
    {
        this.documentId= documentId;
        this.session= session;
        fileExtenstion= null;
    }

    public InputStream getDocumentInformation() throws Exception
    {   
        // The parameter must already hold a query string, because the suffix below starts with
        // '&'; the millisecond timestamp gives each request a distinct URL.
        String annotationsURL= session.getParameter("DOCUMENTINFORMATIONURL");            
        if (null != annotationsURL)
        {
            annotationsURL+= "&binary=true&requestID="+ System.currentTimeMillis();
            try
            {
                // No body is sent, so this is a plain GET and the caller owns the returned open
                // stream.
                documentAnnotationPermissions= getUrlResponse(annotationsURL,null);
            }
            catch (Exception e)
            {
                documentAnnotationPermissions= null;
                throw(e);
            }
        }        
        return(documentAnnotationPermissions);
    } 
    
    public InputStream getAnnotations() throws Exception
    {   
        String annotationsURL= session.getParameter("ANNOTATIONSURL"); 
        if (null != annotationsURL)
        {
            annotationsURL+= "&binary=true&requestID="+ System.currentTimeMillis();
            try
            {
                documentAnnotations= getUrlResponse(annotationsURL,null);
            }
            catch (IOException ie)
            {
            	// An IOException is wrapped in a RenderingException with message code TCM-92524,
            	// while any other exception clears the cached stream and is rethrown unchanged.
            	throw new RenderingException(Locale.getDefault(),ie,"TCM-92524",true,"");
            }
            catch (Exception e)
            {
                documentAnnotations= null;
                throw(e);
            }
        }        
        return(documentAnnotations);
    }

    public void saveAnnotations(InputStream serializedAnnots) throws Exception
    {
        saveAnnotations(serializedAnnots,-1);
    }


    /**
     * length is passed on as Content-Length; -1 means unknown, and then no Content-Type or
     * Content-Length header is set.
     */
    public void saveAnnotations(InputStream serializedAnnots, int length) throws Exception
    {   
        String annotationsURL= session.getParameter("ANNOTATIONSTOREURL"); 
        if (annotationsURL == null)
        {
            // If we don't have a special store annotations URL, construct one from the regular annotations URL.
            logger.log(Level.FINE, "ANNOTATIONSTOREURL was null.");
            annotationsURL = session.getParameter("ANNOTATIONSURL");
            if (annotationsURL != null)
            {
                // Derives the store URL from the fetch URL, for example a URL containing
                // getAnnotations?docId=7 becomes setAnnotations?docId=7.
                annotationsURL= annotationsURL.replace("getAnnotations", "setAnnotations"); 
            }
            else
            {
                logger.log(Level.FINE, "ANNOTATIONSURL was null.");
            }
        }
        if (null != annotationsURL)
        {
            annotationsURL+= "&binary=true";
            InputStream serverResponse= null;
            try
            {
                 // Sending serializedAnnots makes this a POST; getUrlResponse reads that stream to
                 // its end and closes it.
                 serverResponse= getUrlResponse(annotationsURL, serializedAnnots, length);
            }
            catch (Exception e)
            {
                documentAnnotations= null;
                throw(e);
            }
            finally
            {
            	// Only the response status matters here, so the body is discarded, and the stream
            	// is closed even when an exception propagates.
            	if (serverResponse != null)
            	{
            		serverResponse.close();
            	}
            }
        }        
        else
        {
            logger.log(Level.FINE, "No store annotations URL could be determined.");
        }
    }

 
    public InputStream getDocument() throws Exception
    {
        return(connectStreamAndCalcExt());
    }

    private InputStream getUrlResponse(String fromUrl, InputStream sendToURL) throws MalformedURLException, IOException
    {
        return getUrlResponse(fromUrl, sendToURL,-1);
    }

    
    /**
     * Opens the connection, optionally streams sendToURL as the request body, and returns the open
     * response stream, which the caller must close.
     */
    private InputStream getUrlResponse(String fromUrl, InputStream sendToURL, int contentLength) throws MalformedURLException, IOException
    {
        URL url= new URL(fromUrl);
        HttpURLConnection urlConn= (HttpURLConnection)url.openConnection();
        String cookies = session.getParameter("COOKIES");
        if (cookies != null)
        {
            logger.log(Level.FINE, "Adding cookies.");
            urlConn.setRequestProperty("Cookie", cookies);
        }
        else
        {
            logger.log(Level.FINE, "Not adding cookies.");
        }

        if (null != sendToURL)
        {
            // Allowing output makes HttpURLConnection send a POST instead of a GET.
            urlConn.setDoOutput(true);
            if(contentLength != -1)
            {
                urlConn.setRequestProperty("Content-Type", "application/octet-stream");
                urlConn.setRequestProperty("Content-Length", Integer.toString(contentLength)); 
            }
            OutputStream out= null;
            try
            {
                out= urlConn.getOutputStream();
                byte[] buffer= new byte[1024];
                int bytesRead= 0;
                // Copies in 1024-byte chunks until read returns -1, then closes the source stream.
                while (0 <= (bytesRead= sendToURL.read(buffer)))
                    out.write(buffer, 0, bytesRead);
                sendToURL.close();
                out.flush();
            }
            finally
            {
                if (out != null)
                    out.close();
            }
        }
        InputStream is= null;
        try
        {
            is= urlConn.getInputStream();
            return is;     
        }
        catch (IOException iex)
        {
            // For status 500 the error page lines are joined without separators into the exception
            // message; any other failure rethrows the original exception.
            if(urlConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) // server error: report the error page text
            {
                BufferedReader in= new BufferedReader(new InputStreamReader(urlConn.getErrorStream()));
                String inputLine;
                StringBuilder response= new StringBuilder();
                while ((inputLine= in.readLine()) != null) 
                    response.append(inputLine);
                in.close();
                throw new IOException(response.toString());                    
            }
            else
            {
                throw iex;
            }            
        }
    }
    
    /**
     * Returns the extension with its leading dot, only when it has one to three characters after
     * the dot. For scan.tif, pos is 4 and 8 - 4 = 4 < 5, giving ".tif"; a.jpeg gives 5, which
     * fails, and a trailing dot fails the last test, both giving null.
     */
    private String extensionFromFilename(String filename)
    {
        String ext= null;
        int pos= filename.lastIndexOf('.');
        if (-1 < pos && 5 > (filename.length() - pos) && pos < filename.length() - 1)
            ext= filename.substring(pos);
        return(ext);
    }

    /**
     * Opens the DOCUMENTURL download on the first call only and works out the file extension along
     * the way; if DOCUMENTURL is missing, it returns null and nothing is cached.
     */
    private InputStream connectStreamAndCalcExt() throws Exception
    {
        try
        {
            if (inputStream == null)
            {
                String documentURL= session.getParameter("DOCUMENTURL");
                logger.log(Level.FINE, "Connect document stream - " + documentURL);
                // download document
                if (null != documentURL)
                {
                    URL url= new URL(documentURL);
                    URLConnection urlConn;
                    urlConn= url.openConnection();
                    String cookies = session.getParameter("COOKIES");
                    if (cookies != null)
                    {
                        logger.log(Level.FINE, "Adding cookies.");
                        urlConn.setRequestProperty("Cookie", cookies);
                    }
                    else
                    {
                        logger.log(Level.FINE, "Not adding cookies.");
                    }
    
                    // A URL with a query string is not used for the extension, since the text
                    // after the last '.' may lie in the query.
                    if (-1 == documentURL.indexOf('?'))
                        fileExtenstion= extensionFromFilename(documentURL);
                    else
                        fileExtenstion= null;
                    if (null == fileExtenstion || 0 == fileExtenstion.length())
                    {
                        // Reading a header makes the connection contact the server. For
                        // attachment; filename="scan.tif" the text between filename=" and the last
                        // quote is scan.tif, which yields ".tif".
                        String contentDisposition= urlConn.getHeaderField("Content-Disposition");
                        if (null != contentDisposition)
                        {
                            int pos= contentDisposition.indexOf("filename=\"");
                            if (-1 < pos)
                            {
                                contentDisposition= contentDisposition.substring(pos + 10, contentDisposition.lastIndexOf('"'));
                                fileExtenstion= extensionFromFilename(contentDisposition);
                            }
                        }
                    }
 
                    inputStream = urlConn.getInputStream();
                    // If relogin required then URL will be /Authentication/Login.jspx
                    if(!urlConn.getURL().toString().startsWith(url.toString()) && urlConn.getURL().toString().contains("/Authentication/Login.jspx"))
                    {
                         inputStream.close();
                         throw new IOException("Server returned HTTP response code: 401 for URL: " + documentURL);
                    }
                    
                }
            }
        }
        catch (Exception e)
        {
            // Resetting both fields lets the next call retry the download from the start.
            inputStream= null;
            fileExtenstion= null;
            throw(e);
        }
        return(inputStream);
    }

    public String getExtension() throws Exception
    {
        // Called only for its side effect; if the stream is already cached, the extension from the
        // first call is returned.
        connectStreamAndCalcExt(); // to establish fileExtenstion
        return(fileExtenstion);
    }
}
