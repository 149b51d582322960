/*
 * Builds an in-memory tree of SSNavigationNode objects from the sitenavigation.xml file in a
 * site's weblayout directory. init parses the file, makes each top-level site element the root
 * node, and AddChildNodes walks nested section elements recursively, adding each to its parent.
 * Every href gets the request URL put in front of it. Sections marked contributor-only are dropped
 * with their subtrees unless the caller is a contributor. The parsed Document and the root are
 * kept for the getters, and both stay null until init sets them.
 */
package jalvivex;

import java.io.FileInputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SSNavigationBean implements Serializable
{
   /**
    * Stays null when the XML can't be loaded or has no site element; with no site id it is a
    * placeholder root.
    */
   private SSNavigationNode m_rootNode;
   private Document m_document;

   public SSNavigationBean()
   {
      m_rootNode = null;
      m_document = null;
   }

   public SSNavigationNode getRootNode()
   {
      return m_rootNode;
   }

   public Document getDocument()
   {
      return m_document;
   }

   /*
    * Load the navigation of the site and build the node tree from it
    */
   public void init(String siteId, String requestURL, String contributor)
   {
      // Null arguments become empty strings, so the href joins and the contributor compare below
      // never work on null.
      if( requestURL == null )
         requestURL = "";
      if( contributor == null )
         contributor = "";

      if( requestURL == null )
         requestURL = "";
      if( contributor == null )
         contributor = "";

      // Without a site id, a bare root with id "1" is made, nothing is parsed and the document
      // stays null.
      if( siteId == null || siteId.equals("") )
      {
         //if we don't have a siteId, create a root node.
         m_rootNode = new SSNavigationNode("1", "", "", null, null);
         return;
      }

      String dir = SSCommon.getSiteWeblayoutDir(siteId);
      m_document = loadXml(dir + "sitenavigation.xml");

      // A failed or empty parse returns without setting the root.
      if( m_document == null || !m_document.hasChildNodes() )
         return;

      NodeList nl = m_document.getChildNodes();
      // Only the document's direct children are scanned; if there are several site elements, each
      // one replaces the root and the last one wins.
      for( int i=0; i<nl.getLength(); i++ )
      {
         Node node = nl.item(i);
         if( node.getNodeType() == Node.ELEMENT_NODE )
         {
            String nodeName = node.getNodeName();
            if( nodeName.equals("site") )
            {
               String id = "";
               String label = "";
               String href = "";

               NamedNodeMap attributes = node.getAttributes();
               if( attributes != null )
               {
                  Node attr = null;
                  attr = attributes.getNamedItem("id");
                  if( attr != null )
                     id = attr.getNodeValue();

                  attr = attributes.getNamedItem("label");
                  if( attr != null )
                     label = attr.getNodeValue();

                  attr = attributes.getNamedItem("href");
                  // The request URL is put in front of the attribute value with no separator, so
                  // "/base/" and "a.htm" give "/base/a.htm".
                  if( attr != null )
                     href = requestURL + attr.getNodeValue();
               }

               // The raw attribute map is passed to the node along with the parsed values.
               m_rootNode = new SSNavigationNode(id, label, href, null, attributes);

               AddChildNodes(m_rootNode, node, requestURL, contributor);
            }
         }
      }
   }

   /*
    * Add the nodes under the sectionParent
    */
   private void AddChildNodes(SSNavigationNode parentNode, Node sectionParent, String requestURL, String contributor)
   {
      // Each section found here is added to the parent's node and then searched for its own child
      // sections.
      if( sectionParent.hasChildNodes() )
      {
         NodeList nl = sectionParent.getChildNodes();

         for( int i=0; i<nl.getLength(); i++ )
         {
            Node node = nl.item(i);
            if( node.getNodeType() == Node.ELEMENT_NODE )
            {
               String nodeName = node.getNodeName();
               // Only section elements become nodes; any other element, and everything under it,
               // is ignored.
               if( nodeName.equals("section") )
               {
                  String id = "";
                  String label = "";
                  String href = "";
                  String forContributor = "";

                  NamedNodeMap attributes = node.getAttributes();
                  if( attributes != null )
                  {
                     Node attr = null;
                     attr = attributes.getNamedItem("id");
                     if( attr != null )
                        id = attr.getNodeValue();

                     attr = attributes.getNamedItem("label");
                     if( attr != null )
                        label = attr.getNodeValue();

                     attr = attributes.getNamedItem("href");
                     if( attr != null )
                        href = requestURL + attr.getNodeValue();

                     attr = attributes.getNamedItem("contributorOnly");
                     if( attr != null )
                        forContributor = attr.getNodeValue();
                  }

                  // A section is kept unless contributorOnly is "true" in any case and the caller
                  // is not a contributor. For example, contributorOnly="TRUE" with contributor
                  // "false" drops that section and all its children.
                  if( !forContributor.equalsIgnoreCase("true") || contributor.equalsIgnoreCase("true") )
                  {
                     SSNavigationNode childNode = parentNode.AddNode(id, label, href, attributes);

                     AddChildNodes(childNode, node, requestURL, contributor);
                  }
               }
            }
         }
      }
   }

	/**
	 * Returns the parsed document, or null after printing a message for any failure, such as a
	 * missing file or bad XML.
	 */
	private Document loadXml(String location)
	{
		Document xmlDoc = null;
		// try-with-resources closes the file stream whether the parse succeeds or fails.
		try (FileInputStream xmlStream = new FileInputStream (location))
		{
			InputSource xmlInputFile = new InputSource (xmlStream);

			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setNamespaceAware(true);
			// The factory and the builder are set up through SSCommon before parsing, and the
			// namespace-aware setting comes first.
			SSCommon.hardenXmlFactory(builderFactory);
	
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			SSCommon.setEmptyXmlEntityResolver(builder);
			xmlDoc = builder.parse(xmlInputFile);
		}
		catch (Exception e)
		{
			System.out.println("SSNavigationBean: Failed to load XML file (" + location + "). " + e.getMessage());
		}
		return xmlDoc;
	}
}
