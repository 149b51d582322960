/*
 * Backs the document-selection page that the Desktop Integration Suite opens. On construction it
 * reads the dialog arguments from request parameters and, when given, narrows the shared document
 * query with a search specification. It then runs the search, switches the shared DocumentsBean
 * into DIS mode, and queues a renderComplete script sized 713 by 500. When the user confirms,
 * getSelectedIds collects the DIDs of the selected documents and returns them through the escaped
 * disCallback name. If the page has expired, the constructor returns early, leaves every field
 * null and sends no onload script.
 */
package oracle.wcc.adf.vc.dis;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.logging.Level;

import oracle.adf.view.rich.render.ClientEvent;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.model.util.UqlExpressionBuilder;
import oracle.wcc.adf.vc.DocumentsBean;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.resource.SearchBarBundle;
import oracle.wcc.adf.vc.search.SearchBarBean;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;

public class DisDocumentsBean implements Serializable
{
  /**
   * Minimum dialog size in pixels for the renderComplete callback; both values are non-null, so
   * the script always carries minWidth and minHeight.
   */
  private static final Integer PAGE_MINIMUM_WIDTH = 713;
  private static final Integer PAGE_MINIMUM_HEIGHT = 500;
   
  /**
   * Common Wcc logger.
   */
  private static final WccLogger s_Logger = WccLogger.getLogger();

  // DIS bindings. These are derived from the request parameters.

  private String m_SearchSpecification;
  private boolean m_MultiSelectDisabled;
  private String m_TriggerParameter = null;

  private String m_DisCallback;

  public DisDocumentsBean()
  {
    s_Logger.log(Level.FINE, "constructor");

    // If the DIS page has expired then return now.
    if (DisHelper.isPageExpired())
      return;

    // Gather the DIS dialog arguments from the request parameters.

    m_DisCallback = (String) JsfUtils.resolveExpression("#{param.disCallback}");

    m_SearchSpecification = (String) JsfUtils.resolveExpression("#{param.searchSpecification}");

    String disableMultiSelect = (String) JsfUtils.resolveExpression("#{param.disableMultiSelect}");
    // Only the value "true", ignoring case, disables multi-select; any other value, including a
    // missing parameter, leaves it enabled.
    if (disableMultiSelect != null && disableMultiSelect.equalsIgnoreCase("true"))
      m_MultiSelectDisabled = true;
    else
      m_MultiSelectDisabled = false;

    // Get the localization preferences from the request parameters and store
    // them in the session.

    DisHelper.processLocalizationPreferences();

    // Set up and execute the document search.

    SearchBean searchBean = SearchBean.getCurrentInstance();
    SearchBarBean searchBarBean = searchBean.getSearchBarBean();

    // A missing or empty specification skips the extra expression, so the query runs without this
    // filter.
    if (m_SearchSpecification != null && m_SearchSpecification.length() > 0)
    {
      // Set the query type to DOCUMENT_QUERY

      searchBarBean.setQueryType(SearchBarBean.QueryType.DOCUMENT_QUERY);

      // Add the search specification as an additional search expression.

      String displayName = LocalizationUtils.formatMessage(SearchBarBundle.class,
          "SEARCH_FORM_TAG");
      // The raw specification is passed through UqlExpressionBuilder.quoteLiteral before it
      // becomes the expression's query text, and the SEARCH_FORM_TAG message is its display name.
      DocumentQuery.AdditionalSearchExpression additionalSearchExpression = new DocumentQuery.AdditionalSearchExpression(
          displayName, null, UqlExpressionBuilder.quoteLiteral(m_SearchSpecification));
      searchBarBean.getDocumentQuery().getAdditionalSearchExpressions()
          .add(additionalSearchExpression);
    }

    // Runs after the query type and the extra expression are set, so the search reflects both; the
    // DocumentsBean is configured only after the search.
    searchBarBean.executeQuery();

    // Enable DIS mode on the document view component and apply the multi
    // select parameter.

    DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
    documentsBean.setDisMode(true);
    documentsBean.setMultiSelectDisabled(m_MultiSelectDisabled);

    // Update document bean
    documentsBean.updatePageBean();

    // Generate the JavaScript for the onload callback and add it to the
    // response.

    DisHelper.RenderStatus status = DisHelper.RenderStatus.SUCCESS;
    // The raw callback parameter is passed here because generateOnloadCallback escapes it itself.
    String script = DisHelper.generateOnloadCallback(status, PAGE_MINIMUM_WIDTH,
        PAGE_MINIMUM_HEIGHT, getDisCallback());
    JsfUtils.invokeJavaScript(script);
  }

  // Getters for the DIS dialog arguments.

  public String getSearchSpecification()
  {
    return m_SearchSpecification;
  }

  public boolean isMultiSelectDisabled()
  {
    return m_MultiSelectDisabled;
  }

  public String getDisCallback()
  {
    return m_DisCallback;
  }

  // The trigger parameter setter ignores its value; the getter always
  // returns null.

  public void setTriggerParameter(String triggerParameter)
  {
  }

  public String getTriggerParameter()
  {
    return m_TriggerParameter;
  }

  /**
   * Client event handler that replies with operation selectComplete; with no selection it queues
   * the no-selection error and still sends the callback, with an empty selectedIds array.
   */
  public void getSelectedIds(ClientEvent clientEvent)
  {
    Profiler.captureEventHandler();

    // Get the selected documents in the document view and accumulate the DIDs.
    DocumentsBean documentsBean = DocumentsBean.getCurrentInstance();
    List<Link> selectedLinks = documentsBean.getSelectedLinks();
    // A null list counts as empty, so the loop below never dereferences it.
    int count = (selectedLinks == null) ? 0 : selectedLinks.size();

    if (count == 0)
      MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_NO_SELECTION");

    // Generate the response script.

    StringBuilder sb = new StringBuilder();
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = 'selectComplete';");
    sb.append("returnObj.selectedIds = new Array();");
    for (int i = 0; i < count; i++)
    {
      // Each DID comes from the link's revision and is appended as a bare number, e.g. DIDs 101
      // and 205 give returnObj.selectedIds[0]=101;returnObj.selectedIds[1]=205;.
      BigInteger id = selectedLinks.get(i).getRevision().getDID();
      sb.append("returnObj.selectedIds[");
      sb.append(i);
      sb.append("]=");
      sb.append(id);
      sb.append(";");
    }
    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(DisHelper.escapeDisCallback(getDisCallback()));
    sb.append("', returnObj);");
    JsfUtils.invokeJavaScript(sb.toString());
  }
}
