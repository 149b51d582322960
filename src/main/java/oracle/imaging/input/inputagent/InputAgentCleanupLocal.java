/*
 * The input cleanup agent's life cycle as the server's start-up and shutdown call it.
 */
package oracle.imaging.input.inputagent;

import oracle.imaging.ImagingException;

public interface InputAgentCleanupLocal
{
  void initialize() throws ImagingException;

  void shutdown();
}
