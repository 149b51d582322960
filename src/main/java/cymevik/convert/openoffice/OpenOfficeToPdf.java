/*
 * Converts one input document to PDF by driving a separately running OpenOffice.org process over a
 * UNO socket bridge. initStep reads the listener host, port and start command. convert then runs
 * three steps in order: ooConnect builds the bridge and the remote Desktop in shared fields,
 * openDoc loads the file into m_ooDoc through that Desktop, and exportToPDF picks an export filter
 * from the loaded document's services and stores the PDF at m_convertedFile. Each step reads the
 * fields the one before it filled, so the order cannot change. After export, convert disposes the
 * document and then the bridge.
 */
package cymevik.convert.openoffice;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import cymevik.convert.engines.BaseCodeStep;
import cymevik.utils.DosFileUtils;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.OsUtils;
import zendatra.common.Report;
import zendatra.common.StackTrace;
import zendatra.common.SystemUtils;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.util.Vector;

public class OpenOfficeToPdf extends BaseCodeStep
{
  /**
   * Remote component context taken from the office's DefaultContext property; it is used to create
   * the Desktop in the remote process.
   */
  protected XComponentContext m_ooComponent;
  /**
   * Service manager of the remote office, obtained through the bridge rather than from the local
   * bootstrap context.
   */
  protected XMultiComponentFactory m_ooService;
  /**
   * Remote Desktop service; openDoc queries it for XComponentLoader to load files.
   */
  protected Object m_desktopObj;
  /**
   * UNO bridge over the socket connection; convert disposes it through its XComponent interface
   * once the document is handled.
   */
  protected XBridge m_ooBridge;
  /**
   * Document loaded by openDoc; null means loading failed, and convert checks this before
   * exporting.
   */
  protected XComponent m_ooDoc;
  /**
   * Command that starts a listener; it is run only on Windows, and only when the first connection
   * attempt fails.
   */
  protected String m_listenerPath;
  /**
   * Host and port are joined into the UNO connection string built in ooConnect.
   */
  protected String m_listenerURL;
  protected String m_listenerPort;

 public OpenOfficeToPdf()
  {
    super();
    m_ooComponent = null;
    m_ooService = null;
    m_desktopObj = null;
    m_ooDoc = null;
  }

  @Override
  public void initStep()
  {
    // Read environment variables to find paths to OpenOffice.org.
    m_listenerPath = SharedObjects.getEnvironmentValue("OpenOfficePath");
    m_listenerURL = SharedObjects.getEnvironmentValue("OpenOfficeListenerURL");
    m_listenerPort = SharedObjects.getEnvironmentValue("OpenOfficeListenerPort");
  }

  public void convert()
  {
    // The input path comes from InFilePath, but the output name is built from WebFilePath by
    // DosFileUtils.changeFileExt with pdf.
    String inFile = m_convProps.getProperty("InFilePath");
    m_convertedFile = DosFileUtils.changeFileExt(m_convProps.getProperty("WebFilePath"), "pdf");
    m_agentData.setCurrentStatusMsg(m_jobId, "!csOpenOfficeConnecting");
    writeLogEntry("!csOpenOfficeConnecting");

    //First, get a reference to openoffice.org/Connector via UNO.
    if(ooConnect()==true)
    {
      // connected so open the doc
      Report.trace("refinery", "connected...", null);
      m_agentData.setCurrentStatusMsg(m_jobId, "!csOpenOfficeOpenFile");
      // openDoc signals failure only by leaving m_ooDoc null; it throws nothing.
      openDoc(inFile);
      if(m_ooDoc != null)
      {
        m_agentData.setCurrentStatusMsg(m_jobId, "!csOpenOfficeExportToPDF");
        boolean exported = exportToPDF();
        if(!exported)
        {
          writeLogEntry("!csOpenOfficeExportFailed");
          // An export failure fails the whole step; exportToPDF may already have logged and
          // recorded a more specific reason.
          m_stepResult.forceFailure("!csOpenOfficeExportFailed", new StackTrace());
        }
        else
        {
          m_format = "application/pdf";
          // On success the result format is set to PDF and the step's error code to 1.
          m_stepResult.setErrorCode(1);
        }
        if(m_ooDoc != null)
        {
          writeLogEntry("!csOpenOfficeClosing");
          // The document is closed whether or not the export succeeded.
          m_ooDoc.dispose();
        }
      }
      else
      {
        String msg = LocaleUtils.encodeMessage("csOpenOfficeOpenError", null, inFile);
        writeLogEntry(msg);
        m_stepResult.forceFailure(msg, new StackTrace());
        UnoRuntime.queryInterface( XComponent.class, m_ooBridge ).dispose();
        return;
      }
      // The bridge is closed through its XComponent interface only after the document has been
      // disposed.
      XComponent xcomponent = UnoRuntime.queryInterface( XComponent.class, m_ooBridge );
      xcomponent.dispose();
    }
 }
  
