/*
 * Evaluates XPath expressions against DOM nodes without compiling against any XPath engine: xpath
 * loads the Xalan classes by reflection, preferring the JDK-internal copies and falling back to
 * the Apache ones, and returns the engine's result object untyped. getNumNodes, addRow and
 * iterator then read that result through its reflected nodelist, getType, nodeset and str methods.
 * xpathResultSet ties these together, running the expression once for a Node or once per node of
 * an earlier result, and appending rows to a DataResultSet. Reflection failures are rethrown as
 * DataException, except in iterator, which wraps them in a RuntimeException.
 */
package taskpanel;

import zendatra.data.DataException;
import zendatra.data.DataResultSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Helper class for working with XPath.
 */
public class TaskpanelXPathUtils 
{
	/**
	 * Execute a simple XPath on some bit of XML.
	 * @param objxml Object must be a passed a Node (or sub-class).
	 * @param strXPath e.g. "ParentNode/ChildNode/Attribute"
	 * @param strNamespace not used
	 */
	public static Object xpath(Object objxml, String strXPath, String strNamespace) throws DataException
	{
		// A non-Node argument fails here with ClassCastException before any reflection runs, and
		// that exception is not wrapped in a DataException.
		Node xml = (Node)objxml;

		// The XPath classes are reached through reflection: the JDK-internal
		// Xalan classes are tried first, then the Apache Xalan ones.
		
		Object xobj = null;

		try
		{
			Object pr = null;
			Class prClass = null;
			Class prBaseClass = null;
			Object xpathContext = null;
			Class xpathContextClass = null;
			Constructor prConstructor = null;
			Object xpath = null;
			Class xpathClass = null;
			Constructor xpathConstructor = null;

			// All four classes must come from the same package family, because the XPath
			// constructor and execute signatures are looked up with these Class objects; if any
			// internal class is missing, the whole set is reloaded from the Apache names.
			try
			{
				prClass = Class.forName("com.sun.org.apache.xml.internal.utils.PrefixResolverDefault");
				prBaseClass    = Class.forName("com.sun.org.apache.xml.internal.utils.PrefixResolver");
				xpathContextClass = Class.forName("com.sun.org.apache.xpath.internal.XPathContext");
				xpathClass        = Class.forName("com.sun.org.apache.xpath.internal.XPath");
			}catch(ClassNotFoundException cnfe)
			{
				try
				{
					prClass = Class.forName("org.apache.xml.utils.PrefixResolverDefault");
					prBaseClass    = Class.forName("org.apache.xml.utils.PrefixResolver");
					xpathContextClass = Class.forName("org.apache.xpath.XPathContext");
					xpathClass        = Class.forName("org.apache.xpath.XPath");
				}catch(ClassNotFoundException cnfe2)
				{
					// Only the message of the second lookup failure is kept; the first
					// ClassNotFoundException is discarded.
					throw new DataException(cnfe2.getMessage());
				}
			}		
			// The prefix resolver is built from the context node, so prefixes in the expression
			// resolve against the namespace declarations in scope at that node; strNamespace plays
			// no part.
			prConstructor = prClass.getConstructor(new Class[] {Node.class});			
			pr = prConstructor.newInstance(new Object[] {xml});
			xpathConstructor = xpathClass.getConstructor(new Class[] {String.class, SourceLocator.class, prBaseClass, Integer.TYPE, ErrorListener.class});
			// SELECT is read as a static field, so passing the still-null xpath as the instance
			// works; the source locator and error listener arguments are passed as null.
			xpath = xpathConstructor.newInstance(new Object[] {strXPath, null, pr, new Integer(xpathClass.getField("SELECT").getInt(xpath)), null});

			// Each call creates its own XPathContext and converts the context node into the handle
			// that execute needs through getDTMHandleFromNode.
			xpathContext = xpathContextClass.newInstance();
			Method xpathContextGetDTMHandlerFromNodeMethod = xpathContextClass.getMethod("getDTMHandleFromNode", new Class[] {Node.class});
			int ntxtNode = ((Integer)xpathContextGetDTMHandlerFromNodeMethod.invoke(xpathContext, new Object[] {xml})).intValue();

			Method xpathExecuteMethod = xpathClass.getMethod("execute", new Class[] {xpathContextClass, Integer.TYPE, prBaseClass});
			// Errors raised by the engine itself arrive as InvocationTargetException and become a
			// DataException tagged "xpath".
			xobj = xpathExecuteMethod.invoke(xpath, new Object[] {xpathContext, new Integer(ntxtNode), pr});			
		} catch(InvocationTargetException ite)
		{	throw new DataException("xpath", ite);
		} catch(IllegalAccessException ile)
		{	throw new DataException("xpath", ile);
		} catch(InstantiationException inte)
		{	throw new DataException("xpath", inte);
		} catch(NoSuchMethodException nse)
		{	throw new DataException("xpath", nse);
		} catch(NoSuchFieldException nfe)
		{	throw new DataException("xpath", nfe);
		}

		return xobj;
	}

