/*
 * Backs the document task flows by reading and writing their parameters as EL variables in
 * pageFlowScope and requestScope. Nearly every static accessor is a typed view of one scope key,
 * so the methods share state only through those scopes. taskFlowInitializer runs first: it marks
 * the scope as a bounded task flow context, registers the page phase listener once and copies
 * request localization preferences into session data. Router methods (checkFolderGUIDOrPath,
 * checkDocIDOrName, checkAndSetupParamsForViewer) each gate on verifyRequiredFeatures, then
 * resolve a folder or revision and store it for later pages. Action methods copy a captured PIN or
 * the current selection into an optional ReturnValueBean, or enforce the start-folder restriction
 * before launching a configured properties method expression.
 */
package oracle.wcc.adf.vc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.controller.ControllerContext;
import oracle.adf.controller.ViewPortContext;
import oracle.adf.controller.v2.lifecycle.ADFLifecycle;
import oracle.adf.controller.v2.lifecycle.PagePhaseListener;
import oracle.adf.share.ADFContext;
import oracle.wcc.adf.model.AbstractItem;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Link;
import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.util.LocalizationUtils;
import oracle.wcc.adf.vc.intg.ReturnValueBean;
import oracle.wcc.adf.vc.intg.RuiConfiguration;
import oracle.wcc.adf.vc.resource.DocumentsBundle;
import oracle.wcc.adf.vc.resource.TaskFlowBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

/**
 * Managed bean for the WCC task flows.
 */
public class TaskFlowBean implements Serializable {

  /**
   * Id under which the listener is registered with ADFLifecycle. taskFlowInitializer looks it up
   * by this id first, so the listener is added only once however many task flows initialize.
   */
  private static final String WCCPAGEPHASELISTENER_ID =
      WccPagePhaseListener.class.getName();

  /**
   * Enumeration for possible values of "overrideMode" parameter.
   */
  public enum OverrideMode {
    /**
     * Each constant's toString is its declared name, which getOverrideMode returns as the
     * canonical spelling. Off is the fallback for any unmatched or missing value.
     */
    Off(
    ), ContextPicker(
    ), FilePicker(), FolderPicker(), ItemPicker(
    );
  }

  /**
   * Returns whether the current task flow runs as a bounded task flow, i.e.
   * whether the task flow context marker has been placed in pageFlowScope.
   * @return true if the task flow context is present; false otherwise.
   */
  public static boolean isBoundedTaskFlow() {
    // check whether the pageFlowScope is initialized
    final Object tfContext =
      JsfUtils.resolveExpression("#{pageFlowScope.taskFlowContext}");

    // Only taskFlowInitializer sets this marker, so the result is true only after the initializer
    // has run for the current pageFlowScope.
    return tfContext != null;
  }

