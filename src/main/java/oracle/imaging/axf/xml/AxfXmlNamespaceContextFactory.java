/*
 * The namespace context of the framework's XPath expressions over task payloads: a prefix (e.g.
 * solution) is bound to the namespace URI that the configuration's solution attributes of
 * AXF_XML_NAMESPACES give under that prefix; xml and xmlns keep their own.
 */
package oracle.imaging.axf.xml;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.beans.AxfSolutionAttributes;

public class AxfXmlNamespaceContextFactory
{
  private static final NamespaceContext context = new NamespaceContext()
  {
    public String getNamespaceURI(String prefix)
    {
      if (XMLConstants.XML_NS_PREFIX.equals(prefix))
      {
        return XMLConstants.XML_NS_URI;
      }
      if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix))
      {
        return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
      }
      AxfSolutionAttributes binding =
        AxfServiceLocator.getConfigurationService().queryAxfSolutionAttributesByNamespaceKeyName("AXF_XML_NAMESPACES", prefix);
      return binding == null ? XMLConstants.NULL_NS_URI : binding.getParameterValue();
    }

    public String getPrefix(String namespaceURI)
    {
      return null;
    }

    public Iterator<String> getPrefixes(String namespaceURI)
    {
      return Collections.emptyIterator();
    }
  };

  public static NamespaceContext getAxfNamespaceContext()
  {
    return context;
  }
}
