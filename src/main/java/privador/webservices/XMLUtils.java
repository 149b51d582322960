/*
 * Holds the DOM and XML helpers used by the WSDL code. They create empty documents and serialize
 * elements to strings, either pretty printed or compact. buildComplexPart builds a skeleton
 * message element from a schema complex type. Other helpers detect and strip "array" marker
 * comments, test for element children, and look for a cloned="true" ancestor. A static presentMap
 * is shared by all callers; entries are added through addToPresentMap and stay until
 * clearPresentMap is called.
 */
package privador.webservices;

import zendatra.common.Report;
import zendatra.common.ServiceException;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDGroup;
import oracle.xml.parser.schema.XSDNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Specific XML-related utilities */
public class XMLUtils
{

	/** Static hashmap of elements already present **/
	public static Map<String, Boolean> presentMap = new HashMap<String, Boolean>();

	/**
	 * get an empty XML document
	 *
	 * @return the document
	 * @throws ServiceException
	 */
	public static Document getXmlDocument()
		throws ServiceException
	{

		try
		{
			DocumentBuilder    builder  = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			return builder.newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new ServiceException(e, "csOBErrorCreatingXmlDocument");
		}

	}

	/**
	 * return a formatted string serialization of a DOM element
	 *
	 * @param elem
	 * @return the string
	 * @throws ServiceException
	 */
	public static String outputString(Element elem)
		throws ServiceException
	{
		// Indented output; getSchema in WSDLUtils uses this to serialize the schema element before
		// parsing it.
		return domToXml(elem, true);
	}

	/**
	 * output a XML element to a string as compact as possible
	 * @param elem
	 * @return
	 * @throws ServiceException
	 */
	public static String outputCompactString(Element elem)
		throws ServiceException
	{
		// Same serialization without indentation.
		return domToXml(elem, false);
  }

	/**
	 * output a XML element to a string
	 *
	 * @param elem
	 * @param format pretty print
	 * @return
	 * @throws ServiceException
	 */
	protected static String domToXml(Element elem, boolean format)
		throws ServiceException
	{
		String returnValue = null;
		try
		{
			// Use a Transformer for output
			DOMSource source = new DOMSource(elem);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			// The XML declaration is omitted so the result can be embedded in another document.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		  // Without INDENT the transformer writes no added whitespace, which is what gives the
		  // compact form.
		  if (format)
			  transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter output = new StringWriter();
			StreamResult result = new StreamResult(output);
			transformer.transform(source, result);
			returnValue = output.toString();
		}
		catch (TransformerConfigurationException e)
		{
			// Both configuration and transform failures become the same ServiceException.
			throw new ServiceException(e, "csOBErrorConvertingDomToXml");
		}
		catch (TransformerException e)
		{
			throw new ServiceException(e, "csOBErrorConvertingDomToXml");
		}
		return returnValue;
	}

	/**
	 * Add part elements to part stub element
	 *
	 * @param complexType
	 * @param partElem part stub element
	 * @param doc document tree
	 * @param schema XML schema
	 * @return part element with subelements
	 */
	public static Element buildComplexPart(XSDComplexType complexType, Element partElem, Document doc,
	  XMLSchema schema, String msgStyle, String nsPrefix, String traceSection)
	{
		Report.trace(traceSection, "buildComplexPart " + partElem, null);
		// Only direct members of the type's group are examined; nodes that are not element
		// declarations, such as nested groups, are skipped.
		XSDGroup group = complexType.getTypeGroup();
		if (null!=group)
		{
			Vector nodes = group.getNodeVector();
			Enumeration groupEnum = nodes.elements();
			while (groupEnum.hasMoreElements())
			{
				XSDNode item = (XSDNode)groupEnum.nextElement();
				// node type 3 is an element declaration
				if (item.getNodeType() == 3)
				{
					XSDElement element = (XSDElement)item;
					String elName = element.getName();
					// Every generated child, at every depth, gets the same prefix passed down by
					// the recursive calls.
					if (nsPrefix != null && nsPrefix.length() > 0)
						elName = nsPrefix + ':' + elName;
					Element    childElem = doc.createElement(elName);
					// Complex children are filled in recursively with their own child elements
					// before being attached.
					if (WSDLUtils.isComplexType(item))
					{
						XSDComplexType typeChild = (XSDComplexType)WSDLUtils.getElementTypeNode(item);
						childElem = buildComplexPart(typeChild, childElem, doc, schema, msgStyle, nsPrefix, traceSection);
					}
					else
					{
						// For rpc style, the type attribute is set to the element's name rather
						// than to its schema type.
						if (msgStyle.equalsIgnoreCase("rpc"))
							childElem.setAttribute("type", element.getName());
						// Simple leaves get an empty text node, so each leaf element has a child
						// node where its value goes.
						childElem.appendChild(doc.createTextNode(""));
          }
					partElem.appendChild(childElem);
				}
			}
		}
		// partElem is modified in place and returned, which lets recursive calls reuse the
		// returned element.
		return partElem;
  }

