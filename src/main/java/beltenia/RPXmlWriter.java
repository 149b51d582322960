/*
 * Writes an indented UTF-8 XML file one line at a time, ending each line with CRLF. init must be
 * called first because it opens the file and writes the declaration. Start and end tags raise and
 * lower the indent depth held in m_curTab, so they must be called in pairs. close hands the writer
 * to RPUtils.closeObject.
 */
package beltenia;

import commonutils.util.CUCommonUtils;

import zendatra.common.ServiceException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class RPXmlWriter
{
	protected OutputStreamWriter m_writer = null;
	/**
	 * The number of tabs put before each line; after two start tags, lines get two tabs.
	 */
	protected int m_curTab = 0;

	public void init(String filePath) throws IOException
	{
		m_writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
		writeLine("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

	}

	public void writeStartTag(String name) throws IOException
	{
		name = encodeValue(name);

		String line = "<" + name + ">";
		writeLine(line);
		m_curTab++;
	}

	public void writeTag(String name, String value) throws IOException
	{
		// A null value writes an empty element, such as a name tag with nothing between start and
		// end.
		if(value == null)
			value = "";

		name = encodeValue(name);
		value = encodeValue(value);

		String line = "<"+ name + ">" + value + "</" + name + ">";
		writeLine(line);
	}

	public void writeEndTag(String name) throws IOException
	{
		// The depth is lowered before writing, so the end tag gets the same indent as its start
		// tag.
		--m_curTab;
		name = encodeValue(name);

		String line = "</"+ name + ">";
		writeLine(line);
	}

	public void writeLine(String line) throws IOException
	{
		writeTabs();
		m_writer.write(line + "\r\n");
	}

	public void writeTabs() throws IOException
	{
		String tabStr = "";
		for(int i = 0; i < m_curTab; ++i)
			tabStr += "\t";

		m_writer.write(tabStr);
	}

	public void close() throws ServiceException
	{
		// RPUtils.closeObject closes the stream and turns an IOException into a ServiceException.
		RPUtils.closeObject(m_writer);
	}

	public String encodeValue(String value)
	{
		value = CUCommonUtils.encodeXmlEscapeSequenceWithFlags(value, null, 4);
		return value;
	}

	/**
	 * Implementation of idcVersionInfo that uses Subversion VCS inserted Revision ID.
	 * @param arg argument (not used)
	 * @return Object with legacy "releaseInfo" and new "releaseRevision" enties
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=" + /*$$component_buildnumber*/"dev" + "," + "releaseRevision=" + "$Rev$";
	}
}
