/*
 * The input agent as other parts of the server call it.
 */
package oracle.imaging.input.inputagent;

import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.NameId;
import oracle.imaging.input.inputsources.DataBlock;

public interface InputAgent
{
  /** The jobs of the input queued and waiting for a filing agent. */
  int countJobsInQueueForInput(NameId inputId) throws ImagingException;

  List<DataBlock> listAvailableJobs(Input inputDef) throws InputAgentException, ImagingException;

  List<String> listAvailableInputSources();
}
