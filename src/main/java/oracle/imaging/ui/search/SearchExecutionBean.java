/*
 * Backs the search results page. It runs the search described by the current
 * SearchExecutionParameters, either saved or ad hoc, and stores the returned ResultSet back on
 * those parameters. It then serves the results table's columns, rows, selection, menu enable and
 * show states, and row actions such as view, print, lock, unlock, download, delete, email and
 * refresh. The parameters object follows whatever item the SearchResultsCache has selected, and a
 * search runs automatically once hideSearchForm is true and the current parameters are not yet
 * executed. Row actions read the selection through getSelectedResults and finish through updateUI,
 * which partially re-renders the table and its parent.
 */
package oracle.imaging.ui.search;

import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.faces.context.FacesContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.imaging.Document;
import oracle.imaging.Document.Permissions;
import oracle.imaging.Document.SectionFlag;
import oracle.imaging.Document.SectionSet;
import oracle.imaging.DocumentService;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.RenderingException;
import oracle.imaging.Search;
import oracle.imaging.Search.Result;
import oracle.imaging.Search.ResultSet;
import oracle.imaging.SearchArgument;
import oracle.imaging.SearchService;
import oracle.imaging.Ticket;
import oracle.imaging.TicketParameter;
import oracle.imaging.TicketService;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.StringHelper;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.backing.viewer.ViewerParameterGrabber;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.preferences.user.SingleHitLaunchViewer;
import oracle.imaging.ui.model.urltools.ToolParameters;
import oracle.imaging.viewer.cache.manager.ViewerCache;

import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;

public class SearchExecutionBean extends ImagingADFBean {
   /**
    * When set, its selected item replaces searchExecutionParameters on every call to
    * getSearchExecutionParameters, so the bean always follows the cache's selection.
    */
   private SearchResultsCache searchResultsCache;
   /**
    * Holds the search definition and, after a successful executeSearch, its ResultSet; isExecuted,
    * getColumns and getResults all read the results from here.
    */
   private SearchExecutionParameters searchExecutionParameters;
   /**
    * Created lazily by getItemLocked from a localized string and then reused for the bean's
    * lifetime.
    */
   private ItemLocked itemLocked;
   /**
    * Loaded and configured on the first getMimeImages call and kept afterwards.
    */
   private MimeTypeImages mimeTypeImages;
   /**
    * When true, assigning unexecuted parameters, or turning this flag on while such parameters are
    * present, runs the search at once.
    */
   private boolean hideSearchForm;
   /**
    * Result of the JNDI lookup in getViewerCache, kept so the lookup normally happens only once
    * per bean instance.
    */
   private ViewerCache vwrCache;

   /**
    * Supplies the viewer cache path that getEndpage checks before asking the viewer cache for a
    * page count.
    */
   private transient IpmSystemConfig config = new IpmSystemConfig();

   /**
    * Sets hideSearchForm
    *
    * @param b Boolean
    */
   public void setHideSearchForm(Boolean b) {
      // A null argument is treated as false so that the primitive field can be assigned by
      // unboxing without failing.
      if (b == null) {
         b = false;
      }

      hideSearchForm = b;

      // We are being asked to page from the search execution bean to
      // the results page.  Execute the search now.  Test to make sure that we have
      // search parameters defined.

      if (hideSearchForm && searchExecutionParameters != null && !searchExecutionParameters.isExecuted()) {
         // The search runs only when the flag is on, parameters exist and they report not yet
         // executed, so calling this setter again does not re-run a finished search.
         executeSearch();
      }
   }

   /**
    * Returns hideSearchForm
    *
    * @return Boolean
    */
   public Boolean getHideSearchForm() {
      return hideSearchForm;
   }

   /**
    * Sets columns; the value is ignored, columns come from the result set.
    *
    * @param columns List<String>
    */
   public void setColumns(List<String> columns) {
   }

   /**
    * gets the columns resulting from the search in searchExecuteParameters
    * Returns columns
    *
    * @return List<String>
    */
   public List<String> getColumns() {
      // Returns null, not an empty list, when there are no parameters or no result set yet, so
      // callers must handle null.
      List<String> columns = null;
      // Goes through the getter rather than the field so the parameters first follow the cache's
      // selected item.
      SearchExecutionParameters searchExecParams = getSearchExecutionParameters();
      if (searchExecParams != null) {
         ResultSet resultSet = searchExecParams.getResultsSet();
         if (resultSet != null) {
            columns = resultSet.getColumns();
         }
      }
      return columns;
   }

   /**
    * getResults gets the data that resulted from the search in searchExecuteParameters
    * Returns List<Search.Result>
    *
    * @return List<Result>
    */
   public List<Result> getResults() {
      // Same null rule as getColumns: null before any search has stored a result set.
      List<Result> results = null;
      SearchExecutionParameters searchExecParams = getSearchExecutionParameters();
      if (searchExecParams != null) {
         ResultSet resultSet = searchExecParams.getResultsSet();
         if (resultSet != null) {
            results = resultSet.getResults();
         }
      }
      return results;
   }

   /**
    * setSearchExecutionParameters
    *
    * @param searchExecutionParameters SearchExecutionParameters
    */
   public void setSearchExecutionParameters(SearchExecutionParameters searchExecutionParameters) {
      // The identity check returns early when the same object is assigned again, which keeps the
      // getter's sync with the cache from re-running the search when the selection has not
      // changed.
      if (searchExecutionParameters == this.searchExecutionParameters)
         return;

      this.searchExecutionParameters = searchExecutionParameters;

      // We are being asked to page from the search execution bean to
      // the results page.  Execute the search now.  Test to make sure that we have
      // search parameters defined.

      if (hideSearchForm && searchExecutionParameters != null && !searchExecutionParameters.isExecuted()) {
         // Because of this step, selecting a fresh, unexecuted item in the results cache while the
         // form is hidden triggers its search on the next getter call.
         executeSearch();
      }
   }

   /**
    * Returns searchExecutionParameters
    *
    * @return SearchExecutionParameters
    */
   public SearchExecutionParameters getSearchExecutionParameters() {
      // Follow the item selected in the search results cache
      if (searchResultsCache != null && searchResultsCache.getSelectedItem() != searchExecutionParameters) {
         // Routed through the setter, not a direct field write, so switching the cache selection
         // can trigger executeSearch when hideSearchForm is true.
         setSearchExecutionParameters(searchResultsCache.getSelectedItem());
      }

      return searchExecutionParameters;
   }

   /**
    * Convenience method. Returns the Criteria title
    *
    * @return String
    */
   public String getCriteriaTitle() {
      // Returns an empty title rather than null when nothing is selected, so the page can bind it
      // directly.
      if (getSearchExecutionParameters() == null)
         return "";

      String title = getResourceStrings().getUserSearchString("SEARCH_FORM_SEARCH_CRITERIA");
      // The resource string's %1 placeholder is replaced with the search name, e.g. a template
      // "Criteria: %1" and the name "Invoices" give "Criteria: Invoices".
      title = title.replace("%1", getSearchExecutionParameters().getName());
      return title;
   }

