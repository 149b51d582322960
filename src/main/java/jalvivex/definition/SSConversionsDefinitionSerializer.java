/*
 * Builds an SSConversionsDefinition from an XML document. loadDefinition hands the document name
 * to SSWebsiteObjectCache together with a converter, and the converter walks the parsed DOM with
 * SSDOMHierarchyWalker. The walker calls DomToConversionsDefinitionCallback for each element. The
 * callback turns every conversion element into a validated SSConversionRule and adds it to one
 * definition object.
 */
package jalvivex.definition;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.server.Service;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import jalvivex.SSDOMHierarchyWalker;
import jalvivex.SSHierarchyServiceHandler;
import jalvivex.cache.SSDomToWebsiteObjectConverter;
import jalvivex.cache.SSWebsiteObjectCache;

public class SSConversionsDefinitionSerializer
{
  public boolean m_bResolveExternalElements = true;
  public boolean m_bEvaluateDefinition      = false;

  protected Service m_service = null;

  public SSConversionsDefinitionSerializer(Service s)
  {
    m_service = s;

  }
  
  /**
   * bUseCache is passed straight to the cache loader; the anonymous converter runs on the parsed
   * Document whenever a definition must be built, and the cast assumes the loader returns what the
   * converter produced.
   */
  public SSConversionsDefinition loadDefinition(final String strSchemaDoc, boolean bUseCache)
    throws ServiceException
  {
    SSConversionsDefinition cd = (SSConversionsDefinition) 
      SSWebsiteObjectCache.loadWebsiteObject(m_service, strSchemaDoc, 
                                             bUseCache, "Conversions Definition", new SSDomToWebsiteObjectConverter() {
      public Object convertFromDocument(Document doc) throws ServiceException {
        return constructConversionsDefinitionFromDom(strSchemaDoc, doc);
      }
    });
    return cd;
  }

  
  protected SSConversionsDefinition constructConversionsDefinitionFromDom(String strSchemaDoc, Document doc) 
    throws ServiceException
  {
    SSConversionsDefinition cd = null;
    
    try
    {
      DomToConversionsDefinitionCallback dtodcb = new DomToConversionsDefinitionCallback();
      SSDOMHierarchyWalker w = new SSDOMHierarchyWalker(dtodcb);
      // The walk starts at the document's first child element, the root; each walk gets a fresh
      // callback because the callback accumulates rules into its own definition.
      w.walk(SSDOMHierarchyWalker.getFirstChildElement(doc));
      cd = dtodcb.getConversionsDefinition();
     }
    catch (Exception e)
    {
      throw new ServiceException(e);
    }
    
    return cd;
  }


  /*
  * the DomToObject callback that is used to populate the definition
  */
  public class DomToConversionsDefinitionCallback implements SSHierarchyServiceHandler.HierarchyWalkerCallback
  {
    /**
     * Receives every rule added during one walk; getConversionsDefinition returns this same
     * object.
     */
    SSConversionsDefinition m_conversionsDefinition = new SSConversionsDefinition();
    Stack m_domStack = new Stack();

    public int callback(Node node, String nodePath, int nAction, int nDepth)
      throws ServiceException
    {
      try
      {
        // Assumes the walker passes only element nodes; any other node makes the cast fail, which
        // is rethrown as a ServiceException.
        Element el = (Element) node;

        m_domStack.push(el);

        String elName = el.getNodeName();
        // The root element adds nothing, a conversion element adds one rule, and any other element
        // name aborts the whole load.
        if (elName.equals("conversionsDefinition"))
        {
          // nothing to do here.
        }
        else if (elName.equals("conversion"))
        {
          addConversion(el);
        }
        else
        {
          String strErr = LocaleUtils.encodeMessage("csSSUnknownSchemaElementType", null);
          throw new ServiceException(strErr);
        }

      }
      catch (Exception e)
      {
        throw new ServiceException(e);
      }

      return 0;
    }

    public int finishLevel(int nLevel)
      throws ServiceException
    {
      return 0;
    }

    public void finish()
    {
    }
    
    public SSConversionsDefinition getConversionsDefinition()
    {
      return m_conversionsDefinition;
    }
    
    /**
     * DOM getAttribute returns an empty string for an absent attribute, so missing values arrive
     * empty rather than null; for example, a full conversion without a template fails validation
     * in the constructor.
     */
    public void addConversion(Element el)
      throws ServiceException
    {
      String name        = el.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_NAME);
      String type        = el.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_TYPE);
      String template    = el.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_TEMPLATE);
      String layout      = el.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_LAYOUT);
      String ruleName    = el.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_RULE);
      String command     = el.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_COMMAND);
      String key         = el.getAttribute(SSConversionRule.CONVERSION_ATTRIBUTE_KEY);
       
      SSConversionRule rule = new SSConversionRule(name, type, template, layout, ruleName, command, key);
      
      m_conversionsDefinition.addConversion(rule);
    }
  }
}
