/*
 * Checks an XSLT error page into a content server as a document, by sending service requests
 * through a named agent provider. Callers construct it, call initProvider and init, then call
 * checkoutFile before checkinFile. checkoutFile decides through m_itemExists whether checkinFile
 * reuses the existing item's metadata from DOC_INFO_BY_NAME or the supplied properties. Every
 * request goes through transfer, which records the last failure message that getLastErrorMsg
 * returns.
 */
package cymevik.convert.engines;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.provider.ServerRequestUtils;

import java.util.Enumeration;
import java.util.Properties;

public class XsltErrorCheckin
{
  // internal data.
  protected ExecutionContext m_cxt;
  
  // args
  protected String m_dDocTitle;
  protected String m_dDocName;
  protected Properties m_docProps;
  /**
   * Path of the error page file that is attached as the primary file at check-in.
   */
  protected String m_hscpPath;
  
  // used in checkin.
  protected boolean m_itemExists;
  
  // contacting agent.
  protected Provider m_provider;

  // support reporting errors.
  protected String m_lastStatusMsg = null;
  
  public XsltErrorCheckin(ExecutionContext cxt)
  {
    m_cxt = cxt;
    // Starts true, so check-in reuses existing metadata unless checkoutFile found no item.
    m_itemExists = true;
  }

  public boolean initProvider(String agentName)
  {
    m_provider = Providers.getProvider(agentName);
    // False means no provider has that name. The other methods read the response binder without a
    // null check, so they need this to succeed first.
    return (m_provider != null);
  }
  
  public void init(String dDocTitle, String dDocName, Properties docProps,
                   String errPagePath)
  {
    m_dDocTitle = dDocTitle;
    m_dDocName = dDocName;
    m_docProps = docProps;
    m_hscpPath = errPagePath;
  }
  
  public String getLastErrorMsg()
  {
    return m_lastStatusMsg;
  }
  
  protected void checkoutFile() throws Exception
  {
    DataBinder cmdBinder = new DataBinder(true);
    cmdBinder.putLocal("IdcService", "CHECKOUT_BY_NAME");
    cmdBinder.putLocal("dDocName", m_dDocName);
    // Any StatusCode in the reply, not only a negative one, is taken to mean the item cannot be
    // checked out and is treated as absent.
    DataBinder chkOutBndr = transfer(cmdBinder);
    String statusCodeStr = chkOutBndr.getLocal("StatusCode");
    if (statusCodeStr != null)
    {
      m_itemExists = false;
    }
  }
  
  protected boolean checkinFile() throws ServiceException, DataException
  {
    DataBinder cmdBinder = new DataBinder();
    Properties checkinDocProps = m_docProps;

    // For an existing item the metadata comes from the server, and a failed lookup aborts the
    // check-in with false.
    if(m_itemExists)
    {
      // Populate doc props with existing item's props.
      checkinDocProps = getDocProps();
      if (checkinDocProps == null)
      {
        return(false);
      }
    }

    Enumeration keys = checkinDocProps.keys();
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      String value = checkinDocProps.getProperty(key);

      // Only type, author, security group, account and custom fields whose names begin with "x"
      // are carried over. Every other property is dropped.
      if (key.equals("dDocType") || key.equals("dDocAuthor") ||
        key.equals("dSecurityGroup") || key.equals("dDocAccount") || 
        key.startsWith("x"))
      {
        cmdBinder.putLocal(key, value);
      }
    }
    cmdBinder.setEnvironmentValue("REQUEST_METHOD", "GET");

    /* put primary file. */
    cmdBinder.m_hasAttachedFiles = true;
    cmdBinder.putLocal("IdcService", "CHECKIN_UNIVERSAL");
    cmdBinder.putLocal("doFileCopy", "1");
    cmdBinder.putLocal("primaryFile:path", m_hscpPath);
    cmdBinder.putLocal("dInDate", "");
    cmdBinder.putLocal("dDocName", m_dDocName);
    // A document titled "Report" is checked in as "XSLT Error (for Report)" under the same
    // dDocName.
    cmdBinder.putLocal("dDocTitle", "XSLT Error (for " + m_dDocTitle + ")");

    DataBinder checkInBndr = transfer(cmdBinder);
    String statusCodeStr = checkInBndr.getLocal("StatusCode");
    if (statusCodeStr != null)
    {
      // Only a negative status counts as failure. A missing or non-negative code returns true.
      int statusCode = Integer.parseInt(statusCodeStr);
      if (statusCode < 0)
      {
        return(false);
      }
    }
    return(true);
  }
  
  protected Properties getDocProps() throws ServiceException, DataException
  {
    DataBinder cmdBinder = new DataBinder(true);
    cmdBinder.putLocal("IdcService", "DOC_INFO_BY_NAME");
    cmdBinder.putLocal("dDocName", m_dDocName);
    DataBinder docInfoBndr = transfer(cmdBinder);
    
    String statusCodeStr = docInfoBndr.getLocal("StatusCode");
    // A StatusCode of any value yields null, and checkinFile then returns false.
    if (statusCodeStr != null)
    {
      return(null);
    }
    Properties docProps = null;
    DataResultSet set = (DataResultSet)docInfoBndr.getResultSet("DOC_INFO");
    if (set != null)
    {
      // The properties come from the current row of DOC_INFO.
      docProps = set.getCurrentRowProps();
    }
    return(docProps);
  }
  
  /**
   * Sends the request to the agent provider.
   * @param binder
   * @return the response binder, or null if there is no provider
   * @throws ServiceException
   * @throws DataException
   */
  protected DataBinder transfer(DataBinder binder) throws ServiceException, DataException
  {
    DataBinder response = null;
    if (m_provider != null)
    {
      // doAdminProxy the service request to the server.
      response = new DataBinder();
      // The provider is marked active before the request and polled afterwards, so its connection
      // state reflects this call.
      m_provider.markState("active");
      ServerRequestUtils.doAdminProxyRequest(m_provider, binder,
                                             response, m_cxt);
      m_provider.pollConnectionState();

      // Check if the request failed.
      String statusCodeStr = response.getLocal("StatusCode");
      if (statusCodeStr != null)
      {
        int statusCode = Integer.parseInt(statusCodeStr);
        if (statusCode < 0)
        {
          // Report error message.
          m_lastStatusMsg = response.getLocal("StatusMessage");
          String svcName = binder.get("IdcService");
          SystemUtils.trace(null, "During xslt step attempted to execute service " + svcName + 
            " on Agent provider '" + m_provider.getName() + "' reported error: " 
             + m_lastStatusMsg);
          m_provider.markErrorState(statusCode, new ServiceException(m_lastStatusMsg));
        }
      }
    }
    return(response);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
  }
}
