/*
 * Writes the merger's nodes as an XML document to a given Writer. A utf-8 declaration comes first,
 * then each top-level node in list order at depth 1. All output is gathered in one ParseOutput
 * bound to the writer and written out at the end.
 */
package beltenia;

import zendatra.common.ParseOutput;
import zendatra.common.PropertiesTreeNode;
import zendatra.resource.XmlDataMerger;

import java.io.IOException;
import java.io.Writer;

public class RPXmlDataMerger extends XmlDataMerger
{
	public RPXmlDataMerger(){}

	public void write(Writer writer)
		   throws IOException
	{
		ParseOutput parseOutput = new ParseOutput();
		parseOutput.m_writer = writer;
		parseOutput.copyToPending(false,false);
		parseOutput.clearPending();
		writeToPending(parseOutput, "<?xml version = '1.0' encoding = 'utf-8'?>");
		int num = m_nodes.size();
		for(int i = 0; i < num; i++)
		{
			PropertiesTreeNode node = (PropertiesTreeNode)m_nodes.get(i);
			writeNode(parseOutput, node, 1);
		}

		// Sends the text still pending in parseOutput to the writer after the last node; without
		// it, the end of the output would not be written.
		parseOutput.writePending();
	}

	/**
	 * Implementation of idcVersionInfo that uses Subversion VCS inserted Revision ID.
	 * @param arg argument (not used)
	 * @return Object with legacy "releaseInfo" and new "releaseRevision" enties
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=" + /*$$component_buildnumber*/"dev" + "," + "releaseRevision=" + "$Rev: 89550 $";
	}
}
