/*
 * The log of the adapter's task runs: one line a run (task, start, end, OK or the error) in
 * prinoren/tasks.log of the server's data directory.
 */
package prinoren;

import java.io.FileWriter;
import java.io.IOException;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.server.DirectoryLocator;

public class PrinoRenLogUtils
{
  public static void addTaskLog(String taskName, String startDate, String endDate, boolean isError,
    String errorMessage, ExecutionContext cxt) throws ServiceException
  {
    String dir = DirectoryLocator.getAppDataDirectory() + "prinoren/";
    FileUtils.checkOrCreateDirectory(dir, 1);
    try (FileWriter w = new FileWriter(dir + "tasks.log", true))
    {
      w.write(taskName + "\t" + startDate + "\t" + endDate + "\t" + (isError ? errorMessage : "OK") + "\n");
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csUnableToWriteLog," + dir);
    }
  }
}
