/*
 * Implements the Input service: it creates, reads, lists, modifies, changes the state of and
 * deletes Input definitions, and works with input sources and their sample data. Each public
 * operation opens a timing log point and closes it in a finally block. Plain operations use
 * enterServiceOperation and report failures as ImagingException codes. The matching "Rest"
 * variants use enterRestServiceOperation and raise JAX-RS NotFound, Forbidden, BadRequest or
 * InternalServerError exceptions with localized ApiMessages text. Reads pass through
 * getSingleInput, create and modify pass through the validate helpers and then validateInput, and
 * every state change goes through updateInputStates, which persists in its own transaction.
 */
package oracle.imaging.input;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.ServerErrorException;
import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Batch;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.InputService;
import oracle.imaging.NameId;
import oracle.imaging.SystemSecurity;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.AgentUtils;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.input.inputagent.InputAgent;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.input.inputsources.InputSourceParser;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.security.opss.PolicyManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;
import oracle.imaging.validation.InputValidator;
import oracle.imaging.validation.Validator;

import org.eclipse.persistence.exceptions.DatabaseException;

/**
 * Holds no per-call state apart from the four managers below, so each operation gets its inputs
 * from its arguments, SessionContext and the repository.
 */
public class InputServiceImpl extends BaseServiceImpl implements InputService {

  /**
   * Repository access for Input definitions: lookups, listings, uniqueness checks, store, modify
   * and delete, plus the EntityManagers that some methods open and close themselves.
   */
  private DefinitionManager<Input> definitionManager =
    new DefinitionManager<Input>(Input.class);

  /**
   * Helper that checks section sets, merges sections, copies requested sections, loads input
   * sources and syncs an input with its mapped application; it is given its own Application
   * DefinitionManager, separate from the field below.
   */
  private InputServiceUtils utils =
    new InputServiceUtils(new DefinitionManager<Application>
      (Application.class));

  /**
   * Used only to fetch the Application that an Input maps to, so that validation can check the
   * Input against it.
   */
  private DefinitionManager<Application> appDefinitionManager =
    new DefinitionManager<Application>(Application.class);

  /**
   * Shared PolicyManager instance, used when security sections are returned, to fill in the
   * security items.
   */
  private PolicyManager policyManager = PolicyManager.getInstance();

  public InputServiceImpl() {
  }

  /**
   * Passes the web-service context to the base class, which the enter/exit operation hooks
   * presumably rely on.
   */
  public InputServiceImpl(WebServiceContext wsContext) {
    super(wsContext);
  }

  public InputServiceImpl(SessionData sessionData) {
    super(sessionData);
  }

  /**
   * Checks order matters: system-level create permission comes first, then validation, and only a
   * valid input is changed and stored; when ignoreSecurity is true the security section is left
   * out of validation and storage is told to skip security.
   */
  @Override
  public NameId createInput(Input input, boolean ignoreSecurity) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("createInput");
    try
    {
      // Create permission for the INPUTS system area is a system-wide setting and not part of the
      // Input, which does not exist yet, so it is read from SystemManager.
      SystemManager systemManager = new SystemManager();
      if (!systemManager.getPermissions(SystemSecurity.SystemArea.INPUTS).getCreate())
        throw new ImagingException(SessionContext.getUserLocale(),
          "TCM-06002", new String[0]);
      // Throws before anything is stored, so a rejected input leaves the repository unchanged.
      validateCreateInput(input, ignoreSecurity);

      // Every new input starts at priority 1, whatever the caller sent; only modifyState or
      // modifyStates can change it afterwards, within 0 to 9.
      input.getProperties().setPriority(1);
      
      // Aligns the input with its mapped application before the definition is stored.
      utils.syncInputToApplication(input);
      
      // The store returns the assigned NameId; writing the id back into the caller's Input lets
      // the caller use that same object in later calls.
      NameId inputNameId = this.definitionManager.storeDefinitionIgnoreSecurity(input, null, ignoreSecurity);
      input.setId(inputNameId.getId());
      return inputNameId;

    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }
  
  /**
   * Plain creation always validates security and stores it.
   */
  public NameId createInput(Input input) throws ImagingException {
    return createInput(input, false);
  }

