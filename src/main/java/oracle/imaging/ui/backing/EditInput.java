/*
 * Reuses the new-input wizard to edit an existing input definition. setItemId loads the definition
 * by id, takes an XML snapshot of it and restores any saved file-encoding override.
 * getDefinitionChanged compares the current definition with that snapshot as a whole, and
 * applyTrain compares it section by section so that only changed sections are saved. The delimiter
 * and target-application setters raise a sequential-train flag when the value changes, and the
 * permission getters decide which wizard pages can be edited. applyTrain records its outcome so
 * the page can ask whether a fix is needed.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;

import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.BasePermissions;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Persistence;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.common.RequestUtils;

public class EditInput extends NewInput {
  private long itemId;
  private String lastModifyAction;
  /**
   * Set once in setItemId; both change checks depend on it, so they must run after the id is set.
   */
  private String originalDefinitionStream; // holds original input in persisted format
  /**
   * Becomes true the first time the delimiter or application changes and is not reset in this
   * class.
   */
  private boolean sequentialTrain = false;


  public EditInput() {
    super();
    setInEditMode(true); // force mode to edit
    lastModifyAction = "";
  }


  @Override
  public void setItemId(String newitemId) {
    LogPoint lp = logger.logEnteringMethod("setItemId");
    String incomingID = newitemId;

    try {
      // Get current ID from the request context
      if (incomingID == null) {

        // With no explicit id, the UID request value is used. A missing or non-numeric value makes
        // parseLong throw, and the catch turns that into an error page.
        incomingID = getContextValue("UID");
      }
      itemId = Long.parseLong(incomingID);
      // initialize the application from the parameter, if any
      initializeUsingApplication(itemId); // getting application from input id
      
      // save a serialized copy of the orig info so world state can be compared during commit...
      originalDefinitionStream = Persistence.objToXml(getCurrentInputDefinition());
      
      // just in case the user has previously chosen to override the default encoding...
      String encoding = getCurrentInputDefinition().getSourceProperties().getProperty("InputFileEncoding");
      // A stored InputFileEncoding overrides the default character encoding; an absent or empty
      // value turns the override off.
      if (encoding != null && encoding.length() > 0) {
          myCharEnc = encoding;
          setOverrideEncoding(true);
      }
      else
          setOverrideEncoding(false);
      
      setupDisplayText();

    }
    catch (Exception e) {
      ExceptionHandler.logAndIgnoreException(lp, e);
      String title = getResourceStrings().getUserCommonString("ERROR_COULD_NOT_RETRIEVE_INPUT");
      showMessagePageError(e.getMessage(), title, e);
    }
    finally {
      logger.exiting(lp);
    }
  }
  
  @Override
  public Boolean getDefinitionChanged() {
      // place the UI data in the current input before comparing
      placeUiDataInInput();
      boolean definitionChanged = false;
      try {
          // Serializing the current definition the same way as the snapshot lets any change show
          // up as a string difference. If serialization fails, the error is reported and false is
          // returned.
          definitionChanged = !Persistence.objToXml(getCurrentInputDefinition()).equals(originalDefinitionStream);
      } catch (ImagingException e) {
          reportErrorInUI(e);
      }
      return definitionChanged;
  }
  
  @Override
  public String getItemId() {
    return "";
  }

  @Override
  public String cancelTrain(ActionEvent event) {
    return "cancel"; // just supply target
  }

  public String applyTrain(ActionEvent event) {

    LogPoint lp = logger.logEnteringMethod("applyTrain");
    String action = "";

    try {
      // compare the current input to the original one and persist the sections that have changed
      Input originalDefinition = (Input) Persistence.xmlToObj(originalDefinitionStream, Input.class);
      Input.SectionSet sectionSet = getModifiedSections(originalDefinition, getCurrentInputDefinition());

      // now update the definition, persist it and set the action...
      action = saveNewOrApplyModify(sectionSet, event);

    }
    catch (Exception e) {
      reportErrorInUI(e);
    }
    finally {
      logger.exiting(lp);
    }
    // Stored even when it is empty after an exception, so getNeedsFix then reports false.
    lastModifyAction = action; // need a member to be able to poll in UI...
    return action;
    
  }

  public Boolean getNeedsFix() {
    // True only when the last applyTrain returned the outcome TryToFix.
    return lastModifyAction.equals("TryToFix");
  }

  private Input.SectionSet getModifiedSections(Input origDefinition, Input newDefinition) {
    List<Input.SectionFlag> sectionFlags = new ArrayList<>();

    // Visits every section flag; for example, if only the name differs, the result holds just
    // NAME.
    for (Input.SectionFlag sectionFlag: Input.SectionFlag.values()) {
      boolean addSection = false;

      switch (sectionFlag) {
      case DESCRIPTION:
        addSection = RequestUtils.sectionChanged(origDefinition.getDescription(), newDefinition.getDescription());
        break;

      // History and permissions are never marked as changed, so this path never saves them.
      case HISTORY:
        break;

      case MAPPINGS:
        addSection = RequestUtils.sectionChanged(origDefinition.getMappings(), newDefinition.getMappings());
        break;

      case NAME:
        addSection = RequestUtils.sectionChanged(origDefinition.getName(), newDefinition.getName());
        break;

      case PERMISSIONS:
        break;

      case PROPERTIES:
        addSection = RequestUtils.sectionChanged(origDefinition.getProperties(), newDefinition.getProperties());
        break;

      case SECURITY:
        addSection = RequestUtils.sectionChanged(origDefinition.getSecurity(), newDefinition.getSecurity());
        break;

      case SOURCE_PROPERTIES:
        addSection = RequestUtils.sectionChanged(origDefinition.getSourceProperties(), newDefinition.getSourceProperties());
        break;

      // Any flag not listed above throws, and applyTrain catches and reports it, so a new section
      // flag needs a case here before definitions can be saved.
      default:
        throw new RuntimeException("The definition not saved because a section was not handled: " + sectionFlag.name());
      }

      if (addSection) {
        sectionFlags.add(sectionFlag);
      }

    }

    return Input.SectionSet.of(sectionFlags.toArray(new Input.SectionFlag[sectionFlags.size()]));

  }
  
  
  @Override
  protected void setupDisplayText() {
  // load up the display info for edit mode
    displayText.setDefinitionName(getName());
    // Marks the wizard as editing an existing definition shown under its current name.
    displayText.setEditMode(true);
    displayText.setNewDefinition(false);
  }
  
    private  boolean checkPermission(BasePermissions.Permission key) {
      // With no permissions on the input, every getter below returns false.
      if (theInput.getPermissions() != null) {
          return theInput.getPermissions().getPermission(key);
      }
      return false;
    }

    public boolean getCanEditBasicInfo() {
      // The basic info, samples and mapping pages share the MODIFY permission, while security
      // requires GRANTACCESS.
      return checkPermission(BasePermissions.Permission.MODIFY);
    }

    public boolean getCanEditBrowseSamples() {
      return checkPermission(BasePermissions.Permission.MODIFY);
    }

    public boolean getCanEditCreateMap() {
      return checkPermission(BasePermissions.Permission.MODIFY);
    }

    public boolean getCanEditSecurity() {
      return checkPermission(BasePermissions.Permission.GRANTACCESS);
    }


  @Override