	/**
	 * Determines if the node contains a child that represents an array
	 * i.e. a comment of the form <!--array-->
	 *
	 * @param resultNode
	 * @return whether the message contains an array comment
	 */
	public static boolean isArrayNode(Node resultNode)
	{
		// Only direct children are checked, and the comment text must be exactly "array", ignoring
		// case; surrounding spaces prevent a match.
		Node node = resultNode.getFirstChild();
		while(node != null)
		{
			Node nextNode = node.getNextSibling();
			if(node.getNodeType() == Node.COMMENT_NODE && "array".equalsIgnoreCase(node.getTextContent()))
				return true;
			node = nextNode;
		}
		return false;
	}

	/**
	 * Removes the array comments from the children of the node.
	 *
	 * @param resultNode
	 */
	public static void removeArrayComment(Node resultNode)
	{
		Node node = resultNode.getFirstChild();
		while(node != null)
		{
			// The next sibling is saved before any removal, because a detached node no longer has
			// siblings and the loop would stop early.
			Node nextNode = node.getNextSibling();
			if(node.getNodeType() == Node.COMMENT_NODE && "array".equalsIgnoreCase(node.getTextContent()))
				removeNode(node);
			node = nextNode;
		}
	}

	/**
	 * Remove a node from a XML document.
	 *
	 * @param node the node to remove
	 */
	public static void removeNode(Node node)
	{
		// A node without a parent is left alone.
		Node parent = node.getParentNode();
		if (parent!=null)
			parent.removeChild(node);
	}

	/**
	 * Return whether a Node has real element child nodes (those that are of type Node.ELEMENT_NODE)
	 *
	 * @param node to check
	 */
	public static boolean hasChildElements(Node node)
	{
		NodeList childNodes = node.getChildNodes();
		for (int index=0; index < childNodes.getLength(); index++)
		{
			// Text, comment and other non-element children do not count.
			if (childNodes.item(index).getNodeType() == Element.ELEMENT_NODE)
				return true;
		}
		return false;
	}

	/**
	 * Return the value stored in the presentMap for a key
	 *
	 * @param key the key to look up
	 * @return the stored value, or null
	 */
	public static Boolean presentInMap(String key)
	{
		// Returns null for keys never added; added keys always map to true.
		return presentMap.get(key);
	}

	/**
	 * Add to the presentMap
	 *
	 * @param key String key to add with a hardcoded true value
	 *
	 */
	public static void addToPresentMap(String key)
	{
		// The map is static and shared, so entries added during one operation are seen by later
		// ones until clearPresentMap is called.
		presentMap.put(key,true);
		Report.trace("privador", "presentMap values " + presentMap, null);
	}

	/**
	 * Clear the presentMap
	 *
	 */
	public static void clearPresentMap()
	{
		presentMap.clear();
	}


	/**
	 * Return whether an ancestor element is marked as cloned
	 *
	 * @param node Node to check for
	 *
	 */
	public static boolean ancestorIsCloned(Node node)
	{
		boolean ancestorCloned = false;
		// Walk up the element ancestors looking for cloned="true"
		Node parent = node.getParentNode();
		// The node itself is not checked, only its ancestors; the walk stops at the first
		// non-element parent, such as the Document node.
		while(parent != null && (parent.getNodeType() == Element.ELEMENT_NODE))
		{
			// getAttribute returns an empty string for a missing attribute, so elements without
			// cloned are skipped without a null check.
			if(((Element)parent).getAttribute("cloned").equalsIgnoreCase("true"))
			{
				ancestorCloned = true;
				break;
			}
			parent = parent.getParentNode();
		}
		return ancestorCloned;
  }
  /**
   * Returns a fixed string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  { return "releaseInfo=dev,releaseRevision=$Rev: 120637 $"; }
}