	/**
	 * Helper method to get the number of nodes in a NodeList from an XObject.
	 * @param obj an XObject
	 * @return number of nodes
	 * @throws DataException
	 */
	public static int getNumNodes(Object obj) throws DataException
	{
		try {
			Class xObjectClass = obj.getClass();
			// Any object with a public no-argument nodelist method is accepted; a null obj throws
			// NullPointerException, which is not wrapped.
			Method nodeListMethod = xObjectClass.getMethod("nodelist", new Class[] {});
			NodeList nodeList = (NodeList)nodeListMethod.invoke(obj, new Object[] {});
			return nodeList.getLength();
		} catch (SecurityException e) {
			throw new DataException("getNumNodes", e);
		} catch (NoSuchMethodException e) {
			throw new DataException("getNumNodes", e);
		} catch (IllegalArgumentException e) {
			throw new DataException("getNumNodes", e);
		} catch (IllegalAccessException e) {
			throw new DataException("getNumNodes", e);
		} catch (InvocationTargetException e) {
			throw new DataException("getNumNodes", e);
		}	
	}	

	
	/**
	 * Run an xpath query on a Node or XObject (which contains a NodeList) and 
	 * generate output rows into a DataResultSet
	 * @param strXPath xpath query/expression
	 * @param strNamespace namespace for use in evaluation
	 * @param drs dataresultset to write to
	 * @param obj XObject or Node to parse for output
	 * @param bAttributes true to expand row by including all attributes
	 * @throws TransformerException
	 * @throws DataException
	 */
	public static void xpathResultSet(String strXPath, String strNamespace, DataResultSet drs, Object obj, boolean bAttributes) 
		throws TransformerException, DataException
	{
		// A null input adds no rows and is not an error.
		if(obj == null) return;
		try {
			Object xobject = null;
			// The returned object can be an XNodeSet (extends XObject) or a XObject
			
			if(obj instanceof Node) {
				Node node = (Node)obj;
				// A Document is replaced by its root element, so a relative path starts from the
				// root element rather than from the document node; e.g. "Task/Name" against a
				// document whose root is TaskList matches TaskList/Task/Name.
				if(obj instanceof Document) 
					node = ((Document)node).getDocumentElement();
				xobject = TaskpanelXPathUtils.xpath(node, strXPath, strNamespace);
				
				addRow(xobject, drs, bAttributes);
				
				
			}	
			else {
				// A non-Node is treated as an earlier xpath result: each node in its list is the
				// context for a separate evaluation, so a list of three nodes adds at most three
				// rows.
				NodeList nl = (NodeList)obj.getClass().getMethod("nodelist", new Class[] {}).invoke(obj, new Object[] {});
				for(int i=0;i<nl.getLength();i++) {
					Node xml = nl.item(i);
					xobject = TaskpanelXPathUtils.xpath(xml, strXPath, strNamespace);
					addRow(xobject, drs, bAttributes);				
				}
			}
		}
		catch(IllegalArgumentException e) {
			throw new DataException("xpathResultSet", e);
		} catch (SecurityException e) {
			throw new DataException("xpathResultSet", e);
		} catch (IllegalAccessException e) {
			throw new DataException("xpathResultSet", e);
		} catch (InvocationTargetException e) {
			throw new DataException("xpathResultSet", e);
		} catch (NoSuchMethodException e) {
			throw new DataException("xpathResultSet", e);
		}
	}

