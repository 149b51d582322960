/*
 * An input source plug-in: finds the blocks of data waiting for an input, turns one into a filing
 * job, parses its records, finishes it, keeps samples used to define inputs, and cleans up the files
 * it has processed.
 */
package oracle.imaging.input.inputsources;

import java.util.List;

import javax.activation.DataHandler;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;

public abstract class InputSource
{
  /** The name inputs give to choose this source. */
  public abstract String getInputSourceCommonName();

  public abstract List<DataBlock> listAvailableDataBlocks(Input input) throws InputAgentException, ImagingException;

  /** Takes a block for filing, which may move its files, and returns the job that files it. */
  public abstract InputJob initJob(DataBlock block) throws InputAgentException, ImagingException;

  /** Puts a job's data back where it was found. */
  public abstract void resetJob(InputJob job, String reason) throws InputAgentException, ImagingException;

  /** The records of a job's data, read as the input's source properties say. */
  public abstract List<ParsedInput> parseJob(InputJob job, Input input) throws InputAgentException, ImagingException;

  /** Moves a filed job's data to where the processed data is kept. */
  public abstract void finishJob(InputJob job) throws InputAgentException, ImagingException;

  public abstract InputSourceParser createParser() throws InputAgentException, ImagingException;

  public abstract List<String> getInputSample(Input input, String dataSource, int startPosition, int sampleRange)
    throws InputAgentException, ImagingException;

  public abstract List<String> listSampleDataBlocks() throws InputAgentException, ImagingException;

  public abstract void saveSampleDataBlock(DataHandler data, String name) throws InputAgentException, ImagingException;

  /** Removes the files held for filing longer than the days given. */
  public abstract void cleanupHoldingDirectories(int days) throws ImagingException;

  /** Removes the processed input files older than the days given. */
  public abstract void cleanupProcessedDirectories(int days) throws ImagingException;

  public void close()
  {
  }
}
