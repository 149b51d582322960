/*
 * View-scoped bean that drives signing and approving a workflow revision, either in a popup
 * (showApprovalPopup) or in dis mode (initializeForDis). Both entry points reject the action
 * unless isSecureRequest and isRequestAllowed pass, and otherwise build the
 * update-signature-properties form through FormManager. The signing clock starts in
 * popupFetchListener for the popup or in initializeForDis for dis mode. signAndApprove then
 * enforces a 120000 ms limit, validates the form, re-authenticates through AuthenticatorBean, and
 * calls DocumentOperationHelper with the form values plus, over HTTP, the password. In popup mode
 * it closes the popup and refreshes either DocInfoBean or MainBean; tearDown and
 * popupCancelListener clear state when the popup goes away.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.component.rich.input.RichInputText;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.adf.view.rich.event.PopupFetchEvent;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccInstance;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.model.impl.WccInstanceImpl;
import oracle.wcc.adf.vc.message.GlobalMessageBean;
import oracle.wcc.adf.vc.message.GuidanceMessageBean;
import oracle.wcc.adf.vc.resource.WorkflowBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * A common class that provides the approval functionality.
 */
@ManagedBean(name = "wccWorkflowApprovalBean")
@ViewScoped
public class WorkflowApprovalBean extends AuthenticatorBean implements Serializable {

    /**
     * Enumerates the possible final results from an approval operation.
     */
    public enum OperationStatus {

        /**
         * SUCCESS and ERROR come from the document operation; TIMEOUT, VALIDATION_FAILURE and
         * LOGOUT are decided in signAndApprove itself.
         */
        SUCCESS, TIMEOUT, VALIDATION_FAILURE, ERROR, LOGOUT
    };
    /**
     * Looked up relative to the triggering component, both to show and to cancel the approval
     * popup.
     */
    private static final String POPUP_ID = "popupWfApproveDoc";
    private static final WccLogger s_Logger = WccLogger.getLogger();
    private Revision m_Revision;
    private Form m_MetadataForm;
    private DynamicFormBean m_MetadataFormBean = new DynamicFormBean();
    /**
     * Start of the signing window; it is 0 before any start and after tearDown, so signAndApprove
     * then always times out.
     */
    private long m_StartTimeMillis;
    private boolean m_DisMode;
    private boolean m_DocInfoPageMode;

    public WorkflowApprovalBean() {
        // The form bean is told the EL path under which it can be reached through this bean.
        getMetadataFormBean().setDynamicFormBeanExpression("wccWorkflowApprovalBean.metadataFormBean");
        m_DisMode = false;
        m_DocInfoPageMode = false;
    }

    /**
     * Gets the current instance of this bean that is associated with the current JSF lifecycle execution.
     * @return current instance
     */
    public static WorkflowApprovalBean getCurrentInstance() {
        final WorkflowApprovalBean wfApprovalBean = (WorkflowApprovalBean) JsfUtils.resolveExpression("#{wccWorkflowApprovalBean}");
        if (wfApprovalBean == null) throw new NullPointerException("Could not find a WorkflowApprovalBean");
        return wfApprovalBean;
    }

    /**
     * Returns the revision being acted on.
     * @return revision
     */
    public Revision getRevision() {
        return m_Revision;
    }

    /**
     * Sets revision to be acted on.
     * @param revision to be acted on.
     */
    public void setRevision(Revision revision) {
        m_Revision = revision;
    }

    public DynamicFormBean getMetadataFormBean() {
        return m_MetadataFormBean;
    }

    public void setMetadataFormBean(DynamicFormBean formBean) {
        m_MetadataFormBean = formBean;
    }

    public Form getMetadataForm() {
        return m_MetadataForm;
    }

    public void setMetadataForm(Form form) {
        m_MetadataForm = form;
    }

    public boolean isDisMode() {
        // Set to true only by initializeForDis and never set back, so it stays on for the rest of
        // the view.
        return m_DisMode;
    }


     // Only matters when not in dis mode
    public boolean isDocInfoPageMode() {
        return m_DocInfoPageMode;
    }

    // Set to true if DocInfo page is the caller
    public void setDocInfoPageMode(boolean docInfoPageMode) {
        this.m_DocInfoPageMode = docInfoPageMode;
    }
     
    public boolean isSecureRequest() {
        // The ESig SSL check setting is read for the default instance (null name), not for the
        // revision's instance.
        WccInstance wccInstance = WccContext.getWccInstance(null);
        boolean isESigSSLCheckDisabled = ConfigurationManager.getInstance().isESigSSLCheckDisabled(wccInstance);

        boolean result = false;

        // With the check disabled every request counts as secure; otherwise the servlet request's
        // isSecure decides, e.g. false for plain HTTP.
        if (isESigSSLCheckDisabled) {
            result = true;
        } else {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            ExternalContext externalContext = facesContext.getExternalContext();
            HttpServletRequest request = (HttpServletRequest) externalContext.getRequest();
            result = request.isSecure();
        }
        return result;
    }    
    
