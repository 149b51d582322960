/*
 * Read-only summary page for one managed input definition, built on NewInput's loading and display
 * logic. setItemId is the entry point: it takes the id from the page or the "UID" context value,
 * loads the input, sets the file encoding override and records whether loading worked. The first
 * permission check registers the bean as a consumer of ListManagedInputsCache, so a cache refresh
 * calls cacheWasRefreshed, which reloads the same id. Delete and online toggle call the input
 * service and then invalidate the inputs navigation branch so the tree shows the change.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;

import oracle.adf.view.rich.event.DialogEvent;
import oracle.imaging.Input;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListManagedInputsCache;
import oracle.imaging.ui.model.inputs.InputsNavigationBranch;

public class InputItemSummary extends NewInput implements CacheConsumer {
    /**
     * Declared but not read or written by the code here.
     */
    ArrayList<String> metricsSummaryList = null;

    @Override
    public Boolean getIsReadOnlySummary() {
        return true;
    }


    /*
     * ListManagedInputsCache cache consumer methods
     * */
    long itemId;
    // provide a way to get the id as a string, not just long
    // this method is called in the page when an instance of
    // the bean is created and a value has been passed
    // (this is a non-bean design pattern)
    @Override
    public void setItemId(String newitemId) {
        LogPoint lp = this.logger.logEnteringMethod("setItemId");

        String incomingID = newitemId;
        try {
            // A null argument means the page passed no value, so the id comes from the "UID"
            // context value instead.
            if (incomingID == null) {
                incomingID = this.getContextValue("UID");
            }
            // A missing or non-numeric id throws here and takes the catch path, leaving the page
            // in edit mode with an error message and loadOk false.
            itemId = Long.parseLong(incomingID);

            initializeUsingApplication(itemId);

            // Display encoding if non null otherwise use the default.
            String encoding =
                getCurrentInputDefinition().getSourceProperties().getProperty("InputFileEncoding");
            // A non-empty "InputFileEncoding" source property overrides the default encoding; a
            // null or empty one clears the override flag.
            if (encoding != null && encoding.length() > 0) {
                this.myCharEnc = encoding;
                this.setOverrideEncoding(true);
            } else {
                this.setOverrideEncoding(false);
            }

            // Set only after loading and the encoding step succeed, so the page can hide the
            // summary when loading failed.
            loadOk = true;
            // get name and formatted summary info
            setupDisplayText();
        } catch (Exception e) {
            setInEditMode(true);
            String title =
                getResourceStrings().getUserCommonString("ERROR_COULD_NOT_RETRIEVE_INPUT");
            setCommonMessage(e.getMessage(), title, e);

            loadOk = false;
            ExceptionHandler.logAndIgnoreException(e);
        } finally {
            logger.exiting(lp);
        }
    }

    @Override
    public String getItemId() {
        // the id is only passed in, never read back from the form
        return "";
    }

    /**
     * Always returns true after reloading; the id comes from the currently held definition, so the
     * same input is fetched again.
     */
    public Boolean cacheWasRefreshed(Class cacheType) {
        // reload this bean from the current input definition after the cache has been refreshed
        Long id = getCurrentInputDefinition().getId();

        // PENDING is this too much stuff do to when the id hasn't changed?
        setItemId(id.toString());
        return true;
    }

    CacheConsumerTicket consumerTicket = null;
    private void registerAsUICacheConsumer() {
        // The stored ticket keeps this bean from registering more than once, even though every
        // permission check calls this method.
        if (consumerTicket == null) {
            consumerTicket = this.registerCacheConsumer(ListManagedInputsCache.class, this);
        }
    }

    private boolean loadOk = false;

    public void reloadInput() {
        // clear the input security so that it is retrieved again
        setLtInputSecurity(null);
        setItemId(getIdString());
    }

    /**
     * Deletes the input when the dialog outcome is yes.
     * 
     * @return empty action result.
     */
    public String deleteInput(DialogEvent event) {
        String actionResult = "";
        LogPoint lp = logger.logEnteringMethod("DeleteInput");
        try {

            // Only an explicit yes deletes; any other dialog outcome leaves the input and the page
            // unchanged.
            if (event.getOutcome().equals(DialogEvent.Outcome.yes)) {

                InputService im = this.getInputService();

                LogPoint lpc = logger.logEnteringDependency("deleteInput", im.getClass());
                im.deleteInput(new NameId(itemId));
                logger.logExitingDependency(lpc);

                // update the navigation tree indicating
                logger.finest("Flush InputsNavigationBranch cache");
                invalidateNavigationBranchCache(InputsNavigationBranch.class);

                // The page closes only after a successful delete; a failure is reported in the UI
                // and the page stays open.
                closeCurrentPage(event);
            }
        } catch (Exception e) {
            reportErrorInUI(e);
        } finally {
            logger.exiting(lp);
        }

        return actionResult;
    }

	/**
	 * Determines if the input modify and grant access buttons should be disabled.
	 * Note, grant access is included here because on the Input page, modify will always be
	 * disabled and on the group permissions, granting access requires that modify be authorized also.
	 * 
	 * @return if the input modify and grant access buttons should be disabled
	 */
    public boolean isModifyDisabled() {
        // find and associate this object with the same Cache Type and Key that the container is managing.
        this.registerAsUICacheConsumer();
        // Enabled when either modify or grant-access is allowed, for example modify false and
        // grant true gives false, meaning not disabled.
        if (theInput.getPermissions() != null) {
            // enabled if the user has either the modify or the grant access permission
            return !(theInput.getPermissions().getModify() || theInput.getPermissions().getGrantAccess());
        }
        // button is always disabled when no permissions are known.
        return true;
    }

    public boolean isOnlineToggleDisabled() {
        // find and associate this object with the same Cache Type and Key that the container is managing.
        this.registerAsUICacheConsumer();
        if (this.getCurrentInputDefinition().getPermissions() != null) {
            // enabled if this user is allowed to modify the input.
            return !theInput.getPermissions().getModify();
        }
        // button is always disabled when no permissions are known.
        return true;
    }

    public boolean isDeleteDisabled() {
        // find and associate this object with the same Cache Type and Key that the container is managing.
        this.registerAsUICacheConsumer();
        if (theInput.getPermissions() != null) {

            // Disabled unless the delete permission is granted.
            return !theInput.getPermissions().getDelete();
        }

        // button is always disabled when no permissions are known.
        return true;
    }

    public String toggleOnline() {
        // This outcome is returned whether or not the state change succeeded.
        String actionResult = "GlobalRefresh";

        LogPoint lp = logger.logEnteringMethod("toggleOnline");
        try {
            Input inp = this.getCurrentInputDefinition();

            // create an object that represents a request to flip the input's online state.
            Input.StateUpdate onlineUpdate =
                new Input.StateUpdate(Input.StateFlag.ONLINE, !inp.getProperties().isOnline());
            InputService im = this.getInputService();

            LogPoint lpc = logger.logEnteringDependency("modifyState", im.getClass());
            im.modifyState(inp.toNameId(), onlineUpdate);
            logger.logExitingDependency(lpc);

            // update the navigation tree indicating
            logger.finest("Flush InputsNavigationBranch cache");
            invalidateNavigationBranchCache(InputsNavigationBranch.class);
        } catch (Exception e) {
            reportErrorInUI(e);
        } finally {
            logger.exiting(lp);
        }

        return actionResult;
    }

    public void setLoadOk(boolean loadOk) {
        this.loadOk = loadOk;
    }

    public boolean isLoadOk() {
        return loadOk;
    }

    /**
     * As the name implies, setupDisplayText() sets up the way we want the view page to appear.
     */
    @Override
    protected void setupDisplayText() {

        // Shows the input name in the read-only view and marks the definition as existing rather
        // than new.
        displayText.setDefinitionName(getName());

        // initially create a base for read only (no edit section) display.
        displayText.setEditMode(false);
        displayText.setNewDefinition(false);

    }

    /**
     * Retrieve the special message for delete input if supplied
     * 
     * @return String with the custom message or the default prompt
     */
    public String getConfirmDeleteMessage() {
        String inputName = this.getCurrentInputDefinition().getName();
        Object[] param1 = null;
        String inputStringKey = "USER_MESSAGE_DELETE_PROMPT";
        // Blank or whitespace-only names use the generic prompt with no parameters; a name such as
        // "Invoices" uses the named prompt with that name as its single argument.
        if (inputName != null && inputName.trim().length() > 0) {
            inputStringKey = "USER_MESSAGE_DELETE_NAMED_INPUT";
            param1 = new Object[] { inputName };
        }
        return super.getResourceStrings().getInputString(inputStringKey, param1);
    }
}