   /**
    * executeSearch constructs the search
    */
   public void executeSearch() {
      // Set only for a saved search that returns exactly one hit while the single-hit viewer
      // preference is on.
      boolean showDocument = false;

      // No parameters were supplied to execute anything.  Just return
      if (getSearchExecutionParameters() == null)
         return;

      // Logging starts only after the null check, so the early return above never leaves an
      // entering entry without its matching exit.
      LogPoint lp = logger.logEnteringMethod("executeSearch");
      Search search = getSearchExecutionParameters().getSearch();
      NameId searchNameId = getSearchExecutionParameters().getNameId();
      List<SearchArgument> searchArguments = getSearchExecutionParameters().generateSearchArguments();

      SearchStatisticsBean searchStatsBean = getAdfIsolator().getSearchStatisticsBean();
      // The token returned here must be handed back to endSearch; the finally block guarantees
      // that pairing even when the search throws.
      long dmsToken = searchStatsBean.beginSearch(searchNameId);

      try {
         ResultSet resultsSet;
         SearchService ss = getSearchService();
         // A search with no result columns is treated as a saved search and run by its id and
         // name; one that has result columns is run ad hoc exactly as given.
         if (search.getResultColumns() == null) {
            // Executing a pre-defined search
            resultsSet = ss.executeSavedSearch(new NameId(search.getId(), search.getName()), searchArguments);

            // For example, a saved search returning one row with the preference on sets
            // showDocument; two rows, or any ad-hoc search, never auto-launch the viewer.
            if ((resultsSet.getResults().size() == 1) && getPreferenceImplementor(SingleHitLaunchViewer.class).getValue())
               showDocument = true;
         } else {
            // Executing an ad-hoc search
            resultsSet = ss.executeSearch(search, searchArguments);
         }
         // Storing the result set is what makes isExecuted true and stops the automatic execution
         // in both setters from running the same parameters again.
         getSearchExecutionParameters().setResultsSet(resultsSet);

         // The page-flow table bean is looked up only after the new result set is stored, so the
         // table refresh below works on the latest results.
         SearchResultsTable searchTable = getAdfPageFlowBean("searchResultsTable", SearchResultsTable.class);
         // Fall back to the table held by the search parameters
         if (searchTable == null)
            searchTable = searchExecutionParameters.getSearchResultsTable();
         // Update the results table
         searchTable.updateResults();
         // The viewer launch sits inside the try after the table update, so a launch failure is
         // logged and reported exactly like a search failure.
         if (showDocument) {
            //There will only be 1 result, so no need to work with indexes; find that result and launch it
            for (Result result : resultsSet.getResults()) {
               launchViewOfImagingDocument(result.getDocumentId());
            }
         }
      } catch (Exception e) {
         // Errors are logged and shown to the user instead of propagating; if the search call
         // itself failed, the previous result set is left in place.
         logger.logException(lp, e);
         reportErrorInUI(e);
         return;
      } finally {
         // endSearch runs on every path, including the return inside the catch block, so
         // statistics timing is always closed.
         searchStatsBean.endSearch(searchNameId, dmsToken);
         logger.exiting(lp);
      }
   }

   /**
    * Client-event listener for the results table; only a msgType of "dblClick" is acted on and
    * every other message type is ignored.
    */
   public void handleTableMessage(ClientEvent e) {
      String msgType = (String) e.getParameters().get("msgType");
      if ("dblClick".equals(msgType)) {
         handleTableDblClick(e);
      }
   }
   
   /**
    * Prefers the comma-separated ids of all selected rows; the single current document id is
    * consulted only when that list comes back empty.
    */
   public String actionListenerOpenSearchDef() {
      // after popup viewer fetch documentID
      String id = getCurrentDocumentIds();
      // For example, with rows "R.1" and "R.2" selected the viewer gets "R.1,R.2"; with nothing
      // selected both lookups are empty or null and the no-selection message is shown instead.
      if (null == id || 0 == id.length())
         id = getCurrentDocumentId();

      if (null != id && 0 != id.length()) {
         launchViewOfImagingDocument(id);
      } else {
         reportMessageInUI(getResourceStrings().getUserSearchString("MENU_NO_SELECTION_ERROR"));
      }

      return "";
   }

   /**
    * handleTableDblClick handles a double click on a table generating an actionListenerOpenSearchDef() call
    *
    * @param clientEvent ClientEvent
    */
   public void handleTableDblClick(ClientEvent clientEvent) {
      // after popup viewer fetch documentID
      actionListenerOpenSearchDef();
   }

   /**
    * Convenience method.  Will let the caller, the search execution panel if you will, know that its time to display
    * the search results
    *
    * @return boolean
    */
   public boolean isExecuted() {
      // True as soon as a result set is stored, even when that result set holds zero rows.
      return (getSearchExecutionParameters() != null && getSearchExecutionParameters().getResultsSet() != null);
   }

   /**
    * getSelectedResults returns the selected items in the results table
    *
    * @param addMsgIfNoResults
    * @return List<SearchResultsTableDataRow>
    */
   private List<SearchResultsTableDataRow> getSelectedResults(boolean addMsgIfNoResults) {
      // Always returns a list, never null; an empty list means there is no table, no selection, or
      // no selected key resolved to a row.
      List<SearchResultsTableDataRow> selectedResults = new ArrayList<SearchResultsTableDataRow>();
      RichTable uiTable = getUITable();
      if (uiTable == null)
         return selectedResults;
      
      // The key lookups below move the current row, so the table's current row key is saved here
      // and restored in the finally block even if a lookup throws.
      Object oldRowKey = uiTable.getRowKey();
      try {
         CollectionModel model = getSearchResultsTableModel();
         RowKeySet selectedKeys = uiTable.getSelectedRowKeys();
         if (selectedKeys != null) {
            for (Object rowKey : selectedKeys) {
               // Each selected key is first tried as a row key of the data model.
               model.setRowKey(rowKey);
               SearchResultsTableDataRow rowData = null;
               if (model.isRowAvailable()) {
                  rowData = (SearchResultsTableDataRow) model.getRowData();
               }
               // For example, a selected key 3 that does not resolve as a row key is retried as
               // row index 3.
               if ((rowData == null) && (rowKey instanceof Integer)) {
                  // Fall back to treating the row key as a row index
                  model.setRowIndex((Integer) rowKey);
                  if (model.isRowAvailable()) {
                     rowData = (SearchResultsTableDataRow) model.getRowData();
                  }
               }

               // Keys that resolve under neither interpretation are skipped silently, so the list
               // can be shorter than the selection.
               if (rowData != null) {
                  selectedResults.add(rowData);
               }
            }
         }

         // Only callers passing true get the message, namely the action handlers; the menu-state
         // getters all pass false.
         if (addMsgIfNoResults && selectedResults.isEmpty()) {
            reportMessageInUI(getResourceStrings().getUserSearchString("MENU_NO_SELECTION_ERROR"));
         }
      } finally {
         uiTable.setRowKey(oldRowKey);
      }

      return selectedResults;
   }

   /**
    * getCurrentDocument returns the currently selected document
    *
    * @return Document
    */
   public Document getCurrentDocument() {
      // Uses only the first resolved selected row, so with several rows selected the document
      // depends on the iteration order of the selected key set.
      Document document = null;

      List<SearchResultsTableDataRow> rowDataList = getSelectedResults(false);
      if (!rowDataList.isEmpty()) {
         document = getSearchResult(rowDataList.get(0)).getDocument();
      }

      return document;
   }

