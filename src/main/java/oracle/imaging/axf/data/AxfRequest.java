/*
 * A request to the solution mediator: the solution and command to run, the conversation it belongs
 * to (none for a new one), the user, the command's parameters and the caller's user context.
 */
package oracle.imaging.axf.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A plain serializable holder. Its toString leaves out the username and the user context.
 */
public class AxfRequest implements Serializable
{
  private String solutionNamespace;
  private String commandNamespace;
  private String conversationId;
  private String username;
  /**
   * Starts as an empty map so callers can put parameters without a null check, unless the setter
   * later stores null.
   */
  private HashMap<String, String> requestParameters = new HashMap<String, String>();
  /**
   * Null until it is set.
   */
  private HashMap<String, String> userContext;

  public String getSolutionNamespace()
  {
    return solutionNamespace;
  }

  public void setSolutionNamespace(String solutionNamespace)
  {
    this.solutionNamespace = solutionNamespace;
  }

  public String getCommandNamespace()
  {
    return commandNamespace;
  }

  public void setCommandNamespace(String commandNamespace)
  {
    this.commandNamespace = commandNamespace;
  }

  public String getConversationId()
  {
    return conversationId;
  }

  public void setConversationId(String conversationId)
  {
    this.conversationId = conversationId;
  }

  public String getUsername()
  {
    return username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public HashMap<String, String> getRequestParameters()
  {
    return requestParameters;
  }

  public void setRequestParameters(HashMap<String, String> requestParameters)
  {
    // Stores the given map itself, so later changes to that map show through this request.
    this.requestParameters = requestParameters;
  }

  public HashMap<String, String> getUserContext()
  {
    return userContext;
  }

  public void setUserContext(HashMap<String, String> userContext)
  {
    this.userContext = userContext;
  }

  public String toString()
  {
    // For namespaces "sol" and "cmd" with nothing else set, this gives "sol/cmd cid=null {}".
    return solutionNamespace + "/" + commandNamespace + " cid=" + conversationId + " " + requestParameters;
  }
}
