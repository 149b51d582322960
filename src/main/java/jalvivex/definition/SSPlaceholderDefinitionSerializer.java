/*
 * Builds SSPlaceholderDefinition objects from placeholder definition XML, either loaded by doc
 * name through SSWebsiteObjectCache or parsed from a string. Both paths hand the DOM to
 * constructPlaceholderDefinitionFromDom, which runs SSDOMHierarchyWalker with a
 * DomToPlaceholderDefinitionCallback that receives callback for elements and finishLevel for
 * closed levels. The callback keeps a stack of open elements and two pieces of current state, the
 * last region definition and the open complex property name, which decide where templates and
 * properties are stored. Reading the result through getPlaceholderDefinition fills in a default
 * for one flag taken from the server environment.
 */
package jalvivex.definition;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jalvivex.SSDOMHierarchyWalker;
import jalvivex.SSDomLoader;
import jalvivex.SSHierarchyServiceHandler;
import jalvivex.cache.SSDomToWebsiteObjectConverter;
import jalvivex.cache.SSWebsiteObjectCache;

public class SSPlaceholderDefinitionSerializer
{
   public boolean m_bResolveExternalElements = true;
   public boolean m_bEvaluateDefinition = false;

    protected Service m_service = null;
    protected Stack m_definitionLoadStack = new Stack();
    /**
     * Read once when the class loads, from the environment key "SSDefaultDefinitionFlagValue_"
     * plus the flag name at index 12 of SSDefinitionFlags.SS_REGION_FLAGS; when it is null,
     * postProcessDefinition adds nothing.
     */
    public static String m_strDefRemoveAssociationFlagValue = SharedObjects.getEnvironmentValue( "SSDefaultDefinitionFlagValue_" + SSDefinitionFlags.SS_REGION_FLAGS[12]);

    public SSPlaceholderDefinitionSerializer(Service service)
    {
        m_service = service;
    }

    /**
     * Retrieves a definition and constructs the object graph.
     * @param dDocName The definition doc name
     * @return The top level object representing the definition
     */
    public SSPlaceholderDefinition loadDefinition(final String dDocName, boolean bUseCache) throws ServiceException
    {
        // dDocName is final so the anonymous converter can use it; the result is cast, so the
        // object the cache returns must be an SSPlaceholderDefinition.
        SSPlaceholderDefinition defn = (SSPlaceholderDefinition) SSWebsiteObjectCache.loadWebsiteObject(m_service, dDocName, bUseCache, "Placeholder Definition", new SSDomToWebsiteObjectConverter() {
            public Object convertFromDocument(Document doc) throws ServiceException {
                return constructPlaceholderDefinitionFromDom(dDocName, doc);
            }
        });
        return defn;
    }

    public SSPlaceholderDefinition loadDefinitionFromXml(String definitionStr) throws ServiceException  {
        SSPlaceholderDefinition defn = null;
        Document dom = SSDomLoader.loadDomFromString(null, definitionStr, "Placeholder Definition");
        // If no DOM comes back, null is returned instead of a definition.
        if (dom != null)  {
            defn = constructPlaceholderDefinitionFromDom(null, dom);
        }
        return defn;
    }
    
    protected SSPlaceholderDefinition constructPlaceholderDefinitionFromDom(String dDocName, Document doc)
            throws ServiceException 
    {
        SSPlaceholderDefinition defn = null;
        try {
            //Construct the object graph from the XML DOM
            SSHierarchyServiceHandler.HierarchyWalkerCallback domToDefn = new DomToPlaceholderDefinitionCallback();
            SSDOMHierarchyWalker hierarchyWalker = new SSDOMHierarchyWalker(domToDefn);
            // The walk starts at the document's first child element, which the callback accepts
            // only under one of the element names it knows.
            Element rootNode = SSDOMHierarchyWalker.getFirstChildElement(doc);
            hierarchyWalker.walk(rootNode);
            // Read after the walk so the post-processing sees every flag from the XML.
            defn = ((DomToPlaceholderDefinitionCallback)domToDefn).getPlaceholderDefinition();
        } catch (Exception e) {
            // Any failure in the walk, including an unknown element, comes out as one
            // ServiceException.
            throw new ServiceException(e);
        }

        return defn;
    }


    public class DomToPlaceholderDefinitionCallback implements SSHierarchyServiceHandler.HierarchyWalkerCallback
    {
        /**
         * The definition being filled; one callback instance builds exactly one definition.
         */
        SSPlaceholderDefinition m_placeholderDefinition = new SSPlaceholderDefinition();
        /**
         * Holds elements pushed by callback; finishLevel pops the most recent one.
         */
        Stack m_domStack = new Stack();
        Object m_emptyObject = new Object();
        /**
         * Set by each regionDefinition element and used by the regionTemplate elements that follow
         * it, until the next regionDefinition.
         */
        String m_currentRegionDefinition = null;
        /**
         * Name of the open complexProperty; null means property elements go to the root level.
         */
        String m_currentPropertyName = null;