   /**
    * getCurrentDocumentId returns the currently selected document id
    *
    * @return String
    */
   public String getCurrentDocumentId() {
      // Null when no row is selected, which callers such as getEndpage and
      // getTargetFrameForCurrentDocument test for.
      Document doc = getCurrentDocument();
      if (doc == null)
         return null;
      return doc.getId();
   }

   /*
    * Gets the viewer cache, looked up once
    * @throws NamingException
    */
   private ViewerCache getViewerCache() throws NamingException {
      // The lookup runs only while the field is null; if it throws, the field stays null and the
      // next call tries the lookup again.
      if (vwrCache == null) {
         InitialContext ic = new InitialContext();
         vwrCache =
               (ViewerCache) ic.lookup("ejb.oracle.imaging.viewer.CacheManager#oracle.imaging.viewer.cache.manager.ViewerCache");
      }
      return vwrCache;
   }

   /**
    * actionListenerOpenPrintApplet prints the selected documents
    */
   public void actionListenerOpenPrintApplet() {
      // Builds the print parameters, places them in a short-lived single-use ticket, and opens the
      // JNLP print window with the ticket's keys.
      LogPoint lp = logger.logEnteringMethod("actionListenerOpenPrintApplet");
      try {
         HttpServletRequest hsr =
            (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
         Cookie[] cookies = hsr.getCookies();
         String allCookies = getViewerCookieString(cookies);
         // Collects the key and value pairs that become the query string carried in the ticket;
         // per-document entries use numeric suffixes starting at 0.
         Map<String, String> props = new HashMap<String, String>();
         props.put("USERNAME", super.getLoggedInUserName());
         props.put("PRINTRENDERANNOTS", "TRUE");
         props.put("PRINTSTICKYNOTES", "TRUE");
         props.put("COOKIES", allCookies);
         props.put("ADFVIEWERBYDEFAULT", isViewerAdfByDefault() ? "TRUE" : "FALSE");
         Document changedDocument = null;
         // Passing true makes getSelectedResults show the no-selection message itself when nothing
         // resolves; printing then continues with no document entries.
         List<SearchResultsTableDataRow> selResults = getSelectedResults(true);
         // If the selected items are documents, put them in the table 
         // for printing
         if (0 < selResults.size()) {
            int numDocsFound = 0;
            for (SearchResultsTableDataRow result : selResults) {
               // Only rows backed by a document are counted, so the suffixes stay contiguous, e.g.
               // selecting three rows where the second has no document yields DOCUMENTID_0 and
               // DOCUMENTID_1.
               Document thisDoc = getDocument(result);
               if (thisDoc != null) {
                  props.put("DOCUMENTID_" + numDocsFound, thisDoc.getId());
                  props.put("VERSION_" + numDocsFound, (thisDoc.getProperties().getVersion()) + "");
                  // ENDPAGE is always sent as an empty value for every document.
                  props.put("ENDPAGE_" + numDocsFound, "");
                  props.put("TITLE_" + numDocsFound, thisDoc.getName());
                  numDocsFound++;
               }
            }
            // This message appears only when rows were selected but none of them resolved to a
            // document.
            if (0 == numDocsFound) {
               reportMessageInUI(getResourceStrings().getUserSearchString("MENU_NO_LOCKED_SELECTION_ERROR"));
            }
         }
         
         // Create a string buffer for the url's parameters
         StringBuffer sb = new StringBuffer();
         boolean firstParam = true;
         // Keys come from a HashMap, so parameter order in the string is unspecified; only the
         // first appended key omits the leading ampersand.
         for (String key : props.keySet()) {
            if (firstParam) {
               sb.append(key + "=");
               firstParam = false;
            } else {
               sb.append("&" + key + "=");
            }
            // URLEncoder turns spaces into '+', which is rewritten to %20, e.g. a title "My Doc"
            // is sent as My%20Doc.
            sb.append(URLEncoder.encode(props.get(key) + "", "UTF-8").replace("+", "%20"));
         }
         //update with persistable cookie string
         props.put("COOKIES", getPersistableViewerCookieString(cookies));
         //Create a persistable string buffer for the url's parameters
         sb = new StringBuffer();
         firstParam = true;
         for (String key : props.keySet()) {
            if (firstParam) {
               sb.append(key + "=");
               firstParam = false;
            } else {
               sb.append("&" + key + "=");
            }
            sb.append(URLEncoder.encode(props.get(key) + "", "UTF-8").replace("+", "%20"));
         }

         TicketService ticketService = getTicketService();
         // Two random UUID keys are stored in the ticket and also sent in the JNLP URL alongside
         // the ticket id.
         String key1 = UUID.randomUUID().toString();
         String key2 = UUID.randomUUID().toString();
         Date expiryDate = new Date();
         // 900000 ms is 15 minutes, so the ticket expires 15 minutes after creation and, being
         // single use, can be redeemed only once.
         expiryDate.setTime(expiryDate.getTime() + (900000));
         Ticket ticket = new Ticket();
         ticket.setExpiration(expiryDate);
         ticket.setTicketExpires(true);
         ticket.setSingleUse(true);
         ticket.addParameter(new TicketParameter("ToolName", "JNLPPRINT"));
         ticket.addParameter(new TicketParameter("k1", key1));
         ticket.addParameter(new TicketParameter("k2", key2));
         int stringTokenNumber = 0;
         // The query string is split into consecutive 190-character pieces named j0, j1 and so on,
         // e.g. a 400-character string becomes j0 (0-189), j1 (190-379) and j2 (380-399).
         for (int start = 0; start < sb.length(); start += 190) {
            ticket.addParameter(new TicketParameter("j" + stringTokenNumber++, sb
               .substring(start, Math.min(sb.length(), start + 190))));
         }
         String ticketId = ticketService.createTicket(ticket);

         // The window is opened only after the ticket was created, so the JNLP request can look it
         // up by id.
         jnlpCall(ticketId, key1, key2, "JNLPPRINT");

      } catch (Exception e) {
         // Failures here are only logged; unlike jnlpCall, no error is reported in the UI.
         logger.logException(lp, e);
         return;
      } finally {
         logger.exiting(lp);
      }
   }

   /**
    * getViewerURL returns the URL to launch either the ADF viewer, or the standard viewer
    *
    * @return String
    */
   public String getViewerURL() {
      // In the ADF branch the current document is pushed into the ViewerParameters bean and a
      // refresh is requested before the URL is returned.
      if (isViewerAdfByDefault()) {
         // Pass the current document to the ADF viewer's parameter bean
         ViewerParameterGrabber viewerParameters =
            getAdfManagedBean("ViewerParameters", ViewerParameterGrabber.class);
         viewerParameters.setRefreshViewer(true);
         viewerParameters.setCurDocId(getCurrentDocumentId());
         viewerParameters.setViewerDocumentName(extractActualDocName(getCurrentDocumentId()));
         // The ADF URL uses only the single current document, while the other viewer receives the
         // comma-separated ids of every selected row.
         return "../Pages/ViewerAdf.jsf?DDocName=" + getCurrentDocumentName() + "&docId=" + getCurrentDocumentId();
      }

      return "../Pages/Viewer.jspx?documentId="+ getCurrentDocumentIds();
   }

   /**
    *
    * jnlpCall opens the print applet window through the JNLP servlet.
    * <b>This does nothing to handle the output from the applet.</b>
    * 
    * @param ticketId String - the unique id for looking up the ticket
    * @param key1 String - first ticket key
    * @param key2 String - second ticket key
    * @param  tool String - the tool to be called, e.g. 'JNLPPRINT'
    */
   public void jnlpCall(String ticketId, String key1, String key2, String tool) {
      LogPoint lp = logger.logEnteringMethod("jnlpCall");
      try {
         // The relative URL carries the two ticket keys as k1 and k2, the ticket id as k3 and the
         // tool name, each encoded with spaces as %20.
         StringBuffer sb = new StringBuffer("jnlp/getJnlp");
         sb.append("?k1=" + URLEncoder.encode(key1 + "", "UTF-8").replace("+", "%20"));
         sb.append("&k2=" + URLEncoder.encode(key2 + "", "UTF-8").replace("+", "%20"));
         sb.append("&k3=" + URLEncoder.encode(ticketId + "", "UTF-8").replace("+", "%20"));
         sb.append("&tool=" + URLEncoder.encode(tool + "", "UTF-8").replace("+", "%20"));
         sb.append("&driver=true");
         // The finished URL is passed as a string argument to a client-side function that opens
         // the print applet window.
         String command = "imagingAdf_openPrintAppletWindow(\"" + sb + "\");"; 
         executeClientScript(command);
      } catch (Exception e) {
         logger.logException(lp, e);
         reportErrorInUI(e);
         return;
      } finally {
         logger.exiting(lp);
      }
   }

   /**
    * Includes every named cookie as name=value followed by "; ", e.g. cookies a=1 and b=2 give
    * "a=1; b=2; "; a null array gives "".
    */
   private String getViewerCookieString(Cookie[] cookies) {
      if (cookies == null)
         return "";
      // extract all relevant cookies
      StringBuffer cookieString = new StringBuffer();
      for (Cookie cookie : cookies) {
         if ((cookie == null) || (cookie.getName() == null))
            continue;
         cookieString.append(cookie.getName() + "=" + cookie.getValue() + "; ");
      }
      return cookieString.toString();
   }

   /**
    * Same format as getViewerCookieString, but only cookies accepted by shouldForwardViewerCookie
    * are included.
    */
   private String getPersistableViewerCookieString(Cookie[] cookies) {
      if (cookies == null)
         return "";
      // extract all cookies that may be stored with the ticket
      StringBuffer cookieString = new StringBuffer();
      for (Cookie cookie : cookies) {
         if (shouldForwardViewerCookie(cookie)) {
            cookieString.append(cookie.getName() + "=" + cookie.getValue() + "; ");
         }
      }
      return cookieString.toString();
   }

   /**
    * A null cookie or a null name is never forwarded.
    */
   private boolean shouldForwardViewerCookie(Cookie cookie) {
      if (cookie == null || cookie.getName() == null) {
         return false;
      }

      // Upper-casing with the English locale makes the name checks case-insensitive regardless of
      // the server's default locale.
      String cookieName = cookie.getName().toUpperCase(Locale.ENGLISH);

      // A cookie is dropped on an exact name match or on any listed substring, e.g.
      // "mySessionPref" is dropped because it contains SESSION, while "theme" is kept.
      return !(
            cookieName.equals("JSESSIONID") ||
            cookieName.equals("OAM_ID") ||
            cookieName.contains("SESSION") ||
            cookieName.contains("SSO") ||
            cookieName.contains("OAM") ||
            cookieName.contains("AUTH") ||
            cookieName.contains("TOKEN")
      );
   }

   /**
    * Returns the page count for this document
    *
    * @return integer - number of pages in document
    * @exception ImagingException
    * @exception RenderingException
    * @throws NamingException
    */
   public int getEndpage() throws ImagingException, RenderingException, NamingException {
      // use the get page count
      if (StringHelper.hasContent(config.getViewerCachePath()) && (getCurrentDocumentId() != null))
         return getViewerCache().getDocumentPageCount(getCurrentDocumentId(), -1);
      // Reached when no viewer cache path is configured or no row is selected; -1 is the same
      // value passed to the viewer cache above.
      return -1;
   }

   /**
    * Returns current document's full id <repository name.id>
    *
    * @return String document's id
    */
   public String getCurrentDocumentIdFull() {
      // Full id of the first resolved selected row; null with no selection, and "" when that row
      // has no Result.
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      if (selResults.size() == 0)
         return null;
      return getDocumentId(selResults.get(0));
   }

   /**
    * Returns the short version of the documentId sent to the viewer
    *
    * @return String document's name
    */
   public String getCurrentDocumentName() {
      String documentName = "";
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      for (SearchResultsTableDataRow result : selResults) {
         //the id is stored as repository.id -- we need just the id
         int idx = getDocumentId(result).indexOf('.');
         if (idx > -1) {
            documentName = getDocumentId(result).substring(idx + 1);
            break;
         }
      }
      return documentName;
   }

   /**
    * Returns a comma-delimited String of document ids sent to the viewer
    *
    * @return String comma delimited document ids
    */
   public String getCurrentDocumentIds() {
      // For example, rows with ids "R.1" and "R.2" give "R.1,R.2"; the comma is added only once
      // something has already been appended.
      String documentIds = "";
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      for (SearchResultsTableDataRow result : selResults) {
         if (0 < documentIds.length())
            documentIds += ",";
         documentIds += getDocumentId(result);
      }
      return documentIds;
   }

   /**
    * Returns searchName
    *
    * @return String search name
    */
   public String getSearchName() {
      // Never null: returns "" when there are no parameters or they carry no name.
      String searchName = "";
      SearchExecutionParameters searchDefinition = getSearchExecutionParameters();
      if (null != searchDefinition && null != searchDefinition.getName()) {
         searchName = searchDefinition.getName();
      }

      return searchName;
   }

   /**
    * getDocumentId returns the id of the document associated with the row
    */
   private String getDocumentId(SearchResultsTableDataRow row) {
      // Returns "" rather than null for rows without a Result, so string callers such as
      // getCurrentDocumentName can call indexOf directly.
      String documentId = "";
      Result result = getSearchResult(row);
      if (result != null) {
         documentId = result.getDocumentId();
      }
      return documentId;
   }

   /**
    * getCurrentMimeType returns the mime type of the current document
    *
    * @return String
    */
   public String getCurrentMimeType() {
      return getMimeType(getCurrentDocument());
   }

   private String getMimeType(Document doc) {
      // Null when there is no document; otherwise the stored mime type is preferred.
      String mimeType = null;
      if (null != doc) {
         if (null != doc.getProperties()) {
            mimeType = doc.getProperties().getMimeType();
         }
         // An empty or missing stored type falls back to a guess from the document name's
         // extension, which can itself be null for unknown extensions.
         if (null == mimeType || 0 == mimeType.length()) {
            String name = doc.getName();
            mimeType = URLConnection.guessContentTypeFromName(name);
         }
      }

      return mimeType;
   }

   /**
    * Prefers the page-flow-scoped results table bean and otherwise uses the table held by the
    * current parameters.
    */
   private RichTable getUITable() {
      SearchResultsTable resultsTable =
         getAdfManagedBean("pageFlowScope.searchResultsTable", SearchResultsTable.class);
      if (resultsTable == null) {
         resultsTable = searchExecutionParameters.getSearchResultsTable();
      }
      return resultsTable.getUiTable();
   }

   /**
    * Uses the same lookup order as getUITable but returns the table's data model, which
    * getSelectedResults walks by row key.
    */
   private CollectionModel getSearchResultsTableModel() {
      SearchResultsTable resultsTable =
         getAdfManagedBean("pageFlowScope.searchResultsTable", SearchResultsTable.class);
      if (resultsTable == null) {
         resultsTable = searchExecutionParameters.getSearchResultsTable();
      }
      return resultsTable.getDataModel();
   }

   /**
    * Shared tail of the row actions: optionally reloads the selected documents, always re-renders,
    * and returns "ExecuteSearch" only when doSearch is true, otherwise null.
    */
   private String updateUI(boolean doSearch, boolean updateSelectedDocs) {
      if (updateSelectedDocs) {
         try {
            CollectionModel model = getSearchResultsTableModel();
            List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
            // Field values, permissions and properties are fetched fresh for each selected row.
            SectionSet sections = SectionSet.of(
               SectionFlag.FIELDVALUES,
               SectionFlag.PERMISSIONS,
               SectionFlag.PROPERTIES);
            DocumentService docService = getDocumentService();
            for (SearchResultsTableDataRow searchResultDataRow : selResults) {
               Document updateDoc = docService.getDocument(searchResultDataRow.getDocumentId(), sections);
               // The replacement is applied only while the model reports an available current row.
               if (model.isRowAvailable())
                  updateDocument(updateDoc, searchResultDataRow);
            }
         } catch (ImagingException e) {
            // A failing fetch stops the remaining reloads, but the table is still re-rendered
            // below.
            reportErrorInUI(e);
         }
      }

      // refresh the table and its container
      AdfFacesContext.getCurrentInstance().addPartialTarget(getUITable());
      // The parent is re-rendered as well as the table, so surrounding content bound to the
      // results also refreshes.
      AdfFacesContext.getCurrentInstance().addPartialTarget(getUITable().getParent());
      if (doSearch) {
         return "ExecuteSearch";
      }
      return null;
   }

   /**
    * getSelectedMimeTypes returns the mimetypes of the selected items in the results table
    *
    * @return List<String>
    */
   public List<String> getSelectedMimeTypes() {
      // Returns null, not an empty list, when there is no table or no selected key set.
      List<String> selectedMimeTypes = null;
      RichTable uiTable = getUITable();
      if (null == uiTable)
         return selectedMimeTypes;
      Object oldRowKey = uiTable.getRowKey();
      try {
         if (null != uiTable) {
            RowKeySet keys = uiTable.getSelectedRowKeys();
            if (null != keys) {
               selectedMimeTypes = new ArrayList<String>(keys.size());
               for (SearchResultsTableDataRow row : getSelectedResults(false)) {
                  // Read the mime type of each selected row's document
                  String mimeVal = getMimeType(getDocument(row));
                  if (null != mimeVal && 0 < mimeVal.length())
                     selectedMimeTypes.add(mimeVal);
               }
            }
         }
      } finally {
         // The original current row is restored even if reading a mime type throws.
         uiTable.setRowKey(oldRowKey);
      }

      return selectedMimeTypes;
   }

   /**
    * getMimeImages gets the Map of mime type images
    *
    * @return Map<String, String>
    */
   public Map<String, String> getMimeImages() {
      // The map is loaded and configured only once and kept in the field for later calls.
      if (null == mimeTypeImages) {
         try {
            mimeTypeImages = MimeTypeImages.load("MimeImageMap");
            mimeTypeImages.getMimeImageMap().setBaseImagePath("../../Images/MIME/");
            mimeTypeImages.getMimeImageMap().setMenuItemsMapPrefix(getClass().getName());
         } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
         }
      }
      return mimeTypeImages.getMimeImageMap();
   }

