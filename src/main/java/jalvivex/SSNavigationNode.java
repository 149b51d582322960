/*
 * One section of a site's navigation tree as SSNavigationBean builds it: its id, label, link,
 * the section's XML attributes, its parent and its child sections in order.
 */
package jalvivex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;

public class SSNavigationNode implements Serializable
{
   String m_id;
   String m_label;
   String m_href;
   SSNavigationNode m_parent;
   transient NamedNodeMap m_attributes;
   List<SSNavigationNode> m_children = new ArrayList<SSNavigationNode>();

   public SSNavigationNode(String id, String label, String href, SSNavigationNode parent, NamedNodeMap attributes)
   {
      m_id = id;
      m_label = label;
      m_href = href;
      m_parent = parent;
      m_attributes = attributes;
   }

   public SSNavigationNode AddNode(String id, String label, String href, NamedNodeMap attributes)
   {
      SSNavigationNode child = new SSNavigationNode(id, label, href, this, attributes);
      m_children.add(child);
      return child;
   }
}
