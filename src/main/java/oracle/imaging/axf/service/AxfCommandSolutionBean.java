/*
 * The framework's command solution: a command of a solution is the set of parameters its
 * configuration gives it (AXF_SOLUTION_PARAMETERS of the solution and command namespaces, e.g. the
 * TASK_FLOW_ID of the page to open). Running it leaves a parameter set in the conversation with
 * those parameters, the request's own and the two namespaces, and answers the web page of the
 * conversation to open (OPEN_BROWSER with cid and pid), as the framework's pages read it.
 */
package oracle.imaging.axf.service;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import oracle.imaging.axf.AxfSolution;
import oracle.imaging.axf.config.AxfConfigurationUtil;
import oracle.imaging.axf.data.AxfRequest;
import oracle.imaging.axf.data.AxfResponse;
import oracle.imaging.axf.data.ResponseCommand;
import oracle.imaging.axf.data.beans.AxfSolutionParameters;
import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.data.version2.ParameterSet;
import oracle.imaging.axf.resources.AxfException;

import java.util.List;

@Stateless(name = "AxfCommandSolution", mappedName = "ejb/AxfCommandSolution")
public class AxfCommandSolutionBean implements AxfSolution
{
  @EJB
  private AxfSessionManagerLocal sessionManager;
  @EJB
  private AxfConfigurationServiceLocal configService;

  public AxfResponse execute(AxfRequest request) throws AxfException
  {
    List<AxfSolutionParameters> configured =
      configService.getSolutionParameters(request.getSolutionNamespace(), request.getCommandNamespace());
    if (configured.isEmpty())
    {
      throw new AxfException("TCM-91008", new Object[] { request.getCommandNamespace() });
    }
    String cid = request.getConversationId();
    AxfConversation conversation = sessionManager.getConversation(cid);
    ParameterSet ps = new ParameterSet(cid);
    ps.getParameters().put("SOLUTION_NAMESPACE", request.getSolutionNamespace());
    ps.getParameters().put("COMMAND_NAMESPACE", request.getCommandNamespace());
    ps.getParameters().putAll(request.getRequestParameters());
    for (AxfSolutionParameters parameter : configured)
    {
      ps.getParameters().put(parameter.getKey().getParameterKey(), parameter.getParameterValue());
    }
    conversation.setParameterSet(ps);
    sessionManager.setConversation(cid, conversation);

    AxfResponse response = new AxfResponse();
    response.setPid(ps.getParametersetId());
    response.addResponseCommand(new ResponseCommand("OPEN_BROWSER", AxfConfigurationUtil.getWebRoot()
      + "/imaging/faces/AxfSession.jspx?cid=" + cid + "&pid=" + ps.getParametersetId()));
    return response;
  }
}