  /**
   * Get the value of preferredLanguage from the TaskFlowBean
   * @return value of preferredLanguage
   */
  public static String getPreferredLanguage() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.preferredLanguage}");
  }

  /**
   * Get the value of formattingLocale from the TaskFlowBean
   * @return value of formattingLocale
   */
  public static String getFormattingLocale() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.formattingLocale}");
  }

  /**
   * Get the value of timeZone from the TaskFlowBean
   * @return value of timeZone
   */
  public static String getTimeZone() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.timeZone}");
  }

  /**
   * Get the value of dateTimeFormatPattern from the TaskFlowBean
   * @return value of dateTimeFormatPattern
   */
  public static String getDateTimeFormatPattern() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.dateTimeFormatPattern}");
  }

  /**
   * Get the WCC RUI Configuration from the TaskFlowBean.
   * @return value of the WCC RUI Configuration
   */
  public static RuiConfiguration getRuiConfiguration() {
    return (RuiConfiguration)JsfUtils.resolveExpression("#{pageFlowScope.wccRuiConfiguration}");
  }

  /**
   * Get the value of overrideMode from the TaskFlowBean
   * @return value of overrideMode
   */
  public static String getOverrideMode() {
    String overrideMode =
      (String)JsfUtils.resolveExpression("#{pageFlowScope.overrideMode}");
    // equalsIgnoreCase returns false for a null argument, so an unset parameter falls through
    // every branch to Off. For example "filepicker" becomes "FilePicker", while "Browse" becomes
    // "Off".
    if (OverrideMode.ContextPicker.toString().equalsIgnoreCase(overrideMode)) {
      overrideMode = OverrideMode.ContextPicker.toString();
    } else if (OverrideMode.FilePicker.toString().equalsIgnoreCase(overrideMode)) {
      overrideMode = OverrideMode.FilePicker.toString();
    } else if (OverrideMode.FolderPicker.toString().equalsIgnoreCase(overrideMode)) {
      overrideMode = OverrideMode.FolderPicker.toString();
    } else if (OverrideMode.ItemPicker.toString().equalsIgnoreCase(overrideMode)) {
      overrideMode = OverrideMode.ItemPicker.toString();
    } else {
      overrideMode = OverrideMode.Off.toString();
    }

    return overrideMode;
  }

  /**
   * Return the flag indicating whether navigation is restricted to the start
   * folder and its subfolders.
   * @return true if the restrict navigation mode is on; false otherwise.
   */
  public static boolean isRestrictNavigationMode() {
    final Boolean restrictNavigationMode =
      (Boolean)JsfUtils.resolveExpression("#{pageFlowScope.restrictNavigationMode}");
    // Boolean.TRUE.equals maps both an unset (null) value and FALSE to false, without the
    // NullPointerException that unboxing null would throw.
    return Boolean.TRUE.equals(restrictNavigationMode);
  }

  /**
   * Get the value of fFolderGUID from the TaskFlowBean
   * @return value of fFolderGUID
   */
  public static String getFFolderGUID() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.fFolderGUID}");
  }

  /**
   * Get the value of path from the TaskFlowBean
   * @return value of path
   */
  public static String getPath() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.path}");
  }

  /**
   * Get the value of page from the TaskFlowBean
   * @return value of page
   */
  public static String getPage() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.page}");
  }

  /**
   * Get the value of pin from the TaskFlowBean
   * @return value of pin
   */
  public static String getPin() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.pin}");
  }

  /**
   * Get the Return Value Bean from the TaskFlowBean.
   * @return value of the Return Value Bean, or null if not set
   */
  public static ReturnValueBean getReturnValueBean() {
    return (ReturnValueBean)JsfUtils.resolveExpression("#{pageFlowScope.wccReturnValueBean}");
  }

  /**
   * Get the flag of disableMultiSelect from the TaskFlowBean.
   * @return value of the disableMultiSelect flag
   */
  public static boolean isDisableMultiSelect() {
    final Boolean compactMode =
      (Boolean)JsfUtils.resolveExpression("#{pageFlowScope.disableMultiSelect}");
    // Same null-tolerant test as isRestrictNavigationMode: only an explicit TRUE turns the flag
    // on.
    return Boolean.TRUE.equals(compactMode);
  }

  /**
   * Get the flag of inplaceNavigation from the TaskFlowBean.
   * @return value of the inplaceNavigation flag
   */
  public static boolean isInplaceNavigation() {
    final Boolean inplaceNavigation =
      (Boolean)JsfUtils.resolveExpression("#{pageFlowScope.inplaceNavigation}");
    return Boolean.TRUE.equals(inplaceNavigation);
  }

  /**
   * Get the documentPropertiesMethodExp from the TaskFlowBean.
   * @return value of the documentPropertiesMethodExp
   */
  public static String getDocumentPropertiesMethodExp() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.documentPropertiesMethodExp}");
  }

  /**
   * Get the DID from the TaskFlowBean.
   * @return value of the DID
   */
  public static String getDID() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.dID}");
  }

  /**
   * Set the dID in RequestScope.
   * @param dID the dID to be set
   */
  public static void setRequestScopeDID(final BigInteger dID) {
    // Request scope keeps the value for the current request only. getDocPropertiesOutcome reads it
    // back through getRequestScopeDID in the same request.
    JsfUtils.setExpressionValue("#{requestScope.wccnavDID}", dID);
  }

  /**
   * Get the dID in RequestScope.
   * @return value of the dID in RequestScope
   */
  public static String getRequestScopeDID() {
    final BigInteger dID =
      (BigInteger)JsfUtils.resolveExpression("#{requestScope.wccnavDID}");
    // The value is stored as a BigInteger but returned as decimal text. The result is null when
    // nothing was set during this request.
    return dID == null ? null : dID.toString();
  }

  /**
   * Get the imaging document ID from the TaskFlowBean.
   * @return value of the imaging document ID
   */
  public static String getImagingDocumentId() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.imagingDocumentId}");
  }

  /**
   * Get the dDocName from the TaskFlowBean.
   * @return value of the dDocName
   */
  public static String getDDocName() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.dDocName}");
  }

  /**
   * Set the request scope dDocName in TaskFlowBean.
   * @param dDocName the dDocName to be set
   */
  public static void setRequestScopeDDocName(final String dDocName) {
    // Pairs with setRequestScopeDID, and is read back the same way by getDocPropertiesOutcome. The
    // wccnav prefix keeps these keys apart from the viewer's DID, DDocName and DDocTitle request
    // keys.
    JsfUtils.setExpressionValue("#{requestScope.wccnavDDocName}", dDocName);
  }

  /**
   * Get the dDocName from request scope.
   * @return value of the requestScopeDDocName
   */
  public static String getRequestScopeDDocName() {
    return (String)JsfUtils.resolveExpression("#{requestScope.wccnavDDocName}");
  }

  /**
   * Set the request scope page in TaskFlowBean.
   * @param page the page to be set
   */
  public static void setRequestScopePage(final String page) {
    JsfUtils.setExpressionValue("#{requestScope.wccnavPage}", page);
  }

  /**
   * Get the page from request scope.
   * @return value of the RequestScopePage
   */
  public static String getRequestScopePage() {
    return (String)JsfUtils.resolveExpression("#{requestScope.wccnavPage}");
  }

  /**
   * Set the saved PIN in TaskFlowBean
   * @param pin the PIN to be set
   */
  public static void setSavedPin(final String pin) {
    // The assertion is checked only when assertions are enabled; otherwise a null or empty pin is
    // stored as given.
    assert pin != null && pin.length() > 0;
    // wccnavPin is a different key from the "pin" input that getPin reads, so saving a captured
    // PIN leaves the parameter the task flow was started with unchanged.
    JsfUtils.setExpressionValue("#{pageFlowScope.wccnavPin}", pin);
  }

  /**
   * Get the saved PIN from the TaskFlowBean
   * @return value of the SavedPin
   */
  public static String getSavedPin() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.wccnavPin}");
  }

  /**
   * Set the resolved folder in TaskFlowBean.
   * @param folder The folder to be set
   */
  public static void setResolvedFolder(final Folder folder) {
    assert folder != null;
    // checkFolderGUIDOrPath writes this after a folder lookup succeeds; a failed lookup stores
    // nothing.
    JsfUtils.setExpressionValue("#{pageFlowScope.wccResolvedFolder}", folder);
  }

  /**
   * Get the resolved folder from the TaskFlowBean
   * @return value of the resolved folder
   */
  public static Folder getResolvedFolder() {
    return (Folder)JsfUtils.resolveExpression("#{pageFlowScope.wccResolvedFolder}");
  }

  /**
   * Get the compact mode flag
   * @return true if the compact mode is on
   */
  public static boolean isCompactMode() {
    final Boolean compactMode =
      (Boolean)JsfUtils.resolveExpression("#{pageFlowScope.compactMode}");
    return Boolean.TRUE.equals(compactMode);
  }

  /**
   * Set the start folder.
   * @param startFolder the startFolder to be set
   */
  public static void setStartFolder(final Folder startFolder) {
    assert startFolder != null;
    // getDocPropertiesOutcome uses this folder's path as the allowed prefix when restrict
    // navigation is on.
    JsfUtils.setExpressionValue("#{pageFlowScope.startFolder}", startFolder);
  }

  /**
   * Get the start folder from the TaskFlowBean.
   * @return value of the start folder
   */
  public static Folder getStartFolder() {
    return (Folder)JsfUtils.resolveExpression("#{pageFlowScope.startFolder}");
  }

  /**
   * Returns whether the "restrict navigation" mode is on, i.e. the task flow is
   * bounded, the restrict navigation mode is set and a start folder is known.
   * @return true if navigation is restricted; false otherwise.
   */
  public static boolean isRestrictNavigationOn() {
    // The && operators short-circuit, so getStartFolder is resolved only after the first two
    // checks pass. A true result guarantees a non-null start folder, and getDocPropertiesOutcome
    // dereferences it on that basis.
    return isBoundedTaskFlow() && isRestrictNavigationMode() &&
      getStartFolder() != null;
  }

  /**
   * Get the OHW Context servlet path from the RUI configuration.
   * @return OHW Context servlet path
   */
  public static String getOHWContextServletPath() {

    final RuiConfiguration ruiConf = getRuiConfiguration();

    // Null when no configuration object was placed in pageFlowScope; the getters that follow use
    // the same null pattern.
    return ruiConf == null ? null : ruiConf.getOHWContextServletPath();
  }

  /**
   * Get the Document Page URL Template from the RUI configuration.
   * @return Document Page URL Template
   */
  public static String getDocumentPageUrlTemplate() {

    final RuiConfiguration ruiConf = getRuiConfiguration();

    return ruiConf == null ? null : ruiConf.getDocumentPageUrlTemplate();
  }

  /**
   * Get the Additional Document URL Template from the RUI configuration.
   * @return Additional Document URL Template.
   */
  public static String getAdditionalDocumentUrlTemplate() {

    final RuiConfiguration ruiConf = getRuiConfiguration();

    return ruiConf == null ? null : ruiConf.getAdditionalDocumentUrlTemplate();
  }

  /**
   * Get the Additional Document Link Label from the RUI configuration.
   * @return Additional Document Link Label.
   */
  public static String getAdditionalDocumentLinkLabel() {

    final RuiConfiguration ruiConf = getRuiConfiguration();

    return ruiConf == null ? null : ruiConf.getAdditionalDocumentLinkLabel();
  }

  /**
   * Get the Folder Page URL template from the RUI configuration.
   * @return Folder Page URL Template.
   */
  public static String getFolderPageUrlTemplate() {

    final RuiConfiguration ruiConf = getRuiConfiguration();
    final String folderPageUrlTemplate =
      ruiConf == null ? null : ruiConf.getFolderPageUrlTemplate();

    return folderPageUrlTemplate;
  }

  /**
   * Launch WCC document properties through the configured method expression.
   * @param dDocName The dDocName of the WCC document. One of the dDocName, dID
   *  or ruiConnectionName is required to be non-null.
   * @param dID The DID of the WCC document. One of the dDocName, dID or
   *  ruiConnectionName is required to be non-null.
   * @param ruiConnectionName The name of the WCC connection. One of the
   *  dDocName, dID or ruiConnectionName is required to be non-null.
   */
  public static void launchDocProperties(String dDocName, String dID,
    String ruiConnectionName) {
    // At least one identifier must be non-null, but this is checked only when assertions are
    // enabled.
    assert dDocName != null || dID != null || ruiConnectionName != null;

    final String methodExp = getDocumentPropertiesMethodExp();
    // Callers are expected to check getDocumentPropertiesMethodExp for null first, as
    // getDocPropertiesOutcome does.
    assert methodExp != null;

    // Invokes the configured expression with the three values in this order, so the target method
    // must take three String parameters.
    JsfUtils.resolveMethodExpression(methodExp, null,
      new Class[] { String.class, String.class, String.class },
      new Object[] { dDocName, dID, ruiConnectionName });
  }

  /**
   * Launch WCC document properties through the configured method expression.
   * @param dDocName The dDocName of the WCC document. One of the dDocName or
   *  dID is required to be non-null.
   * @param dID The DID of the WCC document. One of the dDocName or dID is
   *  required to be non-null.
   */
  public static void launchDocProperties(String dDocName, String dID) {
    assert dDocName != null || dID != null;

    final String methodExp = getDocumentPropertiesMethodExp();
    assert methodExp != null;

    // Two-argument variant: the configured target method must take two String parameters, dDocName
    // and then dID.
    JsfUtils.resolveMethodExpression(methodExp, null,
      new Class[] { String.class, String.class }, new Object[] { dDocName, dID });
  }

  /**
   * Get the document properties outcome.
   * @return null, or "to-doc-viewer" when in-place navigation is on.
   */
  public String getDocPropertiesOutcome() {
    s_Logger.log(Level.FINE, "ENTER");

    // These identifiers must have been placed in request scope earlier in the same request through
    // the setRequestScope* methods. They are not carried over to later requests.
    final String dDocName = getRequestScopeDDocName();
    final String dID = getRequestScopeDID();
    final String ruiConnectionName = getWccConnectionName();

    s_Logger.log(Level.FINER, "dDocName = ", dDocName, ", dID = ", dID);

    if (isRestrictNavigationOn()) {

      Revision rev = null;
      // When both are present, the DID is preferred over the dDocName. The BigInteger constructor
      // throws NumberFormatException for non-numeric dID text, and that exception is not caught
      // here.
      if (dID != null) {
        // search by DID
        rev = DocumentManager.getInstance().findByDID(null, new BigInteger(dID));
      } else if (dDocName != null) {
        // search by dDocName
        rev = DocumentManager.getInstance().findByDDocName(null, dDocName, false);
      }

      if (rev != null) {
        final String docPath = rev.getOwnerFilePath();
        s_Logger.log(Level.FINEST, "docPath = ", docPath);

        // Access is checked by a path prefix test that ends at a folder separator. For example,
        // with start folder "/A/B", owner path "/A/B/C/x.doc" passes and "/A/X/x.doc" or
        // "/A/BC/x.doc" is rejected. A document with no owner path, or no revision at all, is let
        // through.
        final String startPath = getStartFolder().getPath();
        final String startPrefix = startPath.endsWith("/") ? startPath : startPath + "/";
        if (docPath != null && !docPath.startsWith(startPrefix)) {
          MessageUtils.addWccErrorMessage(DocumentsBundle.class,
                                          "RESTRICT_FOLDER_NAV_ACCESS_ERROR");
          // A null outcome keeps the user on the current view, and the properties expression is
          // not launched.
          return null;
        }
      }
    }

    // Without a configured expression nothing is launched, but in-place navigation below can still
    // proceed.
    if (getDocumentPropertiesMethodExp() != null) {
      // A non-empty connection name selects the three-argument form so the target knows which
      // connection to use.
      if (ruiConnectionName != null && !ruiConnectionName.isEmpty()) {
        launchDocProperties(dDocName, dID, ruiConnectionName);
      } else {
        launchDocProperties(dDocName, dID);
      }
    }

    String outcome = null;
    // Navigate to the document viewer in-place when requested.
    if (isInplaceNavigation()) {
      // Navigation outcome consumed by the task flow's control-flow rules.
      outcome = "to-doc-viewer";

      // Capture the states for persistence
      final String pin = UserPinHelper.getInstance().captureStates();
      // State is captured before navigating away, so the current view can later be restored from
      // the saved PIN.
      setSavedPin(pin);
    }

    return outcome;
  }

  /**
   * Set the Error Message.
   * @param resourceBundleClass the resource bundle class
   * @param key key to localized string in properties file
   * @param params parameters referenced by the localized string
   */
  public static void setErrorMessage(final Class resourceBundleClass,
    final String key, final Object... params) {

    // The formatted text goes to pageFlowScope.errorMessage, which getErrorMessage checks before
    // any exception data.
    final String errMsg =
      LocalizationUtils.formatMessage(resourceBundleClass, key, params);
    JsfUtils.setExpressionValue("#{pageFlowScope.errorMessage}", errMsg);
  }

  /**
   * Set the Confirmation Message.
   * @param resourceBundleClass the resource bundle class
   * @param key key to localized string in properties file
   * @param params parameters referenced by the localized string
   */
  public static void setConfirmationMessage(final Class resourceBundleClass,
    final String key, final Object... params) {

    final String cfmMsg =
      LocalizationUtils.formatMessage(resourceBundleClass, key, params);
    // Stored under its own key, so setting a confirmation does not clear an earlier error message.
    JsfUtils.setExpressionValue("#{pageFlowScope.confirmationMessage}", cfmMsg);
  }

  /**
   * Get the name of  WCC connection belonging to the ADF application
   *  using the WCC task flows
   * @return value of WCC instance name or null if not set.
   */
  public static String getWccConnectionName() {
    return (String)JsfUtils.resolveExpression("#{pageFlowScope.ruiConnectionName}");
  }

  /**
   * Constructor.
   */
  public TaskFlowBean() {
    s_Logger.log(Level.FINE, "constructor");
  }

  /**
   * Initialize task flow parameters in pageFlowScope.
   */
  public void taskFlowInitializer() {
    s_Logger.log(Level.FINE, "ENTER");

    // The diagnostic block, including the nested connection-name copy, runs only when FINER
    // logging is enabled.
    if (s_Logger.isLoggable(Level.FINER)) {
      final String taskFlowId =
        ControllerContext.getInstance().getCurrentViewPort().getTaskFlowContext().getTaskFlowId().getLocalTaskFlowId();
      final RuiConfiguration ruiConf = getRuiConfiguration();

      final StringBuilder sb = new StringBuilder();
      sb.append("\nTask flow: " + taskFlowId + " [[");
      sb.append("\n  preferredLanguage = " + getPreferredLanguage());
      sb.append("\n  formattingLocale = " + getFormattingLocale());
      sb.append("\n  timeZone = " + getTimeZone());
      sb.append("\n  dateTimeFormatPattern = " + getDateTimeFormatPattern());

      // This writes the ruiConnectionName just read back under the same pageFlowScope key. Because
      // it sits inside the logging guard, it executes only at FINER level.
      if ( ("wccmain".equals(taskFlowId) || "wccdoc".equals(taskFlowId))
           && (getWccConnectionName() != null) ) {
        ADFContext.getCurrent().getPageFlowScope().
          put("ruiConnectionName", getWccConnectionName());
      }

      if ("wccmain".equals(taskFlowId)) {
        sb.append("\n  pin = " + getPin());
        sb.append("\n  path = " + getPath());
        sb.append("\n  fFolderGUID = " + getFFolderGUID());
        sb.append("\n  documentPropertiesMethodExp = " +
                  getDocumentPropertiesMethodExp());
        sb.append("\n  overrideMode = " + getOverrideMode());
        sb.append("\n  inplaceNavigation = " + isInplaceNavigation());
        sb.append("\n  restrictNavigationMode = " + isRestrictNavigationMode());
        sb.append("\n  disableMultiSelect = " + isDisableMultiSelect());
        sb.append("\n  compactMode = " + isCompactMode());
        sb.append("\n  wccConnectionName = " + getWccConnectionName());
      } else if ("wccdoc".equals(taskFlowId)) {
        sb.append("\n  dDocName = " + getDDocName());
        sb.append("\n  dID = " + getDID());
        sb.append("\n  compactMode = " + isCompactMode());
        sb.append("\n  wccConnectionName = " + getWccConnectionName());
      }

      // Configuration details are printed only when a configuration object was supplied.
      if (ruiConf == null) {
        sb.append("\n  wccRuiConfiguration = null");
      } else {
        sb.append("\n  wccRuiConfiguration [");
        sb.append("\n    OHWContextServletPath = " +
                  ruiConf.getOHWContextServletPath());
        sb.append("\n    DocumentPageUrlTemplate = " +
                  ruiConf.getDocumentPageUrlTemplate());
        sb.append("\n    FolderPageUrlTemplate = " +
                  ruiConf.getFolderPageUrlTemplate());
        sb.append("\n  ]");
      }

      sb.append("\n]]\n");

      s_Logger.log(Level.FINER, sb.toString());
    }

    // Mark the pageFlowScope as a bounded task flow context
    // (see isBoundedTaskFlow()).
    JsfUtils.setExpressionValue("#{pageFlowScope.taskFlowContext}",
      Boolean.TRUE);

    // Register the WCC page phase listener if necessary.
    final ADFLifecycle lifecycle = ADFLifecycle.getInstance();
    // The lifecycle is shared across task flows, so an existing listener under the same id is
    // reused rather than added again.
    PagePhaseListener listener =
      lifecycle.getPagePhaseListener(WCCPAGEPHASELISTENER_ID);
    if (listener == null) {
      listener = WccPagePhaseListener.getCurrentInstance();
      lifecycle.addPagePhaseListener(listener, WCCPAGEPHASELISTENER_ID, null,
        null);
      s_Logger.log(Level.FINE, "Registered WccPagePhaseListener");
    }

    final LocalizationPreferences lp =
      UrlUtils.getLocalizationPreferencesFromRequest();
    // Session preferences change only when the request carries localization settings. Otherwise
    // the values held in wccSessionData stay as they were.
    if (lp != null) {
      final WccSessionData wccSessionData =
        (WccSessionData)JsfUtils.resolveExpression("#{wccSessionData}");
      // The preferences are kept in the session-scoped bean so they outlive this task flow. The EL
      // name is expected to resolve to a non-null WccSessionData.
      wccSessionData.setLocalizationPreferences(lp);
    }
  }

  /**
   * Finalize task flow parameters in pageFlowScope.
   */
  public void taskFlowFinalizer() {
    // Intentionally empty apart from logging; no scope cleanup is done when the task flow exits.
    s_Logger.log(Level.FINE, "ENTER");
    // Nothing to do.
  }

  /**
   * Validate the pin, fFolderGUID or path parameters and store the folder
   * resolved from the request.
   * @return true if the parameters are valid; false otherwise.
   */
  public boolean checkFolderGUIDOrPath() {
    s_Logger.log(Level.FINE, "ENTER");

    // The feature check runs first. On failure it has already stored a generic error message, and
    // the parameters are not examined.
    boolean result = verifyRequiredFeatures();
    if (result) {
      final String pin = getPin();
      final String fFolderGUID = getFFolderGUID();
      final String path = getPath();

      // A non-empty pin takes priority, and fFolderGUID and path are ignored in that case.
      if (pin != null && pin.length() > 0) {
        result = UserPinHelper.getInstance().validatePinParameter(pin);
      } else if (fFolderGUID != null || path != null) {

        // The lookup runs only when fFolderGUID or path was given. With none of the three
        // parameters, the result stays true and no folder is stored.
        final Folder folder = UrlUtils.getFolderFromRequest(false);
        if (folder == null) {
          result = false;
        } else {
          setResolvedFolder(folder);
        }
      }
    }
    return result;
  }

  /**
   * Resolve the revision to be viewed from the DID or DDocName request
   * parameter and set up the viewer parameters.
   * @return true if a revision with a DID was found; false otherwise.
   */
  public boolean checkAndSetupParamsForViewer() {
    s_Logger.log(Level.FINE, "ENTER");

    boolean canProceed = true;
    String vwrDDocName = null;
    String vwrDDocTitle = null;
    Revision revision = null;

    FacesContext ctx = FacesContext.getCurrentInstance();
    ExternalContext extCtx = ctx.getExternalContext();
    HttpServletRequest request = (HttpServletRequest)extCtx.getRequest();

    String vwrDID = request.getParameter(VWR_PARAM_NAME_DID);

    canProceed = verifyRequiredFeatures();

    if (canProceed) {
      // A non-empty DID wins: the DDocName parameter is then never read.
      if (vwrDID != null && !vwrDID.isEmpty()) {
        // If DID is specified, try to use only that
        try {
          // Reads the raw "DID" request parameter rather than pageFlowScope. Example: DID=123
          // looks up revision 123, and its dDocName is taken from that revision.
          revision =
              DocumentManager.getInstance().findByDID(null, new BigInteger(vwrDID));
          if (revision == null) {
            s_Logger.log(Level.FINE, "DID: " + vwrDID +
                " failed to obtain a valid Revision !");
            canProceed = false;
          } else {
            vwrDDocName = revision.getDDocName();
          }
        } catch (NumberFormatException nfe) {
          // Non-numeric text such as "abc" makes the BigInteger constructor throw. That case is
          // treated like a missing revision.
          canProceed = false;
        }
      } else {
        s_Logger.log(Level.FINE, "DID is empty; will try to use the DDocName instead ...");

        // If DID is empty, then try to use DDocName
        vwrDDocName = request.getParameter(VWR_PARAM_NAME_DDOCNAME);
        if (vwrDDocName != null && !vwrDDocName.isEmpty()) {
          revision = DocumentManager.getInstance().findByDDocName(null, vwrDDocName, true);
          if (revision != null) {
            // Going the other way, the DID text is derived from the revision found by dDocName, so
            // both values are available below.
            vwrDID = revision.getDID().toString();
            if (vwrDID == null || vwrDID.isEmpty()) {
              canProceed = false;
            }
          } else {
            s_Logger.log(Level.FINE, "DDocName: " + vwrDDocName +
                " failed to obtain a valid Revision !");
            canProceed = false;
          }
        } else {
          // If both DID & DDocName are empty, then don't proceed to the viewer
          s_Logger.log(Level.FINE, "Both the DID And DDocName are empty !");
          canProceed = false;
        }
      }
    }

    if (canProceed) {
      // Every path that leaves canProceed true has assigned revision, so it is non-null here.
      vwrDDocTitle = revision.getDDocTitle();

      // Request-scope copies serve the current view. The pageFlowScope copies persist across
      // views, and the dID write replaces the value getDID returns.
      JsfUtils.setExpressionValue("#{requestScope.DID}", vwrDID);
      JsfUtils.setExpressionValue("#{requestScope.DDocTitle}", vwrDDocTitle);
      JsfUtils.setExpressionValue("#{requestScope.DDocName}", vwrDDocName);

      JsfUtils.setExpressionValue("#{pageFlowScope.dID}", vwrDID);
      JsfUtils.setExpressionValue("#{pageFlowScope.vwrDDocName}",
        vwrDDocName);

      // Splitter settings are applied only for a resolved document.
      overrideOrSetViewerDefaults(request);
    }
    // Returns true only when a revision was resolved and its DID text is non-empty.
    return canProceed && (vwrDID != null) && (!vwrDID.isEmpty());
  }

  /**
   * Check that a revision can be resolved from the request and store it in
   * pageFlowScope.
   * @return true if input parameters are good
   */
  public boolean checkDocIDOrName() {
    s_Logger.log(Level.FINE, "ENTER");

    boolean result = verifyRequiredFeatures();
    if (result) {
      // The stored pageFlowScope.revision is what later views of the task flow read; a missing
      // revision leaves it unset and returns false.
      final Revision revision = UrlUtils.getRevisionFromRequest();
      if (revision != null) {
        JsfUtils.setExpressionValue("#{pageFlowScope.revision}", revision);
      } else {
        result = false;
      }
    }
    return result;
  }

  /**
   * Generate PIN.
   * @return the "to-return" outcome
   */
  public String generatePin() {
    // The current state is captured as a PIN. It is published as pageFlowScope.outputPin and also
    // handed to the ReturnValueBean when the caller supplied one.
    final String pin = UserPinHelper.getInstance().captureStates();
    JsfUtils.setExpressionValue("#{pageFlowScope.outputPin}", pin);

    final ReturnValueBean rvBean = getReturnValueBean();
    if (rvBean != null) {
      rvBean.setWccPin(pin);
    }

    // The outcome is "to-return" even when no ReturnValueBean is present.
    return "to-return";
  }

  /**
   * Set the selected documents into ReturnValueBean.
   * @return the "to-return" outcome
   */
  public String selectDocuments() {
    s_Logger.log(Level.FINE, "ENTER");

    // The currently selected items or documents
    List<AbstractItem> selectedItems = null;

    // The page type to get the selected items or documents
    final MainBean.PageType pageType = MainBean.getCurrentInstance().getPageType();
    // Only a document list page yields a selection; on any other page type the result is an empty
    // document list.
    switch (pageType) {
    case DOCUMENT_LIST_PAGE:
      selectedItems = DocumentsBean.getCurrentInstance().getSelectedItems();
      break;
    default:
      break;
    }

    // The size of the currently selected items
    final int size = selectedItems == null ? 0 : selectedItems.size();
    s_Logger.log(Level.FINER, "Selected item size = ", size);

    // The documents to be placed into ReturnValueBean instance
    final ArrayList<ReturnValueBean.Document> selectedDocuments =
      new ArrayList<ReturnValueBean.Document>();
    if (selectedItems != null && selectedItems.size() > 0) {
      for (final AbstractItem ai : selectedItems) {
        // Only Link items become documents; folders in the same selection are skipped.
        if (ai instanceof Link) {
          final Revision revision = ((Link)ai).getRevision();
          // The dDocName of the revision
          final String dDocName = revision.getDDocName();
          // The DID of the revision
          final BigInteger dID = revision.getDID();
          // The dOriginalName of the revision
          final String dOriginalName = revision.getDOriginalName();

          final ReturnValueBean.Document document =
            new ReturnValueBean.Document(dDocName, dID, dOriginalName);
          selectedDocuments.add(document);
        }
      }
    }

    // The optional ReturnValueBean instance
    final ReturnValueBean rvBean = getReturnValueBean();
    if (rvBean != null) {
      // An empty list, never null, is set when nothing qualifies. For example, on a folder list
      // page the bean receives zero documents.
      rvBean.setSelectedDocuments(selectedDocuments);
    }

    return "to-return";
  }

  /**
   * Set the selected folders into ReturnValueBean.
   * @return the "to-return" outcome
   */
  public String selectFolders() {
    s_Logger.log(Level.FINE, "ENTER");

    // The currently selected items, documents or libraries
    List<AbstractItem> selectedItems = null;

    // The page type to get the selected items, documents or libraries
    final MainBean.PageType pageType = MainBean.getCurrentInstance().getPageType();
    // Library and folder selections are copied into a new AbstractItem list, widening the element
    // type so one loop can handle every page type.
    switch (pageType) {
    case DOCUMENT_LIST_PAGE:
      selectedItems = DocumentsBean.getCurrentInstance().getSelectedItems();
      break;
    case LIBRARY_LIST_PAGE:
      final List<Folder> selectedLibraries =
        LibrariesBean.getCurrentInstance().getSelectedItems();
      selectedItems = new ArrayList<AbstractItem>(selectedLibraries);
      break;
    case FOLDER_LIST_PAGE:
      final List<Folder> selectedFolders =
        FoldersBean.getCurrentInstance().getSelectedItems();
      selectedItems = new ArrayList<AbstractItem>(selectedFolders);
      break;
    default:
      break;
    }

    // The size of the currently selected items
    final int size = selectedItems == null ? 0 : selectedItems.size();
    s_Logger.log(Level.FINER, "Selected item size = ", size);

    // The folders to be placed into ReturnValueBean instance
    final ArrayList<ReturnValueBean.Folder> selectedFolders =
      new ArrayList<ReturnValueBean.Folder>();
    if (selectedItems != null && selectedItems.size() > 0) {
      for (final AbstractItem ai : selectedItems) {
        if (ai instanceof Folder) {
          Folder folder = (Folder)ai;
          // A shortcut is replaced by its target, and a broken shortcut is dropped without
          // resolving it.
          if (folder.isShortcut()) {
            if (folder.isBrokenShortcut()) {
              s_Logger.log(Level.FINER, "Skip broken shortcut: ",
                folder.getFFolderName());
              continue;
            }
            folder = folder.getTarget();
            // The query/retention test runs on the resolved target, so a shortcut that points at a
            // query folder is skipped as well.
            if (folder.isQueryFolder() || folder.isRetentionFolder()) {
              s_Logger.log(Level.FINER,
                "Skip query folder or retention folder: ",
                folder.getFFolderName());
              continue;
            }
          } else {
            if (folder.isQueryFolder() || folder.isRetentionFolder()) {
              s_Logger.log(Level.FINER,
                "Skip query folder or retention folder: ",
                folder.getFFolderName());
              continue;
            }
          }
          // The fFolderName of the folder
          final String fFolderName = folder.getFFolderName();
          // The fFolderGUID of the folder
          final String fFolderGUID = folder.getFFolderGUID();

          // Name and GUID come from the resolved folder. For example, shortcut "S" targeting
          // folder "T" contributes T's name and GUID.
          final ReturnValueBean.Folder rvFolder =
            new ReturnValueBean.Folder(fFolderName, fFolderGUID);
          selectedFolders.add(rvFolder);
        }
      }
    }

    // The optional ReturnValueBean instance
    final ReturnValueBean rvBean = getReturnValueBean();
    if (rvBean != null) {
      rvBean.setSelectedFolders(selectedFolders);
    }

    return "to-return";
  }

  /**
   * Set the selected items into ReturnValueBean.
   * @return the "to-return" outcome
   */
  public String selectItems() {
    s_Logger.log(Level.FINE, "ENTER");

    // The currently selected items, documents or libraries
    List<AbstractItem> selectedItems = null;

    // The page type to get the selected items, documents or libraries
    final MainBean.PageType pageType = MainBean.getCurrentInstance().getPageType();
    // The same page-type dispatch as selectFolders, so documents can be returned only from a
    // document list page.
    switch (pageType) {
    case DOCUMENT_LIST_PAGE:
      selectedItems = DocumentsBean.getCurrentInstance().getSelectedItems();
      break;
    case LIBRARY_LIST_PAGE:
      final List<Folder> selectedLibraries =
        LibrariesBean.getCurrentInstance().getSelectedItems();
      selectedItems = new ArrayList<AbstractItem>(selectedLibraries);
      break;
    case FOLDER_LIST_PAGE:
      final List<Folder> selectedFolders =
        FoldersBean.getCurrentInstance().getSelectedItems();
      selectedItems = new ArrayList<AbstractItem>(selectedFolders);
      break;
    default:
      break;
    }

    // The size of the currently selected items
    final int size = selectedItems == null ? 0 : selectedItems.size();
    s_Logger.log(Level.FINER, "Selected item size = ", size);

    // The items (both the documents and folders) to be placed into
    // ReturnValueBean instance
    final ArrayList<ReturnValueBean.Item> rvItems =
      new ArrayList<ReturnValueBean.Item>();
    if (selectedItems != null && selectedItems.size() > 0) {
      for (final AbstractItem ai : selectedItems) {
        // Links become documents and folders are filtered as in selectFolders. Other item types
        // are ignored, and the selection order is preserved in one mixed list.
        if (ai instanceof Link) {
          final Revision revision = ((Link)ai).getRevision();
          // The dDocName of the revision
          final String dDocName = revision.getDDocName();
          // The DID of the revision
          final BigInteger dID = revision.getDID();
          // The dOriginalName of the revision
          final String dOriginalName = revision.getDOriginalName();

          final ReturnValueBean.Document document =
            new ReturnValueBean.Document(dDocName, dID, dOriginalName);
          rvItems.add(document);

        } else if (ai instanceof Folder) {
          Folder folder = (Folder)ai;
          if (folder.isShortcut()) {
            if (folder.isBrokenShortcut()) {
              s_Logger.log(Level.FINER, "Skip broken shortcut: ",
                folder.getFFolderName());
              continue;
            }
            folder = folder.getTarget();
            if (folder.isQueryFolder() || folder.isRetentionFolder()) {
              s_Logger.log(Level.FINER,
                "Skip query folder or retention folder: ",
                folder.getFFolderName());
              continue;
            }
          } else {
            if (folder.isQueryFolder() || folder.isRetentionFolder()) {
              s_Logger.log(Level.FINER,
                "Skip query folder or retention folder: ",
                folder.getFFolderName());
              continue;
            }
          }
          // The fFolderName of the folder
          final String fFolderName = folder.getFFolderName();
          // The fFolderGUID of the folder
          final String fFolderGUID = folder.getFFolderGUID();

          final ReturnValueBean.Folder rvFolder =
            new ReturnValueBean.Folder(fFolderName, fFolderGUID);
          rvItems.add(rvFolder);
        }
      }
    }

    // The optional ReturnValueBean instance
    final ReturnValueBean rvBean = getReturnValueBean();
    if (rvBean != null) {
      // The bean receives a possibly empty list, never null, whenever it is present.
      rvBean.setSelectedItems(rvItems);
    }

    return "to-return";
  }

  /**
   * Returns error message if any.
   * @return the error message, the task flow exception message or the generic
   *  task flow error message.
   */
  public String getErrorMessage() {

    // Sources are tried in order: an explicit message set by setErrorMessage, then the view port's
    // exception data, then the generic bundle message.
    String errMsg = null;
    // Try the "errorMessage" variable first.
    errMsg = (String)JsfUtils.resolveExpression("#{pageFlowScope.errorMessage}");

    if (errMsg == null) {
      // Try the task flow exception data, instead.
      final ControllerContext cc = ControllerContext.getInstance();
      final ViewPortContext vpc = cc.getCurrentViewPort();
      final Exception exp = vpc.getExceptionData();

      if (exp != null) {
        // A WccException supplies its own error message. Any other exception uses its localized
        // message, which may be null.
        if (exp instanceof WccException) {
          errMsg = ((WccException)exp).getErrorMessage();
        } else {
          errMsg = exp.getLocalizedMessage();
        }
      }
      // Use the generic error message.
      else {
        errMsg =
            LocalizationUtils.formatMessage(TaskFlowBundle.class,
              "GENERIC_TASK_FLOW_ERROR");
      }
    }

    return errMsg;
  }

  /**
   * Returns the field as set; no method in this class changes it from its initial true.
   */
  public boolean isRefreshViewerOnlyRegion() {
    return m_refreshViewerTF;
  }

  private void overrideOrSetViewerDefaults(HttpServletRequest request) {
    String value = null;
    String horizSplitterClpsd = null;
    String horizSplitterPos = null;

    // horizontal splitter collapsed flag
    value = request.getParameter(VWR_PARAM_NAME_HORIZ_SPLITTER_COLLAPSED);
    if (value != null && !value.isEmpty()) {
      // The value is trimmed and lower-cased, so " TRUE " is accepted. Any other text is logged
      // and the default is used.
      value = value.trim().toLowerCase();
      if ("true".equals(value)) {
        horizSplitterClpsd = "true";
      } else if ("false".equals(value)) {
        horizSplitterClpsd = "false";
      } else {
        s_Logger.log(Level.FINE, "The value: " + value +
            " is not supported for 'horizontalSplitterCollapsed' !");
      }
    }

    if (horizSplitterClpsd == null) {
      // Collapsed is the default when the parameter is missing or unsupported.
      horizSplitterClpsd = "true"; // default
    }

    JsfUtils.setExpressionValue("#{requestScope.HorizontalSplitterCollapsed}",
      horizSplitterClpsd);

    // horizontal splitter position
    value = request.getParameter(VWR_PARAM_NAME_HORIZ_SPLITTER_POS);
    if (value != null && !value.isEmpty()) {
      // Make sure that we have a non-negative number
      value = value.trim();
      try {
        // The original trimmed text is stored, not the parsed int. For example "200" is kept and
        // "0" is accepted, while "-5" and "abc" both fall back to "150".
        int pos = Integer.parseInt(value);
        if (pos < 0) {
          s_Logger.log(Level.FINE,
            "The value for 'horizontalSplitterPosition' should be greater than zero !");
        } else {
          horizSplitterPos = value;
        }
      } catch (NumberFormatException e) {
        s_Logger.log(Level.FINE,
          "The value for 'horizontalSplitterPosition' should be numeric !");
      }
    }

    if (horizSplitterPos == null) {
      horizSplitterPos = "150"; // default
    }

    // Both splitter values are always written, so the viewer page can rely on them being non-null.
    JsfUtils.setExpressionValue("#{requestScope.HorizontalSplitterPosition}",
      horizSplitterPos);
  }

  private boolean verifyRequiredFeatures() {

    final ConfigurationManager cm = ConfigurationManager.getInstance();

    final String ruiConnectionName = getWccConnectionName();
    System.out.println("verifyRequiredFeatures() # rui connection name in taskflowbean is -> "+ ruiConnectionName);
    WccInstance defaultWccInstance = null;

    // A non-empty connection name selects that instance; otherwise null is passed to get the
    // default instance.
    if(ruiConnectionName != null && !ruiConnectionName.isEmpty()){
      defaultWccInstance = WccContext.getWccInstance(ruiConnectionName);
    } else {
      defaultWccInstance = WccContext.getWccInstance(null);    
    }
    boolean result;
    if (!cm.areRequiredWccInstanceFeaturesAvailable(defaultWccInstance, true)) {
      // On failure, the generic task flow error is stored for getErrorMessage, and the callers
      // return false.
      setErrorMessage(TaskFlowBundle.class, "GENERIC_TASK_FLOW_ERROR");
      result = false;
    }
    else 
      result = true;
    return result;
  }

  /**
   * Initialized to true, and set to true again when the bean is deserialized.
   */
  private transient boolean m_refreshViewerTF = true;

  private void readObject(final ObjectInputStream in)
    throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    m_refreshViewerTF = true;
  }

  // A simple logger front-end
  private static final WccLogger s_Logger = WccLogger.getLogger();
  /**
   * Names of the raw request parameters that checkAndSetupParamsForViewer reads.
   */
  String VWR_PARAM_NAME_DID = "DID";
  String VWR_PARAM_NAME_DDOCNAME = "DDocName";

  /**
   * Request parameter names read by overrideOrSetViewerDefaults for the viewer's horizontal
   * splitter.
   */
  String VWR_PARAM_NAME_HORIZ_SPLITTER_POS = "horizontalSplitterPosition";
  String VWR_PARAM_NAME_HORIZ_SPLITTER_COLLAPSED =
    "horizontalSplitterCollapsed";
}