        public int callback(Node curNode, String strPath, int nLevel, int nInstances) throws ServiceException
        {
            try
            {
                Element curElement = (Element) curNode;
                // Pushed before the name check so that every element, including those needing no
                // action, has an entry for finishLevel to pop.
                m_domStack.push(curElement);

                String strElementName = curElement.getNodeName();

                if (strElementName.equals("placeholderDefinition"))
                {
                    //do nothing
                }
                else if (strElementName.equals("regionDefinition"))
                {
                    addRegionDefinition(curElement);
                }
                else if (strElementName.equals("regionTemplate"))
                {
                    addRegionTemplate(curElement);
                }
                else if (strElementName.equals("mappings"))
                {
                    //do nothing
                }
                else if (strElementName.equals("property"))
                {
                   addProperty(curElement);
                }
                else if (strElementName.equals("complexProperty"))
                {
                    addComplexProperty(curElement);
                }
                else if (strElementName.equals("subTemplates"))
                {
                    //do nothing
                }
                else if (strElementName.equals("subTemplate"))
                {
                    addSubTemplate(curElement);
                }
                else
                {
                    String strError = LocaleUtils.encodeMessage("csSSUnknownSchemaElementType", null);
                    // Any element name not listed above stops the whole load; this exception is
                    // caught just below and wrapped again.
                    throw new ServiceException(strError);
                }

                return 0;
            }
            catch (Exception e)
            {
                throw new ServiceException(e);
            }
        }

        public int finishLevel(int nLevel) throws ServiceException
        {
            Element curElement = (Element) m_domStack.pop();
            if (curElement != null)
            {
                String strElementName = curElement.getNodeName();
                if (strElementName != null && strElementName.equals("complexProperty"))
                {
                    // Leaving a complexProperty sends the property elements that follow back to
                    // the root level.
                    m_currentPropertyName = null;
                }
            }
            return 0;
        }

        public void finish()
        {
        }

        public SSPlaceholderDefinition getPlaceholderDefinition()
        {
            postProcessDefinition();

            return m_placeholderDefinition;
        }

        public void addRegionDefinition(Element regionDefinition)
        {
            m_currentRegionDefinition = regionDefinition.getAttribute("location");
            // Registering with a null template means a region definition with no templates still
            // appears in getMappedRegionDefinitions.
            m_placeholderDefinition.addRegionDefinitionToRegionTemplateMapping(m_currentRegionDefinition, null, false);
        }

        public void addRegionTemplate(Element regionTemplate)
        {
            // A missing or non-boolean "default" attribute counts as false, so the template is
            // appended rather than put first.
            boolean bIsDefault = StringUtils.convertToBool(regionTemplate.getAttribute("default"), false);
            String strTemplateDisplayName = regionTemplate.getAttribute("location");
            if (strTemplateDisplayName != null)
            {
                // If no regionDefinition came before, m_currentRegionDefinition is null and the
                // mapping ignores the template.
                m_placeholderDefinition.addRegionDefinitionToRegionTemplateMapping(m_currentRegionDefinition, strTemplateDisplayName, bIsDefault);
            }
        }

        public void addSubTemplate(Element subTemplate)
        {
            String location = subTemplate.getAttribute("location");
            if (location != null)
            {
                m_placeholderDefinition.addSubTemplate(location);
            }
        }

        public void addComplexProperty(Element complexProperty)
        {
            m_currentPropertyName = complexProperty.getAttribute("name");
        }

        public void addProperty(Element property)
        {
            String strPropertyName = property.getAttribute("name");
            String strPropertyValue = property.getAttribute("value");

            // Inside a complexProperty the pair goes to that named group, so name "x" under
            // complexProperty "flags" reads back with getProperty("flags", "x"); outside one it
            // becomes a root property.
            m_placeholderDefinition.setProperty(m_currentPropertyName, strPropertyName, strPropertyValue);
        }
        
        /**
         * Runs on every getPlaceholderDefinition call but only fills the flag when the XML left it
         * unset, so repeated calls change nothing further.
         */
        public void postProcessDefinition()
        {
            // Apply the configured default for this flag when the definition does not set it
            if(m_strDefRemoveAssociationFlagValue != null && m_placeholderDefinition.getProperty("flags", SSDefinitionFlags.SS_REGION_FLAGS[12]) == null) 
            {
                m_placeholderDefinition.setProperty("flags", SSDefinitionFlags.SS_REGION_FLAGS[12], m_strDefRemoveAssociationFlagValue);
            }
        }
    }
}
