/* Stand-in of the application framework (ADF): the bindings of the session (the EL name data): a
 * binding container for each page definition that imaging-ws/WEB-INF/DataBindings.cpx declares, its
 * iterators over the session's data controls (beans made at first use); the current bindings entry
 * is the container of the page the request renders. */
package oracle.adf.model;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adf.model.binding.DCBindingContainer;
import oracle.adf.model.binding.DCIteratorBinding;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BindingContext extends AbstractMap<String, Object>
{
  private final Map<String, Object> containers = new HashMap<String, Object>();
  private final Map<String, Object> dataControls = new HashMap<String, Object>();
  private String currentPage;

  /** The bindings of the faces request's session (without one, bindings of no page). */
  public static BindingContext getCurrent()
  {
    FacesContext faces = FacesContext.getCurrentInstance();
    return faces == null ? new BindingContext()
                         : (BindingContext) faces.getExternalContext().getSessionMap().computeIfAbsent("data", k -> new BindingContext());
  }

  public Object getCurrentBindingsEntry()
  {
    Object bindings = currentPage == null ? null : get(currentPage);
    return bindings == null ? new DCBindingContainer() : bindings;
  }

  /** Names the page definition of the page the request renders. */
  public void setCurrentPage(String pageDefinition)
  {
    currentPage = pageDefinition;
  }

  @Override
  public synchronized Object get(Object pageDefinition)
  {
    if (!containers.containsKey(pageDefinition))
    {
      containers.put((String) pageDefinition, load((String) pageDefinition));
    }
    return containers.get(pageDefinition);
  }

  private DCBindingContainer load(String pageDefinition)
  {
    try
    {
      NodeList pages = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(BindingContext.class.getResourceAsStream("/imaging-ws/WEB-INF/DataBindings.cpx")).getElementsByTagName("page");
      for (int i = 0; i < pages.getLength(); i++)
      {
        Element page = (Element) pages.item(i);
        if (page.getAttribute("id").equals(pageDefinition))
        {
          DCBindingContainer container = new DCBindingContainer();
          NodeList iterators = page.getElementsByTagName("iterator");
          for (int j = 0; j < iterators.getLength(); j++)
          {
            final String dataControl = ((Element) iterators.item(j)).getAttribute("DataControl");
            container.put(((Element) iterators.item(j)).getAttribute("id"), new DCIteratorBinding()
            {
              public Object getDataProvider()
              {
                synchronized (dataControls)
                {
                  try
                  {
                    if (!dataControls.containsKey(dataControl))
                    {
                      dataControls.put(dataControl, Class.forName(dataControl).getDeclaredConstructor().newInstance());
                    }
                    return dataControls.get(dataControl);
                  }
                  catch (ReflectiveOperationException e)
                  {
                    throw new IllegalStateException(e);
                  }
                }
              }
            });
          }
          return container;
        }
      }
      return null;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Set<Entry<String, Object>> entrySet()
  {
    return containers.entrySet();
  }
}
