/*
 * Launches one of the client tools from a single entry point, after making sure the web-service
 * client stack can be loaded. First it checks whether oracle.webservices.ClientFactory is
 * loadable. If it is not, and the system class loader is a URLClassLoader, it adds each existing
 * path listed in CUSTOM_CLASSPATH, and then a jar under MW_HOME, checking again after each step.
 * If the class is still missing, it prints diagnostics and exits with 1. Otherwise it strips the
 * first argument and passes the rest to the tool that the first argument selects.
 */
package oracle.ucm.idcws.client;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import oracle.ucm.dbconfig.utils.ClientUtils;

public class JarEntryClass
{
  /**
   * Entry point for UCM Server Java applications.
   */
  public static void main(String[] args)
  {
    // Diagnostic output is enabled with the system property debugtool=true and is off by default.
    boolean debug = Boolean.parseBoolean(System.getProperty("debugtool", "false"));
    
    if(args == null || args.length < 1)
    {
      usage();
    }
    else
    {
      boolean classFound = isJRFStackInClasspath();
      if(debug && classFound)
      {
        System.out.println("JRF class located in current class loader");
      }
      
      // Paths can be added only through a URLClassLoader. With any other system loader, the stack
      // must already be on the classpath.
      if(!classFound && ClassLoader.getSystemClassLoader() instanceof URLClassLoader)
      {
        // try adding some dynamic classpath entries
        URLClassLoader loader = (URLClassLoader)ClassLoader.getSystemClassLoader();

        String customClasspath = System.getenv("CUSTOM_CLASSPATH");
        if(customClasspath != null)
        {
          if(debug)
          {
            System.out.println("CUSTOM_CLASSPATH environment variable detected");
          }

          // split the classpath entries into their separate elements
          boolean isWindows = System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase(Locale.US).startsWith("windows");
          // The split uses the platform path separator, based on the os.name property: ";" on
          // Windows and ":" elsewhere.
          String separator = isWindows ? ";" : ":";
          String[] classTokens = customClasspath.split(separator);
          for(String token : classTokens)
          {
            // Empty tokens from doubled or trailing separators, such as "a::b", are skipped.
            if(token != null && token.length() > 0)
            {
              // add each classpath element to the system classpath        
              File f = new File(token);
              if(debug)
              {
                System.out.println("Attempting to add " + f + " to system class loader ...");
              }
              addFileToUrlClassLoader(loader, f);        
            }
          }
        }
          
        // The check is repeated so that the MW_HOME fallback is tried only when the custom entries
        // were not enough.
        classFound = isJRFStackInClasspath();
        if(debug && classFound)
        {
          System.out.println("JRF class located");
        }
        
        if(!classFound)
        {
          String mwHome = System.getenv("MW_HOME");
          if (mwHome != null)
          {
            if(debug)
            {
              System.out.println("MW_HOME environment variable detected");
            }
            
            // add the JRF client jar from the middleware home
            File mw = new File(mwHome);
            File jrfclient = new File(mw, "oracle_common/modules/oracle.jrf_11.1.1/jrf-client.jar");
            addFileToUrlClassLoader(loader, jrfclient);
          }

          classFound = isJRFStackInClasspath();
          if(debug && classFound)
          {
            System.out.println("JRF class located");
          }
        }
      }
      
      // The process stops here with exit code 1, after printing the loader's URLs when possible to
      // help show what was searched.
      if(!classFound)
      {
        //  error out here, web service stack is not available
        System.err.println("Error: Web Service stack does not appear to be in classpath.");
        System.err.println("Call tool directly - e.g. java -classpath ... oracle.ucm.idcws.client.DownloadTool -url=...");
        if(ClassLoader.getSystemClassLoader() instanceof URLClassLoader)
        {
          logLoader((URLClassLoader)ClassLoader.getSystemClassLoader());
        }
        System.exit(1);
      }
      
      // find out which tool and pass remaining args to it
      String[] destArgs = new String[args.length - 1];
      System.arraycopy(args, 1, destArgs, 0, args.length - 1);
      // Matching is a case-insensitive substring test, checked in this order, so a selector that
      // contains both UPLOAD and DOWNLOAD goes to UploadTool.
      if(args[0].matches("(?i:.*UPLOAD.*)"))
      {
        UploadTool.main(destArgs);
      }
      else if(args[0].matches("(?i:.*DOWNLOAD.*)"))
      {
        DownloadTool.main(destArgs);
      }
      else if(args[0].matches("(?i:.*SEARCH.*)"))
      {
        SearchTool.main(destArgs);
      }
      else if(args[0].matches("(?i:.*STORAGE.*)"))
      {
        StorageTool.main(destArgs);
      }
      else if(args[0].matches("(?i:.*GENERICSERVICE.*)"))
      {
        GenericServiceTool.main(destArgs);
      }
      else if(args[0].matches("(?i:^-version$)"))
      {
        version();
      }
      else
      {
        usage();
      }
    }
  }
  
