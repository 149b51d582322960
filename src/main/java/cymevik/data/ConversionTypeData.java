/*
 * Holds the definition of one conversion type, filled by init from a DocumentConversions row. The
 * step list and enabled flag stay as raw strings. The method and the thumbnail and XML flags come
 * from AllowedConversions or from the row's defaults.
 */
package cymevik.data;

import zendatra.common.Report;

/**
 * This clas is a wrapper for the data that defines a conversion type.
 *
 */
public class ConversionTypeData {
    public String m_name;
    
    public String m_stepList;
    
    public String m_description;
    
    public String m_isEnabled;
    
    public String m_convMethod;
    
    public boolean m_createThumbnail;
    
    public boolean m_createXml;
    
    public void init(String name, String steps, String desc, String enabledFlag, 
        String method, boolean createThumbnail, boolean createXml)
    {
        m_name = name; 
        m_stepList = steps;
        m_description = desc;
        m_isEnabled = enabledFlag;
        m_convMethod = method;
        m_createThumbnail = createThumbnail;
        m_createXml = createXml;
        
        // Each init writes the full definition to the refsteplogic trace, which shows how a
        // conversion was resolved.
        Report.trace("refsteplogic", "Init conversion: " + m_name + 
            "\n steps: " + m_stepList +
            "\n description: " + m_description +
            "\n is enabled: " + m_isEnabled +
            "\n method: " + m_convMethod +
            "\n create thumbnail: " + m_createThumbnail + 
            "\n create xml rendition: " + m_createXml, null);
    }
    
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 123834 $";
    }

}
