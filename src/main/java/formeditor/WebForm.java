/*
 * Parses an HTML form template into a flat list of HtmlChunk objects, each carrying a
 * FormChunkData, and tracks element nesting, repeat regions and how fields belong to tables.
 * loadWebForm drives parseWebForm, which pulls each tag from the Parser and hands it to
 * addWebChunks; that turns the text before the tag into a literal chunk and calls parseTag.
 * parseTag reads the attributes, links closing tags to their openers through the m_openTags stack,
 * and sends repeat regions and script bodies to their own sub-parses. extractValueChunks splits
 * text and attribute values into literal pieces and [[...]] data pieces. The instance fields
 * collect state across a parse and are never cleared here.
 */
package formeditor;

import zendatra.common.DynamicHtml;
import zendatra.common.DynamicHtmlStatic;
import zendatra.common.HtmlChunk;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseLocationInfo;
import zendatra.common.ParseOutput;
import zendatra.common.ParseSyntaxException;
import zendatra.common.Parser;
import zendatra.common.ResourceContainer;
import zendatra.common.StringUtils;
import zendatra.common.Validation;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class WebForm extends DynamicHtml
{
	/**
	 * Non-repeating advanced chunks flagged isIdcField or isXmlField, filled by
	 * extractAdvancedAttributes and walked by analyzeFields.
	 */
	protected List				m_advFieldList			= new ArrayList();
	/**
	 * XML root node names from captureRootNode, each stored with itself as both key and value.
	 */
	protected Map				m_rootNodes				= new HashMap();
	/**
	 * FormTableInfo keyed by m_rsName; the first entry for a name is kept, and later ones only
	 * pass on their repeat flag.
	 */
	protected Map				m_tableMap				= new HashMap();
	/**
	 * Stack of repeat tables currently open: pushed in extractAdvancedAttributes and popped in
	 * extractRepeatData.
	 */
	protected List				m_curTableList			= new ArrayList();

	/**
	 * Innermost open repeat table, or null outside any repeat; fields without a bTable attach to
	 * it.
	 */
	protected FormTableInfo		m_curContainer;
	// stack of open html elements
	protected List				m_openTags				= new ArrayList();

	/**
	 * Lowercased tag name mapped to the chunks of that tag that carried non-empty advproperties;
	 * isIdoc reads the "div" entry.
	 */
	protected HashMap	m_advTagMap = new HashMap();
	/**
	 * Incremented for every chunk created, value pieces included, so each FormChunkData gets a
	 * distinct number in creation order.
	 */
	protected int					m_chunkCounter = 0;


	/**
	 * loads the web form from an input reader
	 */
	public void loadWebForm(Reader reader, String fileName)
		throws IOException, ParseSyntaxException
	{
		// The finally block releases the ParseOutput buffers whether parsing succeeds or throws.
		ParseOutput parseOutput = new ParseOutput();
		try
		{
			parseOutput.m_isXmlLiteralEscape = true;
			parseOutput.m_parseInfo.m_fileName = fileName;
			parseWebForm(reader, parseOutput);
			// Runs only after the whole form is parsed, so m_tableMap already holds tables
			// declared after a field.
			analyzeFields();
		}
		finally
		{
			parseOutput.releaseBuffers();
		}
	}

	/**
	 * parses a web form by recording all html chunk
	 */
	public void parseWebForm(Reader reader, ParseOutput parseOutput)
		throws IOException, ParseSyntaxException
	{
		// set up parser variables
		m_activeDirectives = DynamicHtmlStatic.m_defaultDirectives;
		// Seeds the inherited parser position fields from the location info in parseOutput.
		m_fileName = parseOutput.m_parseInfo.m_fileName;
		m_parseCharOffset = parseOutput.m_parseInfo.m_parseCharOffset;
		m_parseLine = parseOutput.m_parseInfo.m_parseLine;

		// set the output stream
		CharArrayWriter outbuf = new CharArrayWriter();
		// All text the Parser passes over lands in outbuf, and addWebChunks drains it into chunks.
		parseOutput.m_writer = outbuf;

		String unparsedTag = null;
		// parse the web form now
		while ((unparsedTag = Parser.findAnyTag(reader, parseOutput)) != null)
		{
			// For each tag, the text before it becomes a literal chunk and the tag becomes its own
			// chunk, both appended to m_htmlChunks.
			addWebChunks(unparsedTag, outbuf, parseOutput, reader, m_htmlChunks);
		}
		// After the last tag, the remaining text is flushed with a null tag, so trailing text
		// becomes the final literal chunk and no tag is parsed.
		parseOutput.copyToPending(true, false);
		addWebChunks(null, outbuf, parseOutput, reader, m_htmlChunks);
	}

	/**
	 * write out any pending html chunks and when writing is completed,
	 * parse out the unparsed tag
	 */
	protected HtmlChunk addWebChunks(String unparsedTag,
		CharArrayWriter outbuf, ParseOutput parseOutput, Reader reader,
		List htmlChunks) throws IOException, ParseSyntaxException
	{
		// Moves the Parser's pending characters into outbuf, so outbuf then holds everything since
		// the previous tag.
		parseOutput.writePending();
		HtmlChunk chunk = null;
		// With no text before the tag, no literal chunk is made; the method returns null only when
		// there is neither text nor a tag.
		if (outbuf.size() > 0)
		{
			chunk = createBasicChunk();
			chunk.m_chunkType = 0;
			chunk.m_chars = outbuf.toCharArray();
			extractValue(chunk);
			htmlChunks.add(chunk);
			outbuf.reset();
		}

		if (unparsedTag != null)
		{
			// When a tag is given, its chunk replaces the text chunk as the return value;
			// extractRepeatData depends on this being non-null.
			chunk = parseTag(unparsedTag, outbuf, parseOutput, reader, htmlChunks);
		}
		return chunk;
	}

	/**
	 * parse one html tag and format the tag into an HtmlChunk
	 */
	protected HtmlChunk parseTag(String unparsedTag, CharArrayWriter outbuf,
		ParseOutput parseOutput, Reader reader, List htmlChunks)
		throws IOException, ParseSyntaxException
	{
		ParseLocationInfo parseInfo = parseOutput.m_parseInfo;

		boolean skipTag = false;
		// The tag text arrives without its angle brackets; an all-blank tag becomes a chunk whose
		// m_tag stays null.
		String tag = unparsedTag.trim();
		int len = tag.length();
		if (len == 0)
		{
			skipTag = true;
		}

		HtmlChunk chunk = createBasicChunk();
		FormChunkData chunkData = (FormChunkData) chunk.m_extraData;
		// Start tag is the default; a leading '/' turns it into a closing tag below.
		chunkData.m_isStartTag = true;

		if (!skipTag)
		{
			// parse out the first character to determine if we are processing a
			// closing tag
			char ch = tag.charAt(0);
			// Of the non-alphanumeric first characters, '/' marks a closing tag and '?' or '!'
			// mark declarations and comments, which get no tag name; other symbols are processed
			// like ordinary tags.
			if (!Validation.isAlphaNum(ch))
			{
				// check for closing tag
				if (ch == '/')
				{
					chunkData.m_isClosingTag = true;
					chunkData.m_isStartTag = false;
				}
				else if (ch == '?' || ch == '!')
				{
					// skip superflous tags
					skipTag = true;
				}
			}
		}

		if (!skipTag)
		{
			// check for a closing tag
			char ch = tag.charAt(len - 1);
			// A trailing '/' as in "br /" sets m_isClosingTag while m_isStartTag stays true, so
			// checkNestedTags never pushes such a tag.
			if (ch == '/')
			{
				tag = tag.substring(0, len - 1);
				tag = tag.trim();
				chunkData.m_isClosingTag = true;
			}
			// Offset 1 skips the leading '/' of a closing tag.
			int start = chunkData.m_isStartTag ? 0 : 1;

			// search for start tag index
			int loc = tag.indexOf(' ');
			String key = null;
			String value = null;

			// A space means attributes follow the name; a bare tag such as "/td" gives key "td"
			// and skips attribute parsing.
			if (loc > 0)
			{
				key = tag.substring(start, loc).trim();
				value = tag.substring(loc + 1);
			}
			else
			{
				key = tag.substring(start).trim();
				skipTag = true;
			}

			// Names are lowercased, so open and close tags match regardless of case.
			chunkData.m_tag = key.toLowerCase();
			if (!skipTag && value != null)
			{
				parseTagProperties(chunk, parseInfo, value);
			}
		}
		else
		{
			// Only blank, '!' or '?' tags get here; a "!--$idcbegindata ... --" comment starts a
			// block whose body, up to the end marker, is read by extractDynamicData.
			if (tag.startsWith("!--$idcbegindata") && tag.endsWith("--"))
			{
				chunkData.m_tagType = "xmldata";
				extractDynamicData(reader, outbuf, parseOutput);
			}
		}

		// Puts back the '<' the Parser consumed and flushes the tag text into outbuf, so the
		// chunk's chars reproduce the tag markup.
		parseOutput.m_pendingBuf[parseOutput.m_numPending++] = '<';
		parseOutput.copyToPending(true, false);
		parseOutput.writePending();

		// store the tag value
		// put the chunk into web form chunk
		chunk.m_chars = outbuf.toCharArray();
		// Splits the tag markup so any [[...]] inside it becomes a data piece.
		extractValue(chunk);

		// reset the tag for next parse
		outbuf.reset();

		// add chunk to the chunk list
		htmlChunks.add(chunk);

		// check if this is a nested chunk
		checkNestedTags(chunkData, parseOutput);

		// A repeat element's body, up to its matching close tag, goes into its own chunk list
		// instead of the main one.
		if (chunkData.m_isRepeat)
		{
			extractRepeatData(chunkData, reader, outbuf, parseOutput);
		}
		else if (chunkData.m_tag != null)
		{
			// Script bodies are not scanned for tags; createUnparsedTagChunks reads straight
			// through to the closing script tag.
			if (chunkData.m_tag.equals("script"))
			{
				// script tags may contain grandfathered prefix tags
				// which need to be consumed regardless
				createUnparsedTagChunks(chunkData.m_tag, outbuf, parseOutput,
					reader, htmlChunks);
			}
		}

		return chunk;
	}

	/**
	 * check nested tags
	 *
	 */
	protected void checkNestedTags(FormChunkData chunkData,
		ParseOutput parseOutput) throws ParseSyntaxException
	{
		// Some tags have empty bodies and thus don't need nested chunk keeping
		if (chunkData.m_tag == null) {
			// Blank, comment and declaration tags have no name and take no part in nesting.
			return;
		}
		if (isEmptyTag(chunkData.m_tag))
		{
			return;
		}

		// Only plain start tags are pushed; self-closing ones are left off the stack.
		if (chunkData.m_isStartTag)
		{
			// not a closing tag, push the start tag into the stack
			if (!chunkData.m_isClosingTag)
			{
				m_openTags.add(chunkData);
			}
		}
		else	// check for tag matching
		{
			// A closing tag met with an empty stack is accepted without a link.
			int size = m_openTags.size();
			if (size > 0)
			{
				int index = size - 1;
				FormChunkData lastOpenData = (FormChunkData) m_openTags
					.get(index);

				// verify that it is closing tag
				if (lastOpenData.m_tag.equals(chunkData.m_tag))
				{
					// extractRepeatData uses this link to find where its repeat region ends.
					if (!chunkData.m_isAdvanced)
					{
						// link the closing tag to its opening tag
						chunkData.m_openChunk = lastOpenData;
					}
					m_openTags.remove(index);
				}
				else	// record error message
				{
					String errMsg = LocaleUtils.encodeMessage(
						"csFeUnmatchedCloseTag", null, lastOpenData.m_tag, chunkData.m_tag);
					throw new ParseSyntaxException(parseOutput.m_parseInfo, errMsg);
				}
			}
		}
	}


	private static boolean isEmptyTag(String tag)
	{
		String[] emptyTags = {"area", "base", "br", "col", "hr", "img", "input", "link", "meta", "param"};
		for (int i = 0; i < emptyTags.length; i++)
		{
			if (emptyTags[i].equals(tag))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Consumes prefix tags found in "unparsed" data such as script tags.
	 */
	protected void createUnparsedTagChunks(String tag, CharArrayWriter outbuf,
		ParseOutput parseOutput, Reader reader, List htmlChunks)
		throws IOException, ParseSyntaxException
	{
		// The closing tag, for example "/script", is the only prefix searched for.
		String closeTag = "/" + tag;
		char[] scriptTag[] = new char[1][];
		scriptTag[0] = closeTag.toCharArray();
		// Chunks are built only for result 0, the index of that single prefix.
		int match = Parser.findHtmlPrefixTags(reader, parseOutput, scriptTag);

		if (match == 0)
		{
			// capture the script body as a chunk
			HtmlChunk scriptChunk = createBasicChunk();
			scriptChunk.m_chunkType = 0;
			// After the flush, outbuf holds the script body, which becomes a literal chunk even
			// when it is empty.
			parseOutput.writePending();
			scriptChunk.m_chars = outbuf.toCharArray();
			extractValue(scriptChunk);
			// put the script chunk into chunk list
			htmlChunks.add(scriptChunk);

			// capture the </script> tag as a chunk
			scriptChunk = createBasicChunk();
			scriptChunk.m_chunkType = 0;
			FormChunkData scriptChunkData = (FormChunkData) scriptChunk.m_extraData;
			scriptChunkData.m_tag = tag;
			scriptChunkData.m_isClosingTag = true;
			// The closing tag's text is rebuilt from the Parser's waiting buffer and wrapped in
			// angle brackets.
			String endTagText = "<" + parseOutput.waitingBufferAsString() + ">";
			scriptChunk.m_chars = endTagText.toCharArray();
			extractValue(scriptChunk);
			// The flush followed by the reset discards that tag text from outbuf, so it does not
			// appear again in the next literal chunk.
			parseOutput.copyToPending(true, false);
			parseOutput.writePending();
			outbuf.reset();
			htmlChunks.add(scriptChunk);
			// check if this is a nested chunk
			checkNestedTags(scriptChunkData, parseOutput);
		}
	}

	/**
	 * parses tags found in html and stores the attributes and their value
	 * chunks in the chunk data
	 */
	public void parseTagProperties(HtmlChunk chunk, ParseLocationInfo parseInfo, String propStr)
		throws ParseSyntaxException, IOException
	{
		// m_attributes is this same props map, so the removal and additions below change the
		// element's attributes too.
		FormChunkData chunkData = (FormChunkData) chunk.m_extraData;
		// parse out the HTML element properties next
		ResourceContainer resContainer = new ResourceContainer();
		HashMap props = new HashMap();
		resContainer.parseTagPropertiesToMap(parseInfo, chunkData.m_tag, propStr, props);
		chunkData.m_attributes = props;
		HashMap propMap = new HashMap();
		chunkData.m_propMap = propMap;

		// keys is a live view: advproperties is removed before the loop, and linkprops and
		// savedprops are added after it, so none of the three gets a propMap entry.
		Set keys = props.keySet();
		// Advanced properties are parsed first so m_isAdvanced is known; ordinary attributes with
		// the same name then overwrite their propMap entries.
		String advProps = (String) props.remove("advproperties");
		if (advProps != null)
		{
			// parse out the advanced properties
			parseAdvancedProps(chunk, advProps, parseInfo);
		}

		// Applies to advanced "a" tags and to advanced inputs whose type is button or image.
		boolean isRepeatLinkObj = false;
		if (chunkData.m_isAdvanced)
		{
			String tag = chunkData.m_tag;
			String type = (String) chunkData.m_attributes.get("type");

			if (tag.equals("a") ||
				tag.equals("input") && type != null &&
				(type.equals("button") || type.equals("image")))
			{
				isRepeatLinkObj = true;
			}
		}

		IdcStringBuilder blder = new IdcStringBuilder();
		Iterator iter = keys.iterator();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			String value = (String) props.get(key);
			// Each attribute value is split into literal and [[...]] data pieces.
			List valueChunks = extractValueChunks(value.toCharArray());
			propMap.put(key, valueChunks);
			if (isRepeatLinkObj)
			{
				// linkprops holds every attribute except href and onclick as key='value' joined by
				// spaces; class="x" plus href="y" yields "class='x'".
				if (!key.equalsIgnoreCase("href") && !key.equalsIgnoreCase("onclick"))
				{
					if (blder.length() > 0)
					{
						blder.append(" ");
					}
					blder.append(key);
					blder.append("='");
					blder.append(value);
					blder.append('\'');
				}
			}
		}

		if (isRepeatLinkObj)
		{
			props.put("linkprops", blder.toString());
		}

		// The raw attribute string is kept unchanged under savedprops.
		props.put("savedprops", propStr);
	}

	/**
	 * parses advanced properties
	 */
	public void parseAdvancedProps(HtmlChunk chunk, String advPropsStr,
		ParseLocationInfo parseInfo) throws IOException, ParseSyntaxException
	{
		if (advPropsStr == null || advPropsStr.length() == 0)
		{
			// For null or empty input, m_isAdvanced stays false and nothing is recorded.
			return;
		}

		Map advProps = new HashMap();
		FormChunkData chunkData = (FormChunkData) chunk.m_extraData;
		chunkData.m_advProps = advProps;
		chunkData.m_isAdvanced = true;
		Map propMap = chunkData.m_propMap;


		// save the chunk with its corresponding tag entry for further processing
		List tagList = (List) m_advTagMap.get(chunkData.m_tag);
		if (tagList == null)
		{
			tagList = new ArrayList();
			m_advTagMap.put(chunkData.m_tag, tagList);
		}
		tagList.add(chunk);

		// get the name/value properties
		Vector pairs = StringUtils.parseArrayEx(advPropsStr, ',', '^', true);
		int size = pairs.size();
		String name, value;
		for (int i = 0; i < size; i++)
		{
			String str = (String) pairs.elementAt(i);
			Vector pair = StringUtils.parseArrayEx(str, '=', '*', true);
			int num = pair.size();
			name = (String) pair.elementAt(0);
			value = "";
			if (num > 1)
			{
				value = (String) pair.elementAt(1);
			}
			advProps.put(name, value);
			// Advanced values also get split value chunks in propMap.
			propMap.put(name, extractValueChunks(value.toCharArray()));
		}

		// process special attributes
		chunkData.m_isCondition = StringUtils.convertToBool((String) advProps
			.get("isCondition"), false);

		// Condition chunks skip the repeat, field and table analysis entirely.
		if (!chunkData.m_isCondition)
		{
			extractAdvancedAttributes(chunkData, parseInfo);
		}
	}

	/**
	 * determines various attributes that are needed for later processing
	 */
	public void extractAdvancedAttributes(FormChunkData chunkData,
		ParseLocationInfo parseInfo) throws ParseSyntaxException
	{
		Map advProps = chunkData.m_advProps;
		String name = (String) chunkData.m_attributes.get("name");

		// check if this is a dynamic tag
		chunkData.m_tagType = (String) chunkData.m_advProps.get("idcType");
		boolean isRepeat = StringUtils.convertToBool((String) advProps
			.get("isRepeat"), false);
		chunkData.m_isRepeat = isRepeat;

		FormTableInfo tableInfo = null;
		boolean isNewTable = false;

		// A repeat needs a non-blank rsname attribute; each one creates a new FormTableInfo that
		// becomes the current container below.
		if (isRepeat)
		{
			chunkData.m_isXml = StringUtils
				.convertToBool((String) advProps.get("isXmlTable"), false);
			String table = (String) chunkData.m_attributes.get("rsname");
			if (table != null)
			{
				table = table.trim();
				if (table.length() > 0)
				{
					chunkData.m_table = table;
					tableInfo = new FormTableInfo(table, chunkData.m_isXml, advProps);
					tableInfo.setIsRepeat(isRepeat);
					isNewTable = true;
				}
			}

			if (tableInfo == null)
			{
				// table is needed to be defined
				String errMsg = LocaleUtils.encodeMessage("csFeRepeatDefError", null);
				throw new ParseSyntaxException(parseInfo, errMsg);
			}
		}
		else	// non-repeating field
		{
			// Only fields flagged isIdcField or isXmlField are recorded, and here m_isXml comes
			// from isXmlField alone.
			boolean isAppField = StringUtils.convertToBool((String) advProps
				.get("isIdcField"), false);
			boolean isXmlField = StringUtils.convertToBool((String) advProps
				.get("isXmlField"), false);

			// record the field for later analysis
			if (isAppField || isXmlField)
			{
				chunkData.m_isXml = isXmlField;
				m_advFieldList.add(chunkData);
			}
		}

		// now analyze bTable property to associate the field with the table
		String[] fieldInfo = new String[3];
		if (!isNewTable)
		{
			// An empty name is allowed only for tags starting with "t" but not "te" (td but not
			// textarea), for "a" and "div", and for inputs of type image.
			if (name == null || name.trim().length() == 0)
			{
				if ((chunkData.m_tag.startsWith("t") && !chunkData.m_tag.startsWith("te")) ||
					chunkData.m_tag.equals("a") || chunkData.m_tag.equals("div"))
				{
					// tr, th, td, a, div tags
				}
				else
				{
					// check for input image tag
					String type = (String) chunkData.m_attributes.get("type");
					if (type == null || !type.equalsIgnoreCase("image"))
					{
						// "name" attribute must be specified
						String errMsg = LocaleUtils.encodeMessage("csFeElementDefError", null, "name");
						throw new ParseSyntaxException(parseInfo, errMsg);
					}
				}
			}

			// An explicit bTable reuses the registered table or creates an XML one; the name must
			// then be the table name or "table:column", or csFeFieldTableError is thrown.
			String table = (String) advProps.get("bTable");
			if (table != null)
			{
				table = table.trim();
				if (table.length() > 0)
				{
					tableInfo = (FormTableInfo) m_tableMap.get(table);
					if (tableInfo == null)
					{
						tableInfo = new FormTableInfo(table, true, advProps);
					}
					boolean inTable = name == null || isInTable(tableInfo, name, fieldInfo);
					if (!inTable)
					{
						// the field should be put inside the table
						String errMsg = LocaleUtils.encodeMessage("csFeFieldTableError", null, name, table);
						throw new ParseSyntaxException(parseInfo, errMsg);
					}
					chunkData.m_table = tableInfo.m_rsName;
				}
			}

			// Without a bTable, inside a repeat an XML field joins the container only if its name
			// qualifies and otherwise becomes a root node, while non-XML fields always join;
			// outside any repeat, XML fields become root nodes.
			if (tableInfo == null)
			{
				if (m_curContainer != null)
				{
					if (chunkData.m_isXml)
					{
						boolean inTable = isInTable(m_curContainer, name, fieldInfo);
						if (inTable)
						{
							tableInfo = m_curContainer;
						}
						else
						{
							// xml dataNode
							captureRootNode(name);
						}
					}
					else	// it is within repeat, use a current container
					{
						tableInfo = m_curContainer;
					}
				}
				else if (chunkData.m_isXml)
				{
					captureRootNode(name);
				}
			}
		}

		if (tableInfo != null)
		{
			// associate the fields with the table info
			FormTableInfo info = (FormTableInfo) m_tableMap.get(tableInfo.m_rsName);
			// If the name is already registered, the stored entry is kept and only gets
			// setIsRepeat; the local tableInfo is what becomes the container and receives the
			// field below.
			if (info == null)
			{
				m_tableMap.put(tableInfo.m_rsName, tableInfo);
			}
			else
			{
				info.setIsRepeat(tableInfo.m_hasRepeat);
			}

			if (isNewTable)
			{
				m_curContainer = tableInfo;
				m_curTableList.add(tableInfo);
			}

			// associate the field with the table
			if (name != null)
			{
				// Keyed by the column that isInTable found, with the whole fieldInfo triple as
				// value.
				tableInfo.m_fieldList.put(fieldInfo[0], fieldInfo);
			}
		}
	}

	/**
	 * check if the current node is contained within the table
	 */
	protected boolean isInTable(FormTableInfo tableInfo, String node,
		String[] fieldInfo)
	{
		boolean result = false;
		String rsName = tableInfo.m_rsName;
		String column = null;

		// field is specified within repeat definition
		int index = node.indexOf(rsName);
		if (index >= 0)
		{
			int len = rsName.length();
			// A node no longer than the name, such as "Items", counts as an exact match with
			// column equal to the name; a longer node needs ':' right after the name.
			if (len > index && node.length() > len)
			{
				char ch = node.charAt(len);
				if (ch == ':')
				{
					result = true;
					column = node.substring(len + 1);
				}
			}
			else if (node.length() <= len)	// exactly equal
			{
				result = true;
				column = rsName;
			}

			// fieldInfo is written only on a match, so a failed check leaves it as it was.
			if (result)
			{
				fieldInfo[0] = column;
				fieldInfo[1] = rsName;
				fieldInfo[2] = node;
			}
		}
		return result;
	}

	/**
	 * capture root node to be created
	 */
	protected void captureRootNode(String name)
	{
		// strip any unwanted xml properties
		char[] chs = {'!', ':', '#'};
		// Cuts at '!', then ':', then '#' in turn, so "order:item#2" becomes "order".
		for (int i = 0; i < chs.length; i++)
		{
			int index = name.indexOf(chs[i]);
			if (index >= 0)
			{
				name = name.substring(0, index);
			}
		}
		// put the node in the hash table
		m_rootNodes.put(name, name);
	}

	/**
	 * extract dynamic data <!--$idcbegindata--> <...any html...> <!--$idcenddata-->
	 */
	public boolean extractDynamicData(Reader reader, CharArrayWriter outbuf,
		ParseOutput parseOutput) throws IOException, ParseSyntaxException
	{
		// As in parseTag, the consumed '<' is restored and the begin marker flushed before the
		// data body is read.
		parseOutput.m_pendingBuf[parseOutput.m_numPending++] = '<';
		parseOutput.copyToPending(true, false);
		parseOutput.writePending();
		String endMarker = "!--$idcenddata";
		char[] tag = endMarker.toCharArray();
		// Reads until a tag starting with the end marker; false means the input ended first, and
		// parseTag does not check the result.
		boolean isMatched = Parser.findHtmlTagPrefix(reader, parseOutput, tag);
		if (!isMatched)
		{
			return false;
		}

		return true;
	}

	/**
	 * extract repeat data
	 *
	 */
	public void extractRepeatData(FormChunkData chunkData, Reader reader,
		CharArrayWriter outbuf, ParseOutput parseOutput)
		throws IOException, ParseSyntaxException
	{
		// A local list keeps the repeat body out of m_htmlChunks; a nested repeat start recurses
		// through parseTag and consumes its own body before the loop goes on.
		List htmlChunks = new ArrayList();
		boolean isFound = false;

		String unparsedTag = null;
		// parse the web form now
		while ((unparsedTag = Parser.findAnyTag(reader, parseOutput)) != null)
		{
			HtmlChunk curChunk = addWebChunks(unparsedTag, outbuf, parseOutput, reader, htmlChunks);
			FormChunkData curChunkData = (FormChunkData) curChunk.m_extraData;
			// Stops at the close tag whose m_openChunk, set by checkNestedTags, is this repeat's
			// start data; that close chunk is already in the list.
			if (curChunkData.m_openChunk == chunkData)
			{
				isFound = true;
				break;
			}
		}

		// store all html chunks for repeating table
		chunkData.m_htmlChunks = htmlChunks;

		// Pops the table pushed for this repeat, then makes the enclosing repeat, if any, the
		// current container.
		int last = m_curTableList.size();
		if (last > 0)
		{
			// pop the current repeat table
			m_curContainer = (FormTableInfo) m_curTableList.remove(--last);
		}

		// restore the enclosing container, if any
		if (last > 0)
		{
			m_curContainer = (FormTableInfo) m_curTableList.get(--last);
		}
		else
		{
			m_curContainer = null;
		}

		// verify that we have found a closing tag
		if (!isFound)
		{
			// Thrown only after the container stack has been restored.
			String errMsg = LocaleUtils.encodeMessage("csFeTableCloseError", null);
			throw new ParseSyntaxException(parseOutput.m_parseInfo, errMsg);
		}
	}

	/**
	 * determine the value from html tag using various value delimiters*
	 */
	public void extractValue(HtmlChunk chunk) throws IOException
	{
		FormChunkData chunkData = (FormChunkData) chunk.m_extraData;
		chunkData.m_valueChunks = extractValueChunks(chunk.m_chars);
		return;
	}

	/**
	 * determines the chunk value
	 */
	public List extractValueChunks(char[] chars) throws IOException
	{
		// Splits chars into type 0 literal chunks and type 1 data chunks for text between "[[" and
		// "]]": "a[[b]]c" gives "a", "b", "c", while single brackets as in "x[1]" stay literal.
		List chunks = new ArrayList();

		boolean isInData = false;
		int numOpenBrackets = 0;
		int numClosedBrackets = 0;
		CharArrayWriter outWriter = new CharArrayWriter();
		CharArrayWriter valWriter = new CharArrayWriter();

		int nChars = chars.length;
		for (int i = 0; i < nChars; ++i)
		{
			char ch = chars[i];
			switch (ch)
			{
				// Brackets are counted and written out only once the next character shows they do
				// not form a delimiter.
				case '[':
					if (isInData)
					{
						// Inside data, a lone ']' is written back once another '[' arrives, so
						// "[[a]b]]" gives data "a]b".
						writeChar(']', numClosedBrackets, valWriter);
						writeChar('[', 1, valWriter);
					}
					else
					{
						writeChar(']', numClosedBrackets, outWriter);
						++numOpenBrackets;
					}
					numClosedBrackets = 0;
					// The second consecutive '[' switches to data mode; the "[[" itself is not
					// written.
					if (!isInData && numOpenBrackets == 2)
					{
						isInData = true;
						numOpenBrackets = 0;
					}
					break;
				case ']':
					if (isInData)
					{
						writeChar('[', numOpenBrackets, valWriter);
						++numClosedBrackets;
					}
					else
					{
						writeChar('[', numOpenBrackets, outWriter);
						writeChar(']', 1, outWriter);
					}
					numOpenBrackets = 0;
					// The second consecutive ']' ends the data, emitting the literal text before
					// it and then the data piece.
					if (isInData && numClosedBrackets == 2)
					{
						isInData = false;
						addValueChunk(chunks, outWriter, 0);
						addValueChunk(chunks, valWriter, 1);
						numClosedBrackets = 0;
					}
					break;
				default:
					if (isInData)
					{
						writeChar(']', numClosedBrackets, valWriter);
						valWriter.write(ch);
						numClosedBrackets = 0;
					}
					else
					{
						writeChar('[', numOpenBrackets, outWriter);
						writeChar(']', numClosedBrackets, outWriter);
						outWriter.write(ch);
						numOpenBrackets = 0;
						numClosedBrackets = 0;
					}
					break;
			}
		}
		// An unclosed "[[" at the end is written back as literal "[[".
		if (isInData)
		{
			numOpenBrackets = 2;
		}
		writeChar('[', numOpenBrackets, outWriter);
		valWriter.writeTo(outWriter);
		writeChar(']', numClosedBrackets, outWriter);
		addValueChunk(chunks, outWriter, 0);
		String leftover = valWriter.toString();
		if (leftover.length() > 0)
		{
		}
		return chunks;
	}

	protected void writeChar(char ch, int count, CharArrayWriter writer)
	{
		// A count of 0 writes nothing.
		for (int i = 0; i < count; ++i)
		{
			writer.write(ch);
		}
	}

	protected void addValueChunk(List chunks, CharArrayWriter writer, int type)
	{
		char [] chars = writer.toCharArray();
		// An empty writer adds no chunk but is still reset, so "[[b]]" yields only one data chunk.
		if (chars.length > 0)
		{
			HtmlChunk chunk = createBasicChunk();
			chunk.m_chars = writer.toCharArray();
			chunk.m_chunkType = type;
			chunks.add(chunk);
		}
		writer.reset();
	}

	protected HtmlChunk createBasicChunk()
	{
		HtmlChunk chunk = new HtmlChunk();
		// Each chunk gets a fresh FormChunkData numbered in creation order.
		chunk.m_extraData = new FormChunkData(m_chunkCounter);
		++m_chunkCounter;
		return chunk;
	}

	/**
	 * perform analysis for the non-repeating fields
	 *
	 */
	public void analyzeFields()
	{
		int len = m_advFieldList.size();
		for (int i = 0; i < len; i++)
		{
			FormChunkData data = (FormChunkData) m_advFieldList.get(i);
			String table = (String) data.m_advProps.get("bTable");
			if (table != null)
			{
				// Only fields with a bTable entry are looked up in the finished m_tableMap.
				FormTableInfo tableInfo = (FormTableInfo) m_tableMap.get(table);
			}
		}
	}

	/**
	 * get the table info from the table map
	 */
	public FormTableInfo getTableInfo(String name)
	{
		// Null when no table of that rsname was registered; keys are trimmed and case-sensitive.
		return (FormTableInfo) m_tableMap.get(name);
	}

	public boolean isIdoc()
	{
		boolean retVal = false;
		// True once any div tag has carried non-empty advproperties.
		List tagList = (List) m_advTagMap.get("div");
		if (tagList != null)
		{
			retVal = true;
		}
		return retVal;
	}

	// ------------------------------------------------------------------------
	// version info
	// ------------------------------------------------------------------------
	/**
	 * Version info.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 67122 $";
	}
}
