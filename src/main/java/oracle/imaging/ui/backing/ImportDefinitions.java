/*
 * Runs a multi-step import wizard in which an uploaded XML export file is parsed into an
 * ExportData model, and each application, input and search in it is wrapped in a row model. Each
 * row is classified as new or an update by a case-insensitive name match against definitions the
 * user can already view. Users mark rows and pick per-row options. Each option rewrites the
 * wrapped definition in place, and the first value of each replaced section is kept in a shared
 * dictionary so a later choice can restore it. Marking an input or search pulls in the
 * applications it depends on, and unmarking removes them when unused. Validation and import send
 * only marked definitions to the import/export service and map the results back onto rows by type
 * and name, while enterTrainStop gates every move between stops.
 */
package oracle.imaging.ui.backing;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ConnectionService;
import oracle.imaging.Definition;
import oracle.imaging.ExportData;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportData;
import oracle.imaging.ImportSummary;
import oracle.imaging.ImportValidation;
import oracle.imaging.Input;
import oracle.imaging.LifecycleService;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.SecurityMember;
import oracle.imaging.SecurityService;
import oracle.imaging.ServicesFactory;
import oracle.imaging.ValidationError;
import oracle.imaging.Volume;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Persistence;
import oracle.imaging.connection.ConnectionServiceImpl;
import oracle.imaging.factory.InProcessServicesFactory;
import oracle.imaging.repository.RepositoryDetail;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.ui.common.ErrorUtils;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheGroupApplications;
import oracle.imaging.ui.model.cache.ListManagedInputsCache;
import oracle.imaging.ui.model.cache.ListManagedSearchesCache;
import oracle.imaging.ui.model.cache.ListSearchesCache;
import oracle.imaging.ui.model.connection.RepositoryData;
import oracle.imaging.ui.resources.ResourceStrings;

import org.apache.myfaces.trinidad.event.SelectionEvent;

/**
 * Session-style state lives in this bean: the uploaded file, the parsed data, the row lists, the
 * shared option items and the originals dictionary. Nested row models hold a reference back to it
 * and call into it when they are marked or unmarked.
 */
public class ImportDefinitions extends ImagingADFBean {
    
    /**
     * Stop identifiers that the train navigation receives from enterTrainStop, createExportData,
     * performImport and the apply and commit actions; "none" marks a wizard that has been
     * cancelled.
     */
    private static final String TRAIN_STOP_NONE = "none";
    private static final String TRAIN_STOP_FILE = "selectFile";
    private static final String TRAIN_STOP_SELECT = "selectImports";
    private static final String TRAIN_STOP_VALIDATE = "validateSelections";
    private static final String TRAIN_STOP_SUMMARY = "commit";
    /**
     * Holds the stop last accepted by enterTrainStop, which uses it to decide which check to run
     * when the user leaves that stop.
     */
    private String currentStopId = TRAIN_STOP_NONE;
    
    public ImportDefinitions() {
        
        // A freshly built bean starts at the file stop, so the first enterTrainStop call checks
        // that a file with data has been loaded.
        currentStopId = TRAIN_STOP_FILE;
        resStrings = new ResourceStrings();
        // These option items are built once per bean and shared by every row's option lists. Their
        // values are the static ImportOptionValue constants, so the value a row stores is the very
        // instance held in the item.
        optionItemUseDefined = new SelectItem(ImportOptionValue.USE_MINE, 
                resStrings.getImportExportString("IMPORT_OPTION_USE_DEFINED"));
        optionItemCurrentUser = new SelectItem(ImportOptionValue.CURRENT_USER, 
                resStrings.getImportExportString("IMPORT_OPTION_CURRENT_USER"));
        optionItemValidOnly = new SelectItem(ImportOptionValue.ACCEPT_VALID, 
                resStrings.getImportExportString("IMPORT_OPTION_VALID_ONLY"));
        optionItemChooseNew = new SelectItem(ImportOptionValue.CHOOSE, 
                resStrings.getImportExportString("IMPORT_OPTION_CHOOSE_NEW"));
        optionItemUseExisting = new SelectItem(ImportOptionValue.USE_EXISTING, 
                resStrings.getImportExportString("IMPORT_OPTION_USE_EXISTING"));
        optionItemClear = new SelectItem(ImportOptionValue.CLEAR, 
                resStrings.getImportExportString("IMPORT_OPTION_CLEAR"));
        optionItemDefaultILM = new SelectItem(ImportOptionValue.DEFAULT_ILM_VOLUME, 
                resStrings.getImportExportString("IMPORT_OPTION_DEFAULT_VOLUME"));
        optionItemSelectOne = new SelectItem(ImportOptionValue.SELECT_ONE, 
                resStrings.getImportExportString("IMPORT_OPTION_SELECT_ONE"));
        searchOptionUser = resStrings.getCommonString("SEC_CHOICE_SEARCH_USERS");
        searchOptionGroup = resStrings.getCommonString("SEC_CHOICE_SEARCH_GROUPS");
        searchOptionRole = resStrings.getCommonString("SEC_CHOICE_SEARCH_ROLES");
        // Field initializers run before this constructor body, so bpelSelectItems already exists
        // as an empty list when this call adds to it.
        determineBPELOptions();
    }

    /**
     * Build the BPEL connection choices from the workflow connections known
     * to the in-process services factory.
     */
    private void determineBPELOptions() {
        // Each workflow connection becomes a SelectItem whose value is a BPEL_CONNECTION option
        // carrying the connection's NameId, with the connection name as its label.
        // ImportApplication copies this list when its rows are built, so it must be filled before
        // any file is parsed. A failure is reported in the UI and leaves the list with whatever
        // was added before it.
        ConnectionService connectionService = null;
        try {
            ServicesFactory servicesFactory = getServicesFactory();
            
            // only available when running with the in-process services factory
            if ((servicesFactory != null) && 
                (servicesFactory instanceof InProcessServicesFactory)) {
                
                InProcessServicesFactory serviceFactoryImpl =
                                          (InProcessServicesFactory)servicesFactory;                
                connectionService = serviceFactoryImpl.getConnectionService();
             
                List<NameId> connections = 
                        connectionService.listConnections(Connection.Ability.WORKFLOW);
                for (NameId connectionNameId : connections) {
                    String connectionName = connectionNameId.getName();
                    ImportOptionValue connectionValue = new ImportOptionValue(connectionNameId, 
                            ImportOption.BPEL_CONNECTION);
                    bpelSelectItems.add(new SelectItem(connectionValue, connectionName));
                }
            } 
        }
        catch(Exception e) {
            reportErrorInUI(e);
        }
    }
    
    /**
     * A null theExportData means no usable file is loaded. Every failure path clears this field
     * and theExportFile together, so the wizard returns to the file stop with nothing loaded.
     */
    private org.apache.myfaces.trinidad.model.UploadedFile theExportFile = null;
    private ExportData theExportData = null;
    /**
     * These lists are filled only when a file is parsed, from definitions the current user can
     * VIEW. Rows are classified as updates, and dependencies as already present, by a
     * case-insensitive name match against them.
     */
    private List<NameId> systemApplications = null;
    private List<NameId> systemInputs = null;
    private List<NameId> systemSearches = null;
    /**
     * Used by setValidationErrors to put each validation message on its own line.
     */
    String newLine = System.getProperty("line.separator");

    /**
     * Check if the current user has access to this page.
     * 
     * @return true if the user is a system administrator, false otherwise
     */
    public boolean getHasAccess() {
        // Only a user who passes isAdminEverything gets the page. Any other outcome, including an
        // exception, sets an access-denied common message and returns false.
        try {
            if( isAdminEverything() ) {
                return true;
            }
            else {
                String errorMessage = getResourceStrings().getImportExportString(
                                                            "IMPORT_ERR_NO_PERMISSION");
                String errorTitle = getResourceStrings().getUserCommonString(
                                                            "ERROR_ACCESS_DENIED");
                super.setCommonMessage(errorMessage, errorTitle, Boolean.TRUE);
                return false;
            }
        }
        catch(Exception ex) {
            String errorTitle = getResourceStrings().getUserCommonString(
                                                        "ERROR_ACCESS_DENIED");
            super.setCommonMessage(ex.getLocalizedMessage(), errorTitle, Boolean.TRUE);
            logger.logAndIgnoreException(ex);
            return false;
        }
    }
    
    /**
     * @return the chosen export file
     */
    public org.apache.myfaces.trinidad.model.UploadedFile getExportFile() {
        return theExportFile;
    }
        
    /**
     * @param file the export file to set
     */
    public void setExportFile(org.apache.myfaces.trinidad.model.UploadedFile file) {
        // A non-null file drops any earlier parse and re-parses at once. The stop returned by
        // createExportData is ignored here, and on failure that method clears the file again. A
        // null file leaves the current data as it is.
        theExportFile = file;
        if ( theExportFile != null ) {
            theExportData = null;
            createExportData("");
        }
    }
    
    /**
     * @return the date of the chosen export file, null if none chosen
     */
    public Date getExportFileDate() {
        // Null before a file has been parsed, or after a failed parse cleared the data.
        if ( theExportData != null ) {
            return theExportData.getExportFileDate();
        }
        return null;
    }
    
    /**
     * @return the comments of the chosen export file, null if none chosen
     */
    public String getFileComments() {
        if ( theExportData != null ) {
            return theExportData.getExportComments();
        }
        return null;
    }
    
    /**
     * @return true to show export file information, false otherwise
     */
    public boolean getShowFileProperties() {
        // The file properties section shows only after a successful parse, which is the only way
        // theExportData becomes non-null.
        if ( theExportData != null ) {
            return true;
        }
        return false;
    }
    
    /**
     * Cancel train action. Same as closing the window.
     * 
     * @param event
     * @return
     */
    @Override
    public String cancelTrain(ActionEvent event) {
        // Dropping the file and data and resetting the stop to "none" means a reopened wizard
        // starts with nothing loaded.
        theExportData = null;
        theExportFile = null;
        currentStopId=TRAIN_STOP_NONE;
        closeCurrentPage(event);
        return "";
    }
    
    /**
     * Retrieve the security service.
     */
    @Override
    public SecurityService getSecurityService()  { 
        // Exceptions from the base lookup are logged and become null. The doUserSearch,
        // doGroupSearch and doRoleSearch helpers check for that null and return empty lists.
        try {
            return super.getSecurityService();
        }
        catch(Exception e) {
            logger.finest("error occurred getting security service");
            ExceptionHandler.logAndIgnoreException(e);
            return null;
        }
    }   
    
    /**
     * Go to the specified stop ID if there is data in the export file,
     * otherwise go back to the file stop
     * 
     * @param stopId
     * @return the stopId parameter if there is data in the file, or
     *         TRAIN_STOP_FILE if problems were found in the file.
     */
    public String createExportData(String stopId) {
        // The file is parsed only when no data is loaded yet, so repeated calls do not parse
        // twice. The file must then yield at least one application, input or search. For example,
        // a file with no applications or inputs and two searches gives a size of 2 and returns
        // stopId, while an empty file gives IMPORT_ERR_NO_DATA and the file stop.
        try {
            if ( (theExportData == null) && (theExportFile != null) ) {
                createDataFromFile();
            }
            // Reached when there is no file, or when unmarshalling produced null, in which case
            // createDataFromFile has already dropped the file.
            if ( theExportData == null ) {
                return TRAIN_STOP_FILE;
            }
            //UI needs some data to work with. 
            int size = 0;
            // The row lists are non-null here because createDataFromFile builds all three whenever
            // it sets theExportData.
            size = getImportApplications().size();
            size += getImportInputs().size();
            size += getImportSearches().size();
            if (size != 0) {
                return stopId;
            }
            else {
                final String msg = resStrings.getImportExportString(
                        "IMPORT_ERR_NO_DATA");
                ErrorUtils.addErrorToFacesContext(msg);
                theExportData = null;
                theExportFile = null;
                return TRAIN_STOP_FILE;
            }
        }
        catch (JAXBException ex) {
            // Schema violations and malformed XML arrive here because the unmarshaller validates
            // against the schema. The user sees a general validation message as well as the
            // exception's own report.
            final String msg = resStrings.getImportExportString(
                    "IMPORT_ERR_VALIDATION");
            ErrorUtils.addErrorToFacesContext(msg);
            reportErrorInUI(ex);
            theExportData = null;
            theExportFile = null;
            return TRAIN_STOP_FILE;
        }
        catch (Exception ex) {
            // Any other failure, including a service error while listing system definitions, is
            // reported, and the wizard goes back to the file stop with nothing loaded.
            reportErrorInUI(ex);
            theExportData = null;
            theExportFile = null;
            return TRAIN_STOP_FILE;
        }
    }
    
    /**
     * Transform the XML in the export file into an export definitions data
     * model.
     * @throws javax.xml.bind.JAXBException
     * @throws oracle.imaging.ImagingException
     * @throws java.io.IOException
     */
    public void createDataFromFile() throws JAXBException, ImagingException, IOException,
                                            Exception {
        // Returns without change when no file has been chosen.
        if (theExportFile == null) {
            return;
        }
        JAXBContext jaxbContext = Persistence.getJAXBContext();
        Schema schema = Persistence.getSchema();
        //Secure the unmarshalling. Disable external entities and dtd
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // The properties are set on the factory before the reader is created, because they apply
        // only to readers the factory creates afterwards.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        InputStream exportStream = theExportFile.getInputStream();
        XMLStreamReader xsr = null;
        try {
            xsr = xif.createXMLStreamReader(exportStream);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // With a schema set, the document is validated while it is read, so a nonconforming file
            // makes unmarshal throw a JAXBException instead of returning partial data.
            unmarshaller.setSchema(schema);
            theExportData = (ExportData)unmarshaller.unmarshal(xsr);
        }
        finally {
            try {
                if (xsr != null) {
                    xsr.close();
                }
            }
            finally {
                exportStream.close();
            }
        }

        if ( theExportData == null ) {
            theExportFile = null;
        }
        else {
            // Set up all system definitions
            systemApplications = getApplicationService().listApplications(Application.Ability.VIEW);
            systemInputs = getInputService().listInputs(Input.Ability.VIEW);
            systemSearches = getSearchService().listSearches(Search.Ability.VIEW);
            // ImportSearch rows resolve application ids through getApplicationNameFromId, which
            // reads theExportData, so that field must be assigned before these builders are
            // called, as it is above.
            createImportApplications();
            createImportInputs();
            createImportSearches();
        }
    }
    