    /**
     * Shows the approval popup for a given Revision and clears out any existing state.
     * @param dID get the revision with
     * @param component to use for popup.
     */
    public void showApprovalPopup(BigInteger dID, UIComponent component) {
        reset();
        if (isSecureRequest()) {
            // The revision is looked up only after the request counts as secure; on refusal an
            // error message is queued and the popup stays hidden.
            setRevision(DocumentManager.getInstance().findByDID(null, dID));
            if (!isRequestAllowed(getRevision())) {
                MessageUtils.addWccErrorMessage(WorkflowBundle.class, "NOT_SECURE_REQUEST_CS");
            } else {
                initializeMetadataForm();
                // The popup is found relative to the given component, and the form is built before
                // it is shown.
                RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(component, POPUP_ID);
                popup.show(new RichPopup.PopupHints());
            }
        } else {
                MessageUtils.addWccErrorMessage(WorkflowBundle.class, "NOT_SECURE_REQUEST");
        }
    }

/**
     * Initializes the approval in dis mode for a given Revision and clears out any existing state.
     * @param revision to be acted on.
     */
    public void initializeForDis(Revision revision) {
        // Dis mode is switched on before the checks, so it stays on even when the request is
        // refused.
        m_DisMode = true;
        reset();
        if (isSecureRequest()) {
            setRevision(revision);
            if (!isRequestAllowed(getRevision())) {
                MessageUtils.addWccErrorMessage(WorkflowBundle.class, "NOT_SECURE_REQUEST_CS");
            } else {
                initializeMetadataForm();
                // In dis mode no popup fetch event occurs, so the signing clock starts here.
                m_StartTimeMillis = System.currentTimeMillis();
            }
        } else {

            MessageUtils.addWccErrorMessage(WorkflowBundle.class, "NOT_SECURE_REQUEST");
        }
    }

