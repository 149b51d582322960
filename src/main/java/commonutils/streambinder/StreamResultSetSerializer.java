/*
 * Declares one operation that writes a StreamDataBinder's result sets to a Writer, given an
 * encoding name.
 */
package commonutils.streambinder;

import java.io.Writer;

/**
 * This interface represents class that encapsulates 
 * how resultsets are written.
 */
public interface StreamResultSetSerializer
{
  public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 89550 $";

  void sendResultSets(StreamDataBinder binder, Writer writer, String encoding)
    throws Exception;
  
}
