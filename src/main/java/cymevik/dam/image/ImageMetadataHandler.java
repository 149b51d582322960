/*
 * A SAX ContentHandler that turns an XML metadata document into a flat Properties set of search
 * key/value pairs. A doc_property element either carries a plain property, keyed by its first
 * attribute and valued by its text, or has the single attribute "xmp_metadata", which switches to
 * XMP mode. In XMP mode the attributes of rdf:Description and the text of its direct children
 * become pairs. startElement, characters and endElement share the capture state (m_currentKey,
 * m_currentVal, m_doCaptureElemChars). Every pair passes through insertSearchPairs before storage,
 * and the results are read with getXmpProps after parsing.
 */
package cymevik.dam.image;

import zendatra.common.Report;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;

import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX handler that collects image metadata key/value pairs
 *
 */
public class ImageMetadataHandler implements ContentHandler
{
	protected Properties m_xmpProps = new Properties();
	protected String m_keyPrefix;
	/**
	 * Depth inside rdf:Description, where Description itself is level 1 and its direct children
	 * are level 2.
	 */
	protected int m_nestLvl;
	protected boolean m_isXmp;
	protected boolean m_inRdfDescNode;
	protected String m_currentKey;
	/**
	 * Holds the captured text as trimmed non-blank text nodes, each followed by one space.
	 */
	protected StringBuffer m_currentVal;
	protected boolean m_doCaptureElemChars;
	private StringBuffer m_pendingText = new StringBuffer();
	
	protected DataResultSet m_exifXmpMap;
	protected int m_exifTagIdIndx;
	protected int m_xmpNameIndx;
	
	/**
	 * ImageMetadataHandler
	 * 
	 * @param exifXmpMap The EXIF/XMP mapping table
	 * @param keyPrefix A prefix added to the front of each metadata key
	 */
	public ImageMetadataHandler(DataResultSet exifXmpMap, String keyPrefix) throws DataException
	{
		m_keyPrefix = keyPrefix;
		m_nestLvl = 0;
		m_isXmp = false;
		m_inRdfDescNode = false;
		m_currentKey = null;
		m_currentVal = null;
		m_doCaptureElemChars = false;
		
		m_exifXmpMap = exifXmpMap;
		// Both column indices are resolved once here, so the constructor fails with DataException
		// if either column is absent.
		m_exifTagIdIndx = ResultSetUtils.getIndexMustExist(m_exifXmpMap, "exifTagId");
		m_xmpNameIndx = ResultSetUtils.getIndexMustExist(m_exifXmpMap, "XmpName");
	}

	/**
	 * getXmpProps
	 * 
	 * @return Properties collection containing all of the found metadata attributes from the parsed document
	 */
	public Properties getXmpProps()
	{
		return m_xmpProps;
	}
	
	/**
	 * insertSearchPairs
	 * 
	 * Given a valid key/value pair, insert into the search parameter table. Keys are lower-cased and,
	 * when a key prefix is set, prefixed by m_keyPrefix and '_'.
	 *  
	 * @param key
	 * @param val
	 */
	protected void insertSearchPairs(String key, String val)
	{
		// Null keys and null or empty values are dropped without any trace.
		if(key != null && val != null && val.length() > 0)
		{
			key = key.toLowerCase().trim();
			
			if(!m_isXmp)
			{
				// This is a custom Exif tag that is not a tiff/xmp property. We need
				// to either lookup the correct tiff/xmp property to search on OR use the 
				// default naming convention which prepends 'tiff' to the front of the property
				// name (ie. xptitle becomes tiffxptitle)
				key = mapToXmpName(key);
			}
			
			// Example: "Canon*" becomes "Canon"; only one trailing asterisk is removed, and with
			// prefix "xmp" the key "dc:title" becomes "xmp_dc:title".
			val = val.trim();
			
			// Strip off a trailing wildcard '*'
			if(val.endsWith("*"))
			{
				val = val.substring(0, val.length() - 1);
			}
			
			if(m_keyPrefix != null)
			{
				// The metadata value may match existing content server fields. If
				// a prefix was specified (the normal use case), add the prefix to the front
				// of the the metadata field name
				key = m_keyPrefix + "_" + key;
			}			
			// A repeated key overwrites the earlier value.
			m_xmpProps.put(key, val);
			Report.trace("xmpprops","image metadata: " + key + " :=: " + val, null);
		}
	}
	
