/*
 * Models a menu definition that JAXB reads from XML: a root "menu" element with an optional
 * mimeType attribute and an ordered mix of nested menus, groups and items. loadMenus first looks
 * for a menu object already stored in the servlet context for the given name. Otherwise it reads
 * "/Menus/<name>.xml" from the web application. Parsing goes through loadFromXmlFile, which
 * validates against "/Menus/ImagingMenuSchema.xsd" using the shared JAXB context created once when
 * the class loads. Both methods need a current JSF request with an existing HTTP session.
 */
package oracle.imaging.ui.model.menu;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.imaging.common.ExceptionHandler;

import org.xml.sax.SAXException;

@XmlRootElement(name="menu")
public class ImgMenu {
    /**
     * Bound to the mimeType attribute; loadMenus also puts an exception message here when loading
     * fails.
     */
    private String mimeType;
    /**
     * Untyped list holding ImgMenu, ImgMenuGroup and ImgMenuItem objects in document order.
     */
    private List contents = new ArrayList();
    
    
    /**
     * Shared by all parses; it is created once in the static initializer and only used to create
     * unmarshallers.
     */
    private static JAXBContext jaxbContext;
    
    static {
        Class myClass = ImgMenu.class;
        Logger localLogger = Logger.getLogger("oracle.imaging.service");
        localLogger.log(Level.FINE, "Attempting to generate JAXBContext for class " + 
                                    myClass.getName());
        try {
            // Exceptions are logged and swallowed, so loading the class does not fail because of
            // JAXB setup.
            jaxbContext = JAXBContext.newInstance(myClass);
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
        } finally {
            localLogger.log(Level.FINE, "Error generate JAXBContext for class  " + 
                                        myClass.getName());
        }
    }
    
    
    public void setMimeType(String newmimeType) {
        this.mimeType = newmimeType;
    }

    @XmlAttribute(name="mimeType")
    public String getMimeType() {
        return mimeType;
    }

    public void setContents(List newcontents) {
        this.contents = newcontents;
    }

    /**
     * Child elements are matched by name to the three types. Menus can therefore nest inside
     * menus, and groups and items keep their relative order in one list.
     */
    @XmlElementRefs(value = {
        @XmlElementRef(name="menu", type=ImgMenu.class),
        @XmlElementRef(name="group", type=ImgMenuGroup.class),
        @XmlElementRef(name="item", type=ImgMenuItem.class)
    })
    public List getContents() {
        return contents;
    }

        
    public static ImgMenu loadMenus(String menuName) {
        ImgMenu  imgMenu = null;
        
        // getSession(false) does not create a session, so this expects one to exist already.
        HttpSession session = 
            (HttpSession)FacesContext.getCurrentInstance().getExternalContext().getSession(false);
        // Looks for a menu stored under the name plus ".ImgMenu"; for example, "main" is looked up
        // as "main.ImgMenu".
        imgMenu = 
                (ImgMenu) session.getServletContext().getAttribute(menuName + ".ImgMenu");
        if (null == imgMenu) {                
                InputStream urlStream = null;
                try {
                    // Resolved against the web application root; for example, "main" maps to
                    // "/Menus/main.xml".
                    URL resourceUrl = 
                        session.getServletContext().getResource("/Menus/" + 
                                                                menuName + 
                                                                ".xml");
                    urlStream = resourceUrl.openStream();
                    imgMenu = ImgMenu.loadFromXmlFile(urlStream);
                } catch (IOException ioe) {      
                    // Every failure still returns a non-null, empty menu with the exception
                    // message in mimeType, so callers always get a menu object back.
                    imgMenu = new ImgMenu();
                    imgMenu.setMimeType(ioe.getMessage());
                    ExceptionHandler.logException(ioe);
                } catch (JAXBException jxe) {     
                    imgMenu = new ImgMenu();
                    imgMenu.setMimeType(jxe.getMessage());
                    ExceptionHandler.logException(jxe);
                } catch (SAXException sxe) { 
                    imgMenu = new ImgMenu();
                    imgMenu.setMimeType(sxe.getMessage());
                    ExceptionHandler.logException(sxe);
                } catch (Exception ex) {     
                    imgMenu = new ImgMenu();
                    imgMenu.setMimeType(ex.getMessage());
                    ExceptionHandler.logException(ex);
                } finally {
                    // Closes the stream whether parsing succeeded or not; a failing close is only
                    // logged.
                    if (null != urlStream) {
                        try {
                            urlStream.close();
                        } catch (Exception ignore) {
                            ExceptionHandler.logAndIgnoreException(ignore);
                        }
                    }
                }
            
        }

        return imgMenu;
    }
    /**
     * parse xml into DAO object
     * @param xmlStream
     * @return XML parsing result if succeed
     * @throws JAXBException
     * @throws SAXException
     * @throws MalformedURLException
     */

    public static ImgMenu loadFromXmlFile(InputStream xmlStream) throws JAXBException, 
                                                                            SAXException, 
                                                                            MalformedURLException {
        // A fresh unmarshaller on each call keeps concurrent loads from sharing parser state.
        Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        HttpSession session = 
            (HttpSession)FacesContext.getCurrentInstance().getExternalContext().getSession(false);
            URL resourceUrl = session.getServletContext().getResource("/Menus/ImagingMenuSchema.xsd");
            // The schema is built again on every call. With it set, a document that breaks the
            // schema makes unmarshal throw instead of returning a menu.
            SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = sf.newSchema(resourceUrl);
            unmarshaller.setSchema(schema);
            // The cast throws ClassCastException if the document's root does not map to ImgMenu.
            ImgMenu xmlObj = ImgMenu.class.cast(unmarshaller.unmarshal(xmlStream));
        return xmlObj;
    }

    
}