  protected boolean ooConnect()
  {
    // Example: host localhost and port 8100 give socket,host=localhost,port=8100.
    String connectionStr = "socket,host=" + m_listenerURL + ",port=" + m_listenerPort;
    try
    {
      // First try to connect to an existing OO.org listener
      oogetComponentContext(connectionStr);
      return true;
    }
    catch(Exception err)
    {
      SystemUtils.dumpException(null, err);
      // no listener so attempt to start one
      writeLogEntry("!csOpenOfficeConnectionFailed," + connectionStr + "," + err.getMessage());
      // The first failure is always logged. A listener is started only on Windows and only when
      // OpenOfficePath is non-empty; otherwise the step fails at once without a retry.
      boolean listenerStarted = false;
      if(OsUtils.isOS("win32"))
      {
        if(m_listenerPath != null && m_listenerPath.length() > 0)
        {          
          writeLogEntry("!csOpenOfficeStartListener," + m_listenerPath);
          // start the listener
          Runtime run = Runtime.getRuntime();
          try
          {
            // waitFor blocks until the launched command exits, and the extra 10-second sleep gives
            // the listener time to accept connections before the retry.
            Process p = run.exec(m_listenerPath);
            p.waitFor();
            Thread.sleep(10000);
            listenerStarted = true; 
          }
          catch(Exception ignore)
          {
            // Any launch failure leaves listenerStarted false, so the step fails without a second
            // connection attempt.
            SystemUtils.dumpException(null, ignore);
          }
        }
      }
      // retry the connection once the listener has been started
      if (listenerStarted)
      {
        try
        {
          // Only one retry is made; a second failure fails the step with the same connection
          // error.
          oogetComponentContext(connectionStr);
          return true;
        }
        catch(Exception again)
        {
          writeLogEntry("!csOpenOfficeConnectionFailed," + connectionStr + "," + again.getMessage());
          m_stepResult.forceFailure("!csOpenOfficeConnectionFailureError", new StackTrace());
        }
      }
      else
      {
        writeLogEntry("!csOpenOfficeConnectionFailed," + connectionStr + "," + err.getMessage());
        m_stepResult.forceFailure("!csOpenOfficeConnectionFailureError", new StackTrace());
      }
    }
    // Reached on every failed path, after the failure has already been recorded on m_stepResult;
    // convert then does nothing more.
    return false;
  }

  /**
   * Builds a chain: local bootstrap context, Connector, socket connection, urp bridge, remote
   * ServiceManager, DefaultContext and finally the remote Desktop, storing the last four in
   * fields. Any UNO error is thrown to ooConnect, which decides whether to start a listener and
   * retry.
   */
  protected void oogetComponentContext(String unoUrl) throws Exception
  {
    // gets the component context of the local office installation
    XComponentContext xlocalContext = Bootstrap.createInitialComponentContext(null);
    // gets the local service manager
    /*XMultiComponentFactory          */
    XMultiComponentFactory xLocalServiceManager           = xlocalContext.getServiceManager();
    /*Object                          */
    Object obj                           = xLocalServiceManager.createInstanceWithContext("com.sun.star.connection.Connector", xlocalContext);
    /*XConnector                      */
    XConnector xConnector                  = UnoRuntime.queryInterface(XConnector.class, obj);
    /*XConnection                     */
    XConnection initialObject             = xConnector.connect(unoUrl);
    // A null connection, or a null bridge factory below, ends the method early without throwing
    // and leaves the remote fields as they were.
    if(initialObject == null)
      return;
    /* retrieve the remote server's service manager */
    obj = xlocalContext.getServiceManager().createInstanceWithContext("com.sun.star.bridge.BridgeFactory", xlocalContext);
    XBridgeFactory xBridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class, obj);
    if(xBridgeFactory == null)
    {
      Report.trace("refinery", "bridge factoriy is null", null);
      return;
    }
    
