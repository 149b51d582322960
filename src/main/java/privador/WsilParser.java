/*
 * Finds SOA composites and their services by reading a WSIL inspection document from an HTTP URL
 * or a local file. Nested inspection links are followed recursively with the same credentials.
 * Each WSIL service whose abstracts mark it as a soa-infra partition service contributes its WSDL
 * descriptions. These are grouped into BpelComposite objects by a composite DN taken from the WSDL
 * URL, and services that share a DN are merged into one composite.
 */
package privador;

import zendatra.common.Report;
import zendatra.common.ServiceException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.j2ee.ws.saaj.util.mtom.BASE64Encoder;
import oracle.j2ee.ws.wsil.Abstract;
import oracle.j2ee.ws.wsil.Description;
import oracle.j2ee.ws.wsil.Inspection;
import oracle.j2ee.ws.wsil.Link;
import oracle.j2ee.ws.wsil.Name;
import oracle.j2ee.ws.wsil.Service;
import oracle.j2ee.ws.wsil.WSILException;
import oracle.j2ee.ws.wsil.WSILReader;

public class WsilParser 
{
  private String wsilUrl;
  private String username;
  private String password;

  /**
   * The credentials are kept for the root URL and reused for every linked inspection document.
   */
  public WsilParser(String aWsilUrl, String aUserName, String aPassword) 
  {
      username = aUserName;
      password = aPassword;
      wsilUrl = aWsilUrl;
  }

  public List<BpelComposite> getComposites() throws ServiceException
  {
    List<BpelComposite> composites = new ArrayList<BpelComposite>();
    
    // The root stream is closed in the finally block even when parsing fails; an error on close is
    // ignored so it cannot hide the original exception.
    InputStream stream = null;
    try
    {
      stream = getStream(wsilUrl, username, password);
      followLinks(stream, composites); 
    }
    finally
    {
      try
      {
        if (stream != null)
        {
          stream.close(); 
        }
      }
      catch (Exception e)
      {
        //do nothing
      }
    }
    
    return composites;
  }

  private void followLinks(InputStream stream, List<BpelComposite> composites) throws ServiceException
  {
    // The whole document is parsed before any link is followed, so this stream is not read again
    // after this call.
    Inspection ins = readWsil(stream);

    List links = ins.getLinks();
    // Linked documents are processed depth-first, and their composites are collected before this
    // document's own services. This lets a DN found here merge into a composite found in a linked
    // document.
    for (Object linkItem : links) 
    {
      Link link = (Link) linkItem;
      if (isWislLink(link)) 
      {
        log("Following Link: " + link.getLocation());
        InputStream linkStream = null;
        try
        {
          linkStream = getStream(link.getLocation(), username, password);
          followLinks(linkStream, composites);
        }
        finally
        {
          try
          {
            if (linkStream != null)
            {
              linkStream.close();
            } 
          }
          catch (Exception e)
          {
            //do nothing
          }
        }
      }
    }

    List services = ins.getServices();
    for (Object svcItem : services)
    {
      Service service = (Service) svcItem;
      if (isWorkflowService(service))
      {
        List descs = service.getDescriptions();
        for (Object descItem : descs)
        {
          Description desc = (Description)descItem;
          if (isWsdlLink(desc)) 
          {
            String wsdl = desc.getLocation();
            String stringDN = getStringDN(wsdl);
            if (stringDN != null)
            {
              log("Found Composite StringDN: " + stringDN + " WSDL: " + wsdl);
              // Composites are matched on exact DN string equality by a linear search.
              BpelComposite composite = null;
              
              for (BpelComposite c : composites)
              {
                if (c.getCompositeDn().equals(stringDN))
                {
                  composite = c;
                  break;
                }
              }
              if (composite == null)
              {
                // A composite is created with its first service list; later WSDLs with the same DN
                // add their services to that composite.
                composite = new BpelComposite(stringDN, true);
                composite.setServices(getServices(service, stringDN, wsdl));
                composites.add(composite);
              }   
              else
              {
                composite.getServices().addAll(getServices(service, 
                                                           stringDN, 
                                                           wsdl));
              }
            }
          } 
        }
      }
    }  
}
  
    //Returns true if the passed in link is a WSIL link
    private static boolean isWislLink(Link link) 
    {
        // A link counts as another WSIL document when its referenced namespace ends in
        // "/inspection/".
        return (link.getReferencedNamespace()).endsWith("/inspection/");
    }

