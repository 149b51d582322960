/*
 * Drives the dialog that copies chosen metadata fields from one folder down to its subfolders.
 * launchPopup reads the folder GUID from the clicked component, and setFolderGuid looks the folder
 * up; setFolder then builds a fresh metadata form and clears both propagation options. The popup
 * opens only if the lookup succeeded. propagateMetadataActionListener either runs
 * propagateMetadata directly or, when ACL fields are chosen for a full propagation, opens a
 * warning whose listener reuses the saved action event. DisMode changes how propagateMetadata
 * handles the popup and how it reports an empty selection.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Level;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;

import oracle.adf.view.rich.component.rich.RichPopup;
import oracle.adf.view.rich.event.DialogEvent;
import oracle.adf.view.rich.event.PopupCanceledEvent;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.WccException;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.model.form.Form;
import oracle.wcc.adf.model.form.FormManager;
import oracle.wcc.adf.model.impl.Profiler;
import oracle.wcc.adf.vc.resource.FoldersBundle;
import oracle.wcc.adf.vc.resource.MainBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;

/**
 * This view scoped backing bean is the controller for the Propagate Metadata
 * dialog.
 */
@ManagedBean(name = "wccPropagateMetadataBean")
@ViewScoped
public class PropagateMetadataBean implements Serializable {
    private static final WccLogger s_Logger = WccLogger.getLogger();
    /**
     * Folder whose metadata is propagated; null after launchPopup clears it until a lookup
     * succeeds.
     */
    private Folder m_Folder;
    /**
     * Kept even when the lookup for this GUID finds no folder.
     */
    private String m_FolderGuid;
    private boolean m_FoldersOnlyPropagation;
    private boolean m_ForcePropagation;
    /**
     * Built only by initializeMetadataForm, so setFolder must run before the propagate methods
     * read its values.
     */
    private Form m_MetadataForm;
   /**
    * When true, propagateMetadata neither closes, resets nor refreshes the popup, and reports an
    * empty selection as a general message rather than one tied to a component.
    */
   private boolean m_DisMode;
	 /**
	  * Set true whenever this class opens a popup; only the setter or a new instance sets it back
	  * to false.
	  */
	 private boolean m_ShowPopup;


    private DynamicFormBean m_MetadataFormBean = new DynamicFormBean();

    /**
     * Click event saved by propagateMetadataActionListener so the warning dialog, which only
     * receives a DialogEvent, can still find components.
     */
    private ActionEvent actionEvent;

    /**
     * Public Default Constructor
     */
    public PropagateMetadataBean() {

        // Gives the form bean the EL path by which it is reached through this bean's
        // metadataFormBean property.
        m_MetadataFormBean.setDynamicFormBeanExpression("wccPropagateMetadataBean.metadataFormBean");
	  m_DisMode=false;
	   m_ShowPopup=false;
    }

    /**
     * Gets the current instance of this bean.
     *
     * @return The instance.
     */
    public static PropagateMetadataBean getCurrentInstance() {
        // Resolved through EL, so the view-scoped instance of the current view is returned.
        PropagateMetadataBean metadataBean =
            (PropagateMetadataBean)JsfUtils.resolveExpression("#{wccPropagateMetadataBean}");

        if (metadataBean == null) {
            throw new NullPointerException("Could not find a PropagateMetadataBean");
        }

        return metadataBean;
    }

    /**
     * Returns the Folder.
     *
     * @return The Folder for propagate operations.
     */
    public Folder getFolder() {
        return m_Folder;
    }
    public String getFolderGuid() {
        return m_FolderGuid;
    }
    /**
     * Set the GUID of the Folder for propagate operations.
     *
     * @param folderGuid The GUID of the Folder.
     */
    public void setFolderGuid(String folderGuid) {
        // The assert is checked only with assertions enabled; otherwise a null GUID goes on to
        // findFolder.
        assert (folderGuid != null);

        s_Logger.log(Level.FINE, "guid" + folderGuid);
        m_FolderGuid = folderGuid;
        // If the lookup fails, the previous folder and form stay in place, although the GUID has
        // changed.
        Folder folder = findFolder(m_FolderGuid);
        if (folder != null) {
            setFolder(folder);
        }
    }

    /**
     * Set the Folder for propagate operations.
     *
     * @param folder The Folder for propagate operations.
     */
    public void setFolder(Folder folder) {
        assert (folder != null);

        // The GUID is taken from the folder so the two fields always agree, even when setFolder is
        // called directly.
        m_FolderGuid = folder.getFFolderGUID();
        // m_Folder must be set before initializeMetadataForm, which reads it through getFolder().
        m_Folder = (Folder)folder.createWritableCopy();
        initializeMetadataForm();
        // Both options return to false, so each newly chosen folder starts from the defaults.
        setFoldersOnlyPropagation(false);
        setForcePropagation(false);
    }

    /**
     * Gets the DynamicFormBean for creating form fields
     *
     * @return DynamicFormBean
     */
    public DynamicFormBean getMetadataFormBean() {
        return m_MetadataFormBean;
    }

