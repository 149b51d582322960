/*
 * Turns an XML string into DataBinder result sets and supplies small helpers for
 * PropertiesTreeNode trees. parseIntoBinder parses the string with XmlDataMerger and finds the
 * node named by each key of the map. It treats that node's children as rows and their children as
 * columns, then stores the rows under the mapped result set name. getNodeName strips namespace
 * prefixes so that tags match without them.
 */
package norrano;

import zendatra.common.PropertiesTreeNode;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.resource.XmlDataMerger;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class RmaXmlUtils {

	/**
	 * Parses an xml string and adds the rows found under each requested node
	 * to a result set in the binder.
	 * 
	 * @param dBinder DataBinder record to contain the results
	 * @param xmlDataString String with the entire xml record.
	 * @param resultSets Map of node name to result set name
	 * @param firstRow The 1-based index of the first row to read
	 * @param maxRows The maximum number of rows to read, or 0 for all
	 * @param append Indicate if rows should be added to an existing result set in the dBinder 
	 * @throws DataException
	 */
	public static void parseIntoBinder(DataBinder dBinder, String xmlDataString, HashMap resultSets, int firstRow, int maxRows, boolean append)
		throws DataException
	{

	    StringReader xmlReader = new StringReader(xmlDataString);
	    XmlDataMerger dataMerger = new XmlDataMerger();

	    dataMerger.parse(xmlReader, null);
	    List nodeList = dataMerger.getNodes();

	    Set keySet = resultSets.keySet();
	    for (Iterator keyIterator = keySet.iterator(); keyIterator.hasNext(); ) {
	    	String rsKey = (String)keyIterator.next();
	    	String rsName = (String)resultSets.get(rsKey);
	    	PropertiesTreeNode rsNode = dataMerger.findNode(nodeList, rsKey);
			DataResultSet tempRS = null;
	    	// With append off, any result set already stored under that name is replaced rather
	    	// than extended.
	    	if (append) {
	        	tempRS = (DataResultSet)dBinder.getResultSet(rsName);
	    	}
			if (tempRS == null) {
				tempRS = new DataResultSet();
			}
	
			// Seeded with the existing field names so that appending does not add a column twice.
			Vector tempColumns = new Vector();
			int tempNumFields = tempRS.getNumFields();
			for (int i=0; i<tempNumFields; i++) {
				tempColumns.add(tempRS.getFieldName(i));
			}
	    	if (rsNode != null) {
	    		PropertiesTreeNode rowNode = getFirstSubNode(rsNode.m_subNodes);
	    		String rsRowNameTag = getNodeName(rowNode);
	    		// The first child's name is taken as the row tag. A node with no children gives an
	    		// empty tag, and no rows are read.
	    		if (rsRowNameTag.length() > 0) {
	    			int rowCount = 0;
	    			int rowIndex = 0;
	    			for (Enumeration rowEnum = rsNode.m_subNodes.elements(); rowEnum.hasMoreElements(); ) {
	    				rowNode = (PropertiesTreeNode)rowEnum.nextElement();
	    				rowIndex++;
	    				// rowIndex is 1-based and incremented before the test, so firstRow 3 skips
	    				// the first two children, and firstRow 0 or 1 reads from the start.
	    				if (rowIndex < firstRow) {
	    					continue;
	    				}
	    				Vector newColumns = new Vector();
	    				Properties rowValues = new Properties();
	        			String rowNameTag = getNodeName(rowNode);
	        			// A child whose name differs from the row tag (ignoring case) contributes
	        			// no values. It is still added below as an empty row and counts toward
	        			// maxRows.
	        			if (rsRowNameTag.equalsIgnoreCase(rowNameTag)) {
	        				for (Enumeration colEnum = rowNode.m_subNodes.elements(); colEnum.hasMoreElements(); ) {
	        					PropertiesTreeNode colNode = (PropertiesTreeNode)colEnum.nextElement();
	        					String colNameTag = getNodeName(colNode);
	        					if (!tempColumns.contains(colNameTag)) {
	        						tempColumns.add(colNameTag);
	            					FieldInfo fi = new FieldInfo();
	            					fi.m_name = colNameTag;
	            					newColumns.addElement(fi);
	        					}
	    						rowValues.put(colNameTag, colNode.m_value);
	    					}
	        			}
	        			// New columns are merged before the row is built, so createRow finds a
	        			// field for every value in rowValues.
	        			tempRS.mergeFieldsWithFlags(newColumns, 0);
	        			PropParameters params = new PropParameters(rowValues);
	        			Vector row = tempRS.createRow(params);
	        			tempRS.addRow(row);
	        			rowCount++;
	    				// maxRows counts added rows, not children: firstRow 3 with maxRows 2 adds
	    				// children 3 and 4, then stops.
	    				if (maxRows > 0) {
	    					if (rowCount >= maxRows) {
	    						break;
	    					}
	    				}
	        		}
	    		}
			}
			// Stored even when the node was absent, so every requested name ends up in the binder,
			// either empty or with its appended rows unchanged.
			dBinder.addResultSet(rsName, tempRS);
	    }

		return;
	}

	/**
	 * Returns the first node of a list of sub nodes.
	 * 
	 * @param nodeList Vector of PropertiesTreeNode objects
	 * @return The first PropertiesTreeNode object in the list, or null if the list is null or empty
	 */
	public static PropertiesTreeNode getFirstSubNode(Vector nodeList)
	{
		if ((nodeList != null) && (nodeList.size() > 0)) {
			return (PropertiesTreeNode)nodeList.elementAt(0);
		}
		return null;
	}

	/**
	 * Returns the name of a node without its namespace prefix.
	 * 
	 * @param node
	 * @return The name of the node
	 */
	public static String getNodeName(PropertiesTreeNode node)
	{
		if (node == null) {
			return "";
		}
		String name = node.m_name;
		// Only the text up to the first colon is removed, so rm:Record becomes Record.
		int index = name.indexOf(':');
		if (index >= 0) {
			name = name.substring(index+1);
		}
		return name;
	}
	
	public static String getNodeProperty(PropertiesTreeNode node, String key)
	{
		// Returns null when the node or its property table is absent, and also when the key is not
		// set.
		if ((node != null) && (node.m_properties != null)) {
			return node.m_properties.getProperty(key);
		}
		return null;
	}

	public static Object idcVersionInfo(Object localData) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
