/*
 * The session manager bean: the conversations are kept in the server process, shared by every
 * instance of the bean.
 */
package oracle.imaging.axf.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Local;
import javax.ejb.Stateless;

import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;

/**
 * Stateless bean whose instances keep no conversation state of their own; every conversation lives
 * in the static map below.
 */
@Local(AxfSessionManagerLocal.class)
@Stateless(name = "AxfSessionManager", mappedName = "ejb/AxfSessionManager")
public class AxfSessionManagerBean implements AxfSessionManagerLocal
{
  /**
   * Static, so all pooled instances in this classloader see the same conversations;
   * ConcurrentHashMap rejects null keys and values, so setConversation with a null id or
   * conversation throws NullPointerException.
   */
  private static final Map<String, AxfConversation> conversations = new ConcurrentHashMap<String, AxfConversation>();

  public String createConversation(String solutionNamespace)
  {
    // A random UUID gives each new conversation a distinct id without a counter shared between
    // instances.
    String cid = UUID.randomUUID().toString();
    conversations.put(cid, new AxfConversation(cid, solutionNamespace));
    return cid;
  }

  public AxfConversation getConversation(String cid)
  {
    // The null check is needed because ConcurrentHashMap.get throws on a null key; a null or
    // unknown id both answer null.
    return cid == null ? null : conversations.get(cid);
  }

  public void setConversation(String cid, AxfConversation conversation)
  {
    conversations.put(cid, conversation);
  }

  public void terminateConversation(String cid) throws AxfException
  {
    // remove answers the dropped value, so one call ends the conversation and tells whether it
    // existed; a null, unknown or already ended id raises TCM-90001 with the id.
    if (cid == null || conversations.remove(cid) == null)
    {
      throw new AxfException("TCM-90001", new Object[] { cid });
    }
  }
}
