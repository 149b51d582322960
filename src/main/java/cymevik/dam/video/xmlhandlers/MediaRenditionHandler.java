/*
 * Collects the trimmed text of selected XML elements into a map keyed by media info key while a
 * SAX parser walks a document. The result set passed in maps each element name (column
 * mediaXmlNodeName) to the key it fills (column mediaInfoKey). On startElement the element is
 * looked up, and capture begins only if its key has no value yet. Each characters callback
 * appends to the pending value, and endElement of the same element stores it and clears the capture
 * state. Only the first occurrence of each key is kept, and getFieldValues returns the live map,
 * not a copy.
 */
package cymevik.dam.video.xmlhandlers;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Collects the text of the configured xml nodes into a map keyed by media info key.
 *
 */
public class MediaRenditionHandler
	implements ContentHandler
{

	/**
	 * Gates characters: it is set on startElement when no capture is in progress and cleared when
	 * the captured element ends.
	 */
	protected boolean m_doCaptureElemChars;

	protected String m_curMediaInfoKey;

	protected String m_curMediaXmlNode;

	protected String m_curVal;

	protected DataResultSet m_nodeMap;

	protected int m_keyNodeIndx;

	protected int m_xmlNodeIndx;

	protected Map<String, String> m_fieldValues;

	public MediaRenditionHandler(DataResultSet map)
		throws DataException
	{
		m_nodeMap = map;
    	// Both column lookups throw DataException when the column is missing, so a result set
    	// without them fails here rather than during parsing.
    	m_keyNodeIndx = ResultSetUtils.getIndexMustExist(m_nodeMap, "mediaInfoKey");
    	m_xmlNodeIndx = ResultSetUtils.getIndexMustExist(m_nodeMap, "mediaXmlNodeName");
		m_fieldValues = new HashMap<String, String>();
	}

	public Map getFieldValues()
	{
		return m_fieldValues;
	}

	public void startElement(String uri,
		String name,
		String qName,
		Attributes atts)
		throws SAXException
	{
		// Capture text only for xml nodes that we are configured to process.
		if(!m_doCaptureElemChars)
			m_doCaptureElemChars = captureNode(name);
	}

	protected boolean captureNode(String nodeName)
	{
		// Null means the element is not configured, so no text is captured for it.
		List<String> row = m_nodeMap.findRow(m_xmlNodeIndx, nodeName, 0, 2);
		if(row != null)
		{
			m_curMediaInfoKey = row.get(m_keyNodeIndx);
			// first occurrence is used
			if(!m_fieldValues.containsKey(m_curMediaInfoKey))
			{
				m_curMediaXmlNode = row.get(m_xmlNodeIndx);
				// Starting from an empty string means a configured element with no text is stored
				// as "" rather than null.
				m_curVal = new String();
				return true;
			}
		}
		return false;
	}

	public void endElement(String uri,
		String name,
		String qName)
		throws SAXException
	{
		// Compares the local name, so only the end tag of the element that started capture stores
		// the value.
		if(name.equals(m_curMediaXmlNode))
		{
			m_fieldValues.put(m_curMediaInfoKey, m_curVal.trim());
			m_doCaptureElemChars = false;
			m_curMediaXmlNode = null;
			m_curMediaInfoKey = null;
			m_curVal = null;
		}
	}

	public void characters(char[] ch,
		int start,
		int length)
		throws SAXException
	{
		if(m_doCaptureElemChars)
		{
			// Each chunk is appended to the pending value, which is trimmed when the element
			// ends. If a parser delivers "ab" and then "c" for one element, "abc" is kept.
			String str = new String(ch, start, length);
			if(str.length() > 0)
				m_curVal = m_curVal + str;
		}
	}

	/**
	 * The remaining ContentHandler callbacks do nothing, because only element boundaries and text
	 * matter here.
	 */
	public void startDocument()
		throws SAXException
	{
	}

	public void endDocument()
		throws SAXException
	{
	}

	public void startPrefixMapping(String prefix,
		String uri)
		throws SAXException
	{
	}

	public void endPrefixMapping(String prefix)
		throws SAXException
	{
	}

	public void ignorableWhitespace(char[] ch,
		int start,
		int length)
		throws SAXException
	{
	}

	public void processingInstruction(String target,
		String data)
		throws SAXException
	{
	}

	public void setDocumentLocator(Locator locator)
	{
	}

	public void skippedEntity(String name)
		throws SAXException
	{
	}
	
    /**
     * Returns a fixed release info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 117683 $";
    }
}
