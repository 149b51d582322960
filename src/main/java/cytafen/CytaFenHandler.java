/*
 * Fills in a default type for every rendition named in the request, working directly on the
 * service's local binder values.
 */
package cytafen;

import zendatra.common.StringUtils;
import zendatra.server.ServiceHandler;

import java.util.Vector;

public class CytaFenHandler extends ServiceHandler
{

    /**
     * Default type for renditions that have none set
     */
    public static final String DEFAULT_RENDITION_TYPE = "extra";

    /**
     * Goes through the list of supplied renditions and checks the rendition*.type value to see if it's empty
     * if it is, it sets to the default value of "extra"
     */
    public void setDefaultDAMValues()
    {
	// Comma-separated list of rendition keys; each key is a prefix for that rendition's local
	// values, such as "<key>.type".
	String 		renditionPostKeys = m_binder.getLocal("renditionKeys");

	Vector 		listPostKeys = StringUtils.parseArray(renditionPostKeys, ',', ',');
	String 	strArray[] = new String[listPostKeys.size()];
	listPostKeys.copyInto(strArray);

	// loop though the postkeys array
	for(String renditionKey : strArray)
	{
	    String typeValue = renditionKey + ".type";
	    String secValue = m_binder.getLocal(typeValue);
	    // Null, empty or whitespace-only values get the default, and non-blank values are left
	    // alone. For example, with renditionKeys "r1,r2", a blank r2.type becomes "extra".
	    if(secValue == null || secValue.trim().length()<=0)
		m_binder.putLocal(typeValue, DEFAULT_RENDITION_TYPE);
	}
    }

	public static Object idcVersionInfo(Object dummy) {
		return "releaseInfo=dev,releaseRevision=$Rev: " +
				"";
	}
}
