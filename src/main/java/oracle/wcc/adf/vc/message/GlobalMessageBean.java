package oracle.wcc.adf.vc.message;

import java.io.Serializable;

import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The message bar of the page (bean wccGlobalMessageBean): the last outcome message of an action.
 * A page refresh that clears the bar puts it back with restoreMessage.
 */
public class GlobalMessageBean implements Serializable
{
  private WccOutcomeMessage m_Message;
  private WccOutcomeMessage m_ShownMessage;

  public static GlobalMessageBean getCurrentInstance()
  {
    return (GlobalMessageBean) JsfUtils.resolveExpression("#{wccGlobalMessageBean}");
  }

  public void setMessage(WccOutcomeMessage message)
  {
    m_Message = message;
    m_ShownMessage = message;
  }

  public WccOutcomeMessage getMessage()
  {
    return m_Message;
  }

  public void clearMessage()
  {
    m_Message = null;
  }

  public boolean isMessageRegistered()
  {
    return m_Message != null;
  }

  public boolean isMessageRegistered(WccOutcomeMessage.MessageType type)
  {
    return m_Message != null && m_Message.getMessageType() == type;
  }

  /** Shows again the message last set, after a refresh cleared it. */
  public void restoreMessage()
  {
    if (m_Message == null)
    {
      m_Message = m_ShownMessage;
    }
  }
}