    /**
     * Value change listener for the chosen import file
     * @param event new file
     */
    public void fileChosen(ValueChangeEvent event) throws IOException, Exception {
        // Unlike setExportFile, this listener clears the file and data before reading the new
        // value, so clearing the upload field leaves nothing loaded.
        theExportFile = null;
        theExportData = null;
        org.apache.myfaces.trinidad.model.UploadedFile file = (org.apache.myfaces.trinidad.model.UploadedFile)event.getNewValue();
        if ( file != null ) {
            theExportFile = file;
            theExportData = null;
            createExportData("");
        }
    }

    /**
     * Make sure the user chose an import file from which definitions should
     * be imported.
     * 
     * @return "selectFile" if a valid file wasn't chosen, otherwise stopId.
     */
    public String verifyHaveExportData(String stopId) {
        // Runs when the user leaves the file stop. It tells apart a missing or failed file
        // (IMPORT_ERR_NO_FILE) from a parsed file with no definitions (IMPORT_ERR_NO_DATA), and in
        // the second case it also drops the file.
        if (theExportData != null) {
            int size = 0;
            size = getImportApplications().size();
            size += getImportInputs().size();
            size += getImportSearches().size();
            if (size == 0) {
                final String msg = resStrings.getImportExportString(
                        "IMPORT_ERR_NO_DATA");
                ErrorUtils.addErrorToFacesContext(msg);
                theExportData = null;
                theExportFile = null;
                return TRAIN_STOP_FILE;
            }
            else {
                return stopId;
            } 
        }
        final String msg = resStrings.getImportExportString("IMPORT_ERR_NO_FILE");
        ErrorUtils.addErrorToFacesContext(msg);
        return TRAIN_STOP_FILE;
    }
    
    /**
     * Make sure that if the current action is to leave the import selection
     * stop (i.e. go to the validate stop), that at least one definition
     * is selected for import (marked for import).
     * 
     * @return "selectImports" if no item is marked for import, otherwise the
     *          input stopId (i.e. we can move on)
     */
    public String validateImportSelection(String stopId) {
        // Dependency rows start marked, so a search that pulled in an application counts twice
        // here: once for itself and once for the dependency row.
        int size = 0;
        size = getMarkedImportApplications().size();
        size += getMarkedImportInputs().size();
        size += getMarkedImportSearches().size();
        if (size == 0) {
            final String msg = resStrings.getImportExportString(
                    "ERROR_NO_ITEMS_FOR_IMPORT");
            ErrorUtils.addErrorToFacesContext(msg);
            // Besides keeping the user on the selection stop, an empty selection also drops the
            // loaded file and parsed data.
            theExportData = null;
            theExportFile = null;
            return TRAIN_STOP_SELECT;
        }
        if ( getMarkedImportApplications().size() > 0 ) {
        }
        return stopId;
    }
    
    /**
     * Collect the data to validate. Then try to validate the dataset
     * via the service call. Lastly record and display validation errors if
     * any.
     * 
     * @return true if there were errors, else false if success.
     */
    private boolean doValidation() {
        // Earlier messages are cleared, the marked definitions are sent to performValidation, and
        // each returned ImportValidation is matched to a marked row of the same type by
        // case-insensitive name. For example, a result for application "Invoices" carrying two
        // errors gives the row named "INVOICES" a two-line message, sets hasErrors, and makes that
        // row report FAILURE. An exception also counts as an error.
        boolean hasErrors = false;
        try {
            // clear results
            clearValidationResults();
            //get expected MODEL format of data
            ImportData dataForImport = getImportData();
            //make service call via ServicesFactory
            List<ImportValidation> validateResults = 
                    getServicesFactory().getImportExportService().performValidation(dataForImport);
            // A result whose definition type has no case here is ignored.
            for (ImportValidation result : validateResults) {
                switch (result.getDefinitionType()) {
                case APPLICATION:
                    for (ImportApplication importApp : getMarkedImportApplications()) {
                        if (importApp.getName().equalsIgnoreCase(result.getDefinitionNameId().getName())) {
                            // A row already holding a non-empty message from this pass is skipped,
                            // and the break stops after one row, so results for rows sharing a
                            // name are handed out one per row.
                            if (importApp.getValidationMessage().isEmpty() ) {
                                List<ValidationError> errors = result.getValidationErrors();
                                if ( (errors != null) && (errors.size() > 0) ) {
                                    hasErrors = true;
                                }
                                importApp.setValidationErrors(errors);
                                break;
                            }
                        }
                    }
                    break;
                case INPUT:
                    for (ImportInput importInput : getMarkedImportInputs()) {
                        if (importInput.getName().equalsIgnoreCase(result.getDefinitionNameId().getName())) {
                            if (importInput.getValidationMessage().isEmpty() ) {
                                List<ValidationError> errors = result.getValidationErrors();
                                if ( (errors != null) && (errors.size() > 0) ) {
                                    hasErrors = true;
                                }
                                importInput.setValidationErrors(errors);
                                break;
                            }
                        }
                    }
                    break;
                case SEARCH:
                    for (ImportSearch importSearch : getMarkedImportSearches()) {
                        if (importSearch.getName().equalsIgnoreCase(result.getDefinitionNameId().getName())) {
                            if (importSearch.getValidationMessage().isEmpty() ) {
                                List<ValidationError> errors = result.getValidationErrors();
                                if ( (errors != null) && (errors.size() > 0) ) {
                                    hasErrors = true;
                                }
                                importSearch.setValidationErrors(errors);
                                break;
                            }
                        }
                    }
                    break;
                }
            }    
        } 
        catch (Exception ex) {
            reportErrorInUI(ex);
            hasErrors = true;
        }
        return hasErrors;
    }

    /**
     * Clear all validation results so we can do a fresh validation and not
     * see previous results on the definitions
     */
    private void clearValidationResults() {
        // All rows are cleared, not only marked ones, so a row unmarked since the last pass does
        // not keep a stale message.
        for (ImportApplication importApp : getImportApplications()) {
            importApp.setValidationErrors(null);
        }
        for (ImportInput importInput : getImportInputs()) {
            importInput.setValidationErrors(null);
        }
        for (ImportSearch importSearch : getImportSearches()) {
            importSearch.setValidationErrors(null);
        }
    }

    /**
     * Perform the validation and update the UI to show validation results.
     * 
     * @param action
     * @throws oracle.imaging.ImagingException
     * @throws java.lang.Exception
     */
    public void performValidate(ActionEvent action) throws ImagingException, Exception {
        // The error flag is discarded here; the outcome shows through each row's validation
        // message and status.
        doValidation();
    }
    
    /**
     * Import the marked definitions and, on success, navigate to the
     * import summary page.
     * 
     * @return the result of the import, or the validate stop if nothing was
     *         marked for import or the import failed.
     */
    @Override
    public String applyTrain(ActionEvent event) {
        // Nothing marked sends the user back to the validate stop and drops the loaded file.
        // Otherwise performImport runs, and any result other than the summary stop is returned as
        // is, so failed imports never reach the cache or navigation steps below.
        try {
            String result;
            int size = 0;
            
            size = getMarkedImportApplications().size();
            size += getMarkedImportInputs().size();
            size += getMarkedImportSearches().size();
            if (size == 0) { //nothing selected
                final String msg = resStrings.getImportExportString(
                        "ERROR_NO_ITEMS_FOR_IMPORT");
                ErrorUtils.addErrorToFacesContext(msg);
                theExportData = null;
                theExportFile = null;
                return TRAIN_STOP_VALIDATE;
            }
            result = performImport(); //from TRAIN_STOP_VALIDATE
            if (!result.equalsIgnoreCase(TRAIN_STOP_SUMMARY)) {
                return result;
            }
            // need to invalidate definition caches so their updated dates
            // are current when we go back to choose them
            logger.finest("invalidate the possibly updated caches");
            // These caches are dropped only after a successful import, so other pages read the
            // imported definitions and their new dates afresh.
            invalidateCache(CacheGroupApplications.class);
            invalidateCache(ListManagedInputsCache.class);
            invalidateCache(ListManagedSearchesCache.class);
            invalidateCache(ListSearchesCache.class);
            navigateToURL("ImportSummary.jspx", event);
            return result;
        }
        catch (Exception ex) {
            reportErrorInUI(ex);
            return TRAIN_STOP_VALIDATE;
        }
    }
    
    /**
     * Reset at the start of each commit and set only after a successful import and cache
     * invalidation, so a failed commit leaves it false.
     */
    private boolean commitSuccess = false;
    
    @Override
    public String commitTrain(ActionEvent event) {
        // Follows the same steps as applyTrain but stays in the wizard. Instead of navigating to
        // the summary page, it records success in commitSuccess.
        try {
            String result;
            commitSuccess = false;
            int size = 0;
            size = getMarkedImportApplications().size();
            size += getMarkedImportInputs().size();
            size += getMarkedImportSearches().size();
            if (size == 0) { //nothing selected
                final String msg = resStrings.getImportExportString(
                        "ERROR_NO_ITEMS_FOR_IMPORT");
                ErrorUtils.addErrorToFacesContext(msg);
                theExportData = null;
                theExportFile = null;
                return TRAIN_STOP_VALIDATE;
            }
            result = performImport(); //from TRAIN_STOP_VALIDATE
            if (!result.equalsIgnoreCase(TRAIN_STOP_SUMMARY)) {
                return result;
            }
            logger.finest("invalidate the possibly updated caches");
            invalidateCache(CacheGroupApplications.class);
            invalidateCache(ListManagedInputsCache.class);
            invalidateCache(ListManagedSearchesCache.class);
            invalidateCache(ListSearchesCache.class);
            commitSuccess = true;
            return result;
        }
        catch (Exception ex) {
            reportErrorInUI(ex);
            return TRAIN_STOP_VALIDATE;
        }
    }
    
    public boolean getCommitSuccess() {
        return commitSuccess;
    }
    
