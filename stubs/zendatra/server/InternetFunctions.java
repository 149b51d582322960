/*
 * Stand-in of the host server core: sends mail. There is no mail server here: each message is
 * written as a text file (To, Subject, template name, then the context's binder values) into
 * <DataDir>/mail/outbox/.
 */
package zendatra.server;

import java.io.FileWriter;
import java.io.IOException;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

public class InternetFunctions
{
  /** Sends the mail the service queued; sendMailTo writes each message at once, so none is queued. */
  public static void sendMailInQueue(Service service)
  {
  }

  public static boolean sendMailTo(String address, String template, String subject, ExecutionContext cxt)
  {
    String dir = FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir")) + "mail/outbox/";
    DataBinder binder = (DataBinder) cxt.getCachedObject("DataBinder");
    try
    {
      FileUtils.checkOrCreateDirectory(dir, 3);
      try (FileWriter out = new FileWriter(dir + System.currentTimeMillis() + ".txt"))
      {
        out.write("To: " + address + "\nSubject: " + subject + "\nTemplate: " + template + "\n\n");
        if (binder != null)
        {
          out.write(binder.getLocalData().toString());
        }
      }
      return true;
    }
    catch (IOException | zendatra.common.ServiceException e)
    {
      return false;
    }
  }
}
