/*
 * Holds the configuration and state shared by the servlets of one servlet context and resolves
 * named settings through a layered lookup. The constructor runs init, which records the context,
 * server type and lookup key and derives the context root from the context path. init then
 * registers the object in its own attribute map. getAttribute checks fixed keys, local attributes,
 * servlet and filter init parameters, the context, and finally ServletUtils special values.
 * setAttribute writes only the local layer, and executeAction hands actions to ServletUtils under
 * this configuration.
 */
package calvonor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * This class stores information that relates to all Servlets
 * handled in a single Servlet Context.
 *
 */
public class CalvoNorData
{
  public boolean m_isRunning;
  public boolean m_isStarting;
  public boolean m_needsRestart;
  public String m_defaultBinDir;
  public String m_productName;

  public Object m_integrateObject;

  public GenericServlet m_servlet;
  /**
   * init creates this as a Hashtable, so a null key or value passed to setAttribute throws
   * NullPointerException.
   */
  public Map m_localAttributes;
  /**
   * Stays null unless assigned; when set, getAttribute searches its init parameters before the
   * filter and context layers.
   */
  public ServletConfig m_servletConfig;
  public FilterConfig m_filterConfig;
  public ServletContext m_servletContext;
  /**
   * Holds the context path after ServletUtils.fixUpRelativePathForTesting and is returned for the
   * key context-root.
   */
  public String m_contextRoot;
  public String m_relativeWebRoot;
  public boolean m_uriFixUpRequired;
  public String m_serverType;
  public String m_lookupKey;

  public Map<String, String> m_cfgProperties;

  public boolean m_hasStartUpError;
  public ServletException m_lastError;

  public boolean m_canReceiveRequests;


  /**
   * Creates and initializes the configuration data.
   *
   * @param servletContext The <code>ServletContext</code> for which this 
   *   web application will be configured.
   * @param serverType The type of server to create - Idoc or IdcVault.
   * @param lookupKey The name to use in the Servlet Context's attribute
   *   map to lookup this configuration entry.
   * @param defaultBinDir The path for the bin directory.
   * @param productName The name of the product associated with this configuration.
   */
  public CalvoNorData(ServletContext servletContext,
                           String serverType,
                           String lookupKey,
                           String defaultBinDir, 
                           String productName)
  {
    init(servletContext, serverType, lookupKey, defaultBinDir, productName);
  }

  /**
   * A method that initializes all of the internal variables for this
   * data structure.
   *
   * @param context The <code>ServletContext</code> for which this 
   *   web application will be configured.
   * @param serverType The type of server to create - Idoc or IdcVault.
   * @param lookupKey The name to use in the Servlet Context's attribute map
   *   to lookup this configuration entry.
   * @param defaultBinDir The path for the bin directory.
   * @param productName The name of the product associated with this configuration.
   */
  public void init(ServletContext context,
                   String serverType,
                   String lookupKey, 
                   String defaultBinDir,
                   String productName)
  {
    m_servletContext = context;
    m_serverType = serverType;
    m_lookupKey = lookupKey;
    // Each init call creates a new map, so calling init again discards attributes that were set
    // earlier.
    m_localAttributes = new Hashtable();
    String contextPath = context.getContextPath();
    contextPath = ServletUtils.fixUpRelativePathForTesting(contextPath);
    m_contextRoot = contextPath;

    m_defaultBinDir = defaultBinDir;
    m_productName = productName;

    // Runs last, once the map exists, so getAttribute("CalvoNorConfig") returns this object.
    selfRegister(m_servletContext);
  }

  /**
   * A method that adds this object to the local attribute map under
   * the key CalvoNorConfig.
   *
   * @param context The <code>ServletContext</code> of this configuration.
   */
  public void selfRegister(ServletContext context)
  {
    m_localAttributes.put("CalvoNorConfig", this);
  }