   /**
    * getDisableCopyMenuItem gets the disable value of the Copy menu item
    *
    * @return boolean
    */
   public boolean getDisableCopyMenuItem() {
      // Copy needs exactly one selected row.
      return !isOneRowSelected();
   }

   /**
    * getDisableDeleteMenuItem gets the disable value of the Delete menu item
    *
    * @return boolean
    */
   public boolean getDisableDeleteMenuItem() {
      // Delete is enabled only when every selected document has delete permission and is unlocked
      // or locked by the current user.
      return !areDocumentsDeletable();
   }

   /**
    * getDisableDownloadMenuItem gets the disable value of the Download menu item
    *
    * @return boolean
    */
   public boolean getDisableDownloadMenuItem() {
      return !isOneOrMoreRowsSelected();
   }

   /**
    * getDisableLockMenuItem gets the disable value of the Lock menu item
    *
    * @return boolean
    */
   public boolean getDisableLockMenuItem() {
      // Lock stays disabled unless at least one row is selected, none of the selected documents is
      // locked, and all of them are writable.
      return !isOneOrMoreRowsSelected() || (!areDocumentsUnlocked() || !areDocumentsWritable());
   }

   /**
    * getDisablePrintMenuItem gets the disable value of the Print menu item
    *
    * @return boolean
    */
   public boolean getDisablePrintMenuItem() {
      // Print needs at least one selected row.
      return !isOneOrMoreRowsSelected();
   }