    /**
     * Validates password and input fields; validates that signing does not take
     * longer than the time limit; then invokes the WCC routine and prints
     * appropriate user messages.
     * @param actionEvent triggering the method.
     * @return the operation's final result status in adherence with the OperationStatus enumeration
     */
    public OperationStatus signAndApprove(ActionEvent actionEvent) {
        boolean sendPassword = false;
        // The password field is found by its id relative to the event's component, so that error
        // messages can be attached to its client id.
        RichInputText itPassword = (RichInputText) JsfUtils.findComponentViaParent(actionEvent.getComponent(), "APPSV:it2");
        String password = getPassword();
        // The password field is re-rendered on every outcome, including timeout.
        AdfFacesContext.getCurrentInstance().addPartialTarget(itPassword);
        //check for timeout
        OperationStatus status;
        // More than 120000 ms since the start means timeout; e.g. start at 1000 and now at 122000
        // gives 121000, so TIMEOUT without validating or re-authenticating.
        if (System.currentTimeMillis() - m_StartTimeMillis > 120000L) {
            status = OperationStatus.TIMEOUT;
            if (!isDisMode())
                closePopup(actionEvent);
            MessageUtils.addWccErrorMessage(WorkflowBundle.class, "WF_SIGN_FAILURE");
        } else {
            // Stays VALIDATION_FAILURE when the form is invalid or re-authentication fails, except
            // for the LOGOUT case below.
            status = OperationStatus.VALIDATION_FAILURE;
            //validate form
            if (formValidationSuccess()) {
                //revalidate the password
                AuthenticatorBean.Result result = reauthenticate(!isDisMode());  //if isDisMode is not true, pass true
                // reauthenticate gets true in popup mode and false in dis mode.
                if (result == AuthenticatorBean.Result.SUCCESS) {
                    // The password is passed along only for connections over HTTP where the request is allowed
                    final WccInstanceImpl wccInstanceImpl = (WccInstanceImpl) WccContext.getWccInstance(getRevision()
                            .getWccInstanceName());
                    // The instance is chosen by the revision's own instance name, not the default
                    // one used by isSecureRequest.
                    sendPassword = wccInstanceImpl.isConnectionOverHttp();
                    Map<String, Serializable> metaDataValues = getMetadataValues();
                    // A copy is made so that adding the password leaves the form's value map
                    // unchanged; null or empty values give a fresh empty map.
                    Map<String, Serializable> esigParams = metaDataValues==null || metaDataValues.isEmpty() ?
                            new HashMap<String, Serializable>() : new HashMap<String, Serializable>(metaDataValues);
                    if (sendPassword && isRequestAllowed(getRevision()))
                        esigParams.put("ESigSignContentPassword", password);
                    // A true result from the helper maps to SUCCESS, false to ERROR.
                    status = DocumentOperationHelper.signAndApproveDocument(getRevision(),
                                                                     esigParams) ? OperationStatus.SUCCESS : OperationStatus.ERROR;
                    // Only in popup mode is the popup closed and the calling page refreshed; the
                    // docInfoPageMode flag picks DocInfoBean or MainBean.
                    if (!isDisMode()) {
                        closePopup(actionEvent);
                        if (isDocInfoPageMode()) {
                            final DocInfoBean docInfoBean = DocInfoBean.getCurrentInstance();
                            docInfoBean.updateDocProperties(actionEvent.getComponent(), DocInfoBean.USE_REVISION.USE_CURRENT_REVISION);
                        } else {
                            final MainBean mainBean = MainBean.getCurrentInstance();
                            mainBean.setRerunQuery();
                            mainBean.updateMainPage(actionEvent.getComponent());
                        }
                    }
                } else if (result == AuthenticatorBean.Result.FAILURE)
                    JsfUtils.addFacesErrorMessageForComponent(itPassword.getClientId(), WorkflowBundle.class, "INVALID_PASSWORD");
                else {
                    s_Logger.log(Level.FINE, "Re-authentication result: ", result);
                    // Only in dis mode does hitting the maximum number of attempts become LOGOUT;
                    // any other result leaves VALIDATION_FAILURE.
                    if (isDisMode() && result == AuthenticatorBean.Result.FAILURE_MAX_ATTEMPTS) {
                        //Since we are dismode, we need to log out!
                        status = OperationStatus.LOGOUT;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Validates the metadata form.
     *
     * @return true if the metadata form is valid
     */
    public boolean formValidationSuccess() {
        // Validation runs on the form bean, which holds the same Form that initializeMetadataForm
        // set.
        return getMetadataFormBean().validateForm();
    }

    public boolean isFormDirty() {
        return getMetadataFormBean().getForm().isDirty();
    }


    /**
     * Returns all field/values pairs.
     *
     * @return field/values pairs
     */
    public Map<String, Serializable> getMetadataValues() {
        // Read from m_MetadataForm, which is only set by initializeMetadataForm.
        return m_MetadataForm.getFieldValues();
    }

    /**
     * Performs cleanup operations after the popup is closed or in preparation of
     * a new call to {@link #showApprovalPopup(java.lang.BigInteger, javax.faces.component.UIComponent)}.
     */
    public void tearDown() {
        reset();
        // With the start time zeroed, any later signAndApprove times out until a new start is
        // recorded.
        m_StartTimeMillis = 0;
        // The form bean is reset as well, so the next approval starts with a fresh form state.
        getMetadataFormBean().reset();
    }


    // -------- ADF Faces listeners -----

    public void approveActionListener(ActionEvent actionEvent) {
        try {
            Profiler.captureEventHandler();
            // The returned status is discarded here; any exception goes to WccExceptionHandler
            // instead of propagating into the JSF lifecycle.
            signAndApprove(actionEvent);
        } catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    public void cancelActionListener(ActionEvent actionEvent) {
        try {
            Profiler.captureEventHandler();
            closePopup(actionEvent);
        } catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Remember when signing started so the timeout can be verified.
     */
    public void popupFetchListener(PopupFetchEvent popupFetchEvent) {
        try {
            Profiler.captureEventHandler();

            // Restarting the clock on each popup fetch gives every showing of the popup a full
            // 120000 ms window.
            m_StartTimeMillis = System.currentTimeMillis();
        } catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Performs cleanup operations after the popup is closed.
     */
    public void popupCancelListener(PopupCanceledEvent popupCanceledEvent) {
        try {
            Profiler.captureEventHandler();

            tearDown();
            //Restore the stored messages
            GlobalMessageBean.getCurrentInstance().restoreMessage();
            // The global and guidance messages are both restored after tearDown has cleared the
            // approval state.
            GuidanceMessageBean.getCurrentInstance().restoreMessage();
        } catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    private void closePopup(ActionEvent actionEvent) {
        RichPopup popup = (RichPopup) JsfUtils.findComponentViaParent(actionEvent.getComponent(), POPUP_ID);
        // Cancels rather than hides, using the same relative lookup of POPUP_ID as
        // showApprovalPopup.
        popup.cancel();
    }

    private boolean isRequestAllowed(Revision revision) {
        assert revision != null;

        // Connections that are not plain HTTP, or are secure, are always allowed.
        boolean allowed = true;
        WccInstanceImpl wccInstanceImpl = (WccInstanceImpl) WccContext.getWccInstance(revision.getWccInstanceName());

        // check only if http and non-ssl
        if (wccInstanceImpl.isConnectionOverHttp() && !wccInstanceImpl.isConnectionSecure()) {
            // A plain HTTP connection that is not secure is allowed only when the ESig SSL check
            // is disabled for that revision's instance.
            allowed = ConfigurationManager.getInstance().isESigSSLCheckDisabled(wccInstanceImpl);
        }
        return allowed;
    }

    /**
  * Creates the metadata form for approval and sets it on the form bean.
  */
    protected void initializeMetadataForm() {
        FormManager fm = FormManager.getInstance();
        // The form field and the form bean share one Form, so getMetadataValues returns the values
        // that formValidationSuccess checked.
        setMetadataForm(fm.getUpdateSignaturePropertiesForm(getRevision()));
        getMetadataFormBean().setForm(getMetadataForm());
    }
}
