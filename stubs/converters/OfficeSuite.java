/*
 * Stand-in of the office suite's listener that the refinery's OpenOfficeToPdf step connects to
 * (java converters.OfficeSuite [PORT], default 8100, as the suite listens on
 * socket,host=localhost,port=PORT with the urp protocol), served through the office's own Java
 * UNO runtime. Its StarOffice.ServiceManager makes the Desktop; a document the Desktop loads is a
 * text, spreadsheet or presentation document by its extension, and stored to a URL it is the PDF
 * of its text (ToolFiles.documentText).
 */
package converters;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertyChangeListener;
import com.sun.star.beans.XPropertySet;
import com.sun.star.beans.XPropertySetInfo;
import com.sun.star.beans.XVetoableChangeListener;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.XAcceptor;
import com.sun.star.connection.XConnection;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.Any;
import com.sun.star.uno.Type;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import java.io.File;
import java.net.URI;

public class OfficeSuite
{
  public static void main(String[] args) throws Exception
  {
    String port = (args.length > 0) ? args[0] : "8100";
    XComponentContext local = Bootstrap.createInitialComponentContext(null);
    XMultiComponentFactory factory = local.getServiceManager();
    XAcceptor acceptor = UnoRuntime.queryInterface(XAcceptor.class,
      factory.createInstanceWithContext("com.sun.star.connection.Acceptor", local));
    XBridgeFactory bridges = UnoRuntime.queryInterface(XBridgeFactory.class,
      factory.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", local));
    ServiceManager manager = new ServiceManager();
    System.out.println("office listening on port " + port);
    while (true)
    {
      XConnection connection = acceptor.accept("socket,host=localhost,port=" + port);
      bridges.createBridge("", "urp", connection, name -> name.equals("StarOffice.ServiceManager") ? manager : null);
    }
  }

  /** The file of a file URL (file:///tmp/a.doc, file:////tmp/a.doc). */
  static File file(String url)
  {
    return new File("/" + URI.create(url).getSchemeSpecificPart().replaceAll("^/+", ""));
  }

  /** The office's service manager: it makes the Desktop; its DefaultContext is the office's context. */
  static class ServiceManager extends WeakBase implements XMultiComponentFactory, XPropertySet, XComponentContext
  {
    public Object createInstanceWithContext(String name, XComponentContext context)
    {
      // Only the Desktop is made; any other service name gives null, where the office makes each
      // service it offers.
      return name.equals("com.sun.star.frame.Desktop") ? new Desktop() : null;
    }

    public Object createInstanceWithArgumentsAndContext(String name, Object[] args, XComponentContext context)
    {
      return createInstanceWithContext(name, context);
    }

    public String[] getAvailableServiceNames()
    {
      return new String[] {"com.sun.star.frame.Desktop"};
    }

    public Object getPropertyValue(String name)
    {
      // Any other name gives Any.VOID, where a real XPropertySet throws UnknownPropertyException.
      return name.equals("DefaultContext") ? new Any(new Type(XComponentContext.class), this) : Any.VOID;
    }

    public XPropertySetInfo getPropertySetInfo()
    {
      return null;
    }

    public void setPropertyValue(String name, Object value)
    {
    }

    public void addPropertyChangeListener(String name, XPropertyChangeListener listener)
    {
    }

    public void removePropertyChangeListener(String name, XPropertyChangeListener listener)
    {
    }

    public void addVetoableChangeListener(String name, XVetoableChangeListener listener)
    {
    }

    public void removeVetoableChangeListener(String name, XVetoableChangeListener listener)
    {
    }

    public Object getValueByName(String name)
    {
      // Every name reads as void, so nothing a client looks up in the context is found here.
      return Any.VOID;
    }

    public XMultiComponentFactory getServiceManager()
    {
      return this;
    }
  }

  /** The Desktop: it loads documents from file URLs. */
  static class Desktop extends WeakBase implements XComponentLoader
  {
    public XComponent loadComponentFromURL(String url, String frame, int flags, PropertyValue[] args)
    {
      // The frame name, flags and load arguments are ignored; only an existing file loads.
      return file(url).isFile() ? new OfficeDocument(file(url)) : null;
    }
  }

  /** A loaded document: stored to a URL, the PDF of its text. */
  static class OfficeDocument extends WeakBase implements XStorable, XServiceInfo, XComponent
  {
    final File m_file;
    final String m_service;

    OfficeDocument(File file)
    {
      m_file = file;
      String name = file.getName().toLowerCase();
      m_service = name.matches(".*\\.(xls|xlsx|ods|csv)") ? "com.sun.star.sheet.SpreadsheetDocument"
        : name.matches(".*\\.(ppt|pptx|odp)") ? "com.sun.star.presentation.PresentationDocument"
        : "com.sun.star.text.TextDocument";
    }

    public void storeToURL(String url, PropertyValue[] args) throws com.sun.star.io.IOException
    {
      try
      {
        // The filter and other store arguments are ignored: whatever format is asked for, a PDF of
        // the text is written.
        ToolFiles.writeTextPdf(ToolFiles.documentText(m_file), file(url));
      }
      catch (java.io.IOException e)
      {
        throw new com.sun.star.io.IOException(e.getMessage());
      }
    }

    public void storeAsURL(String url, PropertyValue[] args) throws com.sun.star.io.IOException
    {
      storeToURL(url, args);
    }

    public boolean hasLocation()
    {
      return true;
    }

    public String getLocation()
    {
      return m_file.toURI().toString();
    }

    public boolean isReadonly()
    {
      return true;
    }

    public void store()
    {
    }

    public String getImplementationName()
    {
      return "converters.OfficeSuite$OfficeDocument";
    }

    public boolean supportsService(String name)
    {
      return m_service.equals(name);
    }

    public String[] getSupportedServiceNames()
    {
      return new String[] {m_service};
    }

    public void dispose()
    {
    }

    public void addEventListener(XEventListener listener)
    {
    }

    public void removeEventListener(XEventListener listener)
    {
    }
  }
}
