/*
 * Stateless helpers that reach the active conversation through EL expressions on the
 * AxfConversationContainer bean, so every getter resolves that bean's current active cid and
 * conversation at call time. Task id, command namespace and task context are read from the active
 * parameter set or conversation items, and a changed task context is written back to the session
 * manager. Two static helpers queue client JavaScript in the current response and read the build
 * number from the web application's manifest.
 */
package oracle.imaging.axf.view.management;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.imaging.axf.AxfServiceLocator;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.service.AxfSessionManager;
import oracle.imaging.axf.servicemodules.bpel.workflow.TaskContext;
import oracle.imaging.axf.view.AxfFacesUtil;

import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

/**
 * This utility class provides helper and shortcut support to the back end
 * services.
 * <p>
 * Many shortcut methods exist in this class to speed up common tasks as well
 * as cleaner code when coding for the UI layer (jspx)
 * <p>
 */
public class AxfSessionUtil
{
  /** Class level logger. */
  private static final Logger logger = Logger.getLogger("oracle.imaging.axf");

  /**
   * These resolve to getActiveCid, getActiveConversation().getPid() and getActiveConversation() on
   * the managed bean named AxfConversationContainer, so they work only inside a JSF request where
   * that bean is reachable.
   */
  public static final String EL_CID = "#{AxfConversationContainer.activeCid}";
  public static final String EL_PID = "#{AxfConversationContainer.activeConversation.pid}";
  public static final String EL_WEB_CONVERSATION =  "#{AxfConversationContainer.activeConversation}";
  public static final String DC_SESSION_MANAGER = "AxfSessionManagerLocal";

  /**
   * Default empty session util constructor
   */
  public AxfSessionUtil()
  {
    super();
  }
  
  public String getActiveCid()
  {
    return (String)AxfFacesUtil.getELValue(EL_CID);
  }

  public String getActivePid()
  {
    return (String)AxfFacesUtil.getELValue(EL_PID);
  }

  public String getActiveUsername()
  {
    AxfWebConversation activeWebConversation = getActiveWebConversation();
    String username = null;
    if(activeWebConversation!= null)
    {
      AxfConversation axfConversation = activeWebConversation.getAxfConversation();
      if(axfConversation != null)        
      {
        username = axfConversation.getUsername();
      }
    }
    return username;
  }

  public String getActiveTaskId()
  {
    ParameterSet ps = getActiveParameterSet();
    if(ps == null)
    {
      return null;
    }
    // Null when there is no active parameter set or it has no TASK_ID entry.
    return ps.getParameters().get("TASK_ID");
  }

  /**
   * Get the Task Context
   * 
   * @return TaskContext
   */
  public TaskContext getActiveTaskContext()
  {
    // No null checks: an active web conversation with a linked AxfConversation is required,
    // otherwise a NullPointerException is thrown.
    AxfConversation convo = getActiveWebConversation().getAxfConversation();
    return (TaskContext)convo.getConversationItem("TASK_CONTEXT");
  }

  /**
   * Set the TaskContext
   *
   * @param taskContext
   */
  public void setActiveTaskContext(TaskContext taskContext)
  {
    AxfConversation convo = getActiveWebConversation().getAxfConversation();
    convo.setConversationItem("TASK_CONTEXT", taskContext);
    try 
    {
        // The whole conversation is saved back under the active cid so the item persists; a
        // failure is only logged, and the local conversation keeps the new context.
        AxfServiceLocator.getAxfSessionManager().setConversation(getActiveCid(), convo);
    }
    catch (Exception e) 
    {
        logger.log(Level.SEVERE,"Could not save Task Context to Conversation", e);
    }
  }
  
  public AxfWebConversation getActiveWebConversation()
  {
    return (AxfWebConversation)AxfFacesUtil.getELValue(EL_WEB_CONVERSATION);
  }

  public String getActiveSolutionNamespace()
  {
    AxfWebConversation wc = getActiveWebConversation();
    if(wc == null)
    {
      return null;
    }
    AxfConversation convo = wc.getAxfConversation();
    if(convo != null)
    {
      return convo.getSolutionNamespace();
    }
    return null;
  }

  public String getActiveCommandNamespace()
  {
    ParameterSet ps = getActiveParameterSet();
    if(ps == null)
    {
      return null;
    }
    return ps.getParameters().get("COMMAND_NAMESPACE");
  }
  
  /**
   * Get the Parameterset object for the current Active Web Conversation
   * 
   * @return ParameterSet
   */
  public ParameterSet getActiveParameterSet()
  {
    String cid = getActiveCid();
    String pid = getActivePid();
    // Each step can end in null: a missing cid or pid, no active web conversation, no linked
    // conversation, or no session manager in the data control; only when all are present is the
    // parameter set looked up by pid.
    if(pid == null || cid == null)
    {
      return null;
    }

    AxfWebConversation wc = getActiveWebConversation();
    if(wc == null)
    {
      return null;
    }
    AxfConversation convo = wc.getAxfConversation();
    if(convo != null)
    {
      AxfSessionManager sm = AxfFacesUtil.getSessionManagerFromDC();
      if(sm != null)
      {
        return convo.getParameterSet(pid);
      }
    }

    return null;
  }  

  /**
   * Executes JavaScript contained in a single String
   * 
   * @param script String that represents the javascript to be executed
   */
  public static void executeClientScript(String script)
  {
    if(logger.isLoggable(Level.FINER))
    {
      logger.log(Level.FINER, "Executing client script: " + script);
    }

    FacesContext ctxt = FacesContext.getCurrentInstance();
    ExtendedRenderKitService service =
      Service.getRenderKitService(ctxt, ExtendedRenderKitService.class);
    // The script is queued to run on the client when this response is rendered.
    service.addScript(ctxt, script);
  }

  /**
   * Method to retrieve the Build Number of the web application.
   * 
   * Constructed from the MANIFEST.MF attribute: Built-From.
   * 
   * @return String representing the Build Number
   */
  public static String getBuildNumber()
  {
    InputStream inputStream = null;
    try
    {
      FacesContext ctxt = FacesContext.getCurrentInstance();
      HttpServletRequest request = (HttpServletRequest)ctxt.getExternalContext().getRequest();
      ServletContext context = request.getSession().getServletContext();
      // Reads the manifest at the web application root and returns its Built-From main attribute,
      // null when that attribute is absent, or an empty string on IOException; the stream is
      // closed in finally, with close errors ignored.
      inputStream = context.getResourceAsStream("/META-INF/MANIFEST.MF");
      Manifest manifest = new Manifest(inputStream);
      Attributes attributes = manifest.getMainAttributes();
      return  attributes.getValue("Built-From");
    }
    catch(IOException ie)
    {
      return "";
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch(Exception e)
        {}
      }
    }
  }
}