    /**
     * Sets the DynamicFormBean (public for property resolver)
     *
     * @param formBean DynamicFormBean
     */
    public void setMetadataFormBean(DynamicFormBean formBean) {
        m_MetadataFormBean = formBean;
    }

    /**
     * Returns <i>true</i> if only Folders should be propagated.
     *
     * @return <i>true</i> if only Folders should be propagated.
     */
    public boolean getFoldersOnlyPropagation() {
        return m_FoldersOnlyPropagation;
    }

    /**
     * Sets whether only Folders should be propagated.
     *
     * @param foldersOnlyPropagation <i>true</i> if only Folders should be propagated.
     */
    public void setFoldersOnlyPropagation(boolean foldersOnlyPropagation) {
        m_FoldersOnlyPropagation = foldersOnlyPropagation;
    }

    /**
     * Returns <i>true</i> if Force Propagation should be run (which deletes
     * individual ACL settings).
     *
     * @return <i>true</i> if Force Propagation should be run.
     */
    public boolean isForcePropagation() {
        return m_ForcePropagation;
    }

    /**
     * Will Force Propagation should be run (which deletes individual ACL
     * settings).
     *
     * @param forcePropagation Run Force Propagation.
     */
    public void setForcePropagation(boolean forcePropagation) {
        m_ForcePropagation = forcePropagation;
    }
	public void setDisMode(boolean disMode){
			this.m_DisMode=disMode;
	}
	public boolean isDisMode(){
		return this.m_DisMode;
	}
	
	 public boolean getShowPopup() {
        return m_ShowPopup;
    }
	public void setShowPopup(boolean showPopup) {
        this.m_ShowPopup = showPopup;
    }
	 public void setActionEvent(ActionEvent actionEvent) {
        this.actionEvent = actionEvent;
    }

    public ActionEvent getActionEvent() {
        return actionEvent;
    }

	
    /**
     * Fires when the user Cancels the PropagateMetadata popup.
     * 
     * @param popupCanceledEvent PopupCanceledEvent
     */
    public void popupCancelListener(PopupCanceledEvent popupCanceledEvent) {
        Profiler.captureEventHandler();
        // Only the form bean is reset; m_MetadataForm stays until the next setFolder call.
        getMetadataFormBean().reset();
    }

   


	
	 /**
     * Launches the popup for propagate metadata 
     * 
     * @param actionEvent ActionEvent
     */
    public void launchPopup(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        UIComponent component = actionEvent.getComponent();

        // The clicked component must carry a String "folderGUID" attribute, otherwise the cast
        // fails.
        String guid = (String)component.getAttributes().get("folderGUID");
        // Cleared first so a failed lookup leaves getFolder() null and keeps the popup closed
        // instead of showing the folder from an earlier launch.
        this.m_Folder=null;
		setFolderGuid(guid);
	    if(getFolder()!=null)
	    {	
			setShowPopup(true);
	        // Show it
	        RichPopup popup =
	            (RichPopup)JsfUtils.findComponentViaParent(component, "popupPropagateMetadata");
	        popup.show(new RichPopup.PopupHints());
	    }
    }

    /**
     * Fires when the propagate metadata button is clicked. Shows a warning
     * popup when ACL fields are selected, otherwise propagates the metadata
     * to the subfolders.
     * 
     * @param actionEvent ActionEvent
     */
    public void propagateMetadataActionListener(ActionEvent actionEvent) {
        try {
            Profiler.captureEventHandler();
            UIComponent component = actionEvent.getComponent();
		      // Saved before the branch, because the warning path finishes later in
		      // propagateWarningListener.
		      setActionEvent(actionEvent);
            Map<String, Serializable> values = m_MetadataForm.getFieldValues();
            // Any one of the three ACL keys counts. For example, values {xClbraRoleList=...} with
            // folders-only off opens the warning; with folders-only on, propagation runs at once.
            boolean aclSelected =
                values.containsKey("xClbraUserList") || values.containsKey("xClbraAliasList") ||
                values.containsKey("xClbraRoleList");

            if (!getFoldersOnlyPropagation() && aclSelected) {
                setShowPopup(true);
                RichPopup popup =
                    (RichPopup)JsfUtils.findComponentViaParent(component,
                                                               "popupPropagateWarning");
                popup.show(new RichPopup.PopupHints());

            } else {
                propagateMetadata(actionEvent);
            }

        } catch (Exception e) {
            // Failures from the form, popup lookup or propagation are passed to the handler, not
            // thrown to JSF.
            WccExceptionHandler.handleException(e);
        }
    }



    /**
     * Propagates the metadata when the warning is confirmed, otherwise closes
     * the warning popup.
     *
     * @param dialogEvent DialogEvent
     */
    public void propagateWarningListener(DialogEvent dialogEvent) {
        Profiler.captureEventHandler();
        // Only a yes outcome propagates, using the saved click event; any other outcome closes the
        // warning and leaves the metadata popup open.
        if (DialogEvent.Outcome.yes.equals(dialogEvent.getOutcome())) {
            propagateMetadata(getActionEvent());
        } else {
            JsfUtils.findAndClosePopup(actionEvent.getComponent(),
                                       "popupPropagateWarning");
        }
    }

