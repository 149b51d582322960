/* Stand-in of the process server's management facade: the composites and instances of a deployments folder (see LocatorFactory). */
package oracle.soa.management.facade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import oracle.fabric.common.NormalizedMessage;
import oracle.soa.management.CompositeDN;
import oracle.soa.management.facade.bpm.BPMInstance;
import oracle.soa.management.util.ComponentInstanceFilter;
import oracle.soa.management.util.CompositeInstanceFilter;
import oracle.xml.parser.v2.XMLDocument;
import org.w3c.dom.Node;

/**
 * Serves composites and instances from a local folder rather than from a running server as the
 * platform's locator does: each domain subfolder holds NAME!REVISION folders whose .wsdl and .url
 * files are the services, and instances/ holds one ID.properties file per posted message.
 */
class FolderLocator implements Locator
{
  protected File m_dir;

  FolderLocator(File dir)
  {
    m_dir = dir;
  }

  public List<CompositeDN> listComposites()
  {
    List<CompositeDN> list = new ArrayList<>();
    File[] domains = m_dir.listFiles(f -> f.isDirectory() && !f.getName().equals("instances"));
    Arrays.sort(domains);
    for (File domain : domains)
    {
      File[] composites = domain.listFiles(f -> f.isDirectory() && f.getName().indexOf('!') > 0);
      Arrays.sort(composites);
      for (File c : composites)
      {
        int bang = c.getName().indexOf('!');
        list.add(new CompositeDN(domain.getName(), c.getName().substring(0, bang), c.getName().substring(bang + 1)));
      }
    }
    return list;
  }

  public Composite lookupComposite(CompositeDN dn)
  {
    return lookupComposite(dn.getStringDN());
  }

  public Composite lookupComposite(String compositeDN)
  {
    String dn = compositeDN.endsWith("!") ? compositeDN.substring(0, compositeDN.length() - 1) : compositeDN;
    CompositeDN found = null;
    for (CompositeDN c : listComposites())
    {
      String name = c.getDomainName() + "/" + c.getCompositeName();
      if (c.getStringDN().equals(dn) || name.equals(dn) && isDefault(c))
      {
        found = c;
      }
    }
    return found == null ? null : new FolderComposite(found);
  }

  /** The highest revision of the composite's name is its default. */
  boolean isDefault(CompositeDN dn)
  {
    // Revisions compare as text, so revision 2.0 outranks 10.0 and becomes the default; the
    // platform instead marks one deployed revision as the default.
    for (CompositeDN c : listComposites())
    {
      if (c.getDomainName().equals(dn.getDomainName()) && c.getCompositeName().equals(dn.getCompositeName())
        && c.getRevision().compareTo(dn.getRevision()) > 0)
      {
        return false;
      }
    }
    return true;
  }

  public List<Composite> getComposites(Object filter)
  {
    // The filter is ignored, so every composite in the folder is returned.
    List<Composite> list = new ArrayList<>();
    for (CompositeDN dn : listComposites())
    {
      list.add(new FolderComposite(dn));
    }
    return list;
  }

  File instancesDir()
  {
    return new File(m_dir, "instances");
  }

  List<Instance> instances() throws IOException
  {
    List<Instance> list = new ArrayList<>();
    File[] files = instancesDir().listFiles(f -> f.getName().endsWith(".properties"));
    for (File f : (files == null) ? new File[0] : files)
    {
      Properties props = new Properties();
      try (InputStream in = new FileInputStream(f))
      {
        props.load(in);
      }
      list.add(new Instance(props));
    }
    list.sort((a, b) -> Long.compare(a.getId(), b.getId()));
    return list;
  }

  public List<CompositeInstance> getCompositeInstances(CompositeInstanceFilter filter) throws IOException
  {
    List<CompositeInstance> list = new ArrayList<>();
    for (Instance i : instances())
    {
      if (filter.getConversationId() == null || filter.getConversationId().equals(i.getConversationId()))
      {
        list.add(i);
      }
    }
    return list;
  }

  public List<ComponentInstance> getComponentInstances(ComponentInstanceFilter filter) throws IOException
  {
    List<ComponentInstance> list = new ArrayList<>();
    for (Instance i : instances())
    {
      if (filter.getCompositeInstanceId() == null || filter.getCompositeInstanceId().equals(String.valueOf(i.getId())))
      {
        list.add(i);
      }
    }
    return list;
  }

  public void close()
  {
  }

  /** An instance a message started: its composite, service, operation and payload. */
  static class Instance implements CompositeInstance, BPMInstance
  {
    Properties m_props;

    Instance(Properties props)
    {
      m_props = props;
    }

    public long getId()
    {
      return Long.parseLong(m_props.getProperty("id"));
    }

    public String getConversationId()
    {
      return m_props.getProperty("conversationId");
    }

