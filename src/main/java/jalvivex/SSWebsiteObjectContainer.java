/*
 * Collects tags from HTML-like text that can carry links or Site Studio markup, storing each one
 * in the container's xml nodes. initialize fills the shared static tag map and must run first, or
 * only the two Site Studio tags are tracked. isAllowableHtmlTag decides by lowercased tag name.
 * parseForLinks walks the reader with Parser.findAnyTag, adding a PropertiesTreeNode with
 * lowercased attribute names for each tracked tag. Every other tag is copied back into the parse
 * output's pending buffer.
 */
package jalvivex;

import zendatra.common.ParseLocationInfo;
import zendatra.common.ParseOutput;
import zendatra.common.ParseSyntaxException;
import zendatra.common.Parser;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.ResourceContainer;
import zendatra.common.Validation;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class SSWebsiteObjectContainer extends ResourceContainer
{
	/**
	 * Static and shared by all instances; keys are lowercase tag names, and only the keys are
	 * consulted. Calling initialize again just overwrites the same entries.
	 */
	protected static Hashtable m_HTMLReferringTags = new Hashtable();
	protected static String SS_TAG_FRAGMENTINSTANCE = "fragmentinstance"; // compared case-insensitively
	protected static String SS_TAG_ELEMENT = "element"; // compared case-insensitively
	
	public static void initialize()
	{
		m_HTMLReferringTags.put("a", "href");
		m_HTMLReferringTags.put("img", "src");
		m_HTMLReferringTags.put("frame", "src");
		m_HTMLReferringTags.put("script", "src");
		m_HTMLReferringTags.put("body", "background");
		m_HTMLReferringTags.put("area", "href");
	}

	/**
	 * Returns false for the Site Studio tags (fragmentinstance, element)
	 * and for the HTML tags that carry links; true for any other tag.
	 */
	public boolean isAllowableHtmlTag(String tag)
	{
		boolean allowable = true;
		
		if ((tag != null) && (tag.length() > 0))
		{
			if (0 == tag.compareToIgnoreCase(SS_TAG_FRAGMENTINSTANCE))
			{
				allowable = false;
			}
			else if (0 == tag.compareToIgnoreCase(SS_TAG_ELEMENT))
			{
				allowable = false;
			}
			else if (m_HTMLReferringTags.containsKey(tag))
			{
				allowable = false;
			}
		}
		return allowable;
	}

	/** Scans the reader for tags that are not allowable and adds each of
	  * them, with its lowercased attributes, as an xml node. Allowable tags
	  * are copied to the pending output.
	  * @param reader Reader for the input document
	  * @param name Name for parse line location info
	  * @exception ParseSyntaxException flags any error in html syntax
	  */
	public void parseForLinks(Reader reader, String name)
			throws IOException, ParseSyntaxException
	{
		// use a parse output
		CharArrayWriter 	innerWriter = new CharArrayWriter();
		ParseOutput	parseOutput = new ParseOutput();
		parseOutput.m_isXmlLiteralEscape = true; // we want to bypass allowable mechanism
		parseOutput.m_parseInfo.m_fileName = name;
		parseOutput.m_writer = innerWriter;
		ParseLocationInfo pInfo = parseOutput.m_parseInfo;
		
		Vector anchorTexts = new Vector();
		
		String tag = null;
		while ((tag = Parser.findAnyTag(reader, parseOutput)) != null)
		{
			boolean isInlineSpecial = false;
			boolean tagIsSpecial = false;
			tag = tag.trim();
			int len = tag.length();
			if (len == 0)
			{
				tagIsSpecial = true;
			}

			char ch = '\0';
			if (!tagIsSpecial)
			{
				ch = tag.charAt(0);
				if (ch == '/')
				{
					// A closing tag of a tracked tag is skipped entirely; other closing tags are
					// copied back as special.
					if (isAllowableHtmlTag(tag.substring(1).toLowerCase()))
					{
						tagIsSpecial = true;
					}
					if (!tagIsSpecial)
					{
						continue; // end tag of a tracked tag, skip
					}
				}
			}
			if (!tagIsSpecial)
			{
				// Tags starting with a non-alphanumeric character, such as "!--" or "?xml", are
				// copied back; those starting with '?' or '!' are inline specials.
				if (!Validation.isAlphaNum(ch))
				{
					tagIsSpecial = true;
					isInlineSpecial = (ch == '?' || ch == '!');
				}
			}

			if (!tagIsSpecial)
			{
				// drop the trailing slash of an empty tag
				if (tag.charAt(len - 1) == '/')
				{
					// Example: "img src='a.gif' /" becomes "img src='a.gif'".
					tag = tag.substring(0, len - 1).trim();
				}

				String tagString = null;
				String attributes = null;
				// The name ends at the first whitespace character, so "a href=x" splits into
				// "a" and "href=x".
				int spaceIndex = -1;
				for (int i = 0; i < tag.length(); i++)
				{
					if (Character.isWhitespace(tag.charAt(i)))
					{
						spaceIndex = i;
						break;
					}
				}
				if (spaceIndex > 0)
				{
					tagString = tag.substring(0, spaceIndex).trim();
					attributes = tag.substring(spaceIndex + 1);
				}
				else
				{
					tagString = tag;
				}
				tagString = tagString.toLowerCase();

				if (isAllowableHtmlTag(tagString))
				{
					tagIsSpecial = true;
				}

				if (!tagIsSpecial)
				{
					Properties props = null;
					if (attributes != null)
					{
						props = parseTagProperties(pInfo, tagString, attributes);
						makePropNamesLowerCase(props);
					}
					else
					{
						props = new Properties();
					}

					PropertiesTreeNode tagNode = new PropertiesTreeNode(tagString, props);
					getXmlNodes().add(tagNode);
				}
			}

			if (tagIsSpecial)
			{
				// The '<' goes into the pending buffer ahead of the tag text that copyToPending
				// adds.
				parseOutput.m_pendingBuf[parseOutput.m_numPending++] 
					= '<';
				parseOutput.copyToPending(!isInlineSpecial, false);
				if (isInlineSpecial)
				{
					// we found a special inline tag, drop writer output
					parseOutput.clearPending();
					innerWriter.reset();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the properties in place. Keys that differ only in case collapse into one, with the
	 * later-enumerated value winning, and keys that are not Strings are dropped.
	 */
	protected void makePropNamesLowerCase(Properties props)
	{
		if ((null != props) && (props.size() > 0))
		{
			Properties newProps = new Properties();
			
			Enumeration enume = props.keys();

			// move into a new properties, making name lowercase
			while ((null != enume) && enume.hasMoreElements())
			{
				Object key = enume.nextElement();
				if ((null != key) && (key instanceof String))
				{
					newProps.put(((String)key).toLowerCase(), props.get(key));
				}
			}
			
			props.clear();
			
			// copy back the lowercased names
			enume = newProps.keys();

			while ((null != enume) && enume.hasMoreElements())
			{
				Object key = enume.nextElement();
				props.put(key, newProps.get(key));
			}
		}
	}
}
