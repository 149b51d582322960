/*
 * The input agent's life cycle as the server's start-up and shutdown call it.
 */
package oracle.imaging.input.inputagent;

import oracle.imaging.ImagingException;

public interface InputAgentLocal extends InputAgent
{
  void initialize() throws ImagingException;

  int checkForWork();

  void shutdown();
}
