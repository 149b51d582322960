/*
 * Reads the records of an input source's data.
 */
package oracle.imaging.input.inputsources;

import java.util.List;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;

public abstract class InputSourceParser
{
  /** The sections (records) of an input's data source between two positions. */
  public abstract List<String> getDataSourceInputSections(Input input, boolean useSampleSource, int startPosition,
                                                          int endPosition) throws ImagingException;

  public void close()
  {
  }
}
