/*
 * Keeps a fixed table of reserved node property names. Each name carries two flags, read back by
 * exposeInNavJS and dirtiesNavJS. The table is filled once in the static initializer and only read
 * afterwards. Every lookup goes through getReservedPropertyAttributes, so any name missing from
 * the table gets the default answer of true for both flags. isRequiredProperty and
 * isLegalEnvironmentProperty are separate fixed name checks that do not consult the table.
 */
package jalvivex;

import java.util.Hashtable;

public class SSCustomProperties
{
	// Built-in JalviVex properties
	public static final String SS_PROPERTY_LABEL = "label";
	public static final String SS_PROPERTY_NAV_LABEL = "navLabel";
	public static final String SS_PROPERTY_ACTIVE = "active";
	public static final String SS_PROPERTY_JS_OUTOFDATE = "jsNavIsOutOfDate";
	public static final String SS_PROPERTY_SITE_TYPE = "siteType";
	public static final String SS_PROPERTY_URL_PAGE_NAME = "urlPageName";
	public static final String SS_PROPERTY_URL_DIR_NAME = "urlDirName";
	public static final String SS_PROPERTY_PUBLISH_OFFER_ID = "publishOfferId";
	public static final String SS_PROPERTY_CONTRIBUTOR_ONLY = "contributorOnly";
	public static final String SS_PROPERTY_READY_TO_REPLICATE = "readyToReplicate";
	public static final String SS_PROPERTY_IS_EXTERNAL = "external";
	public static final String SS_PROPERTY_NODE_ID = "nodeId";

	/**
	 * Holds the two flags stored for one reserved name, returned by exposeInNavJS and dirtiesNavJS
	 * respectively; both are set only at construction.
	 */
	public static class SSCustomPropertyAttributes
	{
		boolean m_bExposeInNavJS;
		boolean m_bDirtiesNavJS;

		SSCustomPropertyAttributes(boolean bExposeInNavJS, boolean bDirtiesNavJS)
		{
			m_bExposeInNavJS = bExposeInNavJS;
			m_bDirtiesNavJS = bDirtiesNavJS;
		}
	}

	/**
	 * Maps a reserved property name to its attributes, with case-sensitive exact keys; being
	 * present here is what makes a name reserved.
	 */
	static Hashtable m_htReservedProps = new Hashtable();
	static
	{
		// Arguments are (expose, dirties). Most site and URL properties are not exposed but do
		// dirty. Security fields and ids such as errorNodeId, nextNodeId and publishOfferId do
		// neither. maxAge, contributorOnly and secondaryUrlVariableField do both.
		m_htReservedProps.put("siteId"						, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("siteLabel"					, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("siteType"					, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("errorNodeId"					, new SSCustomPropertyAttributes(false, false));
		m_htReservedProps.put("stoppedStateDocName"			, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("nextNodeId"					, new SSCustomPropertyAttributes(false, false));
		m_htReservedProps.put("external"					, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("dcConversionsUrl"			, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("nodeId"						, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("label"						, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("navLabel"					, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("active"						, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("primaryUrl"					, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("secondaryUrl"				, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("primaryTemplateUrl"			, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("secondaryTemplateUrl"		, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("primaryPlaceholderDefinitionUrl"	, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("secondaryPlaceholderDefinitionUrl"	, new SSCustomPropertyAttributes(false, true ));
		
		// user's secondary variable field
		m_htReservedProps.put("secondaryUrlVariableField"	, new SSCustomPropertyAttributes(true , true ));

		m_htReservedProps.put("urlPageName"					, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("urlDirName"					, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("maxAge"						, new SSCustomPropertyAttributes(true , true ));
		m_htReservedProps.put("contributorOnly"				, new SSCustomPropertyAttributes(true , true ));
		m_htReservedProps.put("dSecurityGroup"				, new SSCustomPropertyAttributes(false, false));
		m_htReservedProps.put("dDocAccount"					, new SSCustomPropertyAttributes(false, false));
		m_htReservedProps.put("xClbraUserList"				, new SSCustomPropertyAttributes(false, false));
		m_htReservedProps.put("xClbraAliasList"				, new SSCustomPropertyAttributes(false, false));
		m_htReservedProps.put("readyToReplicate"			, new SSCustomPropertyAttributes(false, false));
		m_htReservedProps.put("jsNavIsOutOfDate"			, new SSCustomPropertyAttributes(false, true ));
		m_htReservedProps.put("publishOfferId"				, new SSCustomPropertyAttributes(false, false));

		// user's secondary page name variable field
		m_htReservedProps.put("urlSecondaryPageName"		, new SSCustomPropertyAttributes(false, true ));
	}

	/**
	 * Returns true only for siteId, siteLabel, nodeId and label; propName must be non-null because
	 * equals is called on it.
	 */
	static boolean isRequiredProperty(String propName)
	{
		boolean bRequired = false;
	
		if( propName.equals("siteId") || propName.equals("siteLabel") || propName.equals("nodeId") || propName.equals("label") )
		{
			bRequired = true;
		}

		return bRequired;
	}

	/**
	 * Every name is legal except siteId and nodeId; as in isRequiredProperty, name must be
	 * non-null.
	 */
	static boolean isLegalEnvironmentProperty(String name)
	{
		boolean bLegal = true;

		if ( name.equals("siteId") || name.equals("nodeId") )
		{
			bLegal = false;
		}
		return bLegal;
	}


	/**
	 * A null name gives false, because getReservedPropertyAttributes returns null for it.
	 */
	static boolean isReservedProperty(String propName)
	{
		boolean bReserved = false;
	
		if( null != getReservedPropertyAttributes(propName) )
		{
			bReserved = true;
		}

		return bReserved;
	}
	/**
	 * The null guard is needed because Hashtable.get throws NullPointerException on a null key;
	 * with it, a null name is treated as unreserved.
	 */
	static SSCustomPropertyAttributes getReservedPropertyAttributes(String propName)
	{
		SSCustomPropertyAttributes propertyAttributes = null;

		if( propName != null )
		{
			propertyAttributes = (SSCustomPropertyAttributes) m_htReservedProps.get(propName);
		}

		return propertyAttributes;
	}
	/**
	 * Unreserved names default to true, so a custom property such as myProp gives true. Table
	 * entries decide otherwise: maxAge gives true, dSecurityGroup gives false.
	 */
	static boolean exposeInNavJS(String propName)
	{
		boolean bExposeInNavJS = true;

		SSCustomPropertyAttributes propertyAttributes = getReservedPropertyAttributes(propName);
		if( propertyAttributes != null )
		{
			bExposeInNavJS = propertyAttributes.m_bExposeInNavJS;
		}

		return bExposeInNavJS;
	}
	/**
	 * Same lookup as exposeInNavJS but for the other flag. Unknown names default to true, so any
	 * custom property change dirties, while readyToReplicate, for example, gives false.
	 */
	static boolean dirtiesNavJS(String propName)
	{
		boolean bDirtiesNavJS = true;

		SSCustomPropertyAttributes propertyAttributes = getReservedPropertyAttributes(propName);
		if( propertyAttributes != null )
		{
			bDirtiesNavJS = propertyAttributes.m_bDirtiesNavJS;
		}

		return bDirtiesNavJS;
	}

	private static SSCustomProperties m_singleton = new SSCustomProperties();
	private SSCustomProperties() { }
}
