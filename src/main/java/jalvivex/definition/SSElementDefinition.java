/*
 * Holds one element's definition as a JSON property object plus an optional list of child
 * definitions, forming a tree. Simple, array and complex (nested object) properties are read and
 * written through that JSON object, and JSON errors are rethrown as ServiceException.
 * getDefinitionAsJson walks the tree recursively, copying each node's properties and nesting its
 * children under an "elements" array. getReferencedContentIds scans the properties for docname
 * values, stylesheet entries and configuration URLs. setJsonProperties may replace the property
 * object with anything, including null, which is why most readers check it for null first.
 */
package jalvivex.definition;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSElementDefinition
{
    /**
     * Compared by getSubElement; getName reads the "name" JSON property instead, so the two are
     * kept separately.
     */
    protected String m_strName;
    protected String m_strType;
    protected boolean m_isExternal = false;
    protected String m_strDocName;
    /**
     * Created lazily by addSubElement and stays null until the first child is added;
     * getSubElements and getDefinitionAsJson treat null as no children.
     */
    protected Vector m_vSubElements = null;
    /**
     * Backing store for every property accessor; starts as an empty object, but setJsonProperties
     * may replace it with any object, including null.
     */
    protected JSONObject m_jsonProperties = new JSONObject();

    /** public accessors */

    /**
     * Gets the name of the element, from the name property.
     * @return The element's name
     */
    public String getName()
    {
        return getPropertyValue("name");
    }


    /**
     * Gets the type of the element, from the type property.
     * @return The element's type
     */
    public String getType()
    {
        return getPropertyValue("type");
    }


    /**
     * Gets the doc name of this element definition
     * @return The doc name
     */
    public String getDocName()
    {
        return m_strDocName;
    }

    /**
     * Gets the vector of sub-elements of this element
     * @see SSElementDefinition
     * @return The vector of sub-elements, or null if none are stored.
     */
    public Vector getSubElements()
    {
        // Returns the live vector, not a copy, so callers that change it change this element's
        // children.
        return m_vSubElements;
    }

    /**
     * Adds a sub-element definition this the current element.  This
     * method will create the sub-elements vector if necessary.
     * @see SSElementDefinition
     */
    public void addSubElement(SSElementDefinition subElement)
    {
        if (m_vSubElements == null)
        {
            m_vSubElements = new Vector();
        }
        m_vSubElements.addElement(subElement);
    }

    /**
     * Locates a sub element definition by it's name, or returns null
     * @param strName The name of the element to search for
     * @return The element definition object
     */
    public SSElementDefinition getSubElement(String strName)
    {
        SSElementDefinition elemDef = null;
        if (m_vSubElements != null && strName != null)
        {
            int nElems = m_vSubElements.size();
            for(int i=0; i < nElems; i++)
            {
                // Get every element child to see if we can match it against
                SSElementDefinition testDef = (SSElementDefinition)m_vSubElements.elementAt(i);
                // Matching uses the m_strName field with case-sensitive equals, not the "name"
                // property that getName returns; the first match in insertion order wins, so with
                // duplicate names the later ones are never returned.
                if (testDef.m_strName != null && strName.equals(testDef.m_strName))
                    return testDef;
            }
        }
        return elemDef;
    }

    public String getPropertyValue(String strKeyName)
    {
        String retVal = null;
        if (m_jsonProperties != null && m_jsonProperties.has(strKeyName))
        {
            // optString turns a non-string value into its string form, so a number or boolean
            // property still comes back as text; an absent key gives null.
            retVal = m_jsonProperties.optString(strKeyName);
        }
        return retVal;
    }

    public void setPropertyValue(String strKeyName, Object value)  throws ServiceException
    {
        try
        {
            // With no property object the call does nothing rather than creating one.
            if (m_jsonProperties != null)  {
                // A null value removes the key rather than storing a JSON null, so a later
                // getPropertyValue returns null for it.
                if (value != null)  {
                    m_jsonProperties.putOpt(strKeyName, value);
                }  else  {
                    m_jsonProperties.remove(strKeyName);
                }
            }
        }
        catch (JSONException jse)
        {
            throw new ServiceException(jse);
        }
    }

    public JSONArray getArrayPropertyValue(String strKeyName)
    {
        JSONArray ja = null;
        if (m_jsonProperties != null && m_jsonProperties.has(strKeyName))
        {
            // Returns null when the key holds something other than an array; the array returned is
            // the stored one, so changing it changes the property.
            ja = m_jsonProperties.optJSONArray(strKeyName);
        }
        return ja;
    }

    /**
     * Flattens a complex property into string pairs: strings are kept, booleans become "1" or "0",
     * arrays become one delimited string, and other value types are dropped. Returns null if the
     * key is missing or is not an object, and an empty Properties if the object has no convertible
     * members.
     */
    public Properties getComplexPropertySimpleValues(String strKeyName)
    {
        Properties retvalProperties = null;
        if (m_jsonProperties != null && m_jsonProperties.has(strKeyName))
        {
            JSONObject propertiesJson = m_jsonProperties.optJSONObject(strKeyName);
            if (propertiesJson != null)
            {
                retvalProperties = new Properties();

                Iterator keys = propertiesJson.keys();
                while(keys != null && keys.hasNext())
                {
                    String name = (String)keys.next();
                    Object value = propertiesJson.opt(name);
                    if (value instanceof String)
                    {
                        retvalProperties.setProperty(name, (String)value);
                    }
                    else if (value instanceof Boolean)
                    {
                        retvalProperties.setProperty(name, (((Boolean)value).booleanValue() ? "1" : "0"));
                    }
                    else if (value instanceof JSONArray)
                    {
                        JSONArray values = (JSONArray)value;
                        Vector valuesVec = new Vector();
                        for(int i=0; i<values.length(); i++)
                        {
                            Object object = values.opt(i);
                            // Only string entries survive; numbers or nested objects inside the
                            // array are skipped.
                            if (object instanceof String)
                            {
                                valuesVec.addElement((String)object);
                            }
                        }
                        // Uses the same ',' and '^' characters that getReferencedContentIds passes
                        // to StringUtils.parseArrayEx, so the list can be split back; for example
                        // ["a","b"] is joined with ',' between the two items.
                        String valuesStr = StringUtils.createString(valuesVec, ',', '^');
                        retvalProperties.setProperty(name, valuesStr);
                    }
                }
            }
        }
        return retvalProperties;
    }

    public void setJsonProperties(JSONObject properties)
    {
        m_jsonProperties = properties;
    }

    public String getDefinitionAsJsonText(boolean bIncludeElements) throws ServiceException
    {
        String retval = null;
        try
        {
            JSONObject json = getDefinitionAsJson(bIncludeElements);
            // Pretty-prints with an indent of two spaces per level.
            retval = json.toString(2);
        }
        catch (JSONException jse)
        {
            throw new ServiceException(jse);
        }

        return retval;
    }

    public JSONObject getDefinitionAsJson(boolean bIncludeElements) throws ServiceException
    {
        JSONObject retval = null;
        try
        {
            // Because this is a copy, adding the "elements" key below never changes
            // m_jsonProperties itself.
            String jsonString = (m_jsonProperties != null) ? m_jsonProperties.toString() : "{}";   // Copy the properties through their JSON text.
            retval = new JSONObject(jsonString);

            if(bIncludeElements)
            {
                Vector subElems = getSubElements();
                // Recurses with the same flag, so the whole subtree is included; a child vector
                // that exists but is empty still yields an empty "elements" array, while a null
                // vector adds no key.
                if(subElems != null)
                {
                    JSONArray elems = new JSONArray();
                    // Replaces any property named "elements" in the copy.
                    retval.put("elements", elems);

                    for(int i=0; i<subElems.size(); i++)
                    {
                        SSElementDefinition elemDef = (SSElementDefinition)(subElems.elementAt(i));
                        JSONObject elemJson = elemDef.getDefinitionAsJson(bIncludeElements);
                        elems.put(elemJson);
                    }
                }
            }
        }
        catch(JSONException jse)
        {
            throw new ServiceException(jse);
        }

        return retval;
    }

    /**
     * Gets a value from a complex (JSON object) property, or null if it is not set.
     */
    public String getComplexPropertyValue(String strKeyName, String strPropertyName)
    {
        String retval = null;
        if (m_jsonProperties != null && m_jsonProperties.has(strKeyName))
        {
            Object complexProperty = m_jsonProperties.opt(strKeyName);
            // A key holding a non-object value yields null, just as a missing key does.
            if (complexProperty != null && complexProperty instanceof JSONObject)
            {
                JSONObject propertiesJson = (JSONObject)complexProperty;
                if (propertiesJson.has(strPropertyName))
                {
                    retval = propertiesJson.optString(strPropertyName);
                }
            }
        }
        return retval;
    }

    /**
     * Sets or removes a value on an existing complex (JSON object) property.
     */
    public void setComplexPropertyValue(String strKeyName, String strPropertyName, Object value)  throws ServiceException
    {
        try
        {
            // Only an existing object-valued property is changed; a missing key or a non-object
            // value is left alone, and no group is created.
            if (m_jsonProperties != null && m_jsonProperties.has(strKeyName))
            {
                Object complexProperty = m_jsonProperties.opt(strKeyName);
                if (complexProperty != null && complexProperty instanceof JSONObject)
                {
                    JSONObject propertiesJson = (JSONObject)complexProperty;
                    if (value != null)  {
                        // The nested object is changed in place, so the change shows in
                        // m_jsonProperties without another put.
                        propertiesJson.putOpt(strPropertyName, value);
                    }  else  {
                        propertiesJson.remove(strPropertyName);
                    }
                }
            }
        }
        catch (JSONException jse)
        {
            throw new ServiceException(jse);
        }
    }

    /**
     * Collects the content ids referenced by this element definition.
     */
    public Vector getReferencedContentIds() throws ServiceException
    {
        // Values are appended in three passes (docnames, then stylesheets, then configuration
        // URLs), and duplicates are kept.
        Vector retval = new Vector();

        // Collect every docname property value
        getSimplePropertyValues(m_jsonProperties, "docname", retval);

        // Get stylesheets
        JSONArray stylesheets = getArrayPropertyValue("stylesheets");
        if (stylesheets != null && stylesheets.length() != 0)
        {
            for (int i = 0; i < stylesheets.length(); i++)
            {
                // optString turns a non-string entry into text.
                retval.add(stylesheets.optString(i));
            }
        }

        // Get configuration references
        Properties props = getComplexPropertySimpleValues("customconfiguration");
        if (props != null)  {
            String refs = props.getProperty("configurationurls");
            if (refs != null)  {
                // Splits the string built by getComplexPropertySimpleValues, using the same ','
                // and '^' characters it was joined with.
                Vector vRefs = StringUtils.parseArrayEx(refs, ',', '^', true);
                retval.addAll(vRefs);
            }
        }

        return retval;
    }

    /**
     * Depth-first search of prop and every nested object for keys equal to desiredPropertyName,
     * appending their string values; arrays, and any objects inside them, are never searched, so a
     * docname inside an array element is not collected.
     */
    protected void getSimplePropertyValues(JSONObject prop, String desiredPropertyName, Vector valuesVector)
    {
        if (prop != null)
        {
            Iterator keys = prop.keys();
            while(keys != null && keys.hasNext())
            {
                String name = (String)keys.next();
                Object value = prop.opt(name);
                if (value instanceof JSONObject)
                {
                    getSimplePropertyValues((JSONObject)value, desiredPropertyName, valuesVector);
                }
                else if (value instanceof JSONArray)
                {
                    // Arrays are skipped
                }
                else
                {
                    if (name.equals(desiredPropertyName) && value != null)
                    {
                        valuesVector.add(prop.optString(name));
                    }
                }
            }
        }
    }
}