  /**
   * A general method used to get an attribute from this object.
   *
   * This function first checks this configuration object for the
   * correct data and then looks further back for its value.
   *
   * @param key The name of the parameter for which the value will be sought.
   * @return <code>Object</code> Returns an Object that is the value of the 
   *   parameter for which <code>key</code> was a match.
   */
  public Object getAttribute(String key)
  {
    Object val = null;
    // The key must not be null, because equals is called on it. A null fixed field falls through
    // to the later layers; for example, with m_serverType null, IdcServerType is looked up in the
    // local map next.
    if(key.equals("IdcServerType"))
    {
      val = m_serverType;
    } else if(key.equals("context-root"))
    {
      val = m_contextRoot;
    }

    if(val == null) // Try local configuration data.
    {
      val = m_localAttributes.get(key);
    }

    // Next try the servlet configuration.
    if(val == null && m_servletConfig != null)
    {
      val = m_servletConfig.getInitParameter(key);
    }

    // Next try the filter configuration.
    if(val == null && m_filterConfig != null)
    {
      val = m_filterConfig.getInitParameter(key);
    }

    // Try the ServletContext specific configuration.
    if(val == null)
    {
      val = m_servletContext.getInitParameter(key);
    }

    // Finally go up to the servlet container for the value.
    if(val == null)
    {
      // Context attributes are checked only after all init parameters, so an init parameter with
      // the same name wins.
      val = m_servletContext.getAttribute(key);
    }

    // Fall back to special configuration values.
    if(val == null)
    {
      val = ServletUtils.getSpecialConfigValue(this, key);
    }

    return val;
  }

  /**
   * This is a generic message printer that uses the
   * console for now.
   *
   * @param msg A <code>String</code> value representing a debugging message to be logged.
   * @param t An <code>Throwable</code> value representing a thrown object for a sub system 
   *   whose state will be dumped to the console when this method is called.
   */
  public void trace(String msg, Throwable t)
  {
    // Writes to standard output rather than the container log used by the log methods.
    System.out.println(msg);
    if(t != null)
    {
      t.printStackTrace();
    }
  }

  /**
   * This is a wrapper for <code>ServletContext.log()</code>.
   *
   * @param msg A <code>String</code> value representing a debugging message.
   * @param t A <code>Throwable</code> value representing a subsystem whose
   *   state will be logged to the container's error stream.
   */
  public void log(String msg, Throwable t)
  {
    m_servletContext.log(msg, t);
  }

  /**
   * This is a wrapper for <code>ServletContext.log()</code>.
   *
   * @param msg A <code>String</code> value representing a debugging message.
   */
  public void log(String msg)
  {
    m_servletContext.log(msg);
  }

  /**
   * A method that stores the attributes into the local configuration
   * data that is being stored.
   *
   * @param key The name of the parameter to be set.
   * @param obj An <code>Object</code> value to be set.
   */
  public void setAttribute(String key, Object obj)
  {
    // Only the local layer is written, so the value overrides servlet, filter and context settings
    // of the same name. It never overrides the non-null IdcServerType and context-root fields.
    m_localAttributes.put(key, obj);
  }


  /**
   * This method executes a Servlet action on the given configuration.
   *
   * @param action The action to execute.
   * @param in The input parameters to the action.
   * @param out The output parameters to the action.
   * @throws IOException
   */
  public void executeAction(String action, Map in, Map out)
    throws IOException
  {
    try
    {
      // A ServletException is rethrown as an IOException whose message is
      // "!csServletFailedToExecutionAction," plus the action name, with the ServletException as
      // its cause. For example, action foo gives "!csServletFailedToExecutionAction,foo".
      ServletUtils.executeServletAction(this, action, in, out);
    } catch(ServletException ex)
    {
      IOException io = new IOException("!csServletFailedToExecutionAction,"
                                       + action);
      io.initCause(ex);
      throw io;
    }
  }

  /**
   * This allows us to see what version of this file is in the jar file
   */
  static public Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 142155 $";
  }

}
