/*
 * The mediator's answer: the conversation, the parameter set the command made, the commands for
 * the calling application and, on failure, the error's code and message.
 */
package oracle.imaging.axf.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain serializable holder; every field except the command list starts null.
 */
public class AxfResponse implements Serializable
{
  private String conversationId;
  private String pid;
  private String errorCode;
  private String errorMessage;
  /**
   * Starts empty. If setResponseCommands stores null, the next addResponseCommand throws
   * NullPointerException.
   */
  private List<ResponseCommand> responseCommands = new ArrayList<ResponseCommand>();

  public String getConversationId()
  {
    return conversationId;
  }

  public void setConversationId(String conversationId)
  {
    this.conversationId = conversationId;
  }

  public String getPid()
  {
    return pid;
  }

  public void setPid(String pid)
  {
    this.pid = pid;
  }

  public String getErrorCode()
  {
    return errorCode;
  }

  public void setErrorCode(String errorCode)
  {
    this.errorCode = errorCode;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage)
  {
    this.errorMessage = errorMessage;
  }

  public List<ResponseCommand> getResponseCommands()
  {
    return responseCommands;
  }

  public void setResponseCommands(List<ResponseCommand> responseCommands)
  {
    this.responseCommands = responseCommands;
  }

  public void addResponseCommand(ResponseCommand command)
  {
    // Commands keep the order in which they were added.
    responseCommands.add(command);
  }

  public String toString()
  {
    // A success with one command reads like "cid=c1 pid=null error=null [OPEN_BROWSER=x]", each
    // command printed as command=value.
    return "cid=" + conversationId + " pid=" + pid + " error=" + errorCode + " " + responseCommands;
  }
}