   /**
    * getDisableMoveMenuItem gets the disable value of the Move menu item
    *
    * @return boolean
    */
   public boolean getDisableMoveMenuItem() {

      // Move starts disabled and is enabled only for exactly one selected row whose document is
      // deletable and is either unlocked or locked by the current user.
      boolean disableMoveMenuItem = true;

      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);

      // Move applies to one record only
      if (selResults.size() == 1) {
         Document doc = getDocument(selResults.get(0));
         if (isDocumentDeletable(doc)) {
            // For example, a deletable unlocked document enables Move here; a locked one needs the
            // check below to find the current user as lock owner.
            disableMoveMenuItem = isDocLocked(doc);
            if (disableMoveMenuItem) {
               try {
                  disableMoveMenuItem = !isDocLockedToCurrentUser(doc);
               } catch (Exception e) {
                  // Eat the error and disable the menu item.
                  ExceptionHandler.logAndIgnoreException(e);
                  // Any failure while checking the lock owner leaves Move disabled.
                  disableMoveMenuItem = true;
               }
            }
         }
      }

      return disableMoveMenuItem;
   }

   /**
    * getDisableUnlockMenuItem gets the disable value of the Unlock menu item
    *
    * @return boolean
    */
   public boolean getDisableUnlockMenuItem() {
      // Unlock is enabled only when every selected document is locked and the user owns the lock
      // or is a lock administrator.
      return !areDocumentsUnlockable();
   }

   /**
    * getDisableUpdateMenuItem gets the disable value of the Update menu item
    *
    * @return boolean
    */
   public boolean getDisableUpdateMenuItem() {
      // Update needs exactly one selected row whose document is writable.
      return !isOneRowSelected() || !areDocumentsWritable();
   }

   /**
    * getDisableViewMenuItem gets the disable value of the View menu item
    *
    * @return boolean
    */
   public boolean getDisableViewMenuItem() {
      // View needs at least one selected row.
      return !isOneOrMoreRowsSelected();
   }

   /**
    * getShowLockMenuItem signals whether the Lock menu item should be shown
    *
    * @return boolean
    */
   public boolean getShowLockMenuItem() {
      // Lock and Unlock visibility are complements: with no selection areDocumentsUnlocked is
      // false, so Unlock is shown and Lock is hidden.
      return areDocumentsUnlocked();
   }

   /**
    * getShowUnlockMenuItem signals whether the Unlock menu item should be shown
    *
    * @return boolean
    */
   public boolean getShowUnlockMenuItem() {
      return !areDocumentsUnlocked();
   }

   /**
    * areDocumentsDeletable returns true if all of the selected documents are deletable
    *
    * @return boolean
    */
   private boolean areDocumentsDeletable() {
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      // Starts true only when at least one row is selected; rows with no document are skipped
      // rather than failing the check.
      boolean documentsAreDeletable = (selResults.size() > 0);
      for (SearchResultsTableDataRow resultDataRow : selResults) {
         Document document = getDocument(resultDataRow);
         if (document != null && !isDocumentDeletable(document)) {
            documentsAreDeletable = false;
            break;
         }
      }
      return documentsAreDeletable;
   }

   /**
    * areDocumentsUnlockable returns true only if all of the selected documents are unlockable
    *
    * @return boolean
    */
   private boolean areDocumentsUnlockable() {
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      // Here a row with no document makes the result false, because isDocumentUnlockable treats a
      // null document as not locked.
      boolean documentsAreUnlockable = (selResults.size() > 0);
      for (SearchResultsTableDataRow resultDataRow : selResults) {
         if (!isDocumentUnlockable(getDocument(resultDataRow))) {
            documentsAreUnlockable = false;
            break;
         }
      }
      return documentsAreUnlockable;
   }

   /**
    * areDocumentsUnlocked returns true only if all selected documents are not being locked
    *
    * @return boolean
    */
   private boolean areDocumentsUnlocked() {
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      // A row with no document counts as unlocked, since isDocLocked returns false for null.
      boolean documentsAreUnlocked = (selResults.size() > 0);
      for (SearchResultsTableDataRow resultDataRow : selResults) {
         if (isDocLocked(getDocument(resultDataRow))) {
            documentsAreUnlocked = false;
            break;
         }
      }
      return documentsAreUnlocked;
   }

   /**
    * areDocumentsWritable returns true only if all of the selected documents are writable
    *
    * @return boolean
    */
   private boolean areDocumentsWritable() {
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      // As in areDocumentsDeletable, rows with no document are skipped and do not make the result
      // false.
      boolean documentsAreWritable = (selResults.size() > 0);
      for (SearchResultsTableDataRow resultDataRow : selResults) {
         Document document = getDocument(resultDataRow);
         if (document != null && !isDocumentWritable(document)) {
            documentsAreWritable = false;
            break;
         }
      }
      return documentsAreWritable;
   }

   /**
    * isDocumentAvailable returns true if a document is currently available
    *
    * @param document Document
    * @return boolean
    */
   private boolean isDocumentAvailable(Document document) {
        // Available means unlocked, or locked by the logged-in user; any failure while reading the
        // lock owner makes the document unavailable.
        boolean documentIsAvailable = !isDocLocked(document);
        if (!documentIsAvailable) {
            try {
                documentIsAvailable = isDocLockedToCurrentUser(document);
            } catch (Exception e) {
                // Eat the error and make the document unavailable.
                ExceptionHandler.logAndIgnoreException(e);
                documentIsAvailable = false;
            }
        }
        return documentIsAvailable;
   }

   /**
    * isDocumentDeletable returns true if a document is deletable
    *
    * @param document Document
    * @return boolean
    */
   private boolean isDocumentDeletable(Document document) {
        if (document == null)
            return false;
        Permissions permissions = document.getPermissions();
        if (permissions == null)
            return false;
        // Both the delete permission and availability are required, so a document locked by
        // another user is never deletable, even with the permission.
        return (permissions.getDelete() && isDocumentAvailable(document));
    }

    /**
    * isDocumentUnlockable returns true if a document is unlockable
    *
    * @param document Document
    * @return boolean
    */
    private boolean isDocumentUnlockable(Document document) {
        // Only locked documents can be unlocked; the lock owner always can, while others need the
        // lock-administrator permission.
        boolean documentIsUnlockable = isDocLocked(document);
        try {
            if (documentIsUnlockable) {
                documentIsUnlockable = isDocLockedToCurrentUser(document);
                if (!documentIsUnlockable) {
                    // If the doc is locked and we don't own the lock then we need to
                    // check if the user has lock administrator permissions
                    Permissions permissions = document.getPermissions();
                    if (permissions != null) {
                        // When permissions are null for a user who does not own the lock, the
                        // result stays false.
                        documentIsUnlockable = permissions.getLockAdministrator();
                    }
                }
            }
        } catch (Exception e) {
            // Eat the error and make the document not unlockable.
            ExceptionHandler.logAndIgnoreException(e);
            documentIsUnlockable = false;
        }
        return documentIsUnlockable;
    }

  /*
   * isDocumentWritable returns true only if the document is writable
   *
   * @param document Document
   * @return boolean
   */
    private boolean isDocumentWritable(Document document) {
        boolean documentIsWritable = false;
        Permissions permissions = document.getPermissions();
        if (permissions != null) {
            // Write permission alone is not enough; the document must also be unlocked or locked
            // by the current user.
            documentIsWritable = (permissions.getWrite() && isDocumentAvailable(document));
        }
        return documentIsWritable;
    }

   /**
    * isOneOrMoreRowsSelected returns true if one or more items are selected
    *
    * @return boolean
    */
   private boolean isOneOrMoreRowsSelected() {
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      // Counts resolved rows, so selected keys that resolve to no row do not count.
      return (selResults.size() >= 1);
   }

   /**
    * isOneRowSelected returns true if exactly one row is selected
    *
    * @return boolean
    */
   private boolean isOneRowSelected() {
      List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
      // Exactly one resolved row; zero or two or more give false.
      return (selResults.size() == 1);
   }

   /**
    * isDocLockedToCurrentUser checks to see if the doc is locked by the current user
    *
    * @param doc Document
    * @return boolean
    * @throws Exception
    */
   public boolean isDocLockedToCurrentUser(Document doc) throws Exception {
      String currentUser = super.getLoggedInUserName();
      // isDocLocked is evaluated first, so getLockedBy is known to be non-null and non-empty
      // before equals runs; the comparison is exact and case-sensitive.
      return (isDocLocked(doc) && doc.getProperties().getLockedBy().equals(currentUser));
   }


   /**
    * isDocLocked returns true if a document is locked
    *
    * @param doc Document
    * @return boolean
    */
   public boolean isDocLocked(Document doc) {
      // A lock is indicated solely by a non-empty lockedBy value; a null document or null
      // properties count as unlocked.
      return (null != doc && null != doc.getProperties() && null != doc.getProperties().getLockedBy() && 0 < doc.getProperties().getLockedBy().length());
   }


   /**
    * isSavedSearch returns true if the search is a saved search
    *
    * @return boolean
    */
   public boolean isSavedSearch() {
      NameId searchNameId = getSearchExecutionParameters().getNameId();
      // An id greater than zero marks a saved search; zero or negative ids do not.
      return (searchNameId.getId() > 0);
   }


   /**
    * actionListenerEmailSearchDef emails a link to the current search
    *
    * @return String
    */
   public String actionListenerEmailSearchDef() {

      LogPoint lp = logger.logEnteringMethod("actionListenerEmailSearchDef");

      try {

         SearchExecutionParameters searchDefinition = getSearchExecutionParameters();

         if (null != searchDefinition) {
            String subjectMsgFormat = getResourceStrings().getCommonString("MESSAGE_EMAIL_SEARCH_SUBJECT");
            ToolParameters tps = new ToolParameters();
            // account for native search arguments
            for (SearchArgument parameter : searchDefinition.generateSearchArguments()) {
               tps.addToolParameter(parameter.getParameterName(), parameter.getParameterValue().getStringValue());
               tps.addToolParameter("_ipmOperator." + parameter.getParameterName(), parameter.getOperatorValue().toString());
            }

            String searchName = "";
            // A named search is identified by SearchName and otherwise by its numeric SearchId, in
            // which case the subject uses an empty name.
            if (null != searchDefinition.getNameId().getName()) {
               tps.addToolParameter("SearchName", searchDefinition.getNameId().getName());
               searchName = searchDefinition.getNameId().getName();
            } else {
               tps.addToolParameter("SearchId", Long.toString(searchDefinition.getNameId().getId()));
            }
            // MessageFormat fills the template's {0} placeholder with the search name.
            String subjectMsg = MessageFormat.format(subjectMsgFormat, searchName);
            emailUrlToolCall("AWSER",
               tps,
               subjectMsg);
         } else {
            reportMessageInUI(getResourceStrings().getCommonString("MESSAGE_NO_EMAIL_SEARCH"));
         }

      } catch (Exception e) {
         // Failures are reported in the UI and the action returns null; the finally block still
         // closes the log entry.
         reportErrorInUI(e);
         return null;
      } finally {
         logger.exiting(lp);
      }

      return null;
   }

   /**
    * actionListenerDeleteDocumentSearchDef removes the selected rows from the current search results
    *
    * @param dialogReturn boolean
    * @return String
    */
   public String actionListenerDeleteDocumentSearchDef(Boolean dialogReturn) {

      // Acts only on a confirmed dialog; removal affects only the in-memory result list shown in
      // the table.
      if (dialogReturn) {

         RichTable uiTable = getUITable();

         List<SearchResultsTableDataRow> selRows = getSelectedResults(false);

         List<Result> rows = getSearchExecutionParameters().getResultsSet().getResults();

         for (SearchResultsTableDataRow dataRow : selRows) {
            // Matching is by the Result object held in each selected row.
            rows.remove(getSearchResult(dataRow));
         }

         // We need to deselect the selected rows to force a refresh.
         uiTable.getSelectedRowKeys().clear();


         // No search is re-run and no document is reloaded; the table is only re-rendered.
         return updateUI(false, false);
      }

      return null;
   }

   /**
    * actionListenerDownloadDocument downloads a document to the workstation
    *
    * @param downloadUrl String
    * @return String
    */
   public String actionListenerDownloadDocument(String downloadUrl) {

      // A null URL does nothing; otherwise the popup opens and the selected documents are reloaded
      // so changed properties appear.
      if (null != downloadUrl) {
         openUrlPopup(downloadUrl, "dnld");
         return updateUI(false, true);
      }

      return null;
   }

   /*
    * actionListenerDownloadDocument without a download URL does nothing
    */
   public String actionListenerDownloadDocument() {
      return null;
   }

   /*
    * actionListenerExportSearchDef does nothing
    */
   public String actionListenerExportSearchDef() {
      return null;
   }


   /*
    * openUrlPopup opens a URL in a pop-up
    */
   protected void openUrlPopup(String url, String windowTitle) {
      // escape the URL for a single-quoted script string
      String script = "window.open('" + url.replace("\\'", "'").replace("\\", "\\\\").replace("'", "\\'") + "','" + windowTitle + "','width=300,height=250');";
      // Replacement order matters: backslashes are doubled before single quotes are escaped, so
      // the added escape backslashes are not doubled again, e.g. a'b becomes a\'b.
      super.getAdfIsolator().executeClientScript(script);
   }

   /*
    * actionListenerLockDocumentSearchDef locks the selected documents of the current search
    */
   public String actionListenerLockDocumentSearchDef() {
      // Locks each selected document and copies the updated lock state into the cached Document so
      // the row shows it without a new search.
      String returnValue;
      try {
         Document changedDocument = null;
         // Get the selected documents in the table and process them
         List<SearchResultsTableDataRow> selResults = getSelectedResults(true);
         // If the selected items are documents, do locking.  Otherwise, return
         // an empty string.
         if (0 >= selResults.size()) {
            // The no-selection message was already shown by getSelectedResults(true).
            return "";
         } else {
            int numDocsFound = 0;
            for (SearchResultsTableDataRow resultDataRow : selResults) {
               Document thisDoc = getDocument(resultDataRow);
               if (thisDoc != null) {
                  // The lock call returns the document's properties and permissions after locking,
                  // which are copied into the row's Document below.
                  changedDocument = getDocumentService().lockDocument(thisDoc.getId() + "", 
                                                                      Document.SectionSet.of(Document.SectionFlag.PROPERTIES,
                                                                                             Document.SectionFlag.PERMISSIONS)); 
                  releaseDocument(thisDoc.getId(), null, null);
                  thisDoc.setPermissions(changedDocument.getPermissions());
                  thisDoc.setProperties(changedDocument.getProperties());
                  numDocsFound++;
               }
            }
            // Rows were selected but none resolved to a document.
            if (0 == numDocsFound) {
               reportMessageInUI(getResourceStrings().getUserSearchString("MENU_NO_UNLOCKED_SELECTION_ERROR"));
               return "";
            }
            // Reloads the selected rows from the document service and re-renders the table.
            returnValue = updateUI(false, true);
         }
      } catch (Exception e) {
         reportErrorInUI(e);
         // A failure stops at that document; documents already locked stay locked and the error is
         // shown.
         returnValue = "";
      }
      return returnValue;
   }

   /*
    * actionListenerUnlockDocumentSearchDef unlocks the selected documents of the current search
    */
   public String actionListenerUnlockDocumentSearchDef() {
      String returnValue;
      try {
         Document changedDocument = null;
         // Get the selected documents in the table and process them
         List<SearchResultsTableDataRow> selResults = getSelectedResults(true);
         // If the selected items are documents, do unlocking.  Otherwise, return
         // an empty string.
         if (0 >= selResults.size()) {
            return "";
         } else {
            int numDocsFound = 0;
            for (SearchResultsTableDataRow result : selResults) {
               Document thisDoc = getDocument(result);
               if (thisDoc != null) {
                  DocumentService docService = getDocumentService();
                  // Unlocking returns no document, so properties and permissions are read again
                  // afterwards; reading them before the unlock would still show the old lock.
                  docService.unlockDocument(thisDoc.getId());
                  releaseDocument(thisDoc.getId(), null, null);
                  //Need to query new properties -- lock status and, possibly, permissions
                  changedDocument = getDocument(thisDoc.getId(), null,
                                                SectionSet.of(Document.SectionFlag.PROPERTIES,
                                                              Document.SectionFlag.PERMISSIONS));
                  thisDoc.setPermissions(changedDocument.getPermissions());
                  thisDoc.setProperties(changedDocument.getProperties());
                  numDocsFound++;
               }
            }
            // Same rule as in locking: rows were selected but none carried a document.
            if (0 == numDocsFound) {
               reportMessageInUI(getResourceStrings().getUserSearchString("MENU_NO_LOCKED_SELECTION_ERROR"));
               return "";
            }
            returnValue = updateUI(false, true);
         }
      } catch (Exception e) {
         reportErrorInUI(e);
         returnValue = "";
      }

      return returnValue;
   }

   /*
    * actionListenerRefreshDocumentSearchDef refreshes the displayed results of the current search
    */
   public String actionListenerRefreshDocumentSearchDef() {

      // Only the first selected document is refreshed, then updateUI(true, false) returns
      // "ExecuteSearch" even if that refresh failed.
      Document thisDoc = getCurrentDocument();
      try {
         CollectionModel model = getSearchResultsTableModel();
         if (thisDoc != null) {
            Document updatedDocument = getDocument(thisDoc.getId(), null,
                                                   Document.SectionSet.of(Document.SectionFlag.PROPERTIES,
                                                                          Document.SectionFlag.PERMISSIONS));
            // The replacement goes to the model's current row data only when the model reports
            // that row as available.
            if (model.isRowAvailable())
               updateDocument(updatedDocument, (SearchResultsTableDataRow) model.getRowData());
         }
      } catch (Exception e) {
         reportErrorInUI(e);
      }

      return updateUI(true, false);
   }


   /**
    * Replaces the row's raw Result with one built from the updated document and the old column
    * values, so displayed columns stay as the search returned them while document sections are
    * new.
    */
   private void updateDocument(Document updatedDocument, SearchResultsTableDataRow row) {
      LogPoint lp = logger.logEnteringMethod("updateDocument");
      Result searchResult = getSearchResult(row);
      if (searchResult != null) {
         try {
            releaseDocument(updatedDocument.getId(), null, null);
         } catch (Exception e) {
            // A failing release is only logged, and the row is still replaced.
            logger.logException(lp, e);
         }
         row.replaceRaw(new Result(updatedDocument, searchResult.getColumnValues()));
      }
   }

   private Result getSearchResult(SearchResultsTableDataRow row) {
      Result searchResult = null;
      // Returns null unless the raw value is a Result or one of its subclasses.
      if (row != null && row.getRaw() != null && Result.class.isAssignableFrom(row.getRaw().getClass())) {
         searchResult = (Result) row.getRaw();
      }
      return searchResult;
   }

   private Document getDocument(SearchResultsTableDataRow row) {
      Document doc = null;

      Result result = getSearchResult(row);
      if (result != null) {
         doc = result.getDocument();
      }

      return doc;
   }

   /**
    * getResultsTruncated returns true if the results were truncated
    * @return boolean
    */
   public boolean getResultsTruncated() {
      // False until a search has stored a result set.
      ResultSet resultsSet = getSearchExecutionParameters().getResultsSet();
      boolean resultsTruncated = false;

      if (null != resultsSet) {
         resultsTruncated = resultsSet.areResultsTruncated();
      }

      return resultsTruncated;
   }

   /**
    * getTotalRows returns the total number of rows that could be returned from search execution
    * @return int
    */
   public int getTotalRows() {
      // Zero until a search has stored a result set.
      ResultSet resultsSet = getSearchExecutionParameters().getResultsSet();
      int totalRows = 0;

      if (null != resultsSet) {
         totalRows = resultsSet.getTotalResults();
      }

      return totalRows;
   }

   /**
    * actionListenerRefreshSearch refreshes a search
    *
    * @return String
    */
   public String actionListenerRefreshSearch() {
      // Re-renders and returns "ExecuteSearch" without reloading any documents.
      return updateUI(true, false);
   }

   /**
    * actionListenerRefreshSelected refreshes the selected items in a search
    *
    * @return String
    */
   public String actionListenerRefreshSelected() {
      // Reloads the selected documents and re-renders, returning null.
      return updateUI(false, true);
   }


   /**
    * setSearchResultsCache sets the search results cache
    *
    * @param cache SearchResultsCache
    */
   public void setSearchResultsCache(SearchResultsCache cache) {
      searchResultsCache = cache;
   }

   /**
    * Returns the search results cache
    *
    * @return SearchResultsCache
    */
   public SearchResultsCache getSearchResultsCache() {
      return searchResultsCache;
   }

   /**
    * getItemLocked gets the itemLocked property
    *
    * @return ItemLocked
    */
   public ItemLocked getItemLocked() {
      // Initialize the locked string
      if (itemLocked == null) {
         // Built once from the localized locked-by string and reused afterwards.
         itemLocked = new ItemLocked(getResourceStrings().getUserCommonString("LOCKED_BY_USER"));
      }

      return itemLocked;
   }

   public String getTargetFrameForCurrentDocument() {
      String id = getCurrentDocumentId();

      if (id != null && id.trim().length() > 0) {
         // Dots become underscores, e.g. "REPO.1234" targets a window named REPO_1234, so each
         // document gets its own named window; without a selection "_blank" is used.
         return id.replace('.','_');    
    }
      return "_blank"; 
   }
   
   
   // This method checks if a selected document is redacted
    public Boolean getIsDocumentRedacted() {
        LogPoint lp = logger.logEnteringMethod("getDisableOriginalInViewerForRedactedDocuments");
        boolean isRedacted = false;
        try {


            IpmSystemConfig config = new IpmSystemConfig();
            boolean disableOriginalInViewerForRedactedDocuments = false;
            disableOriginalInViewerForRedactedDocuments =
                config.getDisableOriginalInViewerForRedactedDocuments();

            // Redaction is checked only when the system setting to disable the original in the
            // viewer for redacted documents is on; otherwise the result is false.
            if (disableOriginalInViewerForRedactedDocuments) {

            // Get the selected documents in the table and process them
            List<SearchResultsTableDataRow> selResults = getSelectedResults(false);
            // If the selected items are documents, check them for redaction.
            if (0 < selResults.size()) {
                // Returns true at the first selected document reported as redacted; an
                // ImagingException is logged and the value found so far is returned.
                for (SearchResultsTableDataRow result : selResults) {
                    Document thisDoc = getDocument(result);
                    if (thisDoc != null) {
                        isRedacted = isDocumentRedacted(thisDoc.getId());
                            if (isRedacted)
                            return isRedacted;
                        }
                    }
                }
            } 
        } catch (ImagingException e) {
            logger.logException(lp, e);
        }
        return isRedacted;
    }

}
