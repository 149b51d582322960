/*
 * Serves a document and its annotations from the local file system. The document id is taken as an
 * absolute file path, and annotations live beside it in a file with ".notes" appended. When
 * isUploadMode is true, open streams for both files are held in fields and handed out as they are,
 * and saved annotations replace the held stream instead of being written to disk. When
 * isUploadMode is false, files are opened or written on each call. initializeDocument closes any
 * held streams and then calls getDocument, which reopens them.
 */
package oracle.imaging.rendering.surfaces.session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalFileDocumentProviderImpl implements DocumentProvider, DocumentProviderFile,StorableDocumentProvider
{
    protected static Logger logger= Logger.getLogger("oracle.imaging.service");
    String absoluteDocumentFilePath;
    String absoluteAnnotationFilePath;
    GraphicsSession session; 

    InputStream storableDocStream;
    InputStream storableAnnotStream;
    
    /**
     * Chooses between holding streams in fields (true) and reading or writing files directly on
     * each call (false).
     */
    Boolean isUploadMode = true;
    
    private Boolean getIsUploadMode() {
		return isUploadMode;
	}

    public void initializeDocument(GraphicsSession session, String documentId)
    {
        this.absoluteDocumentFilePath= documentId;
        this.session= session;
        // Streams held for a previous document are closed before the new path's streams are opened
        // by getDocument below.
        if (null != storableDocStream)
        {
            try {storableDocStream.close();}
            catch (IOException e) { logger.log(Level.FINE, "IO exception", e); };
            storableDocStream= null;
        }
        if (null != storableAnnotStream)
        {
            try {storableAnnotStream.close();}
            catch (IOException e) { logger.log(Level.FINE, "IO exception", e); };
            storableAnnotStream= null;
        }
        getDocument();
    }

    public String getStorableDocumentFilename()
    {
        // stripping out just the filename (i.e. everything after the last /, if there is no /, the entire string)
        String name= absoluteDocumentFilePath;
        // null or an empty path is returned as is; otherwise the last path segment is kept, for
        // example /data/docs/scan.tif gives scan.tif.
        if (null != absoluteDocumentFilePath && 0 < absoluteDocumentFilePath.length())
        {
            File homePath= new File(absoluteDocumentFilePath);
            name= homePath.getName();
        }
        return(name);
    }

    public InputStream getDocumentInformation() throws Exception
    {        
        return null;    
    }

    public InputStream getAnnotations()
    {
    	if(getIsUploadMode())
    	{
    		// Returns the held stream, which stays null when no .notes file existed when
    		// getDocument ran.
    		return storableAnnotStream;
    	}
		InputStream returnStrm= null;
        try
        {
            File homePath= new File(absoluteDocumentFilePath);
            if (homePath.exists())
            {
                // A .notes file is read only when the document file itself exists; otherwise the
                // result is null.
                String annotsPath= absoluteDocumentFilePath + ".notes";
                homePath= new File(annotsPath);
                if (homePath.exists())
                {
                    returnStrm= new FileInputStream(annotsPath);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            logger.log(Level.FINE, "File not found", e);
        }
      return returnStrm;
    }
    

    public void saveAnnotations(InputStream serializedAnnots) 
    {
        saveAnnotations(serializedAnnots,-1);
    }


    public void saveAnnotations(InputStream serializedAnnots, int length)
    {
    	if(getIsUploadMode())
    	{
    		// The previous held stream is closed unless it is the very object being stored, so a
    		// caller can pass the stream it just received back in.
    		if (null != storableAnnotStream && storableAnnotStream != serializedAnnots)
    		{
    			try {storableAnnotStream.close();}
    			catch (IOException e) { logger.log(Level.FINE, "IO exception", e); }
    		}
    		storableAnnotStream = serializedAnnots;
    		return;
    	}
        // Outside upload mode, length is ignored and annotations are written only when the
        // document file exists.
        File homePath= new File(absoluteDocumentFilePath);
        if (homePath.exists())
        {
            String annotsPath= absoluteDocumentFilePath + ".notes";
            homePath= new File(annotsPath);
            if (homePath.exists())
                homePath.delete();
            OutputStream fos= null;
            try
            {
                fos= new FileOutputStream(annotsPath);
                // Copies one byte at a time while available() is non-zero, so only bytes the
                // stream reports as readable without blocking are written; I/O errors are logged,
                // not thrown.
                while(0 != serializedAnnots.available())
                {
                    fos.write(serializedAnnots.read());
                }                
                fos.flush();
            }
            catch (FileNotFoundException e)
            {
                logger.log(Level.FINE, "File not found", e);
            }
            catch (IOException e)
            {
                logger.log(Level.FINE, "IO exception", e);
            }
            finally
            {
                try {if(null != fos) fos.close();}
                catch (Exception e) { logger.log(Level.FINE, "IO exception", e); }
            }
        }
    }

    /**
     * Returns the document path. In upload mode it first opens the document and .notes streams,
     * each only when its field is still null.
     */
    public String getDocument()
    {
    	
    	if(storableDocStream == null && getIsUploadMode())
    	{
            // Create the document input stream from absoluteDocumentFilePath
    		try
        	{
    			 storableDocStream= new FileInputStream(absoluteDocumentFilePath);
        	}
        	catch (FileNotFoundException e)
        	{
        		logger.log(Level.FINE, "File not found", e);
        		storableDocStream = null;
        	}
    		
    	}
    	if(storableAnnotStream == null && getIsUploadMode())
    	{
    		  try
              {
                  File homePath= new File(absoluteDocumentFilePath);
                  if (homePath.exists())
                  {
                      String annotsPath= absoluteDocumentFilePath + ".notes";
                      homePath= new File(annotsPath);
                      if (homePath.exists())
                      {
                    	  storableAnnotStream= new FileInputStream(annotsPath);
                      }
                  }
              }
              catch (FileNotFoundException e)
              {
            	  logger.log(Level.FINE, "File not found", e);
            	  storableAnnotStream = null;
              }
    	}
        return(absoluteDocumentFilePath);
    }
   
    public InputStream getStorableDocumentStream()
    {
    	if(getIsUploadMode())
    	{
    		return  storableDocStream;
    	}
    		// Outside upload mode, each call opens a new stream, which the caller must close; any
    		// failure yields null.
    		String docFilePath =	getDocument();
		InputStream docStream= null;
    	try
    	{
    		docStream = new FileInputStream(docFilePath);
    	}
    	catch(Exception e)
    	{
    			logger.log(Level.FINE, "Error during storeDocument attempt.", e);
    			docStream =null;
    	}
    	return docStream;
        
    }
    public InputStream getStorableAnnotationStream()
    {
       return getAnnotations();
        
    }

}