    public String getTitle()
    {
      return "Instance #" + getId() + " of " + m_props.getProperty("composite");
    }

    public int getState()
    {
      return Integer.parseInt(m_props.getProperty("state"));
    }

    public String getStatus()
    {
      return getState() <= 3 ? "running" : "completed";
    }

    public String getNormalizedStateAsString()
    {
      return getState() <= 3 ? "open.running" : "closed.completed";
    }

    public String getDebugTrace()
    {
      // The debug trace, fault count and stage are fixed values here (null, 0, null) rather than
      // being read from a running process.
      return null;
    }

    /** The message that started it. */
    public String getInstanceTrace()
    {
      return m_props.getProperty("service") + "." + m_props.getProperty("operation") + ": " + m_props.getProperty("payload");
    }

    public int getNumberOfFaults()
    {
      return 0;
    }

    public String getStage()
    {
      return null;
    }
  }

  class FolderComposite implements Composite, Component
  {
    CompositeDN m_dn;

    FolderComposite(CompositeDN dn)
    {
      m_dn = dn;
    }

    File dir()
    {
      return new File(new File(m_dir, m_dn.getDomainName()), m_dn.getCompositeName() + "!" + m_dn.getRevision());
    }

    public CompositeDN getCompositeDN()
    {
      return m_dn;
    }

    public String getMode()
    {
      // Always "active" in this stub; platform composites can also be retired.
      return "active";
    }

    public boolean isDefaultRevision()
    {
      return isDefault(m_dn);
    }

    public List<Service> getServices()
    {
      List<Service> list = new ArrayList<>();
      File[] files = dir().listFiles(f -> f.getName().endsWith(".wsdl") || f.getName().endsWith(".url"));
      Arrays.sort(files);
      for (File f : files)
      {
        list.add(new FolderService(this, f));
      }
      return list;
    }

    public Service getService(String name)
    {
      for (Service service : getServices())
      {
        if (service.getName().equals(name))
        {
          return service;
        }
      }
      return null;
    }

    public List<Component> getComponents()
    {
      // The composite is its own single component here, unlike the platform, where components are
      // separate objects.
      return List.of(this);
    }

    public int getNumberOfInstances(ComponentInstanceFilter filter) throws IOException
    {
      int count = 0;
      for (Instance i : instances())
      {
        boolean inState = filter.getStates() == null;
        for (int s : (filter.getStates() == null) ? new int[0] : filter.getStates())
        {
          inState |= (s == i.getState());
        }
        count += (inState && m_dn.getStringDN().equals(i.m_props.getProperty("composite"))) ? 1 : 0;
      }
      return count;
    }
  }

  class FolderService implements Service
  {
    FolderComposite m_composite;
    File m_file;

    FolderService(FolderComposite composite, File file)
    {
      m_composite = composite;
      m_file = file;
    }

    public String getName()
    {
      return m_file.getName().substring(0, m_file.getName().lastIndexOf('.'));
    }

    /** The service's WSDL: the .wsdl file, or the URL a .url file holds (a service the server publishes over HTTP). */
    public String getWSDLURL()
    {
      try
      {
        return m_file.getName().endsWith(".url") ? java.nio.file.Files.readString(m_file.toPath()).trim() : m_file.toURI().toString();
      }
      catch (IOException e)
      {
        return null;
      }
    }

    /** Starts an instance of the composite with the message. */
    public void post(String operation, NormalizedMessage message) throws Exception
    {
      StringWriter payload = new StringWriter();
      for (Object part : message.getPayload().values())
      {
        if (part instanceof XMLDocument)
        {
          ((XMLDocument) part).print(new PrintWriter(payload));
        }
        else
        {
          TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Node) part), new StreamResult(payload));
        }
      }
      synchronized (FolderLocator.class)
      {
        instancesDir().mkdirs();
        List<Instance> all = instances();
        long id = all.isEmpty() ? 1 : all.get(all.size() - 1).getId() + 1;
        Properties props = new Properties();
        props.setProperty("id", String.valueOf(id));
        Object conversation = message.getProperties().get("tracking.conversationId");
        props.setProperty("conversationId", conversation == null ? "" : conversation.toString());
        props.setProperty("composite", m_composite.m_dn.getStringDN());
        props.setProperty("service", getName());
        props.setProperty("operation", operation);
        // State 1 is written and never advanced, so each posted instance stays "running"; the
        // platform actually runs the process.
        props.setProperty("state", "1");
        props.setProperty("payload", payload.toString());
        try (OutputStream out = new FileOutputStream(new File(instancesDir(), id + ".properties")))
        {
          props.store(out, null);
        }
      }
    }

    public NormalizedMessage request(String operation, NormalizedMessage message) throws Exception
    {
      // Only records the instance and returns null, where the platform's request returns the
      // operation's reply message.
      post(operation, message);
      return null;
    }
  }
}