	/**
	 * Write row into a DataResultSet depending on XObject input (could be a NodeSet)
	 * @param xobject
	 * @param drs
	 * @param bAttributes
	 * @throws DataException
	 * @throws TransformerException
	 */
	public static void addRow(Object xobject, DataResultSet drs, boolean bAttributes) 
		throws DataException, TransformerException
	{
		Node node;
		if(xobject != null) {
			// The cursor is moved to the last row before a row is appended; the set calls that
			// follow write into the current row.
			drs.last();
			try {
				// For a NODESET only the first node is added as a row
				Method getTypeMethod = xobject.getClass().getMethod("getType", new Class[] {});
				int xObjectType = ((Integer)getTypeMethod.invoke(xobject, new Object[] {})).intValue();
				// The node-set type code is read from the result's own CLASS_NODESET field, so it
				// matches whichever Xalan family produced the result.
				int nodeSetType = xobject.getClass().getField("CLASS_NODESET").getInt(xobject);
				if(xObjectType == nodeSetType) {
					Method nodesetMethod = xobject.getClass().getMethod("nodeset", new Class[] {});
					NodeIterator nodeSet = (NodeIterator)nodesetMethod.invoke(xobject, new Object[] {});
					// Only the first node of the set is used, and an empty set adds no row at all.
					node = nodeSet.nextNode();
					if(node != null) {
						TaskpanelUtils.appendRow(drs);
						// With bAttributes, each attribute sets the column of the same name; e.g.
						// <task id="7" state="open"/> sets id to 7 and state to open. Otherwise
						// the whole node is serialized into column 0.
						if(bAttributes) {
							NamedNodeMap nnm = node.getAttributes();
							if(nnm != null) {
								for(int i=0;i<nnm.getLength();i++) {
									Node attr = nnm.item(i);
									TaskpanelUtils.setCurrentValue(drs, attr.getNodeName(), attr.getNodeValue());
								}
							}
						}
						else {
							drs.setCurrentValue(0, TaskpanelUtils.serialize(node));
						}
					}
				}
				else {
					// A result that is not a node set always adds exactly one row, with its str()
					// text in column 0.
					TaskpanelUtils.appendRow(drs);
					Method strMethod = xobject.getClass().getMethod("str", new Class[] {});
					drs.setCurrentValue(0, (String)strMethod.invoke(xobject, new Object[] {}));
				}
			} catch (SecurityException e) {
				throw new DataException("addRow", e);
			} catch (NoSuchMethodException e) {
				throw new DataException("addRow", e);
			} catch (IllegalArgumentException e) {
				throw new DataException("addRow", e);
			} catch (IllegalAccessException e) {
				throw new DataException("addRow", e);
			} catch (InvocationTargetException e) {
				throw new DataException("addRow", e);
			} catch (NoSuchFieldException e) {
				throw new DataException("addRow", e);
			}
		}
	}

	/**
	 * Takes care of producing an iterator for any object that implements
	 * nodeset() method
	 * @param obj
	 * @return iterator over the nodes of the node set
	 */
	public static Iterator iterator(Object obj) {
		try {
			// The node set is fetched once; the iterator reads one node ahead, so hasNext only
			// tests the buffered node, and next returns it while the finally block fetches the
			// following one.
			final NodeIterator it = (NodeIterator)obj.getClass().getMethod("nodeset", new Class[0]).invoke(obj, new Object[0]);
			return new Iterator() {
				Object m_next = it.nextNode();
				
				public boolean hasNext() { return m_next != null; }
				public Object next() { 
					try {
						return m_next; 
					} finally {
						m_next = it.nextNode();
					}
				}
				public void remove() {
					throw new UnsupportedOperationException();
				}			
			};
		} catch (Exception e) {
			// Checked reflection failures are wrapped in an unchecked exception that keeps the
			// original as its cause, because the method declares no checked exceptions.
			throw (RuntimeException)new RuntimeException().initCause(e);
		}
	}
	/**
	 * Returns a fixed release-info string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 62822 $";
	}
}
