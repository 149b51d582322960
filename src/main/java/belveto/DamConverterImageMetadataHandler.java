/*
 * Turns an IdcContent-style XML document of image metadata into a flat set of search fields,
 * driven by SAX callbacks. Each doc_property element is one EXIF field: its first attribute is the
 * key and its text is the value. A doc_property whose single attribute is xmp_metadata switches to
 * XMP mode, where rdf:Description attributes and its direct child elements become fields. Every
 * pair goes through insertSearchPairs, which normalizes the key and resolves duplicates in the
 * shared map. init must run before parsing, and getSearchContent is read afterwards.
 */
package belveto;

import zendatra.common.IdcStringBuilder;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Parser for IBR generated image metadata in the form of IdcContent XML.
 * That is, it can strip apart either EXIF or XMP data and build up
 * a stadard IdcContent XML document.
 */
public class DamConverterImageMetadataHandler implements ContentHandler
{
	/**
	 * Normalized key to value pairs gathered during the parse; each key is held once, and
	 * getSearchContent serializes exactly these.
	 */
	protected Map<String, String> m_searchPairs;
	/**
	 * Depth inside the current rdf:Description, where that element itself counts as 1, so its
	 * direct children are at 2.
	 */
	protected int m_nestLvl;
	/**
	 * True while inside the XMP packet; it selects XMP parsing and also decides which side wins a
	 * duplicate key in insertSearchPairs.
	 */
	protected boolean m_isXmp;
	protected boolean m_inRdfDescNode;
	protected String m_currentKey;
	protected IdcStringBuilder m_currentVal;
	/**
	 * While true, characters appends text to m_currentVal; it stays true through deeper elements,
	 * so nested text such as list items is joined into one value.
	 */
	protected boolean m_doCaptureElemChars;
	private StringBuilder m_pendingText = new StringBuilder();
	// maps EXIF tag ids to XMP names, so that EXIF index data gets the XMP field names
	protected DataResultSet m_exifXmpMap;
    /**
     * Column positions in m_exifXmpMap, resolved once in init so lookups need no name search.
     */
    protected int m_exifTagIdIndx;
	protected int m_xmpNameIndx;

	public DamConverterImageMetadataHandler()
	{
	}

	/**
	 * Resets all parse state and creates the pair map, so it must run before each parse;
	 * getIndexMustExist throws DataException if the mapping table lacks either column.
	 */
	public void init()
		throws DataException
	{
		m_searchPairs = new HashMap<String, String>();
		m_nestLvl = 0;
		m_isXmp = false;
		m_inRdfDescNode = false;
		m_currentKey = null;
		m_currentVal = null;
		m_doCaptureElemChars = false;

		// load EXIF to XMP mapping resource
		Table table = ResourceContainerUtils.getDynamicTableResource("ExifToXmpMap");
		if (table != null) {
			m_exifXmpMap = new DataResultSet(); 
			m_exifXmpMap.init(table);
			m_exifTagIdIndx = ResultSetUtils.getIndexMustExist(m_exifXmpMap, "exifTagId");
			m_xmpNameIndx = ResultSetUtils.getIndexMustExist(m_exifXmpMap, "XmpName");
		}
	}

