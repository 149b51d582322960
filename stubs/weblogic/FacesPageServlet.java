/*
 * Stand-in of the application server's faces container for the pages of a web application (the
 * application extension framework's /imaging/faces/*, the web views' /wcc/faces/*): the managed beans
 * are those its WEB-INF/faces-config.xml declares (request, view, page flow or session scope); a page
 * (NAME.jspx of the application's root) is a list of EL expressions,
 * each <action> evaluated and each <out> evaluated and written as "label: value" lines (a
 * <download label method="#{..}"> the file its download method writes, as text), in the faces
 * context of the request (its parameters are param, the HTTP session keeps the session beans and the
 * view and page flow scopes, requestScope and sessionScope name the request's and session's maps,
 * BigDecimal is imported; data is the session's bindings, and the page's pageDef names its
 * binding container). A
 * <command id=".." actionListener="#{..}"> with its <attribute name value> children is the page's
 * menu item: when the request's parameter command names it, its listener gets its action event
 * (or, for action="#{..}", the action method runs); popupFetchListener, popupCanceledListener,
 * dialogListener and clientListener (clientEvent="TYPE") get the framework's events of that
 * component (a popup for the popup's listeners), which EL names source while its listener runs.
 * A script the page queues for the browser (a popup shown) is written as a "script: .." line.
 * A <component id class binding="#{..}"> is one of the page's components (nested as the page nests
 * them; inside a <command>, under its menu item), its binding set to it.
 */
