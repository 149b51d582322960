package oracle.wcc.adf.vc.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an action shown on the page: its type and text, an optional link (its text, the
 * action it runs and the item it navigates to), and for batch operations the item names each
 * with its status label.
 */
public class WccOutcomeMessage implements Serializable
{
  public enum MessageType { SUCCESS, INFORMATION, WARNING, ERROR, GUIDANCE }

  private final MessageType m_MessageType;
  private final String m_Message;
  private String m_LinkText;
  private String m_LinkAction;
  private Serializable m_LinkTarget;
  private final List<String[]> m_Details = new ArrayList<String[]>();

  public WccOutcomeMessage(MessageType messageType, String message)
  {
    m_MessageType = messageType;
    m_Message = message;
  }

  public MessageType getMessageType()
  {
    return m_MessageType;
  }

  public String getMessage()
  {
    return m_Message;
  }

  public void setLink(String linkText, String linkAction, Object linkTarget)
  {
    m_LinkText = linkText;
    m_LinkAction = linkAction;
    m_LinkTarget = (Serializable) linkTarget;
  }

  public String getLinkText()
  {
    return m_LinkText;
  }

  public String getLinkAction()
  {
    return m_LinkAction;
  }

  public Object getLinkTarget()
  {
    return m_LinkTarget;
  }

  /** Adds one item of a batch operation with its status label. */
  public void addDetail(String itemName, String status)
  {
    m_Details.add(new String[] { itemName, status });
  }

  public List<String[]> getDetails()
  {
    return m_Details;
  }

  public String toString()
  {
    final StringBuilder sb = new StringBuilder(m_MessageType + " " + m_Message);
    if (m_LinkText != null)
    {
      sb.append(" [").append(m_LinkText).append(']');
    }
    for (String[] detail : m_Details)
    {
      sb.append("; ").append(detail[0]).append(": ").append(detail[1]);
    }
    return sb.toString();
  }
}
