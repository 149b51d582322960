/*
 * Command-line client that parses its arguments into properties, initializes the client utilities,
 * tests a connection to the server and then sends one PING_SERVER request, printing each response
 * binder. The parsed properties configure the ClientUtils instance, and a test key stops right
 * after initialization.
 */
import zendatra.client.ClientUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.ExecutionContextAdaptor;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.util.IdcMessage;

import java.util.Properties;

/**
 * Test class used to connect to a Content Server using the ClientUtils class.
 */
public class SampleClient
{
  /**
   * Shared context passed to every client call.
   */
  public ExecutionContext m_context = new ExecutionContextAdaptor();

  public static void main(String[] args)
  {
    SampleClient client = new SampleClient();
    try
    {
      client.doWork(args);
    }
    catch (Exception e)
    {
      // A stack trace is printed only on development builds or when the first argument is exactly
      // -v; the localized message and exit status 1 follow in every case.
      if ((SystemUtils.isDevelopmentBuild() == true) ||
        ((args.length > 0) && (args[0].equals("-v"))))
      {
        e.printStackTrace();
      }
      IdcMessage msg = IdcMessageFactory.lc(e);
      System.err.println(LocaleResources.localizeMessage(null, msg, null));
      System.exit(1);
    }

  }

  public void doWork(String[] args)
    throws DataException, ServiceException
  {
    Properties argProps = parseArgs(args);

    // initialize system level values
    ClientUtils.init();

    // test for "test"
    if (argProps.get("test") != null)
    {
      System.out.println("success initializing client");
      return;
    }

    // create the client utils object
    ClientUtils client = ClientUtils.createUtils(argProps);

    // test connection
    DataBinder responseData = null;
    System.out.println("testing connection");
    responseData = client.testConnection(m_context);
    System.out.println(responseData);

    // send a service request.
    DataBinder request = new DataBinder();
    // The request binder is empty; the call runs as user newuser with the shared context.
    responseData = client.doRequest("newuser", "PING_SERVER", request, m_context, null);
    System.out.println(responseData);
  }

  /**
   * Turns -name=value, -name value and bare words into properties. Example: --user=a\nb -v yes z
   * yields user holding a, a real newline and b, v=yes, and z=1.
   */
  public static Properties parseArgs(String[] args)
  {
    Properties props = new Properties();

    String key = null;
    for (String arg : args)
    {
      // is it a -x=y ?
      if (arg.startsWith("-"))
      {
        if (arg.startsWith("--"))
        {
          key = arg.substring(2);
        }
        else
        {
          key = arg.substring(1);
        }

        // is there a "="? -x=y 
        int index = key.indexOf("=");
        // An = at position 0, as in -=y, is not a split point, so the whole text becomes a flag
        // key.
        if (index > 0)
        {
          String value = key.substring(index + 1);
          key = key.substring(0, index);

          // look for any escaped newlines etc.
          int nlIndex = -1;
          while ((nlIndex = value.indexOf("\\n")) >= 0)
          {
            value = value.substring(0, nlIndex) + "\n" + value.substring(nlIndex + 2);
          }

          props.put(key, value);
          key = null;  // reset.
        }
        else 
        // is it an "=" on the next arg ex.  -x y 
        {
          // the next arg, if any, becomes the value
          props.put(key, "1"); // no value, then a flag
        }
      }
      else 
      // then it is the value to key (if non null)
      {
        // A bare word with no pending key is stored as a flag itself.
        if (key == null)
        {
          props.put(arg, "1"); // no value, then a flag
        }
        else
        {
          props.put(key, arg);
          key = null;
        }
      }
    }

    return props;
  }

  // version info for this file
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 80524 $";
  }
}