    // The bridge speaks the urp protocol over the socket, and its StarOffice.ServiceManager
    // instance gives access to the office's services.
    m_ooBridge = xBridgeFactory.createBridge("", "urp", initialObject, null);
    obj             = m_ooBridge.getInstance("StarOffice.ServiceManager");
    m_ooService         = UnoRuntime.queryInterface(XMultiComponentFactory.class, obj);
    /*XPropertySet                */
 XPropertySet xPropertySet = UnoRuntime.queryInterface(XPropertySet.class, m_ooService);
    /*Object                      */
    Object context           = xPropertySet.getPropertyValue("DefaultContext");
 // The remote DefaultContext is needed so that the Desktop is created inside the office process
 // rather than locally.
 m_ooComponent    = UnoRuntime.queryInterface(XComponentContext.class, context);
    m_desktopObj      = m_ooService.createInstanceWithContext("com.sun.star.frame.Desktop", m_ooComponent);
  }
  
  /* loadComponentFromURL is called to open a document
   */
  protected void openDoc(String inFile)
  {
 
    /*DataResultSet           */
    DataResultSet filterRes  = SharedObjects.getTable("OpenOfficeImportFilterMap");
    /*String                  */
    String filterName = null;
    /*String                  */
    String filterOptions = null;

    // The import filter is chosen by file extension from OpenOfficeImportFilterMap. Column 0 holds
    // the lower-case extension, column 1 the filter name and column 2 its options, so report.DOC
    // looks up the row keyed doc. With no table or no matching row, loadProps stays null and no
    // filter is passed.
    if(filterRes != null)
    {
      String ext = FileUtils.getExtension(inFile);
      /*Vector                  */
      Vector filterEntry = filterRes.findRow(0, ext.toLowerCase());
      if(filterEntry != null)
      {
        filterName = (String)filterEntry.elementAt(1);
        filterOptions = (String)filterEntry.elementAt(2);
      }
    }

    try
    {
      Report.trace("refinery", "file to open: " +  inFile, null);
      /*PropertyValue           */
      PropertyValue[] loadProps = null;
      // The filter name always goes in slot 0; slot 1 is filled only when the options are
      // non-empty.
      if(filterName != null) // has filter option
      {
        loadProps = new PropertyValue[2];
        loadProps[0] = new PropertyValue();
        loadProps[0].Name  = "FilterName";
        loadProps[0].Value = filterName;
        Report.trace("refinery", "using FilterName '" + filterName + "' to open file", null);
        if(filterOptions != null && filterOptions.length() > 0)
        {
          loadProps[1] = new PropertyValue();
          loadProps[1].Name = "FilterOptions";
          loadProps[1].Value = filterOptions;
          Report.trace("refinery", "using FilterOptions '" + filterOptions + "' to open file", null);
        }
     }
     /*String                  */
      String pathUNIX = buildCleanFileURL(inFile);
      // The path is turned into a file URL first, because loadComponentFromURL takes a URL rather
      // than a file path.
      writeLogEntry("!csOpenOfficeOpenFile," + pathUNIX);
      /*XComponentLoader        */
      XComponentLoader        componentLoader=UnoRuntime.queryInterface(XComponentLoader.class, m_desktopObj);
      // Loads into the _default target frame with flags 0. The returned component is kept in
      // m_ooDoc for exportToPDF and for disposal in convert.
      m_ooDoc  = componentLoader.loadComponentFromURL(pathUNIX, "_default", 
                                        0, loadProps);
      Report.trace("refinery", "loadComponentFromURL returned " + m_ooDoc, null);
      if(m_ooDoc == null)
      {
        Report.trace("refinery", "File failed to open", null);
      }
    }
    catch(Exception e)
    {
      SystemUtils.dumpException(null, e);
      // Any load exception is reduced to m_ooDoc being null, which convert turns into the
      // open-error failure.
      m_ooDoc = null;
    }
 }
  
  /* - Get an export filter to use to export to PDF format
   * - Create a storable interface on the document.
   * - Build property values to call storeToURL.
   * - Build property sequence
   * - Call storeToURL to export to PDF format.
   */
  protected boolean exportToPDF()
  {
    /* get the export filter to use which is based on the document type - Calc/Writer/Impress/Draw/MATH */
    String exportFilter = getExportFilterName();
    // Null means the document offers no service info or matched no row of the PDF export map, so
    // export fails without touching the file system.
    if(exportFilter == null)
      return false;
    
    try
    {
      /* XStorable is used to store document to URL using the export filter */
      /*String                  */
      String urlPdfPath = buildCleanFileURL(m_convertedFile);
      /*PropertyValue           */
     PropertyValue exportProps[] = new PropertyValue[1];
      // Setting the filter name, e.g.: "calc_pdf_Export", "writer_pdf_Export", "impress_pdf_Export", "draw_pdf_Export"
      exportProps[0] = new PropertyValue();
      exportProps[0].Name = "FilterName";
      exportProps[0].Value = exportFilter;

     /*XStorable               */
      XStorable xstorable = UnoRuntime.queryInterface(XStorable.class, m_ooDoc);
      // storeToURL writes a copy in the export format and leaves the loaded document's own
      // location unchanged.
      Report.trace("refinery", "Exporting pdf with filter: " + exportFilter, null);
      // Call storeToURL to export the PDF document to a file
      xstorable.storeToURL(urlPdfPath, exportProps);
      
    }
    catch(Exception err)
    {
      Report.trace(null, null, err);
      String msg = "!csOpenOfficeExportToPDFError," + err.getMessage();
      writeLogEntry(msg);
      // The exception message is appended to the logged message, and the step is failed here
      // before returning to convert.
      m_stepResult.forceFailure(msg, err);
      return false;
    }

    // sanity check - file is where we expect
    /*int                     */
    int sanityCheck = FileUtils.checkFile(m_convertedFile, true, true);
    // Even a store that threw nothing is rechecked on disk; a nonzero checkFile result fails the
    // step as a missing file.
    if(sanityCheck != 0)
    {
      Report.trace("refinery", "******* FILE MISSING: " + m_convertedFile, null);
      String msg = "!csOpenOfficeExportToPdfNoFile";
      writeLogEntry(msg);
      m_stepResult.forceFailure(msg, new StackTrace());
      return false;
    }
    return true;
  }
  
  /**
   * The first row whose ooDocSericeClass names a service the document supports wins, so row order
   * in OpenOfficePDFExportFilterMap sets the priority. Example: if the first row names a service
   * the document lacks and the second names one it has, the second row's ooPdfExportFilter is
   * returned.
   */
  protected String getExportFilterName()
  {
    /*XServiceInfo            */
     XServiceInfo xInfo = UnoRuntime.queryInterface( XServiceInfo.class, m_ooDoc ) ;
    // A document without XServiceInfo yields null without reading the table.
    if(xInfo != null) 
    {
      /*DataResultSet           */
      DataResultSet exportFilterRes  = SharedObjects.getTable("OpenOfficePDFExportFilterMap");
      if(exportFilterRes == null)
        return null;
      exportFilterRes.first();
      /*String                  */
      String svcName = null;
       while (exportFilterRes.isRowPresent()) // loop over filter items
       {
         svcName = exportFilterRes.getStringValueByName("ooDocSericeClass");
        if(xInfo.supportsService(svcName))
          return (exportFilterRes.getStringValueByName("ooPdfExportFilter"));
        exportFilterRes.next();
      }
    }
    return null;
  }

  /*----------------------------------------------------------------*
   * buildCleanFileURL()
   *----------------------------------------------------------------*/
  /**
   * converts any file path to an OpenOffice file URL. 
   * One where forward slashes are used regardless of the OS
   * and extraneous slashes are ignored.
   * UNC/UNIX pathsnames are handled.
   *
   * @param file file path
   *
   * @return url
   */
  protected String buildCleanFileURL(String file)
  {
    /*String                  */
    String protocol = "file:///";
    /*int                     */
    int length = file.length();
    /*StringBuffer            */
    StringBuffer buff = new StringBuffer(length);
    /*char                    */
    char ch;
    //intializes before checking test UNC/UNIX
    /*int                     */
    int index = 0;
    /* when windows UNC is passed */
    if(file.startsWith("\\\\") || file.startsWith("//") || file.startsWith("\\") )
    {
      /* fix protocol */
      protocol = "file:";
      /* prefix with forward slashes so the UNC host part
       * is kept in the resulting URL.
       */
      buff.append("/////");
      /* skip extra '/' at beginning because of UNC path */
      index = (file.startsWith("\\\\") || file.startsWith("//")) ? 2 : 1;
    }
    
    /*int */
    int i = index;
    
    while(i < length)
    {
      ch = file.charAt(i);
      switch (ch) 
      {
        case '\\':
        case '/':
          /* skip extra slashes */
          while ((ch == '\\' || ch == '/') && (++i < length))
            ch = file.charAt(i);
          buff.append('/');
        /* don't increment i - it has already been done */
        break;
        case ':':
          /* append character */
          buff.append(ch);
          /* accept next character */
          ++i;
          break;
        default:
          /* append character */
          buff.append(ch);
          /* accept next character */
          ++i;
      }
    }
    return (protocol + buff.toString());
  }

  /**
   * Returns a fixed release descriptor string; the argument is not used.
   */
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 94555 $";
  }
}