public void setDelimiter(String newDelimiter) { 
  // if new is different from current, flag as training a sequential train...
  String oldDelimiter = getCurrentInputDefinition().getSourceProperties().getProperty("Delimiter");
  // The new delimiter is applied and the train flagged only when it differs from the previous
  // delimiter, or no previous delimiter exists; otherwise the call changes nothing.
  if (newDelimiter != null && !newDelimiter.equals(oldDelimiter)) {
    sequentialTrain = true;
    super.setDelimiter(newDelimiter);
  }
}

  @Override
public void setSelectedApplicationId(long newselectedApplicationId) {
    // if new is different from current, flag as training a sequential train...
    if (selectedApplicationId != newselectedApplicationId) {
      sequentialTrain = true;
      super.setSelectedApplicationId(newselectedApplicationId);
    }
}
  

  public boolean getSequential() {
    return sequentialTrain;
  }
  
  // refresh the train when a value it depends on changes
  @Override
  public void trainDependentValueChanged(ValueChangeEvent valueChangeEvent) {

    //Find the train component
    UIComponent comp = valueChangeEvent.getComponent().findComponent("wizTrn");
    // The train is found by the id wizTrn relative to the changed component and added as a partial
    // target, so it re-renders without a full page refresh.
    AdfFacesContext.getCurrentInstance().addPartialTarget(comp);
  }
}