     /**
     * Closes the active popup.
     *
     * @param actionEvent Action event
     */
    public void closePopup(ActionEvent actionEvent) {

        try {
            Profiler.captureEventHandler();
            JsfUtils.closePopup(actionEvent);
        } catch (Exception e) {
            WccExceptionHandler.handleException(e);
        }
    }

    /**
     * Returns whether any metadata is selected for propagation.
     * 
     * @return Whether any metadata is selected for propagation.
     */
    public boolean isMetadataSelected() {
        // Get the set of modified attributes
        Map<String, Serializable> values = m_MetadataForm == null ? null : m_MetadataForm.getFieldValues();
        // False when no form has been built yet or no field has a value.
        return values != null && !values.isEmpty();
    }


    /**
     * Propagates metadata
     *
     * @param actionEvent
     * @return true if folder is propagated successfully to sub folders, else false
     */
    public boolean propagateMetadata(ActionEvent actionEvent) {
        Profiler.captureEventHandler();
        // Stays false when validation fails or no field is selected.
        boolean statusFlag = false;
        UIComponent component = actionEvent.getComponent();

        // Validation comes first; an invalid form returns false and adds no message here.
        boolean formValidationStatus = getMetadataFormBean().validateForm();
        Map<String, Serializable> values = m_MetadataForm.getFieldValues();
        if (formValidationStatus) {

            if (values != null && !values.isEmpty()) {
			   if(!isDisMode()){
                // The popup is closed before propagation, so it is already gone even when
                // propagation fails.
                closePopup(actionEvent);
			   }
                // The helper's result becomes this method's return value.
                statusFlag =
                    FolderOperationHelper.propagateMetadata(getFolder(), values, getFoldersOnlyPropagation(),
                                                            isForcePropagation());
			    if(!isDisMode()){
					// Reset and refresh follow propagation, so the next opening starts with empty
					// fields.
					getMetadataFormBean().reset();
					 JsfUtils.refreshPopup(actionEvent);
			    }
                
            } else {
			if(isDisMode()){
				// DisMode has no component to attach the message to, so a general message is
				// added.
				MessageUtils.addWccErrorMessage(FoldersBundle.class,
                                                    "PROPAGATE_SELECT_A_FIELD");
            }else{
				 UIComponent invisible =
                    JsfUtils.findComponentViaParent(component, "PMSV:metadataError");
                // A null client ID is passed when the hidden error component is not found.
                String clientId = invisible == null ? null : invisible.getClientId();
                JsfUtils.addFacesErrorMessageForComponent(clientId, FoldersBundle.class,
                                                          "PROPAGATE_SELECT_A_FIELD");
			}
            }
        }
        return statusFlag;
    }

    /**
     * Looks up a Folder based on a given GUID.
     *
     * @param fFolderGUID The GUID of the Folder to be found.
     * @return A new (r/o) instance of the Folder or <i>null</i>.
     */
    protected Folder findFolder(String fFolderGUID) {
        Folder folder = null;

        try {
            FolderManager fm = FolderManager.getInstance();
            // A null first argument is passed as it is; only the GUID narrows the lookup.
            folder = fm.findByGuid(null, fFolderGUID);
        } catch (Exception e) {
            // User-level errors produce the invalid GUID message; other exceptions are passed to
            // the handler. Null is returned in both cases.
            WccException userError = WccExceptionHandler.getUserError(e);
            if (userError != null) {
                MessageUtils.addWccErrorMessage(MainBundle.class,
                                                "ERROR_MESSAGE_INVALID_FOLDER_GUID");
            } else {
                WccExceptionHandler.handleException(e);
            }
        }

        return folder;
    }

    /**
     * Initializes the form which holds metadata for propagation.
     */
    protected void initializeMetadataForm() {
        FormManager fm = FormManager.getInstance();
        // The form is requested for the current folder.
        m_MetadataForm = fm.getPropagateMetadataForm(getFolder());
        Folder docLib = getFolder();

        if (docLib != null) {
            // Each ACL field is filled only when the form has it, starting it from the folder's
            // current list.
            if (m_MetadataForm.getField("xClbraUserList") != null) {
                m_MetadataForm.getField("xClbraUserList").setValue(docLib.getFClbraUserList());
            }

            if (m_MetadataForm.getField("xClbraRoleList") != null) {
                m_MetadataForm.getField("xClbraRoleList").setValue(docLib.getFClbraRoleList());
            }

            if (m_MetadataForm.getField("xClbraAliasList") != null) {
                m_MetadataForm.getField("xClbraAliasList").setValue(docLib.getFClbraAliasList());
            }

            // The form bean receives the new form only when a folder exists; from setFolder one
            // always does.
            getMetadataFormBean().setForm(m_MetadataForm);
        }
    }


}
