/*
 * Holds a placeholder definition in memory: which region templates may be used for each region
 * definition, a list of sub-template locations, and string properties kept either at root level or
 * in named groups. Region definitions are looked up case-insensitively, while the spelling first
 * seen is kept for listing. The "flags" group is read back either as a string of action codes from
 * SSDefinitionFlags or as a JSON object of booleans. The list getters return copies, so callers
 * cannot change the stored lists through them.
 */
package jalvivex.definition;

import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class SSPlaceholderDefinition
{
    /**
     * Root properties map names to String values, and each group name maps to its own HashMap;
     * group names and root property names share this one map.
     */
    Map m_hmProperties = new HashMap();
    /**
     * Keyed by the lower-cased region definition name; holds the same Vector instance as
     * m_hmRegionDefinitionMap for that definition.
     */
    Map m_hmRegionDefinitionToRegionTemplateMappings = new HashMap();
    /**
     * Keyed by the spelling first seen for a region definition, and used only to list names in
     * getMappedRegionDefinitions.
     */
    Map m_hmRegionDefinitionMap = new HashMap();
    List m_subTemplates = new ArrayList();

    /**
     * Adds a mapping for the default or alternate display strings and region
     * definition
     * @param strRegionDefinition The region definition name to map to
     * @param strRegionTemplate The display name of the region definition choice
     * @param bIsDefault true if this should be the first choice, false otherwise
     */
    public void addRegionDefinitionToRegionTemplateMapping(String strRegionDefinition, String strRegionTemplate, boolean bIsDefault)
    {
        if (strRegionDefinition != null)
        {
            String mapKey = getMapKey(strRegionDefinition);
            Vector vPossibleTemplates = (Vector)m_hmRegionDefinitionToRegionTemplateMappings.get(mapKey);
            if (vPossibleTemplates == null)
            {
                vPossibleTemplates = new Vector();
                m_hmRegionDefinitionToRegionTemplateMappings.put(mapKey, vPossibleTemplates);
                // Both maps get the one Vector, so templates added later under any spelling show
                // under both; a later "MAIN" after "Main" finds the lower-case key and keeps
                // "Main" as the listed name.
                m_hmRegionDefinitionMap.put(strRegionDefinition, vPossibleTemplates);
            }

            // A null template only registers the region definition with an empty list.
            if (strRegionTemplate != null)
            {
                if (bIsDefault)
                {
                    // Each default goes to the front, so the last default added wins; adding A,
                    // then B and C as defaults, gives [C, B, A], and getRegionTemplateMapping
                    // returns C.
                    vPossibleTemplates.insertElementAt(strRegionTemplate, 0);
                }
                else
                {
                    vPossibleTemplates.addElement(strRegionTemplate);
                }
            }
        }
    }

    public List getMappedRegionDefinitions()
    {
        List retval = new ArrayList();

        Iterator keysIter = m_hmRegionDefinitionMap.keySet().iterator();
        while(keysIter != null && keysIter.hasNext())
        {
            retval.add((String)keysIter.next());
        }

        return retval;
    }

    /**
     * Region definition keys are matched case-insensitively.
     */
    protected String getMapKey(String strRegionDefinition)
    {
        return strRegionDefinition.toLowerCase();
    }


    /**
     * Gets the default display name region definition mapped to a region
     * definition name
     */
    public String getRegionTemplateMapping(String strRegionDefinition)
    {
        String retVal = null;
        if (strRegionDefinition != null)
        {
            String mapKey = getMapKey(strRegionDefinition);
            Vector vPossibleTemplates = (Vector)m_hmRegionDefinitionToRegionTemplateMappings.get(mapKey);
            if (vPossibleTemplates != null && vPossibleTemplates.size() != 0)
            {
                retVal = (String)vPossibleTemplates.elementAt(0);
            }
        }

        return retVal;
    }

    /**
     * Gets all the possible display name region definition mapped to a region
     * definition name
     */
    public Vector getRegionTemplateMappings(String strRegionDefinition)
    {
        Vector retVal = null;
        if (strRegionDefinition != null)
        {
            String mapKey = getMapKey(strRegionDefinition);
            Vector vPossibleTemplates = (Vector)m_hmRegionDefinitionToRegionTemplateMappings.get(mapKey);
            if (vPossibleTemplates != null && vPossibleTemplates.size() != 0)
            {
                // The clone keeps callers from changing the stored list; an empty list gives null,
                // the same as an unknown name.
                retVal = (Vector)vPossibleTemplates.clone();
            }
        }

        return retVal;
    }

    public void addSubTemplate(String strTemplate)
    {
        if (strTemplate != null)
        {
            m_subTemplates.add(strTemplate);
        }
    }

    public List getSubTemplates()
    {
        List retval = new ArrayList();

        Iterator listIter = m_subTemplates.iterator();
        while(listIter != null && listIter.hasNext())
        {
            retval.add((String)listIter.next());
        }

        return retval;
    }

    /**
     * Get the value of a property by name.
     * If type is passed, the value is looked up in that child property
     * group map.  Otherwise, you get the root property.
     */
    public String getProperty(String type, String name)
    {
        String retVal = null;

        Map subMap = m_hmProperties;
        if (type != null)
        {
            // An unknown group gives null here, so the lookup below is skipped and null is
            // returned.
            subMap = (Map)m_hmProperties.get(type);
        }

        if (subMap != null)
        {
            retVal = (String)subMap.get(name);
        }

        return retVal;
    }

    /**
     * Set a property by name and type and value.  The type can be null to
     * store a root level property value.
     */
    public void setProperty(String type, String name, String value)
    {
        Map subMap = m_hmProperties;
        if (type != null)
        {
            subMap = (Map)m_hmProperties.get(type);
            // A group map is created on first use.
            if (subMap == null)
            {
                subMap = new HashMap();
                m_hmProperties.put(type, subMap);
            }
        }
        // A null value is stored as given and reads back as null, the same as an absent name.
        subMap.put(name, value);
    }


    /**
     * Gets the action flags of all definition flags that are set.
     */
    public String getActions()
    {
        String strActions = "";

        Object propMap = m_hmProperties.get("flags");
        if (propMap != null && propMap instanceof Map)
        {
            Map propsMap = (Map)propMap;
            Iterator propsIter = propsMap.keySet().iterator();
            while(propsIter != null && propsIter.hasNext())
            {
                String prop = (String)propsIter.next();
                // Flag values that are missing or don't convert count as false.
                boolean bVal = StringUtils.convertToBool((String)propsMap.get(prop), false);
                if(bVal)
                {
                    String actionFlag = SSDefinitionFlags.getActionFlag(prop);
                    if (actionFlag != null)
                    {
                        // Codes are appended in the HashMap's iteration order, so their order in
                        // the string is not fixed; flags with no action code add nothing.
                        strActions = strActions + actionFlag;
                    }
                }
            }
        }

        return strActions;
    }


    /**
     * Gets all definition flags as a JSON object.
     */
    public JSONObject getDefinitionFlagsAsJson()
    {
        JSONObject json = new JSONObject();

        Object propMap = m_hmProperties.get("flags");
        if (propMap != null && propMap instanceof Map)
        {
            Map propsMap = (Map)propMap;
            Iterator propsIter = propsMap.keySet().iterator();
            while(propsIter != null && propsIter.hasNext())
            {
                String prop = (String)propsIter.next();
                String strVal = (String)propsMap.get(prop);
                boolean bVal = StringUtils.convertToBool(strVal, false);
                try
                {
                    json.put(prop, bVal);
                }
                catch(Exception e)
                {
                    // A failing put is logged and that flag left out, so the remaining flags are
                    // still returned.
                    SystemUtils.dumpException(null, e);
                }
            }
        }

        return json;
    }
}
