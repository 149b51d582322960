/*
 * Maps MIME type names to image paths. JAXB unmarshals a MimeTypeImages from an XML file under
 * /Images/MIME/, and the file's mappings property is passed straight to the nested
 * MimeImageDynamicMap. That map's getImpl treats each mapping key as a regular expression and
 * returns the base path plus the image of the longest matching pattern. Before reading any file,
 * load checks for an instance already stored as a servlet context attribute.
 */
package oracle.imaging.ui.search;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.ui.model.common.DynamicExpressionLanguageMap;

@XmlRootElement(name = "images")
public class MimeTypeImages {

    private MimeImageDynamicMap mimeImageMap = new MimeImageDynamicMap();

    /**
     * Built once by the static block. If creation fails, the exception is logged and the field
     * stays null.
     */
    private static JAXBContext jaxbContext;
    
    static {
        Class<MimeTypeImages> myClass = MimeTypeImages.class;
        Logger localLogger = Logger.getLogger("oracle.imaging.service");
        localLogger.log(Level.FINE, "Attempting to generate JAXBContext for class " + myClass.getName() );
        try {
            jaxbContext = JAXBContext.newInstance( myClass );
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
        }
        finally {
            localLogger.log(Level.FINE, "Error generate JAXBContext for class  " + myClass.getName());
        }
    }

    /**
     * These delegate to the nested map, so the mappings read from XML land directly in the lookup
     * map.
     */
    public void setMappings(HashMap<String, String> mappings) {
        mimeImageMap.setMappings(mappings);
    }

    public HashMap<String, String> getMappings() {
        return mimeImageMap.getMappings();
    }

    /**
     * Kept out of XML binding; only the mappings property is read from the file.
     */
    @XmlTransient
    public MimeTypeImages.MimeImageDynamicMap getMimeImageMap() {
        return mimeImageMap;
    }
    
    /**
     * Returns the MIME type image mappings stored in the servlet context, or loads them
     * from the matching XML file under /Images/MIME/.
     * 
     * @param imagesMapName name of the image mappings
     * @return a MimeTypeImages object, or null if none was found
     */
    public static MimeTypeImages load(String imagesMapName) throws IOException, JAXBException {
        InputStream urlStream;
        MimeTypeImages loadedClass = null;
        // Needs a current FacesContext and an existing session, because getSession(false) does not
        // create one.
        HttpSession session = (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(false);
        // This only reads the cached attribute and never stores a freshly parsed instance, so
        // every call that finds no attribute parses the file again.
        loadedClass = (MimeTypeImages) session.getServletContext().getAttribute(imagesMapName + ".MimeTypeImages");      
        if (null == loadedClass) {
            // A missing file gives a null URL, and load then returns null instead of throwing.
            URL resourceUrl = session.getServletContext().getResource("/Images/MIME/" + imagesMapName + ".xml");
            if (resourceUrl != null) {
                urlStream = null;
                urlStream = resourceUrl.openStream();
                // The finally closes the stream even when unmarshalling throws.
                try {
                    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                    loadedClass = MimeTypeImages.class.cast( unmarshaller.unmarshal( urlStream ));
                } finally {
                    urlStream.close();
                }
            }
        }
        return loadedClass;
    }
    
    public static class MimeImageDynamicMap extends DynamicExpressionLanguageMap<String, String> {

        private HashMap<String, String> mappings = new HashMap<String, String>();
        private String baseImagePath = "";

        public MimeImageDynamicMap() {
            
        }
        public MimeImageDynamicMap(String menuItemsMapPrefix) {
            super(menuItemsMapPrefix);
        }

        public void setBaseImagePath(String newbaseImagePath) {
            //  Makes sure basePath ends with a forward slash and add one if necessary.
            if (null == newbaseImagePath)
                newbaseImagePath = "";
            else if (! newbaseImagePath.endsWith("/"))
                newbaseImagePath += "/";
            // For example, /img becomes /img/ and null becomes the empty string, so getImpl can
            // append the image name directly.
            baseImagePath = newbaseImagePath;
        }

        public String getBaseImagePath() {
            return baseImagePath;
        }

        public void setMappings(HashMap<String, String> mappings) {
            // Stores the given map itself, so later changes to the caller's map show up in
            // lookups.
            this.mappings = mappings;
        }

        public HashMap<String, String> getMappings() {
            return mappings;
        }

        @Override
        protected String getImpl(Object key) {
            String getThis = key.toString();
            Map.Entry<String, String> candidate = null;
            
            // Each key must be a valid regex, and it must match the whole requested string. Length
            // compares the pattern text with regex symbols included: with JP.* and JPG both
            // present, JPG matches both and JP.* wins with 4 characters against 3. When lengths
            // are equal, the entry that HashMap iteration reaches first is kept.
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                //  getThis is the value requested. entry.getKey() is the pattern it is matched against.  If they match,
                //  then see if a candidate has already been chosen.  If so, is the current key
                //  longer. A longer key (ie "JPG" > "JP") is a more exact match and therefore a better choice.   
                if (getThis.matches(entry.getKey()) && (null == candidate || entry.getKey().length() > candidate.getKey().length()))
                    candidate = entry;
            }
            //  If a candidate was found, return that value.
            if (null != candidate)
                return baseImagePath + candidate.getValue();
            // Reached when no pattern matches the whole requested string.
            return null;
        }
    }
}
