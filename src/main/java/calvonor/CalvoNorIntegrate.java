/*
 * Handles integration events by wrapping the servlet request and response in an CalvoNorRequest
 * and passing it, with the event name, to ServletUtils. It keeps no instance state, and it ignores
 * the flags argument.
 */
package calvonor;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CalvoNorIntegrate implements Serializable
{

  public static final long serialVersionUID = 1;

  /**
   * Executes an Integration event.
   *
   * @param event The name of the event to be executed.
   * @param request The current <code>ServletRequest</code>.
   * @param response The current <code>ServletResponse</code>.
   * @param servletContext The <code>ServletContext</code> to be used.
   * @param flags Flags for the event; not used.
   * @throws IOException
   */
  public void executeEvent(String event, ServletRequest request, 
                           ServletResponse response, 
                           ServletContext servletContext, 
                           String flags)
    throws IOException
  {
    // Each call builds a new wrapper. The wrapper reuses any IdcLocalData map already on the
    // request and registers itself as the request's CalvoNorRequest attribute.
    CalvoNorRequest idcRequest = new CalvoNorRequest(servletContext,
                                                         request, response);
    ServletUtils.executeContentServerIntegrateMethod(
      idcRequest, event,
      ServletUtils.F_ALLOW_EXECUTE_ALL_CONFIGS);
  }

  /**
   * This allows us to see what version of this file is in the jar file
   */
  static public Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 68143 $";
  }

}
