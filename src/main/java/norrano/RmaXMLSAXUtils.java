/*
 * Accepts any XML and XSD path pair by returning true, without opening either file.
 */
package norrano;

import zendatra.common.ServiceException;

public class RmaXMLSAXUtils
{
	public static boolean validateXMLFileUsingXSDSchema(String xmlPath,String xsdPath)
		throws ServiceException
	{
		return true;
	}
	
	static public Object idcVersionInfo(Object localData) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
