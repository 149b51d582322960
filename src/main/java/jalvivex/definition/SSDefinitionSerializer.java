/*
 * Builds region and element definitions from their XML documents, loaded by doc name through
 * SSWebsiteObjectCache. A regionDefinition or elementDefinition root holds property elements
 * (name, value), complexProperty elements (name) whose property children form one JSON object, and
 * element children, each an element definition in the same form. An element with a docname
 * attribute is external: with m_bResolveExternalElements its definition is loaded from that
 * document and its name is kept.
 */
package jalvivex.definition;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.server.Service;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jalvivex.SSDOMHierarchyWalker;
import jalvivex.cache.SSDomToWebsiteObjectConverter;
import jalvivex.cache.SSWebsiteObjectCache;

public class SSDefinitionSerializer
{
  /**
   * When true, an element with a docname attribute is loaded from that document; when false, its
   * own children are parsed in place.
   */
  public boolean m_bResolveExternalElements = true;
  public boolean m_bEvaluateDefinition = false;

  protected Service m_service = null;

  public SSDefinitionSerializer(Service service)
  {
    m_service = service;
  }

  public SSRegionDefinition loadRegionDefinition(final String dDocName, boolean bUseCache)
    throws ServiceException
  {
    // The anonymous converter builds the definition from the parsed document, and the result is
    // cast, so the converter and the cast must name the same class. dDocName is final because the
    // anonymous class uses it.
    return (SSRegionDefinition) SSWebsiteObjectCache.loadWebsiteObject(m_service, dDocName, bUseCache,
      "Region Definition", new SSDomToWebsiteObjectConverter() {
        public Object convertFromDocument(Document doc) throws ServiceException {
          SSRegionDefinition def = new SSRegionDefinition();
          // The root is the document's first child element; when there is none, fillDefinition
          // throws.
          fillDefinition(def, dDocName, SSDOMHierarchyWalker.getFirstChildElement(doc));
          return def;
        }
      });
  }

  /** A region definition checked in before definitions were cached: read fresh each time. */
  public SSRegionDefinition loadLegacyRegionDefinition(String dDocName) throws ServiceException
  {
    // Always passes false for bUseCache.
    return loadRegionDefinition(dDocName, false);
  }

  public SSElementDefinition loadElementDefinition(final String dDocName, boolean bUseCache)
    throws ServiceException
  {
    return (SSElementDefinition) SSWebsiteObjectCache.loadWebsiteObject(m_service, dDocName, bUseCache,
      "Element Definition", new SSDomToWebsiteObjectConverter() {
        public Object convertFromDocument(Document doc) throws ServiceException {
          SSElementDefinition def = new SSElementDefinition();
          fillDefinition(def, dDocName, SSDOMHierarchyWalker.getFirstChildElement(doc));
          return def;
        }
      });
  }

  protected void fillDefinition(SSElementDefinition def, String dDocName, Element root)
    throws ServiceException
  {
    if (root == null)
    {
      throw new ServiceException(LocaleUtils.encodeMessage("csSSUnknownSchemaElementType", null));
    }
    def.m_strDocName = dDocName;
    // DOM getAttribute returns "" for an absent attribute, so the length checks below copy name
    // and type into the properties only when they are present and non-empty.
    def.m_strName = root.getAttribute("name");
    def.m_strType = root.getAttribute("type");
    if (def.m_strName.length() > 0)
    {
      def.setPropertyValue("name", def.m_strName);
    }
    if (def.m_strType.length() > 0)
    {
      def.setPropertyValue("type", def.m_strType);
    }
    // Only element children count, so text, whitespace and comments are skipped; any element other
    // than the three known names makes the whole load fail.
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
      {
        continue;
      }
      Element el = (Element) n;
      String elName = el.getNodeName();
      if (elName.equals("property"))
      {
        // A property without a value attribute stores "".
        def.setPropertyValue(el.getAttribute("name"), el.getAttribute("value"));
      }
      else if (elName.equals("complexProperty"))
      {
        JSONObject complex = new JSONObject();
        for (Node p = el.getFirstChild(); p != null; p = p.getNextSibling())
        {
          // Inside a complexProperty, children other than property are ignored rather than
          // rejected; for a repeated name, JSONObject.put keeps the last value.
          if (p instanceof Element && p.getNodeName().equals("property"))
          {
            complex.put(((Element) p).getAttribute("name"), ((Element) p).getAttribute("value"));
          }
        }
        def.setPropertyValue(el.getAttribute("name"), complex);
      }
      else if (elName.equals("element"))
      {
        // Inline sub-elements recurse through loadSubElement and fillDefinition, so nesting goes
        // as deep as the document does.
        def.addSubElement(loadSubElement(el));
      }
      else
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csSSUnknownSchemaElementType", null));
      }
    }
  }

  protected SSElementDefinition loadSubElement(Element el) throws ServiceException
  {
    String docName = el.getAttribute("docname");
    SSElementDefinition sub;
    if (docName.length() > 0 && m_bResolveExternalElements)
    {
      // Referenced element definitions always use the cache, whatever the caller passed for
      // bUseCache.
      sub = loadElementDefinition(docName, true);
      if (sub == null)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csSSUnableToLoadElementDefinition", null, docName));
      }
      // Only m_strName takes the referencing element's name ("" when absent); the "name" property
      // set from the loaded document stays as it was.
      sub.m_strName = el.getAttribute("name");
    }
    else
    {
      sub = new SSElementDefinition();
      fillDefinition(sub, null, el);
      // When a docname exists but resolving is off, the element's own children are parsed in
      // place, and the docname is still recorded.
      sub.m_strDocName = (docName.length() > 0) ? docName : null;
    }
    // Marks the element external whenever it has a docname, whether or not it was resolved.
    sub.m_isExternal = docName.length() > 0;
    return sub;
  }
}
