/*
 * Filter hooks for desktop integration that act only inside a Service. The filterParameter cached
 * in the context selects whether checked-out users are added to WebDAV search results, a relative
 * WebDAV URL is replaced by the owner file path, or forced checkout condition variables are set.
 * doFilter stores the workspace, binder and context in fields that the helper methods then read,
 * so each helper relies on doFilter having run first on the same instance. Every path returns 0.
 */
package jaltetia;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;

import java.util.HashMap;
import java.util.Vector;

public class DISFilters implements FilterImplementor
{
  static final String DCHECKOUTUSER = "dCheckoutUser";
  static final String DID = "dID";
  
  /**
   * Set by doFilter on each qualifying call and read by the helper methods; they are not cleared
   * afterwards.
   */
  Workspace m_ws;
  DataBinder m_binder;
  ExecutionContext m_cxt;

  public DISFilters()
  {
  }

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    if (cxt != null && cxt instanceof Service)
    {
      // save out the workspace and context for the rest of the filter cycle
      m_ws = ws;
      m_cxt = cxt;
      m_binder = binder;
      // check to see what type of filter this is
      Object obj = cxt.getCachedObject("filterParameter");

      // A missing or non-String filterParameter means there is nothing to do, and unrecognised
      // method names also fall through to return 0.
      if (obj == null || !(obj instanceof String))
      {
        return 0;
      }

      // get the filter method given
      String filterMethod = (String)obj;

      // a filter method was given test to see which one was given
      if (filterMethod.equals("getEnterpriseSearchResults"))
      {
        return getEnterpriseSearchResults();
      }
      else if (filterMethod.equals("loadAdditionalDocInfo"))
      {
        return loadAdditionalDocInfo();
      }
      else if (filterMethod.equals("isforcecheckout"))
      {
        Service service = (Service)cxt;
        // isForceCheckout is read from the binder's local data and defaults to false; when true,
        // both the allowCheckout and isForceCheckout condition variables are set on the service.
        boolean isForce = StringUtils.convertToBool(service.getBinder().getLocal("isForceCheckout"), false);
        if(isForce)
        {
          service.setConditionVar("allowCheckout", true);
          service.setConditionVar("isForceCheckout", true);
        }
      }
    }
    //else no context do not handle this filter
    return 0;
  }

  /**
   * getEnterpriseSearchResults() adds the checked out users to the search
   * results if WebdavRequest is set or the client is a WebDAV client.
   * 
   * 
   * @return always 0
   * @throws ServiceException
   * @throws DataException
   */
  protected int getEnterpriseSearchResults() throws DataException,
  ServiceException
  {
    // make sure we are operating in a service
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }
    Service service = (Service)m_cxt;
    DataBinder binder = service.getBinder();
    String clientControlledVal = binder.getLocal("ClientControlled");
    // matches requires the whole value to equal WebDAVClient, since the pattern has no wildcards.
    boolean isWebDavClient = (clientControlledVal != null && 
        clientControlledVal.matches("WebDAVClient"));
    if (DataBinderUtils.getBoolean(service.getBinder(), "WebdavRequest", false) || isWebDavClient)
    {
      addCheckedOutUserToSearchResults();
    }
    return 0;
  }
  
  /**
   * addCheckedOutUsers will find checked out users and add it into the
   * SearchResults for WebDAV Query Requests
   * 
   * @throws DataException
   */
  protected void addCheckedOutUserToSearchResults() throws DataException
  {
    DataResultSet searchResults = (DataResultSet)((Service)m_cxt).getBinder()
    .getResultSet("SearchResults");

    if (searchResults != null)
    {
      FieldInfo checkoutInfo = new FieldInfo();
      // The column is added only when SearchResults lacks dCheckoutUser, so running the filter
      // twice does not overwrite existing values.
      if (!searchResults.getFieldInfo(DCHECKOUTUSER, checkoutInfo))
      {
        HashMap docs = new HashMap();
        DataBinder binder = new DataBinder();
        // QdisCheckedOut runs with an empty binder and its rows are copied into a DataResultSet to
        // be walked; the map keeps one user per dID, with a later row replacing an earlier one.
        ResultSet checkedoutDocs = m_ws.createResultSet("QdisCheckedOut",
            binder);
        DataResultSet tempResultSet = new DataResultSet();
        tempResultSet.copy(checkedoutDocs);

        FieldInfo idInfo = new FieldInfo();
        tempResultSet.getFieldInfo(DID, idInfo);
        FieldInfo checkOutUserInfo = new FieldInfo();
        tempResultSet.getFieldInfo(DCHECKOUTUSER, checkOutUserInfo);

        tempResultSet.first();
        while (tempResultSet.isRowPresent())
        {
          docs.put(tempResultSet.getStringValue(idInfo.m_index),
              tempResultSet.getStringValue(checkOutUserInfo.m_index));
          tempResultSet.next();
        }
        final boolean hasDocs = !docs.isEmpty();
        // With no checked-out documents, the search results are left unchanged and gain no new
        // column.
        if (hasDocs)
        {
          checkoutInfo.m_name = DCHECKOUTUSER;
          Vector checkouts = new Vector();
          checkouts.addElement(checkoutInfo);
          // After the merge, checkoutInfo.m_index is used to address the new column in each row.
          searchResults.mergeFieldsWithFlags(checkouts,
              3);
          FieldInfo searchResultsIDInfo = new FieldInfo();
          searchResults.getFieldInfo(DID, searchResultsIDInfo);

          searchResults.first();

          while (searchResults.isRowPresent())
          {
            String id = searchResults
            .getStringValue(searchResultsIDInfo.m_index);

            // Rows with an empty dID are skipped; a dID not in the map gets a null checkout user.
            if (id != null && id.length() > 0)
            {
              String checkoutUser = (String)docs.get(id);
              searchResults.setCurrentValue(checkoutInfo.m_index, checkoutUser);
            }
            searchResults.next();
          }
        }
      }
    }
  }

  /**
   * Replaces a "core/tip/" relative WebDAV URL with the owner file path.
   * 
   * @throws ServiceException
   */
  protected int loadAdditionalDocInfo() throws ServiceException,
  DataException
  {
    if (!(m_cxt instanceof Service))
    {
      return 0;
    }

    String url = m_binder.getLocal("disRelativeWebDAVURL");
    // Only URLs under core/tip/ are rewritten, and only when ownerFilePath is non-empty; for
    // example, an owner path of /folder/a.doc becomes folder/a.doc.
    if (url != null && url.startsWith("core/tip/"))
    {
      String path = m_binder.getLocal("ownerFilePath");
      if (path != null && path.length() > 0)
      {
        // Strip the leading slash
        if (path.startsWith("/"))
        {
          path = path.substring(1);
        }
        m_binder.putLocal("disRelativeWebDAVURL", path);
      }
    }
    return 0;
  }
}