  /**
   * Deletion is refused when the Input is missing, the caller lacks delete permission, batches are
   * still open against it, or, on a live run, the input agent still has queued jobs for it; only
   * then is the definition removed through the same EntityManager.
   */
  public void deleteInput(NameId nameId) throws ImagingException
  {
    String methodName = "deleteInput";
    Input input;
    TimingLogPoint logPoint =
      enterServiceOperation("deleteInput");
    EntityManager em = null;

    try
    {
      // Rejects a malformed NameId before any EntityManager is opened.
      DefinitionManager.validateNameId(nameId);

      // Opened here and closed in the finally block, so findDefinition and deleteDefinition share
      // one persistence context.
      em = definitionManager.openEntityManager();

      // Find current Input based on NameId
      input = definitionManager.findDefinition(em, nameId, false);
      // A missing Input gives TCM-00026 and not a JAX-RS exception; deleteRestInput is the REST
      // counterpart.
      if(input == null)
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-00026", new String[0]); // no such id

      // The permission comes from the loaded definition, so it applies to this Input and the
      // current session.
      if (!input.getPermissions().getDelete())
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-06002", new String[0]);

      
      //Get the list of batches against this input that is open    
      SystemManager sm = new SystemManager();
      List<Batch> openBatches = sm.listOpenBatchesAgainstInput(input.toNameId());
      // A null list is treated like a non-empty one and blocks deletion; the message arguments are
      // the input name and the count, 0 when null, so three open batches give arguments {name,
      // "3"}.
      if (openBatches == null || openBatches.size() > 0)
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-04045",
                                   new String[] {input.getName(),
                                   String.valueOf(openBatches == null ? 0 : openBatches.size())}
                                   );
         
       // The queue check runs only when the session reports a live run for this class and method
       // name; otherwise only the open-batch check applies.
       if (SessionContext.getSessionData().isLiveRun(InputServiceImpl.class, "deleteInput")){
         InputAgent proxyObj = AgentUtils.loadInputAgent();
         // Any queued job, even one, blocks deletion with TCM-04046 naming the input.
         if (proxyObj.countJobsInQueueForInput(nameId) > 0){
             throw new ImagingException(SessionContext.getUserLocale(),
                                        "TCM-04046",
                                        new String[] {input.getName()});
        }
      }      

      // Removes the entity found above, through the same EntityManager that loaded it.
      definitionManager.deleteDefinition(em, input);
    }
    catch (DatabaseException e)
    {
      // Both database and general persistence failures become the same TCM-00777 ImagingException,
      // with the cause attached.
      throw new ImagingException(SessionContext.getUserLocale(),
                                 e,
                                 "TCM-00777", new String[0]);
    }
    catch (PersistenceException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(),
                                 e,
                                 "TCM-00777", new String[0]);
    }
    finally
    {
      // Runs on both success and failure, so the EntityManager opened above is always handed back
      // before the log point ends.
      definitionManager.closeEntityManager(em);
      exitServiceOperation(logPoint);
    }
  }

  /**
   * Returns one Input with only the requested sections filled, or throws TCM-00026 when none
   * matches.
   */
  @Override
  public Input getInput(NameId nameId, Input.SectionSet sectionSet) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("getInput");
    try
    {
      Input input;

      DefinitionManager.validateNameId(nameId);

      /* Throws exception if any inappropriate sections specified for input */
      utils.validateSectionSet(sectionSet, false);

      DefinitionManager.validateNameId(nameId);
      // getSingleInput returns null and not an exception when nothing matches; this method turns
      // that into an error.
      input = getSingleInput(nameId, sectionSet);
      if (input == null)
        throw new ImagingException(SessionContext.getUserLocale(),
                                 "TCM-00026", new String[0]);

      return input;
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }
  
  /**
   * Bulk read that keeps the order of the request and silently skips ids that resolve to nothing,
   * so three ids with one missing give a list of two.
   */
  public List<Input> getInputs(List<NameId> nameIds, Input.SectionSet sectionSet) throws ImagingException{

        TimingLogPoint logPoint = enterServiceOperation("getInputs");
        try
        {

            // The whole list is checked up front, so one malformed NameId fails the call before
            // any lookup runs.
            DefinitionManager.validateNameIds(nameIds);

            /* Throws exception if any inappropriate sections specified for inputs */
            utils.validateSectionSet(sectionSet, false);

            List<Input> inputList = new ArrayList<Input>();
            for (NameId nameId : nameIds) {
                Input input;
                // Each id is loaded on its own, with a fresh EntityManager opened and closed by
                // getSingleInput.
                input = getSingleInput(nameId, sectionSet);
                if (input != null) {
                    inputList.add(input);
                }
            }
            return inputList;
        } finally {
            exitServiceOperation(logPoint);
        }
    }
    
    /**
     * Lists the NameIds of online inputs and then loads each full definition one at a time, so the
     * cost grows with the number of online inputs.
     */
    public List<Input> getOnlineInputs() throws ImagingException{
         TimingLogPoint logPoint = enterServiceOperation("getOnlineInputs");
         try
            {
                //Obtain list of online nameIds from the repository and retrieve each definition
                List<NameId> inputNameIds = definitionManager.listDefinitions(DefinitionManager.Ability.ONLINE);
                List<Input> inputs = new ArrayList<Input>();
                for (NameId inputNameId : inputNameIds){                    
                    // Nothing is filtered out here, so a null returned by retrieveDefinition would
                    // be added to the list as it is.
                    inputs.add(definitionManager.retrieveDefinition(inputNameId, false));
                }
                return inputs;
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }
    
    /**
     * Loads the named input source through the utils helper and returns the names of the sample
     * data blocks it holds.
     */
    public List<String> listRestSampleDataSources(String inputSourceName) throws ImagingException{
        TimingLogPoint logPoint = enterRestServiceOperation("listRestSampleDataSources");
        try
        {   
            InputSource src = utils.loadInputSource(inputSourceName);            
            return src.listSampleDataBlocks();            
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }
    }
    
    /**
     * Same lookup as listRestSampleDataSources, reported under the plain service timing point.
     */
    public List<String> listSampleDataSources(String inputSourceName) throws ImagingException{
        TimingLogPoint logPoint = enterServiceOperation("listSampleDataSources");
        try
        {   
            InputSource src = utils.loadInputSource(inputSourceName);            
            return src.listSampleDataBlocks();            
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }
    
    /**
     * Returns only NameIds and does not load any definition.
     */
    @Override
    public List<NameId> listInputs(Input.Ability ability) throws ImagingException{
    
        TimingLogPoint logPoint = enterServiceOperation("listInputs");
        try
        {
            List<NameId> inputsList = null;
            // Maps Input.Ability to DefinitionManager.Ability by constant name, so both enums must
            // declare the same names; valueOf throws IllegalArgumentException for a name with no
            // counterpart.
            inputsList = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));            
            return inputsList;
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }   
 
  /**
   * Partial update: only the sections in sectionSet are taken from the caller's Input, and the
   * rest of the stored definition is kept by merging before validation and storage.
   */
  @Override
  public void modifyInput(Input input, Input.SectionSet sectionSet) throws ImagingException {

    TimingLogPoint logPoint = enterServiceOperation("modifyInput");
    try
    {
      // Checks the requested sections; the second argument is true here, as in modifyRestInput,
      // while the read paths pass false.
      utils.validateSectionSet(sectionSet, true);

      // Looks up the stored definition by the caller's NameId; a miss ends the call with TCM-00026
      // before any merge.
      Input existingInput = definitionManager.retrieveDefinition(input.toNameId(), true);

      if (existingInput == null)
        throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-00026", new String[0]);

      //Validate here. For attempts to modify forbidden sections, an exception is thrown.
      Input mergedInput = utils.mergeSections(input, existingInput, sectionSet);
      // Validates the merged result, which is what gets stored, and not the caller's partial
      // object; it also checks modify and grant permissions.
      validateModifyInput(existingInput, mergedInput, sectionSet);

      // The application sync is done only when mappings are part of the change.
      if (sectionSet.contains(Input.SectionFlag.MAPPINGS))
        //Keep the input synced to its mapped application
        utils.syncInputToApplication(input);

      // Stores the merged definition, so sections left out of sectionSet keep their stored values.
      definitionManager.modifyDefinition(mergedInput, null);
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }
  
  /**
   * Changes a single state field; a missing update or value is an ImagingException (TCM-04049),
   * while a missing Input or no modify permission becomes NotFoundException or ForbiddenException
   * naming userName.
   */
  public void modifyRestState(NameId input, Input.StateUpdate update, String userName) throws ImagingException, NotFoundException, ForbiddenException{
        TimingLogPoint logPoint = enterRestServiceOperation("modifyRestState");
        try {
            // Checked before the NameId lookup, so an empty update never touches the repository.
            if (update == null || update.getValue() == null) {
                throw new ImagingException(SessionContext.getUserLocale(),
                                           "TCM-04049", new String[0]);
            }

           
            DefinitionManager.validateNameId(input);

            Input targetInput = definitionManager.retrieveDefinition(input, false);
            
            // The REST message names only the definition type "Input" and not the requested id.
            if (targetInput == null){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] {"Input"});
                throw new NotFoundException(exMessage);
            }
              
            if (!targetInput.getPermissions().getModify()){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED", new Object[] {userName});
                throw new ForbiddenException(exMessage);
            }
    
            // Wraps the single update in a one-element array so it shares the validation and
            // persistence path of modifyStates.
            updateInputStates(targetInput, new Input.StateUpdate[] {update});
        } finally {
            exitRestServiceOperation(logPoint);
        }

    }
    
    /**
     * Non-REST twin of modifyRestState: the same checks in the same order, reported as TCM-04049,
     * TCM-00026 and TCM-06002 ImagingExceptions.
     */
    public void modifyState(NameId input, Input.StateUpdate update) throws ImagingException{
        TimingLogPoint logPoint = enterServiceOperation("modifyState");
        try {
            if (update == null || update.getValue() == null) {
                throw new ImagingException(SessionContext.getUserLocale(),
                                           "TCM-04049", new String[0]);
            }

           
            DefinitionManager.validateNameId(input);

            Input targetInput = definitionManager.retrieveDefinition(input, false);
            
            if (targetInput == null){            
                throw new ImagingException(SessionContext.getUserLocale(),
                                           "TCM-00026", new String[0]);
            }
              
            if (!targetInput.getPermissions().getModify())
                throw new ImagingException(SessionContext.getUserLocale(),
                                         "TCM-06002", new String[0]);
    
            updateInputStates(targetInput, new Input.StateUpdate[] {update});
        } finally {
            exitServiceOperation(logPoint);
        }

    }
 
   /**
    * Applies several state updates to one Input in a single pass; each update's value and range
    * are checked by updateInputStates.
    */
   public void modifyRestStates(NameId id, Input.StateUpdate[] updates, String userName) throws ImagingException, NotFoundException, ForbiddenException{
        TimingLogPoint logPoint = enterRestServiceOperation("modifyRestStates");
        try {
            DefinitionManager.validateNameId(id);
            Input targetInput = definitionManager.retrieveDefinition(id, false);
            
            if (targetInput == null){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] {"Input"});
                throw new NotFoundException(exMessage);
            }
              
            if (!targetInput.getPermissions().getModify()){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED", new Object[] {userName});
                throw new ForbiddenException(exMessage);
            }
    
            updateInputStates(targetInput, updates);
        } finally {
            exitRestServiceOperation(logPoint);
        }
   
    }
    
    /**
     * Non-REST twin of modifyRestStates, reporting missing Input and missing permission as
     * ImagingException codes.
     */
    public void modifyStates(NameId id, Input.StateUpdate[] updates) throws ImagingException{
        TimingLogPoint logPoint = enterServiceOperation("modifyStates");
        try {
            DefinitionManager.validateNameId(id);
            Input targetInput = definitionManager.retrieveDefinition(id, false);
            
            if (targetInput == null){
                throw new ImagingException(SessionContext.getUserLocale(),
                                           "TCM-00026", new String[0]);            
            }
              
            if (!targetInput.getPermissions().getModify())
                throw new ImagingException(SessionContext.getUserLocale(),
                                      "TCM-06002", new String[0]);
    
            updateInputStates(targetInput, updates);
        } finally {
            exitServiceOperation(logPoint);
        }
    
    }
    
    /**
     * Returns lines of sample content from one data source, read through the input source named in
     * the Input's source properties.
     */
    public List<String> getRestDataSourceContent(Input parsingInput, String dataSource, int startPosition, int sampleRange) throws ImagingException{
        TimingLogPoint logPoint = enterRestServiceOperation("getRestDataSourceContent");
        try {
            // Three null checks in a fixed order, each with its own code: no Input, no source
            // properties, no input source name.
            if(parsingInput == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04016", new String[0]);
            }

            if(parsingInput.getSourceProperties() == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04008", new String[0]);
            }

            if(parsingInput.getSourceProperties().getInputSource() == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04006", new String[0]);
            }

            // The source is loaded by name only; the full Input is passed to getInputSample so the
            // source can apply the Input's own parsing settings.
            InputSource src = utils.loadInputSource(parsingInput.getSourceProperties().getInputSource());
            return src.getInputSample( parsingInput, dataSource, startPosition, sampleRange);
        }
        catch(InputAgentException e)
        {
           // Source-side failures are wrapped as TCM-04048 with the data source name as the
           // argument, keeping the cause.
           throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-04048", new String[] {dataSource});
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }
    }
 
   /**
    * Non-REST twin of getRestDataSourceContent, with the same checks and error wrapping.
    */
   public List<String> getDataSourceContent(Input parsingInput, String dataSource, int startPosition, int sampleRange) throws ImagingException{
        TimingLogPoint logPoint = enterServiceOperation("getDataSourceContent");
        try {
            if(parsingInput == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04016", new String[0]);
            }

            if(parsingInput.getSourceProperties() == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04008", new String[0]);
            }

            if(parsingInput.getSourceProperties().getInputSource() == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04006", new String[0]);
            }

            InputSource src = utils.loadInputSource(parsingInput.getSourceProperties().getInputSource());
            return src.getInputSample( parsingInput, dataSource, startPosition, sampleRange);
        }
        catch(InputAgentException e)
        {
           throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-04048", new String[] {dataSource});
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }

  /**
   * Uses a parser created by the Input's source to list the input sections of the data source
   * within the given positions, optionally from the sample source.
   */
  public List<String> getRestInputSectionsForDataSource(Input inputInfo, boolean useSampleSource, int startPosition, int endPosition) throws ImagingException{
        TimingLogPoint logPoint = enterRestServiceOperation("getRestInputSectionsForDataSource");
        try {
            if(inputInfo == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04016", new String[0]);
            }
            if(inputInfo.getSourceProperties() == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04008", new String[0]);
            }
            InputSource src = utils.loadInputSource(inputInfo.getSourceProperties().getInputSource());
            // A new parser is made for each call and closed once the sections have been read.
            InputSourceParser parser = src.createParser();
            
            try {
                return parser.getDataSourceInputSections(inputInfo, useSampleSource, startPosition ,  endPosition);
            } finally {
                parser.close();
            }
        }
        catch(InputAgentException e)
        {
            // Here the agent exception converts itself, keeping its own code, unlike the
            // data-content methods, which wrap with TCM-04048.
            throw e.convertToImagingException(SessionContext.getUserLocale());
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }
    
    }
  
    /**
     * Non-REST twin of getRestInputSectionsForDataSource.
     */
    public List<String> getInputSectionsForDataSource(Input inputInfo, boolean useSampleSource, int startPosition, int endPosition) throws ImagingException{
        TimingLogPoint logPoint = enterServiceOperation("getInputSectionsForDataSource");
        try {
            if(inputInfo == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04016", new String[0]);
            }
            if(inputInfo.getSourceProperties() == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04008", new String[0]);
            }
            InputSource src = utils.loadInputSource(inputInfo.getSourceProperties().getInputSource());
            InputSourceParser parser = src.createParser();
            try {
                return parser.getDataSourceInputSections(inputInfo, useSampleSource, startPosition ,  endPosition);
            } finally {
                parser.close();
            }
        }
        catch(InputAgentException e)
        {
            throw e.convertToImagingException(SessionContext.getUserLocale());
        }
        finally
        {
            exitServiceOperation(logPoint);
        }
    }
    
    /**
     * Stores the uploaded data under sampleName in the named input source, where it becomes one of
     * the names listed by listRestSampleDataSources.
     */
    public void saveRestSampleDataSource(String inputSource, DataHandler sampleData, String sampleName) throws ImagingException{
        TimingLogPoint logPoint = enterRestServiceOperation("saveRestSampleDataSource");
        try {
            InputSource src = utils.loadInputSource(inputSource);
            src.saveSampleDataBlock(sampleData, sampleName);
        }finally{
            exitRestServiceOperation(logPoint);
        }
    }
    
    /**
     * Non-REST twin of saveRestSampleDataSource.
     */
    public void saveSampleDataSource(String inputSource, DataHandler sampleData, String sampleName) throws ImagingException{
        TimingLogPoint logPoint = enterServiceOperation("saveSampleDataSource");
        try {
            InputSource src = utils.loadInputSource(inputSource);
            src.saveSampleDataBlock(sampleData, sampleName);
        }finally{
            exitServiceOperation(logPoint);
        }
    }
    
    /**
      * Performs the actual retrieval of a single Input from the repository.
      *
      * @param   nameId                 Name and id of the Input to retrieve.
      * @param   sectionSet             SectionSet of the Input used to determine
      *                                 which Sections to be read from
      *                                 the  database.
      *
      * @return  Input Input stored under name & id specified in passed in nameId
      *
      * @throws ImagingException
      */
     private Input getSingleInput(NameId nameId, Input.SectionSet sectionSet) throws ImagingException
     {
       // Stays null when nothing matches; the callers choose whether that is an error or just a
       // skipped entry.
       Input returnInput = null;

       // Security and history are loaded from the database only when asked for, so by default
       // reads avoid that extra work.
       boolean loadHistory = sectionSet.contains(Input.SectionFlag.HISTORY);
       boolean loadSecurity = sectionSet.contains(Input.SectionFlag.SECURITY);

       EntityManager em = null;
       try
       {
         // Each call opens its own EntityManager, so bulk callers pay one open and close per id.
         em = definitionManager.openEntityManager();

         returnInput = definitionManager.retrieveDefinition(em, nameId, loadSecurity, loadHistory);
         // A miss is only logged at FINER and not thrown.
         if (returnInput != null)
         {
           // only copy requested sections
           utils.copySections(returnInput, sectionSet);

           if(sectionSet.contains(Input.SectionFlag.SECURITY))
           { 
             // The list is passed through PolicyManager.ensureSecurityItems and then set back on
             // the Input.
             List<Definition.Security> securityList = returnInput.getSecurity();
             policyManager.ensureSecurityItems(securityList);
             returnInput.setSecurity(securityList);        
           }
         }
         else
         {
             logger.log(Level.FINER,"NameId {0}, not found.", nameId.toString());
         }
       }
       catch (DatabaseException e)
       {
         throw new ImagingException(SessionContext.getUserLocale(),
                                    e,
                                    "TCM-00777", new String[0]);
       }
       catch (PersistenceException e)
       {
         throw new ImagingException(SessionContext.getUserLocale(),
                                    e,
                                    "TCM-00777", new String[0]);
       }
       finally
       {
         // Runs even after a conversion to TCM-00777, so the EntityManager never stays open.
         definitionManager.closeEntityManager(em);
       }

       return returnInput;
     }
  
     /**
      * Rules for a new Input: it must be present and uniquely named; if it has mappings, those
      * must name an application, which is then loaded; its input source is loaded unless it is the
      * control source; then the full validator runs.
      */
     private void validateCreateInput(Input input, boolean ignoreSecurity) throws ImagingException{
         if (input == null)
            throw new ImagingException(SessionContext.getUserLocale(),
                                   "TCM-04016", new String[0]);

        // Validate the Input name to verify that it is unique
        definitionManager.performUniqueNameValidation(input, null);
        
        // Validate Application referenced by the Input, if any
        Application targetApp = null;
        // Mappings are optional, but a mappings block without an application is TCM-04050.
        if(input.getMappings() != null){
            if(input.getMappings().getApplication() == null){
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04050", new String[0]);
            }
            // The loaded application, or null when there are no mappings, is passed to the
            // validator to check mapped fields against.
            targetApp = appDefinitionManager.retrieveDefinition(input.getMappings().getApplication(), false);
        }        
        
        // Load the input source
        InputSource validateSource = null;
        // When source properties or the source name are missing, validateSource stays null and the
        // validator gets no source.
        if(input.getSourceProperties() != null){
            if(input.getSourceProperties().getInputSource() != null){
                String inputSource = input.getSourceProperties().getInputSource();
                // The source named "Control Input Source" is never loaded, so the validator gets a
                // null source for it; any other name goes through InputSourceLoader.
                if(inputSource.compareTo("Control Input Source") != 0){
                    InputSourceLoader loader = new InputSourceLoader();
                    validateSource = loader.loadInputSource(inputSource);
                }
            }
        }
        
        // Validate properties of the Input, and its references to Repository
        // entities
        validateInput(input, targetApp, validateSource, ignoreSecurity);

     }
     
     /**
      * Loads the application to validate against, or leaves it null, and then delegates to the
      * four-argument form.
      */
     private void validateModifyInput(Input existingInput, Input mergedInput, Input.SectionSet sectionSet) throws ImagingException{
         Application targetApp = null;
         // The test and the application both come from the merged Input, which may name a new
         // application.
         if(mergedInput.getMappings() != null){
          //Get the target application for validation purposes
            targetApp =
            appDefinitionManager.retrieveDefinition(mergedInput.getMappings().getApplication(), true);          
         }
        
        validateModifyInput(existingInput, mergedInput, sectionSet, targetApp);
     }
     
    /**
     * Shared by modifyInput, modifyRestInput and validateImportInputModify: checks name uniqueness
     * against the stored Input, checks section permissions, loads the source, then runs the full
     * validator with security included.
     */
    private void validateModifyInput(Input existingInput, Input mergedInput, Input.SectionSet sectionSet, Application targetApp) throws ImagingException{
        // Validate the Input name to verify that it is unique
        definitionManager.performUniqueNameValidation(mergedInput, existingInput);
        
        // Verify that we have permission to modify the Input sections
        performModifySecurityValidation(sectionSet, existingInput);
        
        // The merged Input must have source properties and a source name, since both are read here
        // without a null check.
        String inputSource = mergedInput.getSourceProperties().getInputSource();
        // Load the input source
        InputSource validateSource = null;
        // As in validateCreateInput, the control source is not loaded and is validated with a null
        // source.
        if (!inputSource.equals("Control Input Source")){
            try{
                InputSourceLoader loader = new InputSourceLoader();
                validateSource = loader.loadInputSource(inputSource);
            }
            catch(InputAgentException e){
                // A failure to load the source becomes a validation error, VM-08018, with the
                // source name and the loader's message, and not an agent error.
                throw new ValidationException(Validator.newValidationError("VM-08018", SessionContext.getUserLocale(), inputSource, e.getLocalizedMessage()));
            }
        }

        // Validate properties of the Input, and its references
        // to Repository entities
        validateInput(mergedInput, targetApp, validateSource);
    }
  
    /**
     * Two rules: without modify permission the change must touch the security section only, and
     * touching security at all needs grant-access permission.
     */
    private void performModifySecurityValidation(Input.SectionSet sectionSet, Definition definition) throws
                                                                                            ImagingException
    {
      // Users lacking modify permission may still change security alone, provided they have grant
      // access.
      if (! definition.getPermissions().getModify())
      {
        // verify that we are specifying nothing but 'security'
        // for limited access modifications to succeed.
        boolean accessOk = false;

        // Starts as allowed only if SECURITY is present; any other flag found in the loop turns it
        // off, so an empty set is refused too.
        if (sectionSet.contains(Input.SectionFlag.SECURITY))
        {
          accessOk = true;
          EnumSet<Input.SectionFlag> sectionFlags = sectionSet.getEnumSet();
          // Example: {SECURITY} stays allowed, while {SECURITY, MAPPINGS} is refused because
          // MAPPINGS is not SECURITY.
          for (Input.SectionFlag sectionFlag : sectionFlags)
          {
            if (! sectionFlag.equals(Input.SectionFlag.SECURITY))
              accessOk = false;
          }
        }

        // TCM-06002 is the same code the service uses for other missing permissions.
        if (! accessOk)
          throw new ImagingException(SessionContext.getUserLocale(),
            "TCM-06002", new String[0]);
      }

      // Checked even when modify permission is present, so changing security always needs grant
      // access.
      if (sectionSet.contains(Input.SectionFlag.SECURITY) &&
        ! definition.getPermissions().getGrantAccess())
      {
        throw new ImagingException(SessionContext.getUserLocale(),
          "TCM-06016", new String[0]);
      }
    }
 
  /**
   * Validates an input - including its cross references to repository entities.
   */
  public void validateInput(Input input, Application application, InputSource source, boolean ignoreSecurity) throws ImagingException
  {
    // Permissions and history are never validated; the security section is dropped as well when
    // ignoreSecurity is true.
    InputValidator.Context context = null;
    if (ignoreSecurity) {
      context = new InputValidator.Context(Input.SectionSet.allExcept(new Input.SectionFlag[] { Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY, Input.SectionFlag.SECURITY }), application, source);
    } else {
      context = new InputValidator.Context(Input.SectionSet.allExcept(new Input.SectionFlag[] { Input.SectionFlag.PERMISSIONS, Input.SectionFlag.HISTORY }), application, source);
    }
    
    // Errors are gathered into a list so that every problem found is reported in one
    // ValidationException and not just the first.
    List<ValidationError> validationErrors =
            new ArrayList<ValidationError>();
    // The caller's application and source are passed through the context; either may be null, as
    // in the control-source and no-mapping cases.
    Validator.validate(input, context, validationErrors, InputValidator.class);
    if(validationErrors.size() > 0)
        throw new ValidationException(validationErrors);
  }
    
  /**
   * Default form that always validates the security section.
   */
  public void validateInput(Input input, Application application, InputSource source) throws ImagingException{
      validateInput(input, application, source, false);      
  }
  
  /**
   * Dry-run modify: merges the given sections into the stored Input and validates the result
   * against the application supplied by the caller, then returns the merged Input without storing
   * it.
   */
  public Input validateImportInputModify(Input input, Application application,
                                     InputSource source,
                                     Input.SectionSet sectionSet) throws ImagingException
    {
      TimingLogPoint logPoint =
        enterServiceOperation("validateImportInputModify");
      EntityManager em = null;
      Input mergedInput = null;

      try
      {
        // Uses false for the section check, unlike modifyInput, which passes true.
        utils.validateSectionSet(sectionSet, false);
        Input existingInput =
          definitionManager.retrieveDefinition(input.toNameId(), true);

        if (existingInput == null)
          throw new ImagingException(SessionContext.getUserLocale(),
                                     "TCM-00026", new String[0]);

        // Validate the merged input against the given application.
        mergedInput =
            utils.mergeSections(input, existingInput, sectionSet);
            // Takes the four-argument form so the caller's application is used and not one read
            // from the repository.
            validateModifyInput(existingInput, mergedInput, sectionSet, application);
      }
      catch (DatabaseException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   e,
                                   "TCM-00777", new String[0]);
      }
      catch (PersistenceException e)
      {
        throw new ImagingException(SessionContext.getUserLocale(),
                                   e,
                                   "TCM-00777", new String[0]);
      }
      finally
      {
        // em is never assigned in this method, so it is still null when handed back.
        definitionManager.closeEntityManager(em);
        exitServiceOperation(logPoint);
      }
      // Returned only when validation succeeded; any failure has already thrown.
      return mergedInput;
    }
    
    /**
     * All updates are checked and applied to the in-memory Input first, and only then is it merged
     * and committed once, so one bad update stops the call before anything is written.
     */
    private void updateInputStates(Input updateInput, Input.StateUpdate[] updates) throws ImagingException {
        // Example: [ONLINE=true, PRIORITY=12] sets online in memory, then throws on 12, and no
        // merge happens.
        for (Input.StateUpdate updateType : updates) {
            Object val = updateType.getValue();
            if (val == null) {
                throw new ImagingException(SessionContext.getUserLocale(), "TCM-04055", new String[0]);
            } else if (updateType.getField() == Input.StateFlag.ONLINE && (val instanceof Boolean)) {
                updateInput.getProperties().setOnline((Boolean)updateType.getValue());
            } else if (updateType.getField() == Input.StateFlag.PRIORITY && (val instanceof Integer)) {
                Integer valTest = (Integer)val;
                // Priority must be between 0 and 9 inclusive; 0 and 9 pass, while -1 or 10 throw
                // TCM-04055 with the value as text.
                if((valTest < 0) || (valTest > 9)){
                     throw new ImagingException(SessionContext.getUserLocale(),
                                           "TCM-04055", new String[] {valTest.toString()});                    
                }
               updateInput.getProperties().setPriority(valTest);
            } else {
                throw new ImagingException(SessionContext.getUserLocale(),
                                           "TCM-04055", new String[] {val.toString()});
            }
        }

        EntityManager em = null;
        try {
            // A separate EntityManager and transaction are used, so nothing earlier in the calling
            // method writes in the same transaction.
            em = definitionManager.openEntityManager();
            EntityTransaction trans = em.getTransaction();
            trans.begin();
            // Will persist changes to the database at transaction commit
            em.merge(updateInput);

            // The merge above is written only at commit; a failure from either step becomes
            // TCM-00777.
            trans.commit();
        } catch (DatabaseException e) {
            throw new ImagingException(SessionContext.getUserLocale(),
                                       e,
                                       "TCM-00777", new String[0]);
        } catch (PersistenceException e) {
            throw new ImagingException(SessionContext.getUserLocale(),
                                       e,
                                       "TCM-00777", new String[0]);
        } finally {

            definitionManager.closeEntityManager(em);
        }
 
    }
    
    /**
     * REST twin of deleteInput: a missing Input or missing delete permission gives
     * NotFoundException or ForbiddenException, while open batches, queued jobs and database errors
     * still throw ImagingException codes.
     */
    public void deleteRestInput(NameId nameId, String userName) throws ImagingException, NotFoundException, ForbiddenException
    {
        String methodName = "deleteRestInput";
        Input input;
        TimingLogPoint logPoint =
        enterRestServiceOperation("deleteRestInput");
        EntityManager em = null;

        try
        {
            DefinitionManager.validateNameId(nameId);

            em = definitionManager.openEntityManager();

            // Find current Input based on NameId
            input = definitionManager.findDefinition(em, nameId, false);
            if(input == null){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] {"Input"});
                throw new NotFoundException(exMessage);
            }
       
            if (!input.getPermissions().getDelete()){                            
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED", new Object[] {userName});
                throw new ForbiddenException(exMessage);
            }
        
            //Get the list of batches against this input that is open    
            SystemManager sm = new SystemManager();
            // Same rule as deleteInput: a null list or any open batch blocks the delete.
            List<Batch> openBatches = sm.listOpenBatchesAgainstInput(input.toNameId());
            if (openBatches == null || openBatches.size() > 0)
              throw new ImagingException(SessionContext.getUserLocale(),
                                         "TCM-04045",
                                         new String[] {input.getName(),
                                         String.valueOf(openBatches == null ? 0 : openBatches.size())}
                                         );
         
            // The live-run check is keyed on this method's own name, "deleteRestInput", and not on
            // "deleteInput".
            if (SessionContext.getSessionData().isLiveRun(InputServiceImpl.class, "deleteRestInput")){
             InputAgent proxyObj = AgentUtils.loadInputAgent();
             if (proxyObj.countJobsInQueueForInput(nameId) > 0){
                 throw new ImagingException(SessionContext.getUserLocale(),
                                            "TCM-04046",
                                            new String[] {input.getName()});
                }
            }      

            definitionManager.deleteDefinition(em, input);
        }
        catch (DatabaseException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(),
                                     e,
                                     "TCM-00777", new String[0]);
        }
        catch (PersistenceException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(),
                                     e,
                                     "TCM-00777", new String[0]);
        }
        finally
        {
            definitionManager.closeEntityManager(em);
            exitRestServiceOperation(logPoint);
        }
    }
   
    /**
     * REST twin of getInput that reports a miss as NotFoundException.
     */
    public Input getRestInput(NameId nameId, Input.SectionSet sectionSet) throws ImagingException, NotFoundException{
         TimingLogPoint logPoint = enterRestServiceOperation("getRestInput");
        try
        {
            Input input;

            DefinitionManager.validateNameId(nameId);

            /* Throws exception if any inappropriate sections specified for input */
            utils.validateSectionSet(sectionSet, false);

            DefinitionManager.validateNameId(nameId);
            input = getSingleInput(nameId, sectionSet);
            if (input == null){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] {"Input"});
                throw new NotFoundException(exMessage);
            }

            return input;
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }
    }
    
   /**
    * Lists the inputs of the given ability and, when names are given, keeps only those whose names
    * match; with an empty name list it returns every listed input.
    */
   public List<Input> getRestInputs(List<NameId> nameIds, Input.SectionSet sectionSet, Input.Ability ability) throws ImagingException, BadRequestException{
        TimingLogPoint logPoint = enterRestServiceOperation("getRestInputs");
        try
        {
        
            // Listing comes first, so the result follows repository order and not the request
            // order, and a name is never returned twice.
            List<NameId> repoNameIds = listRestInputs(ability);
          
            /* Throws exception if any inappropriate sections specified for inputs */
            utils.validateSectionSet(sectionSet, false);

            List<Input> inputList = new ArrayList<Input>();
            List<String> inputNameIdsNames = new ArrayList<String>();
            // A malformed id list is reported to REST callers as BadRequestException, with the
            // list as the query value for the "name" attribute.
            try{
                DefinitionManager.validateNameIds(nameIds);
            }catch(ImagingException ex){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE", new Object[] {nameIds, "name"});
                throw new BadRequestException(exMessage);
            }
            // Matching is by name only; the ids in the request are ignored.
            for (NameId nameId : nameIds) {
                inputNameIdsNames.add(nameId.getName());
            }
            for (NameId nameId : repoNameIds) {
                Input input;
                // Example: names ["A","C"] against a repository listing A, B, C load A and C; an
                // empty list loads A, B and C.
                if (!inputNameIdsNames.isEmpty()) {
                    if (inputNameIdsNames.contains(nameId.getName())) {
                        input = getSingleInput(nameId, sectionSet);
                        if (input != null) {
                            inputList.add(input);
                        }
                    }
                } else {
                    input = getSingleInput(nameId, sectionSet);
                    if (input != null) {
                        inputList.add(input);
                    }
                }
            }
            return inputList;
        } finally {
            exitRestServiceOperation(logPoint);
        }
    }
  
    /**
     * REST twin of listInputs with the same enum mapping by name.
     */
    public List<NameId> listRestInputs(Input.Ability ability) throws ImagingException{
        TimingLogPoint logPoint = enterRestServiceOperation("listRestInputs");
        try
        {
            List<NameId> inputsList = null;
            inputsList = definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));   
            return inputsList;
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }
    }  
  
    /**
     * REST twin of createInput with the same order of steps; the permission failure becomes
     * ForbiddenException naming userName.
     */
    public NameId createRestInput(Input input, boolean ignoreSecurity, String userName) throws ImagingException, ForbiddenException, ServerErrorException{
        TimingLogPoint logPoint = enterRestServiceOperation("createRestInput");
        try
        {
            SystemManager systemManager = new SystemManager();
            if (!systemManager.getPermissions(SystemSecurity.SystemArea.INPUTS).getCreate()){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED", new Object[] {userName});
                throw new ForbiddenException(exMessage);
            }
            validateCreateInput(input, ignoreSecurity);

            // As in createInput, a new input always starts at priority 1.
            input.getProperties().setPriority(1);
      
            utils.syncInputToApplication(input);
      
            NameId inputNameId = this.definitionManager.storeDefinitionIgnoreSecurity(input, null, ignoreSecurity);
            input.setId(inputNameId.getId());
            return inputNameId;
        }catch(ValidationException e){
            String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] {"Input"});
            String valExMessage = e.getLocalizedMessage();
            throw new InternalServerErrorException(exMessage + valExMessage);
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }
    }
    
    /**
     * REST twin of modifyInput; a missing stored Input becomes NotFoundException.
     */
    public void modifyRestInput(Input input, Input.SectionSet sectionSet) throws ImagingException, ServerErrorException, NotFoundException{
            TimingLogPoint logPoint = enterRestServiceOperation("modifyRestInput");
        try
        {
        
            utils.validateSectionSet(sectionSet, true);

            Input existingInput = definitionManager.retrieveDefinition(input.toNameId(), true);

            if (existingInput == null){
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[] {"Input"});
                throw new NotFoundException(exMessage);
            }

            //Validate here. For attempts to modify forbidden sections, an exception is thrown.
            Input mergedInput = utils.mergeSections(input, existingInput, sectionSet);
            validateModifyInput(existingInput, mergedInput, sectionSet);

            if (sectionSet.contains(Input.SectionFlag.MAPPINGS))
              //Keep the input synced to its mapped application
              utils.syncInputToApplication(input);

            definitionManager.modifyDefinition(mergedInput, null);
        }catch(ValidationException e){
            String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] {"Input"});
            String valExMessage = e.getLocalizedMessage();
            throw new InternalServerErrorException(exMessage + valExMessage);
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }

    }
    
    /**
     * REST twin of getOnlineInputs: each online NameId is loaded in full, one at a time.
     */
    public List<Input> getRestOnlineInputs() throws ImagingException{
         TimingLogPoint logPoint = enterRestServiceOperation("getRestOnlineInputs");
         try
            {
                //Obtain list of online nameIds from the repository and retrieve each definition
                List<NameId> inputNameIds = definitionManager.listDefinitions(DefinitionManager.Ability.ONLINE);
                List<Input> inputs = new ArrayList<Input>();
                for (NameId inputNameId : inputNameIds){                    
                    inputs.add(definitionManager.retrieveDefinition(inputNameId, false));
                }
                return inputs;
        }
        finally
        {
            exitRestServiceOperation(logPoint);
        }
    }
}