	/**
	 * Emits each pair as <key>value</key> inside one IdcContent element, in HashMap iteration
	 * order rather than document order; with no pairs the result is just
	 * <IdcContent></IdcContent>.
	 */
	public String getSearchContent()
	{
		IdcStringBuilder searchContent = new IdcStringBuilder();
		Iterator<String> iterator = m_searchPairs.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			String val = m_searchPairs.get(key);
			key = StringUtils.encodeXmlEscapeSequence(key);
			searchContent.append("<" + key + ">");
			searchContent.append(StringUtils.encodeXmlEscapeSequence(val));
			searchContent.append("</" + key + ">");
		}
		return (new String("<IdcContent>" + searchContent.toString() + "</IdcContent>"));
	}

	/**
	 * Pairs with a null key, a null value or an empty value are dropped. For example, the XMP key
	 * "exif:ExposureTime" becomes "xexif:ExposureTime" and then "xexifExposureTime", and the value
	 * "1/60*" becomes "1/60".
	 */
	protected void insertSearchPairs(String key, String val)
	{
		if (	(key != null)
			&& 	(val != null)
			&&	(val.length() > 0))
		{
			key = key.trim();
			if (!m_isXmp)
			{
				key = computeExifPlaceholderName(key);
			}
			key = "x" + key;
			key = key.replace("-", "");
			key = key.replace("_", "");
			key = key.replace(":", "");

			val = val.trim();
			if (val.endsWith("*"))
			{
				// Remove a trailing asterisk.
				val = val.substring(0, val.length() - 1);
			}
			boolean validPair = true;
			// XMP wins either way: a repeated XMP key replaces the stored value, while an EXIF key
			// already present is ignored, whether the earlier entry came from XMP or from EXIF.
			if (m_searchPairs.containsKey(key))
			{
				if (m_isXmp)
				{
					Report.trace("indexdammetadata", "the key '" + key + "' was redefined in the XMP Packet", null);
					m_searchPairs.remove(key);
					validPair = true;
				}
				else
				{
					Report.trace("indexdammetadata", "the key '" + key + "' was defined in the XMP Packet, duplicate EXIF data is ignored", null);				
					validPair = false;
				}
			}
			if (validPair)
			{
				Report.trace("indexdammetadata", "image metadata: " + key + " :=: " + val, null);
				m_searchPairs.put(key, val);
			}
		}
	}

	/**
	 * The lookup uses the lowercased key, but an unmapped key keeps its original case; for
	 * example, "Make" with no matching row stays "Make" and is later stored as "xMake".
	 */
	protected String computeExifPlaceholderName(String key) {
		String placeholderName = key;
		key = key.toLowerCase();
		List<String> row = m_exifXmpMap.findRow(m_exifTagIdIndx, key, 0, 0);
		if (null != row) {
			placeholderName = row.get(m_xmpNameIndx);
		}
		Report.trace("indexdammetadata"
				, "The Exif key '" + key + "' mapped to '" + placeholderName + "'", null); 
		return placeholderName;
	}

	/**
	 * Parsing methods below.
	 */
	public void startElement(	String uri,
								String name,
								String qName,
								Attributes atts)
		throws SAXException
	{
		flushPendingText();
		// Mode is set only when the element has exactly one attribute, so a doc_property with any
		// other count keeps the previous mode.
		if (name.equals("doc_property"))
		{
			int numAttrs = atts.getLength();
			if (numAttrs == 1)
			{
				m_isXmp = (atts.getValue(0).equalsIgnoreCase("xmp_metadata"));
			}
			if (!m_isXmp)
			{
				// The first attribute value names the EXIF field; any earlier builder is released
				// before a new one starts collecting text.
				m_currentKey = atts.getValue(0);
				if (m_currentVal != null)
				{
					m_currentVal.releaseBuffers();
				}
				m_currentVal = new IdcStringBuilder();
				m_doCaptureElemChars = true;
			}
		}
		else if (m_isXmp)
		{
			// Entering rdf:Description stores its attributes as pairs at once, then sets the depth
			// to 0; the block below raises it to 1 in the same call.
			if (qName.equalsIgnoreCase("rdf:Description"))
			{
				m_inRdfDescNode = true;
				m_nestLvl = 0;
				int numAttrs = atts.getLength();
				for (int i = 0; i < numAttrs; i++)
				{
					insertSearchPairs(atts.getQName(i), atts.getValue(i));
				}
			}
			if (m_inRdfDescNode)
			{
				m_nestLvl++;
				// Only a direct child at depth 2 starts a new field named by its qualified name;
				// deeper elements such as rdf:Bag and rdf:li only add their text to it.
				if (	(m_nestLvl == 2)
					&&	(!m_doCaptureElemChars))
				{
					m_currentKey = qName;
					if (m_currentVal != null)
					{
						m_currentVal.releaseBuffers();
					}
					m_currentVal = new IdcStringBuilder();
					m_doCaptureElemChars = true;
				}
			}
		}
	}

	public void endElement(String uri, String name, String qName)
		throws SAXException
	{
		flushPendingText();
		if (m_isXmp)
		{
			// Leaving xmpmeta ends XMP mode, so any later doc_property elements are read as EXIF
			// again.
			if (name.equalsIgnoreCase("xmpmeta"))
			{
				m_isXmp = false;
			}
			else if (qName.equalsIgnoreCase("rdf:Description"))
			{
				m_inRdfDescNode = false;
				m_nestLvl = 0;
			}
			else if (m_inRdfDescNode)
			{
				// For example, child (2) > rdf:Bag (3) > rdf:li (4): closing li gives 3 and
				// closing Bag gives 2, so nothing is stored yet; closing the child gives 1, which
				// stores the joined value.
				m_nestLvl--;
				if (	(m_nestLvl < 2)
					&&	(m_currentKey != null))
				{
					insertSearchPairs(m_currentKey, m_currentVal.toString());
					m_currentKey = null;
					m_currentVal.releaseBuffers();
					m_currentVal = null;
					m_doCaptureElemChars = false;
				}
			}
		}
		else
		{
			// An EXIF field is stored when its doc_property closes, and capture is turned off
			// until the next one.
			if (	(name.equalsIgnoreCase("doc_property"))
				&&	(m_currentKey != null))
			{
				insertSearchPairs(m_currentKey, m_currentVal.toString());
				m_currentKey = null;
				m_currentVal.releaseBuffers();
				m_currentVal = null;
				m_doCaptureElemChars = false;
			}
		}
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		if (m_doCaptureElemChars)
		{
			// SAX may deliver one text node in several calls, so the pieces are gathered until the
			// next element boundary; there the text is trimmed and followed by a space, so "a" and
			// "b" give "a b ", and the trim in insertSearchPairs removes the trailing space.
			m_pendingText.append(ch, start, length);
		}

	}

	private void flushPendingText()
	{
		String str = m_pendingText.toString().trim();
		m_pendingText.setLength(0);
		if (m_doCaptureElemChars && str.length() > 0)
		{
			m_currentVal.append(str + " ");
		}
	}

	public void startDocument()
		throws SAXException
	{

	}

	public void endDocument()
		throws SAXException
	{

	}

	public void startPrefixMapping(String prefix, String uri)
		throws SAXException
	{

	}

	public void endPrefixMapping(String prefix)
		throws SAXException
	{

	}

	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException
	{

	}

	public void processingInstruction(String target, String data)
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
   * Returns a fixed release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object servicesObj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94904 $"; //$NON-NLS-1$
  }
}