    // Returns true if the given service is a workflow service
    private static boolean isWorkflowService(Service service) 
    {
        boolean soaInfraApplication = false;
        boolean partition = false;
        List abstracts = service.getAbstracts();
        for (Object absItem : abstracts) 
        {
          Abstract abs = (Abstract) absItem;
          // A service qualifies only if it has both an abstract equal to "Application: soa-infra",
          // ignoring case, and one starting with "partition:". For example, abstracts
          // "Application: soa-infra" and "Partition: default" give true; either one alone gives
          // false.
          if (abs.getValue().equalsIgnoreCase("Application: soa-infra")) 
          {
            soaInfraApplication = true;
          } 
          else if (abs.getValue().toLowerCase(Locale.US).startsWith("partition:")) 
          {
            partition = true;
          }
        }
        return (soaInfraApplication && partition);
    }

    /**
     * The leading ".*" is greedy, so the DN is the two path segments after the last "/services/"
     * in the URL.
     */
    static final Pattern compositeDNpattern = Pattern.compile(".*/services/([^/]*/[^/]*).*");

    //  Returns true if the passed in link is a WSDL link
    private static boolean isWsdlLink(Description desc) 
    {
      return (desc.getReferencedNamespace().endsWith("/wsdl/"));
    }

    private static String getStringDN(String wsdlUrl) 
    {
      String stringDN = null;
      Matcher matcher = compositeDNpattern.matcher(wsdlUrl);
      if (matcher.matches()) 
      {
        stringDN = matcher.group(1);
        // A DN with no revision marker gets "!Default", so "default/Comp" becomes
        // "default/Comp!Default".
        if (!stringDN.contains("!")) 
        {
          stringDN = stringDN + "!Default";
        }
      }  
      return stringDN;
    }

    private List<BpelComposite.Service> getServices(Service wsilService, 
                                            String compositeDN, 
                                            String wsdl) 
    {
        // Only the first Name of the WSIL service is used as the service name.
        String name = ((Name)wsilService.getNames().get(0)).getValue();
        List<BpelComposite.Service> services = new ArrayList<BpelComposite.Service>();
        BpelComposite.Service service = new BpelComposite.Service(compositeDN, name, wsdl);
        services.add(service);
        return services;
    }

    private void log(String msg) 
    {
      Report.trace("privador", msg, null);
    }
    
    /**
     * Reads a WSIL inspection document from the given stream.
     */
    public static Inspection readWsil(InputStream wsilStream) throws ServiceException 
    {
      WSILReader reader = new WSILReader();
      Inspection ins = null;
      
      try
      {
        // Both read failures are wrapped in the same csOBWISLReadError key, so callers see one
        // error type.
        ins = reader.readWSIL(wsilStream);
        return ins;
      }
      catch (IOException e) 
      {
        throw new ServiceException(e, "csOBWISLReadError", new Object[0]);
      } 
      catch (WSILException e)
      {
        throw new ServiceException(e, "csOBWISLReadError", new Object[0]); 
      }
    }

    public static InputStream getStream(String wsilPath, 
                                         String username,
                                         String password) throws ServiceException 
    {
      InputStream stream = null;
      // Any path beginning with "http", including https, is fetched over a URL connection.
      // Everything else is treated as a file path.
      if (wsilPath.startsWith("http")) 
      {
        try 
        {
          URL wsil = new URL(wsilPath);
          URLConnection connection = wsil.openConnection();
          // Basic authentication header built from base64 of "username:password"; it is sent on
          // every HTTP fetch, even when the credentials are null.
          String userPassword = username + ":" + password;
          String encoding = new BASE64Encoder().encode(userPassword.getBytes());
          connection.addRequestProperty("Authorization", "Basic " + encoding);
          stream = connection.getInputStream();
        } 
        catch (MalformedURLException e) 
        {
          throw new ServiceException(e, "csOBWISLReadError", new Object[0]);
        } 
        catch (IOException e) 
        {
          throw new ServiceException(e, "csOBWISLReadError", new Object[0]);
        }
      } 
      else 
      {
        try 
        {
          if (wsilPath.toLowerCase(Locale.US).startsWith("file://")) 
          {
            wsilPath = wsilPath.substring(7);
          }
          stream = new FileInputStream(wsilPath);
        } 
        catch (FileNotFoundException e) 
        {
          throw new ServiceException(e, "csOBWISLReadError", new Object[0]);
        }
      }
      // The caller owns the returned stream and must close it.
      return stream;
    }
    
    public static Object idcVersionInfo(Object arg)  
    {  
      return "releaseInfo=dev,releaseRevision=$Rev: 121764 $";  
    } 
  
}