    /**
     * Collect the data to import. First do validation.
     * Then try to do the import via the service call. Lastly record and display
     * any errors if preventing import or attention items if they occurred
     * during import.
     * 
     * @return "validateSelections" if there were errors, else "commit" if no errors.
     */
    public String performImport() throws ImagingException, Exception {
        // Validation runs first on the same marked rows, and any validation error stops the
        // import. After the import, each ImportSummary is matched to a marked row by type and
        // case-insensitive name, and the row records whether the service created or modified the
        // definition. Only ImagingException is caught here; other exceptions reach the caller,
        // which applyTrain and commitTrain catch.
        try {
            // First perform validation since we should import only valid items
            boolean hasErrors = doValidation();
            if (hasErrors) {
                return TRAIN_STOP_VALIDATE;
            }
            // Now attempt the import
            ImportData dataForImport = getImportData();
            List<ImportSummary> summary = 
                    getServicesFactory().getImportExportService().performImport(dataForImport);
            // Repository names already warned about in this import, so at most one rebuild-index
            // warning is added per repository however many applications use it.
            List<String> rebuildConnections = new ArrayList<String>();
            for (ImportSummary summaryItem : summary) {
                switch (summaryItem.getDefinitionType()) {
                case APPLICATION:
                    for (ImportApplication importApp : getMarkedImportApplications()) {
                        if (importApp.getName().equalsIgnoreCase(summaryItem.getDefinitionNameId().getName())) {
                            // A status other than CREATED or MODIFIED leaves both row flags
                            // unchanged.
                            switch (summaryItem.getDefinitionStatus()) {
                            case CREATED:
                                importApp.setCreated(true);
                                importApp.setUpdated(false);
                                break;
                            case MODIFIED:
                                importApp.setCreated(false);
                                importApp.setUpdated(true);
                                break;
                            }
                            // should we show rebuild index warning first time
                            // only for each repository
                            String connectionName = importApp.getRepository().getName();
                            // The created flag is set just above, before this check, because
                            // isRebuildIndexWarningRequired reads it. The contains test comes
                            // first, so the repository lookup inside that method is skipped once a
                            // repository has been warned about.
                            if ((!rebuildConnections.contains(connectionName) &&
                                 isRebuildIndexWarningRequired(importApp))) {
                                super.addRebuildIndexWarning(connectionName);
                                rebuildConnections.add(connectionName);
                            }
                            break;
                        }
                    }
                    break;
                case INPUT:
                    for (ImportInput importInput :  getMarkedImportInputs()) {
                        if (importInput.getName().equalsIgnoreCase(summaryItem.getDefinitionNameId().getName())) {
                            switch (summaryItem.getDefinitionStatus()) {
                            case CREATED:
                                importInput.setCreated(true);
                                importInput.setUpdated(false);
                                break;
                            case MODIFIED:
                                importInput.setCreated(false);
                                importInput.setUpdated(true);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                case SEARCH:
                    for (ImportSearch importSearch : getMarkedImportSearches()) {
                        if (importSearch.getName().equalsIgnoreCase(summaryItem.getDefinitionNameId().getName())) {
                            switch (summaryItem.getDefinitionStatus()) {
                            case CREATED:
                                importSearch.setCreated(true);
                                importSearch.setUpdated(false);
                                break;
                            case MODIFIED:
                                importSearch.setCreated(false);
                                importSearch.setUpdated(true);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            return TRAIN_STOP_SUMMARY;
        } 
        catch (ImagingException ex) {
            // Validation is re-run after a failed import so the rows show the service's current
            // messages. A failure of that second pass is only logged, so the user still sees the
            // first error.
            reportErrorInUI(ex.getMessage());
            try {
                doValidation();
            }
            catch (Exception e) {
                ExceptionHandler.logAndIgnoreException(e);
            }
            return TRAIN_STOP_VALIDATE;
        }
    }
    
    /**
     * Do we need to display the rebuild index warning about the application
     * 
     * @param app import application being processed
     * 
     * @return true if warning should be displayed, otherwise false. Only for
     *              Oracle Text repositories, when the application is created
     *              with full-text search enabled, or the full-text search
     *              state of an existing application changes.
     */
    private boolean isRebuildIndexWarningRequired(ImportApplication app) 
            throws Exception {
        
        // originalProps holds the upload flags kept in the dictionary under the DOC_UPLOAD key
        // when setDocUploadOption first ran for this name. It is null if that setter never ran. A
        // warning is possible only when the repository detail reports isOracleText().
        boolean showWarning = false;
        boolean isNowFullText =
            app.theApplication.getProperties().isFullTextSearch();
        Object originalProps = app.retrieveOriginalSection(
                                    app.theApplication.getName(), 
                                    KeyChoice.DOC_UPLOAD);
        if (app.getRepositoryDetail().isOracleText()) {
            // application is new and full text enabled
            if (app.getCreated()) {
                // For example, a newly created application with full-text search on gets a
                // warning, and one with it off does not.
                showWarning = isNowFullText;
            }
            // application is existing and full text state is changing
            else if (originalProps != null &&
                    (((boolean[])originalProps)[1] !=
                    isNowFullText)) {
                showWarning = true;
            }
        }
        return showWarning;
    }
        
    /*
     * Get data to import, ensuring that only valid and marked imports are
     * included as well as any needed dependencies.
     */
    private ImportData getImportData() {
        // Only marked rows are included. Dependency rows are marked from the start, so they travel
        // with the inputs and searches that need them. The definitions sent are the row objects
        // already rewritten by the option setters, and a category with nothing marked is sent as
        // an empty list rather than null.
        ImportData dataForImport = new ImportData();
        List<Application> appsForImport = new ArrayList<Application>();
        List<Input> inputsForImport = new ArrayList<Input>();
        List<Search> searchesForImport = new ArrayList<Search>();
        
        // retrieve the selected and dependent applications
        for (ImportApplication importApp : getMarkedImportApplications()) {
            appsForImport.add(importApp.getDefinition());
        }
        
        // retrieve the selected and dependent inputs
        for (ImportInput importInput : getMarkedImportInputs()) {
            inputsForImport.add(importInput.getDefinition());
        }
        
        // retrieve the selected searches
        for (ImportSearch importSearch : getMarkedImportSearches()) {
            searchesForImport.add(importSearch.getDefinition());
        }
        
        dataForImport.setApplications(appsForImport);
        dataForImport.setInputs(inputsForImport);
        dataForImport.setSearches(searchesForImport);
        return dataForImport;
    }

    /**
     * These lists are null until a file is parsed and are replaced on each parse.
     * importApplications can grow afterwards when dependency rows are added, and shrink when they
     * are removed.
     */
    private List<ImportApplication> importApplications;
    private List<ImportInput> importInputs;
    private List<ImportSearch> importSearches;
    
    /**
     * Returns the live list, so changes made by the dependency logic show at once in tables bound
     * to it.
     */
    public List<ImportApplication> getImportApplications() {
        return importApplications;
    }
    
    public List<ImportInput> getImportInputs() {
        return importInputs;
    }
    
    public List<ImportSearch> getImportSearches() {
        return importSearches;
    }
    
    /**
     * One list is reused: every call clears and refills it, so a list returned earlier changes on
     * the next call. updateSecurityOptions iterates this list as the last getter call left it.
     */
    private List<ImportApplication> markedImportApplications = new ArrayList<ImportApplication>();
    
    /**
     * Throws if called before a file has been parsed, since importApplications is still null then.
     */
    public List<ImportApplication> getMarkedImportApplications() {
        markedImportApplications.clear();
        for (ImportApplication importApp : importApplications) {
            if (importApp.getMarkedForImport()) {
                markedImportApplications.add(importApp);
            }
        }
        return markedImportApplications;
    }

    private List<ImportInput> markedImportInputs = new ArrayList<ImportInput>();
    
    public List<ImportInput> getMarkedImportInputs() {
        markedImportInputs.clear();
        for (ImportInput importInput : importInputs) {
            if (importInput.getMarkedForImport()) {
                markedImportInputs.add(importInput);
            }
        }
        return markedImportInputs;
    }

    private List<ImportSearch> markedImportSearches = new ArrayList<ImportSearch>();
    
    public List<ImportSearch> getMarkedImportSearches() {
        markedImportSearches.clear();
        for (ImportSearch importSearch : importSearches) {
            if (importSearch.getMarkedForImport()) {
                markedImportSearches.add(importSearch);
            }
        }
        return markedImportSearches;
    }

    private SelectItem[] repositories;
    
    public SelectItem[] getRepositoryChoices() {
        // The choices are built once per bean. Building them also fills repositoryVolumes and
        // repositoryDefaultVolumes, so lifecycle options list volumes only after this getter has
        // run. Each item's value is the Connection itself, labelled with its name. A failure
        // partway keeps the items built so far, and they are cached.
        if (repositories == null) {
            repositoryDefaultVolumes.clear();
            List<SelectItem> choices = new ArrayList<SelectItem>();
            try {
                for (Connection repository : getRepositoryData().listRepositories()) {
                    RepositoryVolumes repoVolumes = new RepositoryVolumes(repository, this);
                    repositoryVolumes.put(repository.getName(), repoVolumes);
                    addDefaultVolume(repository);
                    SelectItem item = new SelectItem();
                    item.setLabel(repository.getName());
                    item.setValue(repository);
                    choices.add(item);
                }
            }
            catch (Exception e) {
                super.reportErrorInUI(e);
            }
            repositories = choices.toArray(new SelectItem[choices.size()]);
        }
        return repositories;
    }
    
    private void addDefaultVolume(Connection repository) {
        // Default volumes come only from the in-process services factory. A repository with no
        // default volume, or a failed lookup, simply has no map entry, and nothing is reported to
        // the user.
        try {
            ServicesFactory servicesFactory = getServicesFactory();
                    
            // only available when running with the in-process services factory
            if ((servicesFactory != null) && 
                (servicesFactory instanceof InProcessServicesFactory)) {

                InProcessServicesFactory serviceFactoryImpl = 
                                               (InProcessServicesFactory)servicesFactory;
                LifecycleService lifecycleService = 
                          serviceFactoryImpl.getLifecycleService(); 
                Volume defaultVolume = 
                          lifecycleService.getDefaultVolume(repository.toNameId());
                if (defaultVolume != null) {
                    repositoryDefaultVolumes.put(repository.getName(), 
                                                 defaultVolume);
                }
            }
            
        }
        catch (Exception ex) {
            ExceptionHandler.logAndIgnoreException(ex);
        }
    }
    
    private RepositoryData repositoryData;
    
    private RepositoryData getRepositoryData() {
        // Resolved once from the EL expression and cached. createImportApplications calls this
        // getter, so the field is set by the time verifyDependentAppIsAvailable reads it directly.
        if (repositoryData == null) {
            repositoryData = (RepositoryData)elEvaluator.evaluateExpressionToObject(
                    "#{ImagingRepositoryData}", RepositoryData.class);
        }
        return repositoryData;
    }
    
    /**
     * May be used by table to determine which values are already in the users
     * system for applications.
     * @return 
     */
    public List<NameId> getSystemApps() {
        // Null until a file has been parsed.
        return systemApplications;
    }

    /**
     * UI table bindings. appsValidateTable drives the row-selection listener below.
     */
    private RichTable appsTable;

    public void setAppsTable(RichTable richTable) {
        appsTable = richTable;
    }

    public RichTable getAppsTable() {
        return appsTable;
    }

    private RichTable appsValidateTable;

    public void setAppsValidateTable(RichTable richTable) {
        appsValidateTable = richTable;
    }

    public RichTable getAppsValidateTable() {
        return appsValidateTable;
    }

    private RichTable inputsTable;

    public void setInputsTable(RichTable richTable) {
        inputsTable = richTable;
    }

    public RichTable getInputsTable() {
        return inputsTable;
    }

    private RichTable searchesTable;

    public void setSearchesTable(RichTable richTable) {
        searchesTable = richTable;
    }

    public RichTable getSearchesTable() {
        return searchesTable;
    }
    
    /**
     * NEW means no viewable system definition has the same name, UPDATE means one does, and
     * DEPENDENCY marks an application taken from the file's dependent-applications section to
     * satisfy an input or search.
     */
    public enum DefinitionType {
        NEW,
        UPDATE,
        DEPENDENCY
    };
    
    /**
     * Kind of an ImportOptionValue. The SECURITY_*, BPEL_CONNECTION and ILM_VOLUME kinds carry a
     * payload; the others are plain choices held in shared constants.
     */
    public enum ImportOption {
        USE_MINE,
        USE_EXISTING,
        ACCEPT_VALID,
        CURRENT_USER,
        SECURITY_USER,
        SECURITY_GROUP,
        SECURITY_ROLE,
        BPEL_CONNECTION,
        CHOOSE,
        CLEAR,
        SELECT_ONE,
        DEFAULT_ILM_VOLUME,
        ILM_VOLUME,
        REPO_UPLOAD_NONE, // document upload option - inactive
        REPO_UPLOAD_FAST, // document upload option - fast checkin
        REPO_UPLOAD_FULL_TEXT //document upload option - full text search
    };
    
    /**
     * Selects which security finder doSecurityMemberSearch and doDocSecurityMemberSearch call.
     */
    public enum SecuritySearchOption {
        USER,
        GROUP,
        ROLE
    };
    
    /**
     * Selects which section an originals dictionary key refers to.
     */
    public enum KeyChoice {
        APP_SECURITY,
        DOC_SECURITY,
        INPUT_SECURITY,
        SEARCH_SECURITY,
        ILM,
        BPEL,
        DOC_UPLOAD
    };
    
    // Define a dictionary mapping for the models
    public static final String APP_X_ORIG_SECURITY_KEY_FORMAT = "APP_%1$s_ORIG_SECURITY";
    /**
     * Definition names go into keys unchanged, so "Invoices" and "INVOICES" produce different keys
     * even though rows are matched by name without regard to case.
     */
    public static final String APP_X_ORIG_DOCSEC_KEY_FORMAT = "APP_%1$s_ORIG_DOCSEC";
    public static final String APP_X_ORIG_ILM_KEY_FORMAT = "APP_%1$s_ORIG_ILM";
    public static final String APP_X_ORIG_BPEL_KEY_FORMAT = "APP_%1$s_ORIG_BPEL";
    public static final String INPUT_X_ORIG_SECURITY_KEY_FORMAT = "INPUT_%1$s_ORIG_SECURITY";
    public static final String SEARCH_X_ORIG_SECURITY_KEY_FORMAT = "SEARCH_%1$s_ORIG_SECURITY";
    public static final String REPO_X_ORIG_OPTION_KEY_FORMAT = "REPO_%1$s_ORIG_OPTION";
    
    /**
     * Get the mapping dictionary key for the given type and definition
     * @param keyType type of dictionary key to create
     * @param definitionName name of the application being processed
     * @return dictionary key
     */
    public static String getDictionaryKey(KeyChoice keyType, String definitionName) {
        // Each key type maps to its own format, so same-named inputs, searches and applications
        // never share a key. For example, (ILM, "Claims") gives "APP_Claims_ORIG_ILM" and
        // (DOC_UPLOAD, "Claims") gives "REPO_Claims_ORIG_OPTION".
        String formatSpecifier = null;
        switch (keyType) {
        case APP_SECURITY:
            formatSpecifier = APP_X_ORIG_SECURITY_KEY_FORMAT;
            break;
        case DOC_SECURITY:
            formatSpecifier = APP_X_ORIG_DOCSEC_KEY_FORMAT;
            break;
        case INPUT_SECURITY:
            formatSpecifier = INPUT_X_ORIG_SECURITY_KEY_FORMAT;
            break;
        case SEARCH_SECURITY:
            formatSpecifier = SEARCH_X_ORIG_SECURITY_KEY_FORMAT;
            break;
        case ILM:
            formatSpecifier = APP_X_ORIG_ILM_KEY_FORMAT;
            break;
        case BPEL:
            formatSpecifier = APP_X_ORIG_BPEL_KEY_FORMAT;
            break;
        case DOC_UPLOAD:
            formatSpecifier = REPO_X_ORIG_OPTION_KEY_FORMAT;
            break;

        }
        // Every KeyChoice constant has a case above, so the format is never null here.
        return String.format(formatSpecifier, definitionName);
    }
    
    /**
     * Shared by all rows of this bean. Entries are only added, never replaced or removed, so the
     * first value stored for a key stays.
     */
    private Map<String, Object> originalDefinitionMappings = new HashMap<String, Object>();
    
    /**
     * Add the specified application's original definition information to the
     * mapping dictionary
     * @param keyType type of original section being retrieved
     * @param definitionName name of the application to add
     * @param value original application section being added
     */
    public void addOriginalToMappings(KeyChoice keyType, String definitionName, 
            Object value) {
        // First write wins: a second add for the same key is ignored, even when the first stored
        // value was null.
        String key = getDictionaryKey(keyType, definitionName);
        if (!originalDefinitionMappings.containsKey(key)) {
            originalDefinitionMappings.put(key, value);
        }
    }
    
    /**
     * Retrieve the application definition from the mapping dictionary
     * @param keyType type of original section being retrieved
     * @param definitionName name of the application being retrieved
     * @return mapped object, or null of not found
     */
    public Object getOriginalFromMappings(KeyChoice keyType, String definitionName) {
        // Returns null both when the key is absent and when null was stored for it.
        // storeOriginalSection therefore tries to add again in the second case, and that add is
        // skipped.
        String key = getDictionaryKey(keyType, definitionName);
        if (originalDefinitionMappings.containsKey(key)) {
            // found the definition section, so return it to the caller
            return originalDefinitionMappings.get(key);
        }
        return null;
    }
    
    /**
     * Builds one row per file application. A name match with a viewable system application makes
     * it an UPDATE, and the row then uses the repository of the existing application. Otherwise a
     * repository with the same name as the one in the file is chosen, and failing that the first
     * listed repository. For example, a new "Claims" naming "repo2" gets a repository called
     * "Repo2" if one exists.
     */
    private void createImportApplications() throws Exception {
        // The list is created before the null check, so a file with no applications still leaves
        // an empty list for the counts and loops elsewhere.
        importApplications = new ArrayList<ImportApplication>();
        // Load all application properties so that for updates we can get the
        // repository the application uses
        Application.SectionSet propsSectionSet =
            Application.SectionSet.of(new Application.SectionFlag[] {
                    Application.SectionFlag.PROPERTIES});
        RepositoryData repositoryData = getRepositoryData();
        if ( theExportData.getApplications() == null ) {
            return;
        }
        for (Application appForImport : theExportData.getApplications()) {
            DefinitionType defType = DefinitionType.NEW;
            // For an update, assume the repository of the existing definition
            // as the default repository, although the user can override later
            Connection repository = null;
            for (NameId existingApp : systemApplications) {
                if (appForImport.getName().equalsIgnoreCase(existingApp.getName())) {
                    // Calling UPDATE through the variable still gives the static enum constant,
                    // the same value as DefinitionType.UPDATE.
                    defType = defType.UPDATE;
                    // get the application properties to get the repository
                    Application foundApp =  
                        getApplicationService().getApplication(existingApp, propsSectionSet);
                    // When the existing application has no repository, or its id does not resolve
                    // to a connection, repository stays null and the name-based choice below
                    // applies.
                    if ((foundApp.getProperties() != null) && 
                        (foundApp.getProperties().getRepository() != null)) {
                        repository = 
                            repositoryData.getRepository(foundApp.getProperties().getRepository().getId());
                    }
                    break;
                }
            }
            if (repository == null) {
                // In the case of new applications we select a default
                // application repository based on the repository name in the
                // imported definition.
                if (appForImport.getProperties() != null &&
                    appForImport.getProperties().getRepository() != null) {
                    String currentName = 
                        appForImport.getProperties().getRepository().getName();
                    // this chooses repository with same name by default
                    // if no match defaults to the first one in list.
                    if (currentName != null) {
                        for (Connection repoConn : 
                                 repositoryData.listRepositories()) {
                            if (repoConn.getName().equalsIgnoreCase(currentName)) {
                                repository = repoConn;
                                break;
                            }
                        }
                    }
                }
                if (repository == null) {
                    // With no repositories at all, get(0) throws, and createExportData reports the
                    // error and drops the file.
                    repository = 
                            repositoryData.listRepositories().get(0);
                }
            }
            ImportApplication importApp = 
                new ImportApplication(appForImport, defType, this, repository);
            importApplications.add(importApp);
        }
    }

    private void createImportInputs() {
        // As with applications, an empty list is left when the file has no inputs. Inputs are
        // marked NEW or UPDATE only; dependencies apply to applications.
        importInputs = new ArrayList<ImportInput>();
        if ( theExportData.getInputs() == null ) {
            return;
        }
        for (Input inputForImport : theExportData.getInputs()) {
            DefinitionType defType = DefinitionType.NEW;
            for (NameId existingInput : systemInputs) {
                if (inputForImport.getName().equalsIgnoreCase(existingInput.getName())) {
                    defType = defType.UPDATE;
                    break;
                }
            }
            ImportInput importInput = new ImportInput(inputForImport, defType, this);
            importInputs.add(importInput);
        }

    }

    private void createImportSearches() {
        // As with applications, an empty list is left when the file has no searches.
        importSearches = new ArrayList<ImportSearch>();
        if ( theExportData.getSearches() == null ) {
            return;
        }
        for (Search searchForImport : theExportData.getSearches()) {
            DefinitionType defType = DefinitionType.NEW;
            for (NameId existingSearch : systemSearches) {
                if (searchForImport.getName().equalsIgnoreCase(existingSearch.getName())) {
                    defType = defType.UPDATE;
                    break;
                }
            }
            ImportSearch importSearch = new ImportSearch(searchForImport, defType, this);
            importSearches.add(importSearch);
        }

    }

    /**
     * An application has been selected - nothing is required.
     * @param importApp application imported
     */
    public void applicationSelected(ImportApplication importApp) {
    }
    
    private boolean inAppDeselection = false;

    /**
     * An application has been deselected.
     * 
     * @param importApp application imported
     * 
     * Unless the application already exists in the system, deselect all
     * inputs and searches marked for import that depend on it.
     */
    public void applicationDeselected(ImportApplication importApp) {
        // An application that already exists in the system can still serve its dependents, so
        // removing it from the import leaves their marks alone. Otherwise every marked input
        // mapped to it, and every marked search that uses it, is unmarked.
        String appName = importApp.getName();
        if (systemAppExists(appName)) {
            return;
        }
        try {
            // Unmarking a row below calls back into inputDeselected or searchDeselected. The flag
            // makes them return at once so they do not start their own dependency clean-up during
            // this cascade, and finally resets it even if a step throws.
            inAppDeselection = true;
            for (ImportInput input : importInputs) {
                if (input.getMarkedForImport()) {
                    if (input.getdependentAppName().equalsIgnoreCase(appName)) {
                        input.setMarkedForImport(false);
                    } 
                }
            }
            for (ImportSearch search : importSearches) {
                if (search.getMarkedForImport()) {
                    for (String searchDependentAppName : 
                                     search.getdependentAppNames()) {
                        if (searchDependentAppName.equalsIgnoreCase(appName)) {
                            search.setMarkedForImport(false);
                            break;
                        }
                    }
                }
            }
        }
        finally {
            inAppDeselection = false;
        }
    }

    /**
     * An input has been selected.
     * 
     * @param importInput
     */
    public void inputSelected(ImportInput importInput) {
        // Marking an input makes sure the application it maps to will be available, either in the
        // system or as a marked row.
        String dependentApp = importInput.getdependentAppName();
        verifyDependentAppIsAvailable(dependentApp);
    }

    /**
     * An input has been deselected.
     * 
     * @param importInput
     */
    public void inputDeselected(ImportInput importInput) {
        // Skipped during an application-driven cascade, where the application itself is being
        // removed.
        if (inAppDeselection) {
            return;
        }
        String dependentApp = importInput.getdependentAppName();
        removeDependentAppIfNoReferences(dependentApp);
    }

    /**
     * A search has been selected.
     * 
     * @param importSearch
     */
    public void searchSelected(ImportSearch importSearch) {
        // A search can use fields from several applications, and each must be made available.
        List<String> dependentApps = importSearch.getdependentAppNames();
        for (String dependentApp : dependentApps) {
            verifyDependentAppIsAvailable(dependentApp);
        }
    }

    /**
     * A search has been deselected. See if we need to remove any dependent 
     * applications.
     * 
     * @param importSearch
     */
    public void searchDeselected(ImportSearch importSearch) {
        // Each application the search used is checked separately; only unused dependency rows are
        // removed.
        if (inAppDeselection) {
            return;
        }
        List<String> dependentApps = importSearch.getdependentAppNames();
        for (String dependentApp : dependentApps) {
            removeDependentAppIfNoReferences(dependentApp);
        }
    }
    
    /**
     * Check if specified dependent app is available, and if not make available.
     * @param dependentApp name of application
     */
    private void verifyDependentAppIsAvailable(String dependentApp) {

        // If the dependent application is marked for import then we are done
        // as it was already there.
        ImportApplication importApp = findImportApp(dependentApp);
        if ((importApp != null) && (importApp.getMarkedForImport())) {
            return;
        }

        // If the dependent application is already in the system then we are
        // done.
        if (systemAppExists(dependentApp)) {
            // A name is treated as existing only if the current user can view it, since
            // systemApplications comes from a VIEW listing.
            return;
        }

        // According to conditions above this is one of two cases. Either the
        // application is an existing application to import that was deselected,
        // or we found a dependency application. In any case only one
        // ImportApplication can exist for an app name so we can search that
        // first. If found we simply mark it for import.
        if (importApp != null) {
            // Marking goes through the setter, whose callback for applications is the no-op
            // applicationSelected, so nothing cascades.
            importApp.setMarkedForImport(true);
            return;
        }

        // If we are here then we have a dependent application that is not
        // already in the system. Find the application definition among the
        // dependency applications in the import file.
        Application dependencyApp = findDependencyApp(dependentApp);
        if (dependencyApp == null) {
            return;
        }

        // Construct an ImportApplication model and add it to the list of
        // import applications. It will be marked for import already.
        // Default to the first repository; the user may choose another one.
        Connection repository = null;
        try {
            // Dependency rows start on the first listed repository. If listing fails, the row gets
            // a null repository and the definition's repository is left as the file gave it.
            repository = repositoryData.listRepositories().get(0);
        }
        catch(Exception ex) {
            ExceptionHandler.logAndIgnoreException(ex);
        }
        // The row constructor marks a DEPENDENCY row without calling notifyParent. For example,
        // selecting a search that uses "HR", when "HR" is neither in the system nor among the
        // file's main applications, appends a marked "HR" row built from the
        // dependent-applications section.
        ImportApplication dependentImportApp = 
            new ImportApplication(dependencyApp, DefinitionType.DEPENDENCY, this, 
                                  repository);
        importApplications.add(dependentImportApp);
    }
    
    /**
     * Remove the specified dependent application from the list of import
     * applications if no selected inputs or searches are referencing it.
     * Import applications are either those explicitly selected for import, or
     * implicitly added because of dependency by an input or search.
     *  
     * @param dependentApp
     */
    private void removeDependentAppIfNoReferences(String dependentApp) {
        
        // If the specified application is not a dependency definition we are done.
        boolean isDependencyType = isDependentAppADependencyType(dependentApp);
        // Only rows added as dependencies can disappear on their own; explicitly imported or
        // updated applications stay until the user unmarks them.
        if (!isDependencyType) {
            return;
        }
        
        // If the dependent app is still required by other import inputs or
        // import searches then we are done.
        int count = countAppDependencies(dependentApp);
        // The row being deselected has already cleared its own mark before calling back, so it is
        // not counted. For example, with two searches using "HR", unmarking one leaves a count of
        // 1 and the row stays, and unmarking the second removes it.
        if (count > 0) {
            return;
        }
        
        // At this point we found no dependencies. It is OK to remove the
        // dependent import item.
        ImportApplication depAppToRemove = findImportApp(dependentApp);
        // A removed row's option choices are lost; if the application is needed again, a new row
        // with default options is created.
        importApplications.remove(depAppToRemove);
        
    }
    
    /**
     * Check if the specified dependent application is marked as a dependency
     * type, meaning the application is implicitly marked for import rather
     * than explicitly marked by the user.
     * 
     * @param dependentApp Name of application being checked
     * 
     * @return true if the application being checked is dependent and therefore
     *              available to be removed. False if the application was
     *              explicitly requested for import.
     * 
     */
    private boolean isDependentAppADependencyType(String dependentApp) {
        // A name with no row is not a dependency, so nothing is removed.
        ImportApplication foundApp = findImportApp(dependentApp);
        if (foundApp == null) {
            return false;
        }
        return foundApp.isDependencyDef();
    }
    
    /**
     * Count the selected inputs or searches marked for import that
     * depend upon the specified application.
     * 
     * @param dependentApp
     * 
     * @return count of inputs and searches that reference the dependent application
     * 
     */
    private int countAppDependencies(String dependentApp) {
        
        // Only marked rows count. A search counts once however many of its fields use the
        // application, because of the break below.
        int count = 0;
        // Check inputs for dependencies
        for (ImportInput input : importInputs) {
            if (input.getMarkedForImport()) {
                if (input.getdependentAppName().equalsIgnoreCase(dependentApp)) {
                    count++;
                }
            }
        }
        // Check searches for dependencies
        for (ImportSearch search : importSearches) {
            if (search.getMarkedForImport()) {
                for (String searchDependentAppName : 
                                 search.getdependentAppNames()) {
                    if (searchDependentAppName.equalsIgnoreCase(dependentApp)) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
        
    }
    
    /**
     * Find the ImportApplication model with specified name in the list of
     * applications being imported
     * 
     * @param appName name of the import application being requested
     * 
     * @return the found ImportApplication or null if not found
     */
    private ImportApplication findImportApp(String appName) {
        // Returns the first row whose name matches without regard to case.
        for (ImportApplication importApp : importApplications) {
            if (importApp.getName().equalsIgnoreCase(appName)) {
                return importApp;
            }
        }
        return null;
    }
    
    /**
     * Find the application definition with specified name in the list
     * of dependent applications in the import file
     * 
     * @param appName name of dependency definition being requested
     * 
     * @return the found imaging Application or null if not found
     */
    private Application findDependencyApp(String appName) {
        // Looks only in the file's dependent-applications section; the main application list is
        // not searched here.
        if ( theExportData.getDependentApplications() == null ) {
            return null;
        }
        for (Application dependencyApp : theExportData.getDependentApplications()) {
            if (dependencyApp.getName().equalsIgnoreCase(appName)) {
                return dependencyApp;
            }
        }
        return null;
    }

    /**
     * Check if the application with specified name exists as a system
     * application definition
     * 
     * @param appName name of the application being requested
     * 
     * @return true if found, false otherwise
     */
    private boolean systemAppExists(String appName) {
        // Case-insensitive, and limited to applications the current user can view.
        for (NameId sysApp : systemApplications) {
            if (sysApp.getName().equalsIgnoreCase(appName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get the name of the application with given ID. The applications to
     * import are searched before the dependent applications.
     * 
     * @param appId identifier of application whose name is being requested
     * 
     * @return String name of the application whose ID is passed, or null if 
     *         not found in either the applications to import or the dependent
     *         applications.
     */
    public String getApplicationNameFromId(long appId) {
        // Ids here are those recorded in the export file, not ids in this system. The main list is
        // searched before the dependent list, so an id present in both resolves to the main entry.
        List<Application> appsToImport = theExportData.getApplications();
        List<Application> dependentApps = theExportData.getDependentApplications();
        if (appsToImport != null) {
            for (Application app : appsToImport) {
                if (app.getId() == appId) {
                    return app.getName();
                }
            }
        }
        if (dependentApps != null) {
            for(Application app : dependentApps) {
                if (app.getId() == appId) {
                    return app.getName();
                }
            }
        }
       return null;
    }
    
    private ImportApplication selectedValidateApp = null;
    RichTable appSecurityTable;
    RichTable appDocSecurityTable;
    RichTable inputSecurityTable;
    RichTable searchSecurityTable;
    

    public void onValidateAppRowSelectionChange(SelectionEvent selectionEvent) {
        // An empty or unbound table clears the selection instead of keeping the previous row.
        if ((appsValidateTable != null) && (appsValidateTable.getRowCount() > 0)) {
            selectedValidateApp = (ImportApplication)appsValidateTable.getSelectedRowData();
        }
        else {
            selectedValidateApp = null;
        }
    }
    
    public ImportApplication getSelectedValidateApp() {
        return selectedValidateApp;
    }
    
    
    public String enterTrainStop(String stopId) {
        // The check depends on the stop being left. Leaving the file stop requires loaded data.
        // Leaving the selection stop for anything but the file stop requires a marked row. Moves
        // out of the validate and summary stops are not checked. Whatever stop results becomes the
        // current one, so a rejected move keeps the user where the check sent them.
        String nextStop = stopId;
        if (currentStopId.equals(TRAIN_STOP_FILE)) {
            nextStop = verifyHaveExportData(stopId);
        }
        else if (currentStopId.equals(TRAIN_STOP_SELECT)) {
            if (!stopId.equals(TRAIN_STOP_FILE)) {
                nextStop = validateImportSelection(stopId);
            }
        }
        else if (currentStopId.equals(TRAIN_STOP_VALIDATE) ||
                 currentStopId.equals(TRAIN_STOP_SUMMARY)) {
        }
        // Entering the validate stop always runs a fresh validation, so the rows show current
        // messages. For example, moving from selectImports to validateSelections with "Claims"
        // marked returns validateSelections and validates; with nothing marked it returns
        // selectImports and skips validation.
        if (nextStop.equals(TRAIN_STOP_VALIDATE)) {
            doValidation();
        }
        currentStopId = nextStop;
        return nextStop;
    }
    
    
    @Override
    public SecurityMember getCurrentUser() {
        // The row setters call this for the CURRENT_USER security option.
        return super.getCurrentUser();
    }
    
    /**
     * Do a user access permission search using the wildcard text provided.
     * @param searchText
     * @return list of users matching wildcard.
     */
    private List<SecurityMember> doUserSearch(String searchText) {
        // Private, yet callable from the nested row classes because they are members of this
        // class. A missing security service or an ImagingException yields an empty list; other
        // exceptions propagate. The search text is passed to the service as given.
        List<SecurityMember> users = new ArrayList<SecurityMember>();
        try {
            SecurityService securityService = getSecurityService();
            if ( securityService != null) {
                users = securityService.findUsers(searchText);
            }
        } 
        catch (ImagingException e) {
            ExceptionHandler.logAndIgnoreException(e);
        }
        return users;
    }
    
    /**
     * Do a group access permission search using the wildcard text provided.
     * @param searchText
     * @return list of groups matching wildcard.
     */
    public List<SecurityMember> doGroupSearch(String searchText) {
        // Same contract as doUserSearch, but finding groups.
        List<SecurityMember> groups = new ArrayList<SecurityMember>();
        try {
            SecurityService securityService = getSecurityService();
            if ( securityService == null) {
                return groups;
            }
            groups = securityService.findGroups(searchText);
            return groups;
        }
        catch(ImagingException e) {
            ExceptionHandler.logAndIgnoreException(e);
            return groups;
        }
    }
    
    /**
     * Search for roles with wildcard as specified by validate text
     * @param searchText
     * @return list of roles matching wildcard.
     */
    public List<SecurityMember> doRoleSearch(String searchText) {
        // Same contract as doUserSearch, but finding roles.
        List<SecurityMember> roles = new ArrayList<SecurityMember>();
        try {
            SecurityService securityService = getSecurityService();
            if ( securityService == null) {
                return roles;
            }
            roles = securityService.findRoles(searchText);
            return roles;
        } 
        catch (ImagingException e) {
            ExceptionHandler.logAndIgnoreException(e);
            return roles;
        }
    }
    
    public void setAppSecurityTable(RichTable newTable) {
        // The submitSecurity methods read the selected member from these bound tables.
        appSecurityTable = newTable;
    }
    
    public RichTable getAppSecurityTable() {
        return appSecurityTable;
    }
    
    public void setAppDocSecurityTable(RichTable newTable) {
        appDocSecurityTable = newTable;
    }
    
    public RichTable getAppDocSecurityTable() {
        return appDocSecurityTable;
    }
    
    public void setInputSecurityTable(RichTable newTable) {
        inputSecurityTable = newTable;
    }
    
    public RichTable getInputSecurityTable() {
        return inputSecurityTable;
    }
    
    public void setSearchSecurityTable(RichTable newTable) {
        searchSecurityTable = newTable;
    }
    
    public RichTable getSearchSecurityTable() {
        return searchSecurityTable;
    }
    
    // user search combo options
    String searchOptionUser = "";
    /**
     * Labels for the member search type combo, filled from resources by the constructor.
     */
    String searchOptionGroup = "";
    String searchOptionRole = "";
    // select item labels  to use within combos.
    SelectItem optionItemUseDefined;
    /**
     * The same SelectItem instances appear in every row's option lists, and they are built once by
     * the constructor.
     */
    SelectItem optionItemCurrentUser;
    SelectItem optionItemValidOnly;
    SelectItem optionItemChooseNew;
    SelectItem optionItemUseExisting;
    SelectItem optionItemClear;
    SelectItem optionItemDefaultILM;
    SelectItem optionItemSelectOne;
    /**
     * Members picked in any row are added here and offered to every row. The lists only grow, and
     * addSecurityMemberToOptions keeps them free of duplicates within each type.
     */
    List<SelectItem> userSelectItems = new ArrayList<SelectItem>();
    List<SelectItem> groupSelectItems = new ArrayList<SelectItem>();
    List<SelectItem> roleSelectItems = new ArrayList<SelectItem>();
    List<SelectItem> bpelSelectItems = new ArrayList<SelectItem>();
    /**
     * Keyed by repository name and filled by getRepositoryChoices. getLifecycleOptions finds a
     * row's volumes here using the name of the row's current repository.
     */
    Map<String, RepositoryVolumes> repositoryVolumes = new HashMap<String, RepositoryVolumes>();
    /**
     * Filled with each repository's default volume, when it has one, while repository choices are
     * built. setLifecycleOption reads it for DEFAULT_ILM_VOLUME.
     */
    Map<String,Volume> repositoryDefaultVolumes = new HashMap<String,Volume>();
    ResourceStrings resStrings;
    
    SelectItem addSecurityMemberToOptions(SecurityMember itemToAdd) {
        // A member already offered under its type is returned instead of being added again,
        // matched by case-insensitive label. Picking group "Admins" twice therefore returns the
        // first item, and a user and a group with the same name each get their own item. A member
        // of any other type returns null, which callers treat as nothing to select.
        if (itemToAdd.getType() == SecurityMember.Type.USER) {
            for (SelectItem checkItem : userSelectItems) {
                if (checkItem.getLabel().equalsIgnoreCase(itemToAdd.getName())) {
                    return checkItem;
                }
            }
            ImportOptionValue userValue = 
                new ImportOptionValue(ImportOption.SECURITY_USER, itemToAdd);
            SelectItem addUser = new SelectItem(userValue, itemToAdd.getName());
            userSelectItems.add(addUser);
            return addUser;
        }
        else if (itemToAdd.getType() == SecurityMember.Type.GROUP) {
            for (SelectItem checkItem : groupSelectItems) {
                if (checkItem.getLabel().equalsIgnoreCase(itemToAdd.getName())) {
                    return checkItem;
                }
            }
            ImportOptionValue groupValue = 
                new ImportOptionValue(ImportOption.SECURITY_GROUP, itemToAdd);
            SelectItem addGroup = new SelectItem(groupValue, itemToAdd.getName());
            groupSelectItems.add(addGroup);
            return addGroup;
            
        }
        else if (itemToAdd.getType() == SecurityMember.Type.ROLE) {
            for (SelectItem checkItem : roleSelectItems) {
                if (checkItem.getLabel().equalsIgnoreCase(itemToAdd.getName())) {
                    return checkItem;
                }
            }
            ImportOptionValue roleValue = 
                new ImportOptionValue(ImportOption.SECURITY_ROLE, itemToAdd);
            SelectItem addRole = new SelectItem(roleValue, itemToAdd.getName());
            roleSelectItems.add(addRole);
            return addRole;

        }
        return null;
    }
    
    /**
     * Value object behind every option combo: a kind plus an optional payload. equals is not
     * overridden, so two values match only when they are the same instance. The shared constants
     * and the reused member items provide that, letting a row's stored option match the item shown
     * in its combo.
     */
    public static class ImportOptionValue {
        private SecurityMember securityMember;
        private ImportOption option;
        private NameId nameId;
        private Volume volume;
        
        public ImportOptionValue(ImportOption option) {
            this.option = option;
            this.securityMember = null;
        }
        
        public ImportOptionValue(ImportOption option, SecurityMember value) {
            this.option = option;
            this.securityMember = value;
        }
        
        /**
         * The NameId comes first, which keeps this signature apart from the (ImportOption,
         * SecurityMember) constructor. Only BPEL_CONNECTION values are built with it.
         */
        public ImportOptionValue(NameId identifier, ImportOption optionValue) {
            this.option = optionValue;
            this.nameId = identifier;
        }
        
        public ImportOptionValue(Volume volume) {
            // A volume value is always of kind ILM_VOLUME, which getVolume checks.
            this.option = ImportOption.ILM_VOLUME;
            this.volume = volume;
        }
        
        public ImportOption getType() {
            return option;
        }
        
        public SecurityMember getValue() {
            // The member is returned only for the three SECURITY_* kinds, so a setter reading it
            // for another kind gets null.
            if ( (option != ImportOption.SECURITY_GROUP) &&
                 (option != ImportOption.SECURITY_USER) &&
                 (option != ImportOption.SECURITY_ROLE) ) {
                return null;
            }
            return securityMember;
        }

        public NameId getBpelConnection() {
            if (option == ImportOption.BPEL_CONNECTION) {
                return nameId;
            }
            return null;
        }
        
        public Volume getVolume() {
            if (option == ImportOption.ILM_VOLUME) {
                return volume;
            }
            return null;
        }
        
        /**
         * Shared singletons: every row that has not changed an option holds these same instances.
         */
        static ImportOptionValue USE_MINE = 
            new ImportOptionValue(ImportOption.USE_MINE);
        static ImportOptionValue CURRENT_USER = 
            new ImportOptionValue(ImportOption.CURRENT_USER);
        static ImportOptionValue ACCEPT_VALID =
            new ImportOptionValue(ImportOption.ACCEPT_VALID);
        static ImportOptionValue CHOOSE =
            new ImportOptionValue(ImportOption.CHOOSE);
        static ImportOptionValue USE_EXISTING =
            new ImportOptionValue(ImportOption.USE_EXISTING);
        static ImportOptionValue CLEAR =
            new ImportOptionValue(ImportOption.CLEAR);
        static ImportOptionValue SELECT_ONE =
            new ImportOptionValue(ImportOption.SELECT_ONE);
        static ImportOptionValue DEFAULT_ILM_VOLUME =
            new ImportOptionValue(ImportOption.DEFAULT_ILM_VOLUME);
        static ImportOptionValue REPO_DOC_NONE =
            new ImportOptionValue(ImportOption.REPO_UPLOAD_NONE);
        static ImportOptionValue REPO_DOC_FAST =
            new ImportOptionValue(ImportOption.REPO_UPLOAD_FAST);
        static ImportOptionValue REPO_DOC_FULL_TEXT =
            new ImportOptionValue(ImportOption.REPO_UPLOAD_FULL_TEXT);
    }
    
    public void updateSecurityOptions() {
        // Called after a picked member has been added to the shared lists. Each marked row
        // rebuilds its lists so the new member shows in every combo. The marked lists are used as
        // the last getMarked* call left them, and rows outside them keep their cached lists.
        for (ImportApplication app : markedImportApplications) {
            app.buildSecurityOptions();
            app.buildDocSecurityOptions();
        }
        for (ImportInput input : markedImportInputs) {
            input.buildSecurityOptions();
        }
        for (ImportSearch search : markedImportSearches) {
            search.buildSecurityOptions();
        }
    }
    
    /**
     * Volume choices for one repository. The list is built once, when getRepositoryChoices creates
     * the object.
     */
    public static class RepositoryVolumes {
        private ImportDefinitions parent = null;
        private Connection theRepository = null;
        private List<SelectItem> volumeSelectItems = new ArrayList<SelectItem>();
        
        public RepositoryVolumes(Connection repository, ImportDefinitions owner) {
            parent = owner;
            theRepository = repository;
            volumeSelectItems.clear();
            try {
                // A null repository leaves an empty volume list, as does running without the
                // in-process services factory or a failed listing.
                if (theRepository == null) {
                    return;
                }
                ServicesFactory servicesFactory = parent.getServicesFactory();
                        
                // only available when running with the in-process services factory
                if ((servicesFactory != null) && 
                    (servicesFactory instanceof InProcessServicesFactory)) {

                    InProcessServicesFactory serviceFactoryImpl = 
                                                   (InProcessServicesFactory)servicesFactory;
                    LifecycleService lifecycleService = 
                              serviceFactoryImpl.getLifecycleService();

                    List<Volume> volumes = 
                              lifecycleService.listVolumes(theRepository.toNameId());
                    for (Volume volume : volumes) {
                        String volumeName = volume.getName();
                        // Each volume becomes an ILM_VOLUME value, which setLifecycleOption turns
                        // into a single-volume policy.
                        ImportOptionValue volumeValue = new ImportOptionValue(volume);
                        volumeSelectItems.add(new SelectItem(volumeValue, volumeName));
                    }
                }
            }
            catch (Exception ex) {
                ExceptionHandler.logAndIgnoreException(ex);
            }
        }
        
        public List<SelectItem> getVolumeSelectItems() {
            return volumeSelectItems;
        }
    }
    
    /**
     * State shared by the three row kinds: the import mark with its callback to the bean, the
     * definition type, created and updated flags set after import, the security option with its
     * member search, and the last validation message.
     */
    public static abstract class AbstractImport {
        
        protected boolean markedForImport = false;
        protected ImportDefinitions parent = null;
        private DefinitionType theDefType = DefinitionType.NEW;
        private boolean systemCreated = false;
        private boolean systemUpdated = false;
        /**
         * Rows start by keeping the security in the file; update rows switch to USE_EXISTING in
         * their constructors.
         */
        protected ImportOptionValue securityOpt = ImportOptionValue.USE_MINE;
        protected String searchText;
        /**
         * Groups are searched until the user picks another type, and getEditDocSecurity may also
         * change it.
         */
        SecuritySearchOption securitySearchOption = SecuritySearchOption.GROUP;
        List<SecurityMember> securityMembers;
        /**
         * Built on first access and rebuilt only through updateSecurityOptions.
         */
        List<SelectItem> securityOptions = null;
        /**
         * Empty means no errors, or not yet validated. getStatus reports SUCCESS in that case.
         */
        private String validationMessage = "";


        public AbstractImport(ImportDefinitions parent, DefinitionType theDefType) {
            this.parent = parent;
            this.theDefType = theDefType;
        }

        public boolean getMarkedForImport() {
            return markedForImport;
        }
        
        public void setMarkedForImport(boolean value) {
            // The flag is updated before the callback, so the bean's dependency logic already sees
            // the row's new state.
            markedForImport = value;
            notifyParent();
        }

        public String getDefType() {
            // Returns the enum name, for example "UPDATE".
            return theDefType.toString();
        }

        protected boolean isUpdateDef() {
            return (theDefType == DefinitionType.UPDATE);
        }

        protected boolean isDependencyDef() {
            return (theDefType == DefinitionType.DEPENDENCY);
        }


        public boolean getCreated() {
            return systemCreated;
        }
        
        public void setCreated(boolean value) {
            systemCreated = value;
        }
        
        public boolean getUpdated() {
            return systemUpdated;
        }
        
        public void setUpdated(boolean value) {
            systemUpdated = value;
        }
        
        protected void storeOriginalSection(String name, KeyChoice keyType, 
                Object original){
            // Only the first value seen for a name and section is kept. For example, a row that
            // switches security to CURRENT_USER and then back to USE_MINE stores the file's list
            // on the first call, so the second call restores that list rather than the
            // current-user entry.
            Object mapValue = parent.getOriginalFromMappings(keyType, name);
            if (mapValue == null) {
                parent.addOriginalToMappings(keyType, name, original);
            }
        }
        
        protected Object retrieveOriginalSection(String name,
                                                 KeyChoice keyType) {
            return parent.getOriginalFromMappings(keyType,name);
        }
        
        public boolean getEditSecurity() {
            // Only the CHOOSE option opens the member editor.
            if ( securityOpt.getType() == ImportOption.CHOOSE ) {
                return true;
            }
            return false;
        }
        
        public ImportOptionValue getSecurityOption() {
            return securityOpt;
        }
        
        
        /**
         * The typed text is kept for doSecurityMemberSearch. It stays null until the user types,
         * and is passed on as given.
         */
        public void searchTextChanged(ValueChangeEvent valueChangeEvent) {
            // Collect the new text of the search field.
            searchText = (String)valueChangeEvent.getNewValue();
        }
        
        public SecuritySearchOption getSecuritySearchOption() {
            return securitySearchOption;
        }
        
        
        public void setSecuritySearchOption(SecuritySearchOption searchOption) {
            this.securitySearchOption = searchOption;
        }
        
        public abstract void setSecurityOption(ImportOptionValue option) throws Exception;
        
        public abstract void submitSecurity() throws Exception;

        protected void submitSecurity(RichTable securityTable)
                                               throws ImagingException, Exception {
            // The selected member becomes a shared option item, every marked row's lists are
            // rebuilt so the item appears, and the item's value is then applied to this row
            // through the row's setter. An empty table, no selection, or an unsupported member
            // type does nothing.
            if ((securityTable != null) && (securityTable.getRowCount() > 0)) {
                SecurityMember securityItem = 
                    (SecurityMember)securityTable.getSelectedRowData();
                if (securityItem != null) {
                    SelectItem itemToSelect = parent.addSecurityMemberToOptions(securityItem);
                    if (itemToSelect != null) {
                        parent.updateSecurityOptions();
                        setSecurityOption((ImportOptionValue)itemToSelect.getValue());
                    }
                }
            }
           
        }

        protected abstract void notifyParent();
        
        public List<SecurityMember> getSecurityMembers() {
            return securityMembers;
        }
        
        /**
         * Process the search for security members, searching based on the 
         * combo box selection.
         * @param actionEvent
         */
        public void doSecurityMemberSearch(ActionEvent actionEvent) {
            // Results are kept for the member table. A null search option leaves the previous
            // results in place.
            if (securitySearchOption == null) {
                return;
            }
            if (securitySearchOption.equals(SecuritySearchOption.GROUP)) {
                securityMembers = parent.doGroupSearch(searchText);
            }
            else if (securitySearchOption.equals(SecuritySearchOption.USER)) {
                securityMembers = parent.doUserSearch(searchText);
            }
            else if (securitySearchOption.equals(SecuritySearchOption.ROLE)) {
                securityMembers = parent.doRoleSearch(searchText);
            }
        }
        
        public List<SelectItem> getSecurityOptions() {
            // Lists are built lazily and then cached, so a member added later appears here only
            // after updateSecurityOptions rebuilds them.
            if (securityOptions == null) {
                buildSecurityOptions();
            }
            return securityOptions;
        }
        
        void buildSecurityOptions() {
            // Picked users, groups and roles come first, then the fixed choices. USE_EXISTING is
            // offered only for update rows, since only they have an existing definition to keep.
            securityOptions = new ArrayList<SelectItem>();
            if (!parent.userSelectItems.isEmpty()) {
                for (SelectItem userItem : parent.userSelectItems) {
                    securityOptions.add(userItem);
                }
            }
            if (!parent.groupSelectItems.isEmpty()) {
                for (SelectItem groupItem : parent.groupSelectItems) {
                    securityOptions.add(groupItem);
                }
            }
            if (!parent.roleSelectItems.isEmpty()) {
                for (SelectItem roleItem : parent.roleSelectItems) {
                    securityOptions.add(roleItem);
                }
            }
            securityOptions.add(parent.optionItemUseDefined);
            securityOptions.add(parent.optionItemCurrentUser);
            securityOptions.add(parent.optionItemValidOnly);
            securityOptions.add(parent.optionItemChooseNew);
            if (theDefType == DefinitionType.UPDATE) {
                securityOptions.add(parent.optionItemUseExisting);
            }
        }
        
        public void setValidationErrors(List<ValidationError> errors) {
            // Every message is followed by the platform line separator. For example, errors "A"
            // and "B" give "A", separator, "B", separator. A null or empty list leaves the message
            // empty.
            validationMessage = "";
            if (errors == null) { return; }
            StringBuffer message = new StringBuffer();
            for (ValidationError error : errors) {
                message.append(error.getMessage());
                message.append(parent.newLine);
            }
            validationMessage = message.toString();
        }
        
        public String getValidationMessage() {
            return validationMessage;
        }
        
        /**
         * Status is either SUCCESS or FAILURE.
         * 
         * @return String indicating status
         */
        public String getStatus() {
            // A null or empty message counts as SUCCESS.
            if ( (validationMessage == null) || (validationMessage.length() == 0) ) {
                return "SUCCESS";
            }
            return "FAILURE";
        }
        
        /**
         * Generate choices for security member search types.
         * @return list of options: user, group, role.
         */
        public ArrayList<SelectItem> getSecuritySearchChoices() {
            // A new list is built on each call, with the labels the bean read from resources.
            ArrayList<SelectItem> selectItems = new ArrayList<SelectItem>();
            selectItems.add(new SelectItem(SecuritySearchOption.USER,
                                           parent.searchOptionUser));
            selectItems.add(new SelectItem(SecuritySearchOption.GROUP,
                                            parent.searchOptionGroup));
            selectItems.add(new SelectItem(SecuritySearchOption.ROLE,
                                           parent.searchOptionRole));
            return selectItems;
        }
 
    }
    
    public static class ImportApplication extends AbstractImport {
        
        private Application theApplication;
        /**
         * Starts true. An update row sets it false and then copies the existing application's
         * grant-access setting. It decides whether document security offers anything besides
         * USE_EXISTING.
         */
        private boolean hasGrantAccess = true;
        private Connection theRepository = null;
        private ImportOptionValue ilmOpt = ImportOptionValue.USE_MINE;
        private List<SelectItem> ilmSelectItems = new ArrayList<SelectItem>();
        private ImportOptionValue bpelOpt = ImportOptionValue.USE_MINE;
        private List<SelectItem> availBpelOptions = new ArrayList<SelectItem>();
        // Document Upload Options - none, fast check-in, full text
        private ImportOptionValue docUploadOpt = ImportOptionValue.USE_MINE;
        private List<SelectItem> availDocUploadOptions = new ArrayList<SelectItem>();
        /**
         * Holds the detail from the most recent repository lookup, and is kept when a later lookup
         * fails.
         */
        private RepositoryDetail repositoryDetail;

        List<SecurityMember> docSecurityMembers;
        private ImportOptionValue docSecurityOpt = ImportOptionValue.USE_MINE;
        List<SelectItem> docSecurityOptions = null;
        
        // Security lists
        private List<Definition.Security> applicationSecurity = 
                new ArrayList<Definition.Security>();
        /**
         * applicationSecurity and documentSecurity are the row's own lists for CHOOSE. They are
         * cleared and attached to the definition by reference each time CHOOSE is picked.
         */
        private List<Application.DocumentSecurity> documentSecurity = 
                new ArrayList<Application.DocumentSecurity>();

        public ImportApplication(Application application, DefinitionType defType, ImportDefinitions parent, Connection repository) {
            // The chosen repository is written into the definition's properties as a NameId, so
            // the import uses it. A dependency row is marked directly, without the callback. The
            // workflow and document upload choices are computed before the update branch applies
            // USE_EXISTING to every section.
            super(parent, defType);
            this.theApplication = application;
            this.theRepository = repository;
            if (theRepository != null) {
                this.theApplication.getProperties().setRepository(
                        new NameId(theRepository.getId(), theRepository.getName()));
            }
            if (isDependencyDef()) {
                markedForImport = true;
            }
            determineBpelOptionDefault();
            determineDocUploadOptionDefault();
            if (isUpdateDef()) {
                try {
                    // Set false before the lookup, so if the lookup throws, the row offers
                    // document security USE_EXISTING only.
                    this.hasGrantAccess = false;
                    // Each setter stores the file's section in the dictionary before replacing it,
                    // so switching an update row back to USE_MINE later restores the file's
                    // values.
                    this.setSecurityOption(ImportOptionValue.USE_EXISTING);
                    this.setDocSecurityOption(ImportOptionValue.USE_EXISTING);
                    this.setBpelOption(ImportOptionValue.USE_EXISTING);
                    this.setLifecycleOption(ImportOptionValue.USE_EXISTING);
                    this.setDocUploadOption(ImportOptionValue.USE_EXISTING);
                    determineGrantAccess();
                }
                catch (Exception ex) {
                    ExceptionHandler.logAndIgnoreException(ex);
                }
            }
        }
        
        /**
         * Read the grant access setting of the existing application's
         * document permissions.
         * @throws Exception 
         */
        private void determineGrantAccess() throws Exception {
            // The lookup uses id 0 with the application's name. An existing application without
            // document permissions leaves grant access false.
            NameId idToGet = new NameId(0l, theApplication.getName());
            Application.SectionSet sections = 
                    Application.SectionSet.of(new Application.SectionFlag[] {
                            Application.SectionFlag.DOCUMENTPERMISSIONS});
            Application existingApp = parent.getApplicationService().getApplication(idToGet, sections);
            if ((existingApp.getDocumentPermissions() != null)) {
                this.hasGrantAccess = existingApp.getDocumentPermissions().getGrantAccess();
            }
        }
        
        private void determineBpelOptionDefault() {
            // clear out a workflow config whose connection has no name
            this.cleanUpBpelConfig();
            boolean existingHasConfig = false;
            // The list is rebuilt from scratch. Update rows get USE_EXISTING first, every row gets
            // USE_MINE, and CLEAR plus the shared connection choices are added only when the
            // file's application has a workflow config.
            this.availBpelOptions.clear();
            if (isUpdateDef()) {
                this.availBpelOptions.add(parent.optionItemUseExisting);
                NameId idToGet = new NameId(0l, theApplication.getName());
                Application.SectionSet sections = 
                        Application.SectionSet.of(new Application.SectionFlag[] {
                                Application.SectionFlag.WORKFLOWCONFIG});
                try {
                    Application existingApp = parent.getApplicationService().getApplication(idToGet, sections);
                    if (existingApp.getWorkflowConfig() != null) {
                        existingHasConfig = true;
                    }
                }
                catch(Exception ex) {
                    ExceptionHandler.logAndIgnoreException(ex);
                }
            }
            this.availBpelOptions.add(parent.optionItemUseDefined);
            if ((theApplication.getWorkflowConfig() != null)) {
                this.availBpelOptions.add(parent.optionItemClear);
                for (SelectItem bpelItem : parent.bpelSelectItems) {
                    this.availBpelOptions.add(bpelItem);
                }
            }
        }
        
        private void cleanUpBpelConfig() {
            // A config whose connection name is null or blank is removed from the definition, so
            // for a new application getShowBpelOptions then returns false.
            Application.WorkflowConfig config = theApplication.getWorkflowConfig();
            if ( config != null ) {
                String connectionName = config.getConnection().getName();
                if ((connectionName == null) || 
                    (connectionName.trim().length() == 0) ) {
                    theApplication.setWorkflowConfig(null);
                }
            }
        }
        
        public Application getDefinition() {
            return theApplication;
        }
        
        public String getName() {
            return theApplication.getName();
        }
        
        public Connection getRepository() {
            return theRepository;
        }
        
        public void setRepository(Connection repository) {
            // The new repository is written into the definition's properties, as in the
            // constructor.
            this.theRepository = repository;
            if (theRepository != null) {
                this.theApplication.getProperties().setRepository(
                        new NameId(theRepository.getId(), theRepository.getName()));
            }
            determineILMOptions();
        }
        
        private void determineILMOptions() {
            ilmSelectItems.clear();
        }
        
        public boolean getDisableRepositorySelection() {
            // Update rows keep the repository of the existing application, so the choice is locked
            // for them.
            return isUpdateDef();
        }

        @Override
        protected void notifyParent() {
            // Marking an application triggers nothing; unmarking may unmark inputs and searches
            // that depend on it.
            if (markedForImport) {
                parent.applicationSelected(this);
            }
            else {
                parent.applicationDeselected(this);
            }
        }
        
        public List<SelectItem> getDocSecurityOptions() {
            if (docSecurityOptions == null) {
                buildDocSecurityOptions();
            }
            return docSecurityOptions;
        }
        
        void buildDocSecurityOptions() {
            // Only groups and roles are offered for document security, with no users and no
            // current-user choice. Without grant access, the row gets USE_EXISTING alone when it
            // is an update. For example, an update whose existing application does not grant
            // access shows only that one choice.
            docSecurityOptions = new ArrayList<SelectItem>();
            if (this.hasGrantAccess) {
                if (!parent.groupSelectItems.isEmpty()) {
                    for (SelectItem groupItem : parent.groupSelectItems) {
                        docSecurityOptions.add(groupItem);
                    }
                }
                if (!parent.roleSelectItems.isEmpty()) {
                    for (SelectItem roleItem : parent.roleSelectItems) {
                        docSecurityOptions.add(roleItem);
                    }
                }
                docSecurityOptions.add(parent.optionItemUseDefined);
                docSecurityOptions.add(parent.optionItemValidOnly);
                docSecurityOptions.add(parent.optionItemChooseNew);
            }
            if (isUpdateDef()) {
                docSecurityOptions.add(parent.optionItemUseExisting);
            }
        }
        
        /*
         * ILM options are Use Defined, Use Existing, Default Volume and
         * available Volumes
         */
        public List<SelectItem> getLifecycleOptions() {
            // Rebuilt on every call. It lists USE_MINE, USE_EXISTING for updates, the
            // default-volume choice, and then the volumes of the row's current repository, found
            // by repository name in the bean's map.
            List<SelectItem> ilmOptions = new ArrayList<SelectItem>();
            ilmOptions.add(parent.optionItemUseDefined);
            if (isUpdateDef()) {
                ilmOptions.add(parent.optionItemUseExisting);
            }
            ilmOptions.add(parent.optionItemDefaultILM);
            if (theRepository != null) {
                String repoName = theRepository.getName();
                RepositoryVolumes repoVolumes = parent.repositoryVolumes.get(repoName);
                if (repoVolumes != null) {
                    for (SelectItem volumeSelect : repoVolumes.getVolumeSelectItems()) {
                        ilmOptions.add(volumeSelect);
                    }
                }
            }
            return ilmOptions;
        }
        
        public boolean getShowBpelOptions() {
            // Update rows always show the workflow choices; new rows show them only if the file's
            // config names a connection.
            if (isUpdateDef()) {
                return true;
            }
            String connectionName = this.getConnectionName();
            if ( (connectionName != null) && (connectionName.length() > 0) ) {
                return true;
            }
            return false;
        }
        
        public List<SelectItem> getBpelOptions() {
            return availBpelOptions;
        }
        
        private String getConnectionName() {
            if (theApplication.getWorkflowConfig() != null) {
                return theApplication.getWorkflowConfig().getConnection().getName();
            }
            return null;
        }
        
        @Override
        public void setSecurityOption(ImportOptionValue option)
                throws ImagingException, Exception {
            // A null option is ignored and leaves the current choice in place.
            if (option == null) { return; }
            this.securityOpt = option;
            // The original security section is lost as soon as it is set into
            // the application object. Keep a copy of it in the dictionary
            // until this application changes thru either update of use-defined
            // security option.
            this.storeOriginalSection(theApplication.getName(),
                    KeyChoice.APP_SECURITY, theApplication.getSecurity());
            // if use defined then restore to original import value from MAP!
            List<Definition.Security> appSecurity = new ArrayList<Definition.Security>();
            // Each case builds the security list to write back. USE_EXISTING writes null.
            // ACCEPT_VALID keeps the file's entries whose name finds at least one group, user or
            // role: for example, from "Admins" and "bob", where only "Admins" is found, it keeps
            // "Admins". Options with no case here, such as CLEAR, write an empty list.
            switch (securityOpt.getType()) {
            case USE_MINE:
                appSecurity = (List<Definition.Security>)
                        this.retrieveOriginalSection(theApplication.getName(),
                                                 KeyChoice.APP_SECURITY);
                break;
            case CURRENT_USER:
                SecurityMember currentUser = parent.getCurrentUser();
                Definition.Security userSecurity =
                    new Definition.Security(currentUser, true);
                appSecurity.add(userSecurity);
                break;
            case USE_EXISTING:
                appSecurity = null;
                break;
            case ACCEPT_VALID:
                List<Definition.Security> originalSecurity = 
                           (List<Definition.Security>)
                                this.retrieveOriginalSection(theApplication.getName(), 
                                                         KeyChoice.APP_SECURITY);
                for (Definition.Security secItem : originalSecurity) {
                    List<SecurityMember> groupMembers = 
                        parent.getSecurityService().findGroups(secItem.getName());
                    List<SecurityMember> userMembers = 
                        parent.getSecurityService().findUsers(secItem.getName());
                    List<SecurityMember> roleMembers =
                        parent.getSecurityService().findRoles(secItem.getName());
                    if (((groupMembers != null) && (groupMembers.size() > 0)) ||
                        ((userMembers != null) && (userMembers.size() > 0)) ||
                        ((roleMembers != null) && (roleMembers.size() > 0))) {
                        appSecurity.add(secItem);
                    }
                }
                break;
            case SECURITY_USER:
            case SECURITY_GROUP:
            case SECURITY_ROLE:
                SecurityMember theSelection = securityOpt.getValue();
                Definition.Security securityItem = 
                    new Definition.Security(theSelection, true);
                appSecurity.add(securityItem);
                break;
            case CHOOSE:
                this.applicationSecurity.clear();
                appSecurity = this.applicationSecurity;
                break;
            }
            theApplication.setSecurity(appSecurity);
        }
        
        public ImportOptionValue getDocSecurityOption() {
            return this.docSecurityOpt;
        }
        
        public void setDocSecurityOption(ImportOptionValue option)
                throws ImagingException, Exception {
            if (option == null) { return; }
            // Works like setSecurityOption, but for document security. SECURITY_GROUP and
            // SECURITY_ROLE are the member kinds turned into an entry, and any other option
            // without a case leaves an empty list.
            this.docSecurityOpt = option;
            // The original security section is lost as soon as it is set into
            // the application object. Keep a copy of it in the dictionary
            // until this application changes thru either update of use-defined
            // security option.
            this.storeOriginalSection(theApplication.getName(),
                    KeyChoice.DOC_SECURITY, theApplication.getDocumentSecurity());
            // if use defined then restore to original import value from MAP!
            List<Application.DocumentSecurity> docSecurity = new ArrayList<Application.DocumentSecurity>();
            switch (this.docSecurityOpt.getType()) {
            case USE_MINE:
                docSecurity = (List<Application.DocumentSecurity>)
                        this.retrieveOriginalSection(theApplication.getName(),
                                                     KeyChoice.DOC_SECURITY);
                break;
            case USE_EXISTING:
                docSecurity = null;
                break;
            case ACCEPT_VALID:
                List<Application.DocumentSecurity> originalSecurity = 
                           (List<Application.DocumentSecurity>)
                                this.retrieveOriginalSection(theApplication.getName(), 
                                                         KeyChoice.DOC_SECURITY);
                for (Application.DocumentSecurity secItem : originalSecurity) {
                    List<SecurityMember> groupMembers = 
                        parent.getSecurityService().findGroups(secItem.getName());
                    List<SecurityMember> userMembers = 
                        parent.getSecurityService().findUsers(secItem.getName());
                    List<SecurityMember> roleMembers =
                        parent.getSecurityService().findRoles(secItem.getName());
                    if (((groupMembers != null) && (groupMembers.size() > 0)) ||
                        ((userMembers != null) && (userMembers.size() > 0)) ||
                        ((roleMembers != null) && (roleMembers.size() > 0))) {
                        docSecurity.add(secItem);
                    }
                }
                break;
            case SECURITY_GROUP:
            case SECURITY_ROLE:
                SecurityMember theSelection = docSecurityOpt.getValue();
                Application.DocumentSecurity securityItem = 
                    new Application.DocumentSecurity(theSelection, true);
                docSecurity.add(securityItem);
                break;
            case CHOOSE:
                this.documentSecurity.clear();
                docSecurity = this.documentSecurity;
                break;
            }
            theApplication.setDocumentSecurity(docSecurity);
        }
        
        public ImportOptionValue getLifecycleOption() {
            return this.ilmOpt;
        }
        
        public void setLifecycleOption(ImportOptionValue option)
                throws ImagingException, Exception {
            if (option == null) { return; }
            // USE_MINE restores the file's policy. USE_EXISTING copies the policy of the existing
            // application with the same name. The volume choices build a single-volume policy. Any
            // other option writes a null policy.
            this.ilmOpt = option;
            // The original ILM section is lost as soon as it is set into
            // the application object. Keep a copy of it in the dictionary
            // until this application changes thru either update of use-defined
            // ILM option.
            this.storeOriginalSection(theApplication.getName(),
                    KeyChoice.ILM, theApplication.getLifecyclePolicy());
            // if use defined then restore to original import value from MAP!
            Application.LifecyclePolicy lifecyclePolicy = null;
            switch (this.ilmOpt.getType()) {
            case USE_MINE:
                lifecyclePolicy = (Application.LifecyclePolicy)
                        this.retrieveOriginalSection(theApplication.getName(),
                                                     KeyChoice.ILM);
                break;
            case USE_EXISTING:
                // get the existing application's lifecycle policy section.
                Application existingApp =
                    parent.getApplicationService().getApplication(new NameId(theApplication.getName()), 
                        Application.SectionSet.of(new Application.SectionFlag[] { Application.SectionFlag.LIFECYCLEPOLICY}));
                if (existingApp != null) {
                    lifecyclePolicy = existingApp.getLifecyclePolicy();
                }
                break;
            case DEFAULT_ILM_VOLUME:
                // Uses the default volume found for the row's current repository when repository
                // choices were built.
                Volume selectedVolume = 
                        parent.repositoryDefaultVolumes.get(theRepository.getName());
                if (selectedVolume != null) {
                    lifecyclePolicy = createLifecyclePolicy(selectedVolume);
                }
                break;
            case ILM_VOLUME:
                selectedVolume = option.getVolume();
                lifecyclePolicy = createLifecyclePolicy(selectedVolume);
                break;
            }
            theApplication.setLifecyclePolicy(lifecyclePolicy);
        }
        
        private Application.LifecyclePolicy createLifecyclePolicy(Volume volume) {
            // One volume serves every role. For example, volume "vol1" gives one storage stage
            // "vol1", retention "vol1" and supporting content "vol1".
            Application.StorageStage policyStage =
                new Application.StorageStage(volume.getName());
            List<Application.StorageStage> policyStages = 
                new ArrayList<Application.StorageStage>();
            Application.LifecyclePolicy policy = 
                new Application.LifecyclePolicy();
            policyStages.add(policyStage);
            policy.setStoragePolicy(policyStages);
            policy.setRetentionPolicy(volume.getName());
            policy.setSupportingContentVolume(volume.getName());
            return policy;
        }

        public ImportOptionValue getBpelOption() {
            return bpelOpt;
        }
        
        public void setBpelOption(ImportOptionValue option)
                 throws ImagingException, Exception {
            if (option == null) { return; }
            // USE_MINE restores the file's workflow config. USE_EXISTING keeps that config but
            // takes the connection of the existing application when it has one. BPEL_CONNECTION
            // puts the chosen connection into the file's config. CLEAR removes the config.
            this.bpelOpt = option;
            // The original BPEL section is lost as soon as it is set into
            // the application object. Keep a copy of it in the dictionary
            // until this application changes thru either update of use-defined
            // BPEL option.
            this.storeOriginalSection(theApplication.getName(),
                    KeyChoice.BPEL, theApplication.getWorkflowConfig());
            // if use defined then restore to original import value from MAP!
            Application.WorkflowConfig bpelConfig = null;
            switch (this.bpelOpt.getType()) {
            case USE_MINE:
                bpelConfig = (Application.WorkflowConfig)
                        this.retrieveOriginalSection(theApplication.getName(),
                                                     KeyChoice.BPEL);
                break;
            case USE_EXISTING:
                bpelConfig = (Application.WorkflowConfig)
                        this.retrieveOriginalSection(theApplication.getName(),  
                                                     KeyChoice.BPEL);
                // get the existing application's workflow config section to get
                // its workflow connection (if it has one).
                Application existingApp =
                    parent.getApplicationService().getApplication(new NameId(theApplication.getName()), 
                        Application.SectionSet.of(new Application.SectionFlag[] { Application.SectionFlag.WORKFLOWCONFIG}));
                if ((existingApp != null)) {
                    Application.WorkflowConfig existingConfig = existingApp.getWorkflowConfig();
                    if ((existingConfig != null) && (bpelConfig != null)) {
                        bpelConfig.setConnection(existingConfig.getConnection());
                    }
                }
                break;
            case BPEL_CONNECTION:
                bpelConfig = (Application.WorkflowConfig)
                        this.retrieveOriginalSection(theApplication.getName(),
                                                     KeyChoice.BPEL);
                bpelConfig.setConnection(option.getBpelConnection());
                break;
            case CLEAR:
                bpelConfig = null;
                break;
            }
            theApplication.setWorkflowConfig(bpelConfig);
        }
        
        public List<SecurityMember> getDocSecurityMembers() {
            return docSecurityMembers;
        }
        
        public void doDocSecurityMemberSearch(ActionEvent actionEvent) {
            // Uses the same search text and search type as the application security search, but
            // keeps its results apart for the document security table.
            if (securitySearchOption == null) {
                return;
            }
            if (securitySearchOption.equals(SecuritySearchOption.GROUP)) {
                docSecurityMembers = parent.doGroupSearch(searchText);
            }
            else if (securitySearchOption.equals(SecuritySearchOption.USER)) {
                docSecurityMembers = parent.doUserSearch(searchText);
            }
            else if (securitySearchOption.equals(SecuritySearchOption.ROLE)) {
                docSecurityMembers = parent.doRoleSearch(searchText);
            }
        }
        
        @Override
        public void submitSecurity() throws Exception {
            // Reads the bound application security table.
            submitSecurity(parent.appSecurityTable);
        }
        
        public void submitDocSecurity() throws Exception {
            // Mirrors the inherited submitSecurity, but reads the document security table and
            // applies the member through setDocSecurityOption.
            if ((parent.appDocSecurityTable != null) && 
                (parent.appDocSecurityTable.getRowCount() > 0)) {
                SecurityMember securityItem = 
                    (SecurityMember)parent.appDocSecurityTable.getSelectedRowData();
                if (securityItem != null) {
                    SelectItem itemToSelect = parent.addSecurityMemberToOptions(securityItem);
                    if (itemToSelect != null) {
                        parent.updateSecurityOptions();
                        setDocSecurityOption((ImportOptionValue)itemToSelect.getValue());
                    }
                }
            }
           
        }
        
        /**
         * Determine whether document security is editable, and if so set the
         * default security search option.
         * 
         * @return true if the document security option is 'Choose'. The
         *         search option is then roles in OPSS mode, otherwise groups.
         */
        public boolean getEditDocSecurity() {
            // Reading this property also changes state: in CHOOSE mode it resets the shared search
            // type to roles when IpmSecurityManager reports OPSS mode, and to groups otherwise.
            if ( docSecurityOpt.getType() == ImportOption.CHOOSE ) {
                if (IpmSecurityManager.isOPSSMode()) {
                    securitySearchOption = SecuritySearchOption.ROLE;
                }
                else {
                    securitySearchOption = SecuritySearchOption.GROUP;
                }
                return true;
            }
            return false;
        }
        
        /**
         * Get the true/false setting for document upload options.
         * 
         * @return true if choices should be presented, by default true.
         */
        public boolean getShowDocUploadOptions() {
            // Always true, so the document upload choices always show.
            return true;
        }
        
        /**
         * Decide what document upload options, if any, should be presented
         * to user. By default You can always use the application's defined
         * option. For updates only, can also use existing option. If fast
         * check-in is forced by the repository only fast check-in is offered,
         * otherwise no options plus whatever the repository supports.
         */
        private void determineDocUploadOptionDefault() {
            // Without a repository every option is assumed possible. For example, a repository
            // that allows fast check-in, does not force it, and lacks full text gives USE_MINE,
            // USE_EXISTING for updates, none, and fast. A forcing repository gives USE_MINE,
            // USE_EXISTING for updates, and fast alone.
            availDocUploadOptions.clear();
            docUploadOpt = ImportOptionValue.USE_MINE;
            Application.Properties existingProperties = null;
            // If using a repository before it has been chosen, make sure the
            // user gets all options.
            boolean fastCheckinCapable = true;
            boolean fastCheckinForced = false;
            boolean fullTextCapable = true;
            if (theRepository != null) {
                fastCheckinCapable = getRepositoryDetail().isFastCheckInCapable();
                fastCheckinForced = getRepositoryDetail().isFastCheckinForced();
                fullTextCapable = getRepositoryDetail().isFullTextCapable();
            }
            
            // Use application defined options is always an option.
            availDocUploadOptions.add(parent.optionItemUseDefined);
            // If we have an update definition, also add use existing.
            if (isUpdateDef()) {
                availDocUploadOptions.add(parent.optionItemUseExisting);
                // Update rows default to keeping the existing upload settings; the constructor
                // then applies that choice.
                docUploadOpt = ImportOptionValue.USE_EXISTING;
            }
            // If fast check-in is forced by repository then only offer
            // fast check-in.
            if (fastCheckinForced) {
                SelectItem option = 
                            new SelectItem(ImportOptionValue.REPO_DOC_FAST,
                                parent.resStrings.
                                    getApplicationString("TEXT_APP_FAST_CHECKIN"));
                availDocUploadOptions.add(option);
            }
            else {
                // We are going to add no options, fast check-in, or full-text
                SelectItem noneOption =
                    new SelectItem(ImportOptionValue.REPO_DOC_NONE,
                        parent.resStrings.getApplicationString("TEXT_APP_NO_OPTIONS"));
                availDocUploadOptions.add(noneOption);
                if (fastCheckinCapable) {
                    SelectItem fastOption =
                        new SelectItem(ImportOptionValue.REPO_DOC_FAST,
                            parent.resStrings.getApplicationString("TEXT_APP_FAST_CHECKIN"));
                    availDocUploadOptions.add(fastOption);
                }
                if (fullTextCapable) {
                    SelectItem fastOption =
                        new SelectItem(ImportOptionValue.REPO_DOC_FULL_TEXT,
                            parent.resStrings.getApplicationString("TEXT_APP_FULLTEXT_SEARCH"));
                    availDocUploadOptions.add(fastOption);
                }
            }
        }

        /**
         * Retrieve repository detail for the selected repository
         * 
         * @return detail information about the repository
         */
        private RepositoryDetail getRepositoryDetail() {
            // Each call queries the connection service again. The three reads in
            // determineDocUploadOptionDefault therefore make three lookups. A failure is reported
            // in the UI and the previous detail, possibly null, is returned.
            try {
                ConnectionServiceImpl connectionService = (ConnectionServiceImpl)
                    parent.getConnectionService();
                repositoryDetail = connectionService.getRepositoryDetails(theRepository);
            } catch (Exception e) {
                parent.reportErrorInUI(e);
            }
            return repositoryDetail;
        }
        
        /**
         * @return The document upload options to display - will de different
         * based on what the repository supports.
         */
        public List<SelectItem> getDocUploadOptions() {
            return availDocUploadOptions;
        }
        
        /**
         * Returns the currently selected document upload option
         * 
         * @return selected option
         */
        public ImportOptionValue getDocUploadOption() {
            return docUploadOpt;
        }
        
        /**
         * Set up the import document upload option choice for this application import definition
         * 
         * @param option the chosen document upload option
         * 
         * @throws oracle.imaging.ImagingException
         * @throws java.lang.Exception
         */
        public void setDocUploadOption(ImportDefinitions.ImportOptionValue option) throws ImagingException, Exception {
            // The dictionary keeps the first seen upload flags under DOC_UPLOAD, and USE_MINE
            // restores them. The other choices set the two
            // flags: for example, REPO_UPLOAD_FAST gives fast check-in on and full text off, and
            // USE_EXISTING copies both flags from the existing application.
            if (option == null) { return; }
            this.docUploadOpt = option;
            // The original document upload section is lost as soon as it is set
            // into the application object. Keep a copy of it in the dictionary
            // until this application changes thru either update of use-defined
            // document upload option.
            Application.Properties properties = theApplication.getProperties();
            storeOriginalSection(theApplication.getName(),
                    KeyChoice.DOC_UPLOAD, new boolean[] {
                        properties.isFastCheckIn(), properties.isFullTextSearch() });
            // if use defined then restore to original import value from MAP!
            boolean[] originalFlags = (boolean[])
                    retrieveOriginalSection(theApplication.getName(),
                                            KeyChoice.DOC_UPLOAD);
            switch (docUploadOpt.getType()) {
                case USE_MINE:
                    properties.setFastCheckIn(originalFlags[0]);
                    properties.setFullTextSearch(originalFlags[1]);
                    break;
                case USE_EXISTING:
                    // get the existing application's property section.
                    Application existingApp =
                            parent.getApplicationService().getApplication(new
                                                                          NameId(theApplication.getName()),
                                                                          Application.SectionSet.
                                                                          of(new
                                                                             Application.SectionFlag[] {
                                                                             Application.SectionFlag.PROPERTIES }));
                    if (existingApp != null) {
                        Application.Properties existingProperties =
                            existingApp.getProperties();
                        if (existingProperties != null) {
                            properties.setFastCheckIn(existingProperties.isFastCheckIn());
                            properties.setFullTextSearch(existingProperties.isFullTextSearch());
                        }
                    }
                    break;
                case REPO_UPLOAD_NONE:
                    properties.setFastCheckIn(false);
                    properties.setFullTextSearch(false);
                    break;
                case REPO_UPLOAD_FAST:
                    properties.setFastCheckIn(true);
                    properties.setFullTextSearch(false);
                    break;
                case REPO_UPLOAD_FULL_TEXT:
                    properties.setFastCheckIn(false);
                    properties.setFullTextSearch(true);
                    break;
            }
            theApplication.setProperties(properties);
        }
        
    }
    
    /**
     * Input row model. It depends on the one application named in the input's mappings.
     */
    public static class ImportInput extends AbstractImport {
        
        private Input theInput;
        /**
         * Null when the input has no mappings or no mapped application.
         */
        private String appDependency = null;
        private List<Definition.Security> inputSecurity = 
            new ArrayList<Definition.Security>();

        public ImportInput(Input input, DefinitionType defType, ImportDefinitions parent) {
            super(parent, defType);
            this.theInput = input;
            // remember the name of the application the input is mapped to
            Input.Mappings inputMappings = theInput.getMappings();
            if (inputMappings != null) {
                if (inputMappings.getApplication() != null) {
                    this.appDependency = inputMappings.getApplication().getName();
                }
            }
            // Update rows keep the existing input security by default. A failure is only logged,
            // and the row stays on USE_MINE.
            if (isUpdateDef()) {
                try {
                    this.setSecurityOption(ImportOptionValue.USE_EXISTING);
                }
                catch (Exception ex) {
                    ExceptionHandler.logAndIgnoreException(ex);
                }
            }
        }
        
        public Input getDefinition() {
            return theInput;
        }
        
        public String getName() {
            return theInput.getName();
        }
        
        @Override
        public String getDefType() {
            return super.getDefType();
        }
        
        public String getdependentAppName() {
            return appDependency;
        }
        
        @Override
        public void setSecurityOption(ImportOptionValue option)
                throws Exception {
            // Applies the same option handling as the application version to the input's security.
            // The file's security is stored under the INPUT_SECURITY key before it is replaced.
            this.securityOpt = option;
            // The original security section is lost as soon as it is set into
            // the input object. Keep a copy of it in the dictionary
            // until this input changes thru either update of use-defined
            // security option.
            this.storeOriginalSection(theInput.getName(),
                    KeyChoice.INPUT_SECURITY, theInput.getSecurity());
            // if use defined then restore to original import value from MAP!
            List<Definition.Security> inpSecurity = new ArrayList<Definition.Security>();
            switch (securityOpt.getType()) {
            case USE_MINE:
                inpSecurity = (List<Definition.Security>)
                    retrieveOriginalSection(theInput.getName(),
                                            KeyChoice.INPUT_SECURITY);
                break;
            case CURRENT_USER:
                SecurityMember currentUser = parent.getCurrentUser();
                Definition.Security userSecurity =
                    new Definition.Security(currentUser, true);
                inpSecurity.add(userSecurity);
                break;
            case USE_EXISTING:
                inpSecurity = null;
                break;
            case ACCEPT_VALID:
                List<Definition.Security> originalSecurity = 
                        (List<Definition.Security>)
                        this.retrieveOriginalSection(theInput.getName(), 
                                                     KeyChoice.INPUT_SECURITY);
                for (Definition.Security secItem : originalSecurity) {
                    List<SecurityMember> groupMembers =
                        parent.getSecurityService().findGroups(secItem.getName());
                    List<SecurityMember> userMembers = 
                        parent.getSecurityService().findUsers(secItem.getName());
                    List<SecurityMember> roleMembers = 
                         parent.getSecurityService().findRoles(secItem.getName());
                    if (((groupMembers != null) && (groupMembers.size() > 0)) ||
                        ((userMembers != null) && (userMembers.size() > 0)) ||
                        ((roleMembers != null) && (roleMembers.size() > 0))) {
                        inpSecurity.add(secItem);
                    }
                }
                break;
            case SECURITY_USER:
            case SECURITY_GROUP:
            case SECURITY_ROLE:
                SecurityMember theSelection = securityOpt.getValue();
                Definition.Security securityItem = 
                    new Definition.Security(theSelection, true);
                inpSecurity.add(securityItem);
                break;
            case CHOOSE:
                inputSecurity.clear();
                inpSecurity = inputSecurity;
                break;
            }
            theInput.setSecurity(inpSecurity);
        }

        @Override
        public void submitSecurity() throws Exception {
            // Reads the bound input security table.
            submitSecurity(parent.inputSecurityTable);
        }
        
        @Override
        protected void notifyParent() {
            // Marking pulls in the mapped application; unmarking may remove a dependency row that
            // nothing else uses.
            if (markedForImport) {
                parent.inputSelected(this);
            }
            else {
                parent.inputDeselected(this);
            }
        }

    }
    
    /**
     * Search row model. It depends on every application whose fields appear in its result columns.
     */
    public static class ImportSearch extends AbstractImport {
        
        private Search theSearch;
        private List<String> appDependencies = new ArrayList<String>();
        private List<Definition.Security> searchSecurity = 
            new ArrayList<Definition.Security>();
        
        public ImportSearch(Search search, DefinitionType defType, ImportDefinitions parent) {
            super(parent, defType);
            // Each selected field's application id is turned into a name through the file's
            // application lists, keeping one name per application. For example, fields from ids 5,
            // 5 and 7 give two names. This runs in the constructor, so theExportData must already
            // be set, as createDataFromFile does.
            this.theSearch = search;
            this.appDependencies.clear();
            List<Search.ResultColumn> displayColumns = theSearch.getResultColumns();
            if (displayColumns != null) {
                for (Search.ResultColumn column : displayColumns) {
                    List<Search.SelectedField> selectedFields = column.getSelectedFields();
                    if (selectedFields == null) {
                        continue;
                    }
                    for (Search.SelectedField field : selectedFields) {
                        long appId = field.getApplicationId().getId();
                        String appName = parent.getApplicationNameFromId(appId);
                        if ( !appDependencies.contains(appName) ) {
                            appDependencies.add(appName);
                        }
                    }
                }
            }
            // Update rows keep the existing search security by default. A failure is only logged.
            if (isUpdateDef()) {
                try {
                    this.setSecurityOption(ImportOptionValue.USE_EXISTING);
                }
                catch (Exception ex) {
                    ExceptionHandler.logAndIgnoreException(ex);
                }
            }
        }
        
        public Search getDefinition() {
            return theSearch;
        }
        
        public String getName() {
            return theSearch.getName();
        }
        
        public List<String> getdependentAppNames() {
            return appDependencies;
        }
        
        @Override
        public void setSecurityOption(ImportOptionValue option)
                throws Exception {
            // Applies the same option handling as the application version to the search's
            // security. The file's security is stored under the SEARCH_SECURITY key before it is
            // replaced.
            this.securityOpt = option;
            // The original security section is lost as soon as it is set into
            // the search object. Keep a copy of it in the dictionary
            // until this search changes thru either update of use-defined
            // security option.
            this.storeOriginalSection(theSearch.getName(),
                    KeyChoice.SEARCH_SECURITY, theSearch.getSecurity());
            // if use defined then restore to original import value from MAP!
            List<Definition.Security> srchSecurity = new ArrayList<Definition.Security>();
            switch (securityOpt.getType()) {
            case USE_MINE:
                srchSecurity = (List<Definition.Security>)
                     retrieveOriginalSection(theSearch.getName(),
                                             KeyChoice.SEARCH_SECURITY);
                break;
            case CURRENT_USER:
                SecurityMember currentUser = parent.getCurrentUser();
                Definition.Security userSecurity =
                    new Definition.Security(currentUser, true);
                srchSecurity.add(userSecurity);
                break;
            case USE_EXISTING:
                srchSecurity = null;
                break;
            case ACCEPT_VALID:
                List<Definition.Security> originalSecurity = 
                        (List<Definition.Security>)
                        this.retrieveOriginalSection(theSearch.getName(),
                                KeyChoice.SEARCH_SECURITY);
                for (Definition.Security secItem : originalSecurity) {
                    List<SecurityMember> groupMembers = 
                         parent.getSecurityService().findGroups(secItem.getName());
                    List<SecurityMember> userMembers = 
                        parent.getSecurityService().findUsers(secItem.getName());
                    List<SecurityMember> roleMembers =
                         parent.getSecurityService().findRoles(secItem.getName());
                    if (((groupMembers != null) && (groupMembers.size() > 0)) ||
                        ((userMembers != null) && (userMembers.size() > 0)) ||
                        ((roleMembers != null) && (roleMembers.size() > 0))) {
                        srchSecurity.add(secItem);
                    }
                }
                break;
            case SECURITY_USER:
            case SECURITY_GROUP:
            case SECURITY_ROLE:
                SecurityMember theSelection = securityOpt.getValue();
                Definition.Security securityItem = 
                    new Definition.Security(theSelection, true);
                srchSecurity.add(securityItem);
                break;
            case CHOOSE:
                searchSecurity.clear();
                srchSecurity = searchSecurity;
                break;
            }
            theSearch.setSecurity(srchSecurity);
        }

        @Override
        public void submitSecurity() throws Exception {
            // Reads the bound search security table.
            submitSecurity(parent.searchSecurityTable);
        }
        
        @Override
        protected void notifyParent() {
            // Marking makes every referenced application available; unmarking checks each one for
            // removal.
            if (markedForImport) {
                parent.searchSelected(this);
            }
            else {
                parent.searchDeselected(this);
            }
        }
    }
}
