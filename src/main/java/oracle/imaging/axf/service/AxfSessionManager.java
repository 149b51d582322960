/*
 * Keeps the conversations of the calling applications' users by conversation id (cid).
 */
package oracle.imaging.axf.service;

import oracle.imaging.axf.data.version2.AxfConversation;
import oracle.imaging.axf.resources.AxfException;

public interface AxfSessionManager
{
  /** Starts a conversation for the solution and answers its id. */
  String createConversation(String solutionNamespace);

  /** The conversation of the id, null when there is none. */
  AxfConversation getConversation(String cid);

  /** Stores the conversation under its id. */
  void setConversation(String cid, AxfConversation conversation);

  /** Ends the conversation of the id. */
  void terminateConversation(String cid) throws AxfException;
}
