/*
 * Streams the content of the document named by documentId to an output stream the caller supplies,
 * such as a download response. The id must be set before saveFile runs, and the content comes from
 * the services factory's DocumentContentService.
 */
package oracle.imaging.ui.backing;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.faces.context.FacesContext;

import oracle.imaging.DocumentContentService;
import oracle.imaging.ui.model.ImagingADFBean;

public class RetrieveDocBean extends ImagingADFBean {
	
	private String documentId = "";
			
    public RetrieveDocBean() {
    }
    
    public String getDocumentId() {
        return documentId;
    }
    
    public void setDocumentId( String value ) {
        this.documentId = value;
    }
    
    
    public void saveFile( FacesContext context, OutputStream fileOut)
                            throws IOException, Exception {
        DocumentContentService docService = this.getServicesFactory().getDocumentContentService();        
        // Retrieval happens before any stream is opened, so a failed retrieval writes nothing.
        DataHandler dataHandler = docService.retrieve(documentId);
        
        BufferedOutputStream out =  null;
        InputStream stream = null;

        try{
            out = new BufferedOutputStream( fileOut );
            stream = dataHandler.getInputStream();
            // Copies one byte at a time until read returns -1, and the buffer keeps each write
            // from going straight to fileOut.
            for( int value = stream.read(); value != -1; value = stream.read() ){
                out.write( value );
            }
            out.flush();
        }
        finally{
            // Closing the buffered stream also closes fileOut, and the nested finally closes the
            // input stream even if that close throws.
            try {
                if( out != null ){
                    out.close();
                }
            } finally{
                if( stream != null ){
                    stream.close();
                }
            }
        }
        
    }
    
}
