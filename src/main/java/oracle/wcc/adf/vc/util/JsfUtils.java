package oracle.wcc.adf.vc.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.event.FacesEvent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.context.AdfFacesContext;

/**
 * Faces helpers of the web views: EL expressions resolved and set in the current faces context,
 * components found by id, popups closed and refreshed, faces messages for a component from a
 * resource bundle, scripts for the browser, and the browser's platform from its user agent.
 */
public final class JsfUtils
{
  /** Request-scope key of the scripts queued for the browser, in the order given. */
  public static final String SCRIPTS_KEY = "oracle.wcc.adf.vc.scripts";

  private JsfUtils()
  {
  }

  public static Object resolveExpression(String expression)
  {
    final FacesContext fc = FacesContext.getCurrentInstance();
    final ELContext el = fc.getELContext();
    return ExpressionFactory.newInstance().createValueExpression(el, expression, Object.class).getValue(el);
  }

  public static void setExpressionValue(String expression, Object value)
  {
    final FacesContext fc = FacesContext.getCurrentInstance();
    final ELContext el = fc.getELContext();
    ExpressionFactory.newInstance().createValueExpression(el, expression, Object.class).setValue(el, value);
  }

  public static Object resolveMethodExpression(String expression, Class returnType, Class[] argTypes, Object[] args)
  {
    final FacesContext fc = FacesContext.getCurrentInstance();
    final ELContext el = fc.getELContext();
    return ExpressionFactory.newInstance().createMethodExpression(el, expression, returnType, argTypes).invoke(el, args);
  }

  /** The component of the given id among the parent and its descendants, or null. */
  public static UIComponent findComponentViaParent(UIComponent parent, String id)
  {
    return findComponentViaParent(parent, id, false);
  }

  /**
   * The component of the given id among the parent and its descendants; with searchUp, the
   * parent's ancestors are searched in turn when the parent's own tree lacks it.
   */
  public static UIComponent findComponentViaParent(UIComponent parent, String id, boolean searchUp)
  {
    for (UIComponent base = parent; base != null; base = searchUp ? base.getParent() : null)
    {
      final UIComponent found = findComponent(base, id);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  public static UIComponent findComponentFromTop(String id)
  {
    final UIViewRoot root = FacesContext.getCurrentInstance().getViewRoot();
    return (root == null) ? null : findComponent(root, id);
  }

  private static UIComponent findComponent(UIComponent base, String id)
  {
    if (base == null)
    {
      return null;
    }
    // a relative id "container:id" names a component inside the naming container of that id
    final int colon = id.indexOf(':');
    if (colon > 0)
    {
      return findComponent(findComponent(base, id.substring(0, colon)), id.substring(colon + 1));
    }
    if (id.equals(base.getId()))
    {
      return base;
    }
    final Iterator<UIComponent> children = base.getFacetsAndChildren();
    while (children.hasNext())
    {
      final UIComponent found = findComponent(children.next(), id);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }

  /** Queues a script to run in the browser once the response is rendered. */
  @SuppressWarnings("unchecked")
  public static void invokeJavaScript(String script)
  {
    final java.util.Map<String, Object> requestMap = FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
    List<String> scripts = (List<String>) requestMap.get(SCRIPTS_KEY);
    if (scripts == null)
    {
      scripts = new ArrayList<String>();
      requestMap.put(SCRIPTS_KEY, scripts);
    }
    scripts.add(script);
  }

  private static RichPopup findPopup(UIComponent component)
  {
    for (UIComponent c = component; c != null; c = c.getParent())
    {
      if (c instanceof RichPopup)
      {
        return (RichPopup) c;
      }
    }
    return null;
  }

  /** Hides the popup that holds the event's component. */
  public static void closePopup(FacesEvent event)
  {
    final RichPopup popup = findPopup(event.getComponent());
    if (popup != null)
    {
      popup.hide();
    }
  }

  /** Hides the popup of the given id found from the component. */
  public static void findAndClosePopup(UIComponent component, String popupId)
  {
    final UIComponent popup = findComponentViaParent(component, popupId, true);
    if (popup instanceof RichPopup)
    {
      ((RichPopup) popup).hide();
    }
  }

  /** Has the popup that holds the event's component rendered again. */
  public static void refreshPopup(FacesEvent event)
  {
    final RichPopup popup = findPopup(event.getComponent());
    final AdfFacesContext afc = AdfFacesContext.getCurrentInstance();
    if (popup != null && afc != null)
    {
      afc.addPartialTarget(popup);
    }
  }

  public static void navigateToView(String outcome)
  {
    final FacesContext fc = FacesContext.getCurrentInstance();
    fc.getApplication().getNavigationHandler().handleNavigation(fc, null, outcome);
  }

  private static String format(Class bundle, String key, Object... args)
  {
    final FacesContext fc = FacesContext.getCurrentInstance();
    final Locale locale = (fc.getViewRoot() != null) ? fc.getViewRoot().getLocale() : Locale.getDefault();
    final String pattern = ResourceBundle.getBundle(bundle.getName(), locale).getString(key);
    return (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
  }

  private static FacesMessage addMessage(String clientId, FacesMessage.Severity severity, String summary, String detail)
  {
    final FacesMessage message = new FacesMessage(severity, summary, detail);
    FacesContext.getCurrentInstance().addMessage(clientId, message);
    return message;
  }

  public static void addFacesErrorMessageForComponent(String clientId, String summary, String detail)
  {
    addMessage(clientId, FacesMessage.SEVERITY_ERROR, (summary == null) ? detail : summary, detail);
  }

  public static FacesMessage addFacesErrorMessageForComponent(String clientId, Class bundle, String key, Object... args)
  {
    final String message = format(bundle, key, args);
    return addMessage(clientId, FacesMessage.SEVERITY_ERROR, message, message);
  }

  public static void addFacesInformationMessageForComponent(String clientId, String summary, String detail)
  {
    addMessage(clientId, FacesMessage.SEVERITY_INFO, (summary == null) ? detail : summary, detail);
  }

  public static void addFacesSuccessMessageForComponent(String clientId, Class bundle, String key, Object... args)
  {
    final String message = format(bundle, key, args);
    addMessage(clientId, FacesMessage.SEVERITY_INFO, message, message);
  }

  private static String userAgent()
  {
    final String agent = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().get("User-Agent");
    return (agent == null) ? "" : agent;
  }

  public static boolean isWindowsPlatform()
  {
    return userAgent().contains("Windows");
  }

  public static boolean isSafariAgentOnWindows()
  {
    final String agent = userAgent();
    return agent.contains("Windows") && agent.contains("Safari") && !agent.contains("Chrome");
  }

  public static boolean isIosPlatform()
  {
    final String agent = userAgent();
    return agent.contains("iPad") || agent.contains("iPhone") || agent.contains("iPod");
  }

  /** Browsers that read local files in script: all but Internet Explorer before version 10. */
  public static boolean isHTML5FileReaderSupported()
  {
    final String agent = userAgent();
    return !(agent.contains("MSIE 6") || agent.contains("MSIE 7") || agent.contains("MSIE 8") || agent.contains("MSIE 9"));
  }
}