	/**
	 * mapToXmpName
	 * 
	 * Given a key containing '_', lookup the xmp name in the EXIF/XMP mapping table. If one
	 * is found, return it, otherwise return the key unchanged. Keys without '_' get 'tiff'
	 * added to the front of the name.
	 * 
	 * @param key
	 * @return the mapped key
	 */
	protected String mapToXmpName(String key)
	{
		// Example: "xptitle" has no '_' and becomes "tiffxptitle"; "gps_lat" is looked up as is
		// (already lower-cased) and becomes the row's XmpName, or stays "gps_lat" when no row
		// matches.
		String xmpKey = "tiff" + key;
		
		if(key.indexOf('_') >=0)
		{
			// This is an Exif custom tag. Try to find a mapping for it.
			Vector row = m_exifXmpMap.findRow(m_exifTagIdIndx, key);
			if(row == null)
			{
				// No mapping found; keep the key as it is.
				Report.trace("xmpprops", "The Exif key '" + key + "' was not mapped.", null);				
				return key;
			}
			else
			{
				// Get the XMP name from the mapping data
				xmpKey = (String)row.elementAt(m_xmpNameIndx);
			}
		}
		return xmpKey;
	}
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts)
			throws SAXException
	{
		flushPendingText();
		if(name.equals("doc_property"))
		{
			// This is not an xmp node. If this node has as an attribute
			// that points to the xmp metadata, then we should start looking for
			// material to insert into the search params
			int numAttrs = atts.getLength();
			// The XMP flag is set only when the element has exactly one attribute, "xmp_metadata".
			m_isXmp = (numAttrs == 1) && atts.getValue(0).equalsIgnoreCase("xmp_metadata");
			if(!m_isXmp)
			{
				// We need to look for all of the element characters and map that to the
				// new qname. Note that it is not possible for doc_property elements to be nested
				// at any level.
				m_currentKey = atts.getValue(0);
				m_currentVal = new StringBuffer();
				m_doCaptureElemChars = true;
			}
		}
		else if(m_isXmp)
		{
			// There is no id attribute to look for when found the rdf:Description node. Instead, it is
			// simply a attribute of a child node of that node.		
			if(qName.equalsIgnoreCase("rdf:Description"))
			{
				// Recognizing this node as a starter node tells us to turn on the search for an xmp
				// value because any character events will be contained beyond this node.
				m_inRdfDescNode = true;
				// Reset to 0 so that the increment below places rdf:Description itself at level 1.
				m_nestLvl = 0;
				
				int numAttrs = atts.getLength();
				for(int i=0; i<numAttrs; i++)
				{
					// Since rdf:Description is a starter node, the attributes on the element
					// are actually the metadata key/values we are looking for.
					insertSearchPairs(atts.getQName(i), atts.getValue(i));
				}
			}
			if(m_inRdfDescNode)
			{
				m_nestLvl++;
				// Only a level-2 element starts a capture, and text in deeper elements joins the
				// same value. Example: dc:creator containing rdf:Seq with two rdf:li items "A" and
				// "B" yields "A B".
				if(m_nestLvl == 2)
				{
					// We need to look for all of the element characters and map that to the
					// new qname.
					if(!m_doCaptureElemChars)
					{
						m_currentKey = qName;
						m_currentVal = new StringBuffer();
						m_doCaptureElemChars = true;
					}
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException
	{
		flushPendingText();
		if(m_isXmp)
		{
			if(qName.equalsIgnoreCase("rdf:Description"))
			{
				// We are no longer in the main rdf:Description node
				m_inRdfDescNode = false;
				m_nestLvl = 0;
			}
			else if(m_inRdfDescNode)
			{
				m_nestLvl--;
				// The pair is emitted when the level drops below 2, which happens when the
				// capturing child ends.
				if(m_nestLvl < 2)
				{
					// We are ending this second order node
					if(m_currentKey != null)
					{
						insertSearchPairs(m_currentKey, m_currentVal.toString());
						m_currentKey = null;
						m_currentVal = null;
						m_doCaptureElemChars = false;
					}
				}
			}
		}
		else
		{
			if(name.equalsIgnoreCase("doc_property"))
			{
				insertSearchPairs(m_currentKey, m_currentVal.toString());
				m_currentKey = null;
				m_currentVal = null;
				m_doCaptureElemChars = false;
			}			
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if(m_doCaptureElemChars)
		{
			// SAX may deliver one text node in several calls, so the pieces are gathered until the
			// next element boundary; the final trim in insertSearchPairs removes the trailing space.
			m_pendingText.append(ch, start, length);
		}
	}

	private void flushPendingText()
	{
		String str = m_pendingText.toString().trim();
		m_pendingText.setLength(0);
		if(m_doCaptureElemChars && str.length() > 0)
		{
			m_currentVal.append(str + " ");
		}
	}

	/**
	 * State is only initialised in the constructor and never reset here, so reusing one handler
	 * for another parse adds to the same properties.
	 */
	@Override
	public void startDocument() throws SAXException
	{
	}

	@Override
	public void endDocument() throws SAXException
	{
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException
	{
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException
	{
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException
	{
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException
	{
	}

	@Override
	public void setDocumentLocator(Locator locator)
	{
	}

	@Override
	public void skippedEntity(String name) throws SAXException
	{
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 128975 $";
	}		
}