package weblogic;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.StandardELContext;
import javax.faces.application.Application;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FacesPageServlet extends HttpServlet
{
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    InputStream page = getServletContext().getResourceAsStream(request.getPathInfo());
    if (page == null)
    {
      response.sendError(404);
      return;
    }
    response.setContentType("text/plain;charset=UTF-8");
    PrintWriter out = response.getWriter();
    Context context = new Context(request, response);
    try
    {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(page).getDocumentElement();
      oracle.adf.model.BindingContext.getCurrent().setCurrentPage(root.hasAttribute("pageDef") ? root.getAttribute("pageDef") : null);
      NodeList nodes = root.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
      {
        if (nodes.item(i) instanceof Element)
        {
          Element node = (Element) nodes.item(i);
          Object value = node.hasAttribute("value") ? context.evaluate(node.getAttribute("value")) : null;
          if (node.getTagName().equals("out"))
          {
            out.println(node.getAttribute("label") + ": " + value);
          }
          else if (node.getTagName().equals("download"))
          {
            // a file download's method (FacesContext, OutputStream) writes the file, shown as text
            java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
            ExpressionFactory.newInstance().createMethodExpression(context.el, node.getAttribute("method"), null,
              new Class<?>[] { FacesContext.class, java.io.OutputStream.class }).invoke(context.el, new Object[] { context, file });
            out.println(node.getAttribute("label") + ": " + file.toString("UTF-8"));
          }
          else if (node.getTagName().equals("component"))
          {
            addComponent(context, context.getViewRoot(), node);
          }
          else if (node.getTagName().equals("command") && node.getAttribute("id").equals(request.getParameter("command")))
          {
            // a popup's listeners get the popup as their event's source, other listeners the menu item
            javax.faces.component.UIComponent item = node.hasAttribute("popupFetchListener") || node.hasAttribute("popupCanceledListener")
              ? new oracle.adf.view.rich.component.rich.RichPopup() : new javax.faces.component.UICommand();
            item.setId(node.getAttribute("id"));
            // the page is not rendered, so the component has no renderer (its client id is its id)
            item.setRendererType(null);
            context.source = item;
            NodeList components = node.getChildNodes();
            for (int c = 0; c < components.getLength(); c++)
            {
              if (components.item(c) instanceof Element && ((Element) components.item(c)).getTagName().equals("component"))
              {
                addComponent(context, item, (Element) components.item(c));
              }
            }
            NodeList attributes = node.getElementsByTagName("attribute");
            for (int a = 0; a < attributes.getLength(); a++)
            {
              Element attribute = (Element) attributes.item(a);
              item.getAttributes().put(attribute.getAttribute("name"), context.evaluate(attribute.getAttribute("value")));
            }
            if (node.hasAttribute("action"))
            {
              ExpressionFactory.newInstance().createMethodExpression(context.el, node.getAttribute("action"), null,
                new Class<?>[0]).invoke(context.el, new Object[0]);
            }
            else if (!node.hasAttribute("actionListener"))
            {
              // the framework's events: a popup fetched or cancelled, a dialog closed (its outcome the
              // attribute outcome, else ok), the browser's client event (type clientEvent, the attributes
              // its parameters)
              String listener = node.hasAttribute("popupFetchListener") ? "popupFetchListener"
                : node.hasAttribute("popupCanceledListener") ? "popupCanceledListener"
                : node.hasAttribute("dialogListener") ? "dialogListener" : "clientListener";
              javax.faces.event.FacesEvent event = listener.equals("popupFetchListener")
                ? new oracle.adf.view.rich.event.PopupFetchEvent(item)
                : listener.equals("popupCanceledListener") ? new oracle.adf.view.rich.event.PopupCanceledEvent(item)
                : listener.equals("dialogListener") ? new oracle.adf.view.rich.event.DialogEvent(item,
                  oracle.adf.view.rich.event.DialogEvent.Outcome.valueOf(String.valueOf(item.getAttributes().getOrDefault("outcome", "ok"))))
                : new oracle.adf.view.rich.render.ClientEvent(item, node.getAttribute("clientEvent"), item.getAttributes());
              ExpressionFactory.newInstance().createMethodExpression(context.el, node.getAttribute(listener), null,
                new Class<?>[] { event.getClass() }).invoke(context.el, new Object[] { event });
            }
            else
            {
              ExpressionFactory.newInstance().createMethodExpression(context.el, node.getAttribute("actionListener"), null,
                new Class<?>[] { javax.faces.event.ActionEvent.class }).invoke(context.el, new Object[] { new javax.faces.event.ActionEvent(item) });
            }
          }
        }
      }
      for (FacesMessage message : context.messages)
      {
        out.println("message: " + message.getSeverity() + " " + message.getSummary());
      }
      for (String script : context.scripts)
      {
        out.println("script: " + script);
      }
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
    finally
    {
      context.release();
    }
  }

  /** The page's component of the element (its nested components under it) under the parent, its binding set to it. */
  private static void addComponent(Context context, javax.faces.component.UIComponent parent, Element node) throws Exception
  {
    javax.faces.component.UIComponent component = (javax.faces.component.UIComponent) Class.forName(node.getAttribute("class"))
      .getDeclaredConstructor().newInstance();
    component.setId(node.getAttribute("id"));
    component.setRendererType(null);
    parent.getChildren().add(component);
    if (node.hasAttribute("binding"))
    {
      ExpressionFactory.newInstance().createValueExpression(context.el, node.getAttribute("binding"), Object.class).setValue(context.el, component);
    }
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      if (children.item(i) instanceof Element && ((Element) children.item(i)).getTagName().equals("component"))
      {
        addComponent(context, component, (Element) children.item(i));
      }
    }
  }

  /** The managed beans of the application's faces-config.xml: name to class and scope. */
  static Map<String, String[]> declaredBeans(javax.servlet.ServletContext application) throws Exception
  {
    Map<String, String[]> beans = new HashMap<String, String[]>();
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(application.getResourceAsStream("/WEB-INF/faces-config.xml")).getElementsByTagName("managed-bean");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Element bean = (Element) nodes.item(i);
      beans.put(text(bean, "managed-bean-name"), new String[] { text(bean, "managed-bean-class"), text(bean, "managed-bean-scope") });
    }
    return beans;
  }

  private static String text(Element element, String tag)
  {
    return element.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  /** The faces context of one request. */
  public static class Context extends FacesContext
  {
    final List<FacesMessage> messages = new ArrayList<FacesMessage>();
    /** The scripts queued for the browser through the render kit's service. */
    final List<String> scripts = new ArrayList<String>();
    /** The component whose event runs (EL name source). */
    javax.faces.component.UIComponent source;
    private final External external;
    private final StandardELContext el;

    public Context(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
      external = new External(request, response);
      el = new StandardELContext(ExpressionFactory.newInstance());
      el.addELResolver(new BeanResolver(this));
      el.getImportHandler().importClass("java.math.BigDecimal");
      setCurrentInstance(this);
    }

    public Object evaluate(String expression)
    {
      return ExpressionFactory.newInstance().createValueExpression(el, expression, Object.class).getValue(el);
    }

    @Override
    public ELContext getELContext()
    {
      return el;
    }

    @Override
    public ExternalContext getExternalContext()
    {
      return external;
    }

    @Override
    public void addMessage(String clientId, FacesMessage message)
    {
      messages.add(message);
    }

    @Override
    public Iterator<FacesMessage> getMessages()
    {
      return messages.iterator();
    }

    @Override
    public void release()
    {
      setCurrentInstance(null);
    }

    /** The application's part the pages use: the EL expression factory, and a view handler making
     * a page's view (its id the page's path). */
    @Override
    public Application getApplication()
    {
      return new javax.faces.application.ApplicationWrapper(null)
      {
        @Override public ExpressionFactory getExpressionFactory() { return ExpressionFactory.newInstance(); }
        /** A component added to the page's view: no listener of the view's events here. */
        @Override public void publishEvent(FacesContext context, Class<? extends javax.faces.event.SystemEvent> event, Object source) { }
        @Override
        public javax.faces.application.ViewHandler getViewHandler()
        {
          return new javax.faces.application.ViewHandlerWrapper(null)
          {
            @Override public UIViewRoot createView(FacesContext context, String viewId) { return view(viewId); }
          };
        }
      };
    }

    private UIViewRoot view(String viewId)
    {
      UIViewRoot root = new UIViewRoot();
      root.setViewId(viewId);
      root.setLocale(external.getRequestLocale());
      return root;
    }
    @Override public Iterator<String> getClientIdsWithMessages() { throw new UnsupportedOperationException(); }
    @Override public FacesMessage.Severity getMaximumSeverity() { throw new UnsupportedOperationException(); }
    @Override public Iterator<FacesMessage> getMessages(String clientId) { throw new UnsupportedOperationException(); }
    @Override public RenderKit getRenderKit() { return new ScriptQueue(); }

    /** The render kit's service the page's beans queue their browser scripts with. */
    private class ScriptQueue extends javax.faces.render.RenderKitWrapper implements org.apache.myfaces.trinidad.render.ExtendedRenderKitService
    {
      ScriptQueue() { super(null); }
      @Override public void addScript(FacesContext context, String script) { scripts.add(script); }
      @Override public void encodeScripts(FacesContext context) { }
      @Override public boolean shortCircuitRenderView(FacesContext context) { return false; }
      @Override public boolean isStateless(FacesContext context) { return false; }
      @Override public void encodeBegin(FacesContext context) { }
      @Override public void encodeEnd(FacesContext context) { }
      @Override public void encodeFinally(FacesContext context) { }
    }
    @Override public boolean getRenderResponse() { return true; }
    @Override public boolean getResponseComplete() { return false; }
    @Override public ResponseStream getResponseStream() { throw new UnsupportedOperationException(); }
    @Override public void setResponseStream(ResponseStream stream) { throw new UnsupportedOperationException(); }
    @Override public ResponseWriter getResponseWriter() { throw new UnsupportedOperationException(); }
    @Override public void setResponseWriter(ResponseWriter writer) { throw new UnsupportedOperationException(); }
    /** The page's view, its id the page's path. */
    private UIViewRoot viewRoot;
    @Override
    public UIViewRoot getViewRoot()
    {
      if (viewRoot == null)
      {
        viewRoot = view(((HttpServletRequest) external.getRequest()).getPathInfo());
      }
      return viewRoot;
    }
    @Override public void setViewRoot(UIViewRoot root) { viewRoot = root; }
    @Override public void renderResponse() { }
    @Override public void responseComplete() { }
  }

  /** Resolves the top-level names: param (the request's parameters), viewScope, data (the bindings) and the managed beans. */
  static class BeanResolver extends ELResolver
  {
    private final Context context;

    BeanResolver(Context context)
    {
      this.context = context;
    }

    @Override
    public Object getValue(ELContext el, Object base, Object property)
    {
      if (base != null)
      {
        return null;
      }
      try
      {
        String name = (String) property;
        if (name.equals("param"))
        {
          el.setPropertyResolved(true);
          return context.external.getRequestParameterMap();
        }
        if (name.equals("data"))
        {
          el.setPropertyResolved(true);
          return oracle.adf.model.BindingContext.getCurrent();
        }
        if (name.equals("source") && context.source != null)
        {
          el.setPropertyResolved(true);
          return context.source;
        }
        if (name.equals("viewScope"))
        {
          el.setPropertyResolved(true);
          return oracle.adf.view.rich.context.AdfFacesContext.getCurrentInstance().getViewScope();
        }
        if (name.equals("pageFlowScope"))
        {
          el.setPropertyResolved(true);
          return oracle.adf.view.rich.context.AdfFacesContext.getCurrentInstance().getPageFlowScope();
        }
        if (name.equals("requestScope") || name.equals("sessionScope"))
        {
          el.setPropertyResolved(true);
          return name.equals("requestScope") ? context.external.getRequestMap() : context.external.getSessionMap();
        }
        String[] bean = declaredBeans(context.external.request.getServletContext()).get(name);
        if (bean == null)
        {
          return null;
        }
        el.setPropertyResolved(true);
        Map<String, Object> scope = bean[1].equals("session") ? context.external.getSessionMap()
          : bean[1].equals("view") ? oracle.adf.view.rich.context.AdfFacesContext.getCurrentInstance().getViewScope()
          : bean[1].equals("pageFlow") ? oracle.adf.view.rich.context.AdfFacesContext.getCurrentInstance().getPageFlowScope()
          : context.external.getRequestMap();
        Object value = scope.get(name);
        if (value == null)
        {
          value = Class.forName(bean[0]).getDeclaredConstructor().newInstance();
          scope.put(name, value);
        }
        return value;
      }
      catch (Exception e)
      {
        throw new javax.el.ELException(e);
      }
    }

    @Override public Class<?> getType(ELContext el, Object base, Object property) { return null; }
    @Override public void setValue(ELContext el, Object base, Object property, Object value) { }
    @Override public boolean isReadOnly(ELContext el, Object base, Object property) { return true; }
    @Override public Iterator<java.beans.FeatureDescriptor> getFeatureDescriptors(ELContext el, Object base) { return null; }
    @Override public Class<?> getCommonPropertyType(ELContext el, Object base) { return String.class; }
  }

  /** The request, its response and the HTTP session as the faces context sees them. */
  @SuppressWarnings("unchecked")
  static class External extends ExternalContext
  {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private static final Map<String, Object> APPLICATION = new java.util.concurrent.ConcurrentHashMap<String, Object>();
    private final Map<String, Object> requestMap = new HashMap<String, Object>();

    External(HttpServletRequest request, HttpServletResponse response)
    {
      this.request = request;
      this.response = response;
    }

    @Override
    public Map<String, Object> getSessionMap()
    {
      Map<String, Object> map = (Map<String, Object>) request.getSession().getAttribute("faces.sessionMap");
      if (map == null)
      {
        map = new HashMap<String, Object>();
        request.getSession().setAttribute("faces.sessionMap", map);
      }
      return map;
    }

    @Override
    public Map<String, String> getRequestParameterMap()
    {
      Map<String, String> parameters = new HashMap<String, String>();
      for (Map.Entry<String, String[]> p : request.getParameterMap().entrySet())
      {
        parameters.put(p.getKey(), p.getValue()[0]);
      }
      return parameters;
    }

    @Override public Map<String, Object> getRequestMap() { return requestMap; }
    @Override public Object getRequest() { return request; }
    @Override public Object getResponse() { return response; }
    @Override public Object getSession(boolean create) { return request.getSession(create); }
    @Override public Principal getUserPrincipal() { return request.getUserPrincipal(); }
    @Override public String getRemoteUser() { return request.getRemoteUser(); }
    @Override public String getRequestContextPath() { return request.getContextPath(); }
    @Override public void redirect(String url) throws IOException { response.sendRedirect(url); }
    @Override public void dispatch(String path) { throw new UnsupportedOperationException(); }
    @Override public void log(String message) { System.err.println(message); }
    @Override public void log(String message, Throwable t) { System.err.println(message + ": " + t); }
    @Override public InputStream getResourceAsStream(String path) { throw new UnsupportedOperationException(); }
    @Override public URL getResource(String path) { throw new UnsupportedOperationException(); }
    @Override public Object getContext() { return request.getServletContext(); }
    @Override public String encodeActionURL(String url) { return url; }
    @Override public String encodeNamespace(String name) { return name; }
    @Override public String encodeResourceURL(String url) { return url; }
    @Override public String encodeWebsocketURL(String url) { return url; }
    @Override public Map<String, Object> getApplicationMap() { return APPLICATION; }
    @Override public String getAuthType() { return request.getAuthType(); }
    @Override public String getInitParameter(String name) { return null; }
    @Override public Map<String, String> getInitParameterMap() { throw new UnsupportedOperationException(); }
    @Override public Map<String, Object> getRequestCookieMap() { throw new UnsupportedOperationException(); }
    @Override
    public Map<String, String> getRequestHeaderMap()
    {
      Map<String, String> headers = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      for (String name : java.util.Collections.list(request.getHeaderNames()))
      {
        headers.put(name, request.getHeader(name));
      }
      return headers;
    }
    @Override public Map<String, String[]> getRequestHeaderValuesMap() { throw new UnsupportedOperationException(); }
    @Override public Locale getRequestLocale() { return request.getLocale(); }
    @Override public Iterator<Locale> getRequestLocales() { throw new UnsupportedOperationException(); }
    @Override public Iterator<String> getRequestParameterNames() { return getRequestParameterMap().keySet().iterator(); }
    @Override public Map<String, String[]> getRequestParameterValuesMap() { return request.getParameterMap(); }
    @Override public String getRequestPathInfo() { return request.getPathInfo(); }
    @Override public String getRequestServletPath() { return request.getServletPath(); }
    @Override public Set<String> getResourcePaths(String path) { throw new UnsupportedOperationException(); }
    @Override public boolean isUserInRole(String role) { return request.isUserInRole(role); }
  }
}