  private static void version()
  {
    String parentRevision = ClientUtils.getRevision(AbstractTool.idcVersionInfo(null));
    String uploadRevision = ClientUtils.getRevision(UploadTool.idcVersionInfo(null));
    String downloadRevision = ClientUtils.getRevision(DownloadTool.idcVersionInfo(null));
    String searchRevision = ClientUtils.getRevision(SearchTool.idcVersionInfo(null));
    String storageRevision = ClientUtils.getRevision(StorageTool.idcVersionInfo(null));
    
    System.out.println("AbstractTool [p" + parentRevision + "]");
    System.out.println("DownloadTool [r" + downloadRevision + "]");
    System.out.println("  UploadTool [r" + uploadRevision + "]");
    System.out.println("  SearchTool [r" + searchRevision + "]");
    System.out.println(" StorageTool [r" + storageRevision + "]");
  }
  
  private static void usage()
  {
    System.out.println("Usage: java -jar oracle.ucm.fa_genericclient_11.1.1.jar UploadTool|DownloadTool options*");
  }
  
  /**
   * Any Throwable is caught, including ClassNotFoundException and linkage errors, so a missing or
   * broken stack simply gives false.
   */
  private static boolean isJRFStackInClasspath()
  {
    boolean classFound = false;
    try
    {
      Class c = Class.forName("oracle.webservices.ClientFactory");
      classFound = c != null;
    }
    catch(Throwable ignore)
    {
    }
    return classFound;
  }
  
  /**
   * Any existing path, whether a file or a directory, is appended to the loader. Paths that do not
   * exist are left out.
   */
  private static void addFileToUrlClassLoader(URLClassLoader loader, File file)
  {
    if(file != null)
    {
      if(!file.exists())
      {
        return;
      }
      else if(file.isDirectory())
      {
      }
      else if(file.isFile())
      {
      }
    }
    
    try
    {
         // addURL is protected on URLClassLoader, so it is reached by reflection and made
         // accessible before being invoked.
         Method m = URLClassLoader.class.getDeclaredMethod("addURL", new Class<?>[] { URL.class });
         m.setAccessible(true);
         m.invoke(loader, new Object[]{file.toURI().toURL()});
    }
    catch(NoSuchMethodException e)
    {
      // Failures are printed rather than thrown, so main continues and its next class check
      // decides whether the stack is available.
      e.printStackTrace();
    }
    catch(IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch(InvocationTargetException e)
    {
      e.printStackTrace();
    }
    catch(MalformedURLException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * The entries are printed to standard error, next to the missing-stack message.
   */
  private static void logLoader(URLClassLoader loader)
  {
    System.err.println("\nURLClassLoader entries:");
    for(URL u : loader.getURLs())
    {
      System.err.println(u);
    }
  }
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 130890 $";
  }
}
