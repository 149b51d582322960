/*
 * Holds one named group of user preferences as a string-keyed map and stores it through the
 * preference service as a single JAXB-generated XML string. loadPreferences replaces the map
 * contents with what is stored, and savePreferences writes the whole object back under the same
 * group name. Both build the JAXB context from the runtime class, so a subclass's own properties
 * are included. Failures are sent to the bean's UI error reporting rather than thrown to the
 * caller.
 */
package oracle.imaging.ui.model.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.imaging.PreferenceService;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;

/**
 * PreferencesMap - base class for a map of name/value pares with the goal of using JAXB to do the work
 * of persistence.  Concrete derivations maintain names and value types in the items map
 */

@XmlRootElement(name="PreferencesMap")
public class PreferencesMap
{
    /**
     * Key under which the XML is stored; it stays null after the no-argument constructor until
     * setPreferenceGroupName is called.
     */
    private String preferenceGroupName = null;
    private HashMap<String, Object> items = new HashMap<String, Object>();
    
    /**
     * JAXB needs this constructor to create instances while unmarshalling.
     */
    public PreferencesMap() {}
    
    public PreferencesMap(String preferenceGroupName)
    {
        this.preferenceGroupName = preferenceGroupName;
    }
    
    public void loadPreferences(ImagingADFBean imgBean)
    {
    	LogPoint lp = imgBean.getLogger().logEnteringMethod("loadPreferences");
    	try{
	        // Cleared first, so a failed or empty load leaves an empty map rather than stale
	        // entries.
	        items.clear();
	        
	        try
	        {
	            PreferenceService prefSvc = imgBean.getServicesFactory().getPreferenceService();
	            String preferencesValue = prefSvc.getUserPreference(preferenceGroupName);
	            // an empty value means no preferences are stored; that is not an error
	            if (null != preferencesValue  &&  0 < preferencesValue.length())
	            {
		            // The stored XML must match the runtime class's root element, or unmarshalling
		            // fails and the error goes to the UI.
		            JAXBContext context = JAXBContext.newInstance(this.getClass());
		            Unmarshaller unmarshaller = context.createUnmarshaller();
		            StringReader preferencesStringReader = new StringReader(preferencesValue);
		            // parse without DTDs or external entities
		            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		            XMLStreamReader preferencesStreamReader = inputFactory.createXMLStreamReader(preferencesStringReader);
		            // Unmarshals into a temporary object and copies only its items; the group name
		            // in the stored XML is ignored.
		            PreferencesMap prefsTemp = (PreferencesMap) unmarshaller.unmarshal(preferencesStreamReader);
		            items.putAll(prefsTemp.getItems());
		        } // if
	        } // try
	        catch (Exception ex) { imgBean.reportErrorInUI(ex); return;}
    	}
    	finally{imgBean.getLogger().exiting(lp);}
    } // loadPreferences
    
    public void savePreferences(ImagingADFBean imgBean)
    {
        LogPoint lp = imgBean.getLogger().logEnteringMethod("savePreferences");
        try 
        {
            // Marshals this whole object, group name and items included, and stores the XML
            // string, replacing any earlier value for the group.
            JAXBContext context = JAXBContext.newInstance(getClass());
            Marshaller marshaller = context.createMarshaller();
            StringWriter preferencesStringWriter = new StringWriter();
            marshaller.marshal(this, preferencesStringWriter);
            
            PreferenceService prefSvc = imgBean.getServicesFactory().getPreferenceService();
            prefSvc.setUserPreference(preferenceGroupName, preferencesStringWriter.toString());
        }
        catch (Exception ex) { imgBean.reportErrorInUI(ex); return;}
        finally {imgBean.getLogger().exiting(lp);}
    } // savePreferences
    
    /**
     * Installs the caller's map itself, so a later loadPreferences clears and refills that same
     * map.
     */
    public void setItems(HashMap<String, Object> items)
    {
        this.items = items;
    }
    
    public HashMap<String, Object> getItems()
    {
        return items;
    }
        
    public void setPreferenceGroupName(String newpreferenceGroupName)
    {
        this.preferenceGroupName = newpreferenceGroupName;
    }
    
    public String getPreferenceGroupName()
    {
        return preferenceGroupName;
    }
}
