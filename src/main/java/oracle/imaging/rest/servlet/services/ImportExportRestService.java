/*
 * Exposes administrator-only REST endpoints that move application, search and input definitions
 * between imaging systems as one JSON document. Export looks up each named definition, strips the
 * tenant prefix from its security names, pulls in every application that a chosen search or input
 * depends on, and builds the JSON text by hand. Import parses that document and validates it as a
 * whole. It then creates or modifies applications, records how their old application and field ids
 * map to the new ones, lets IdResolver rewrite searches and inputs with those ids, and only then
 * creates or modifies searches and inputs, adding the tenant prefix back. Validation runs the same
 * checks without writing anything, and every endpoint clears the thread-local session context when
 * it ends.
 */
package oracle.imaging.rest.servlet.services;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import oracle.imaging.Application;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.Application.Properties;
import oracle.imaging.Application.SectionFlag;
import oracle.imaging.Application.SectionSet;
import oracle.imaging.BaseId;
import oracle.imaging.Definition;
import oracle.imaging.Definition.Security;
import oracle.imaging.ExportData;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportData;
import oracle.imaging.ImportDefinitionType;
import oracle.imaging.ImportSummary;
import oracle.imaging.ImportValidation;
import oracle.imaging.Input;
import oracle.imaging.Input.FieldMap;
import oracle.imaging.Input.Mappings;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.config.ServerInfo;
import oracle.imaging.importexport.IdResolver;
import oracle.imaging.importexport.IdResolver.IdMapping;
import oracle.imaging.importexport.ImportExportServiceImpl;
import oracle.imaging.input.InputServiceImpl;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.search.SearchServiceImpl;
import oracle.imaging.search.data.PersistedSearch;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

@Path("/importexport")
public class ImportExportRestService {
    /**
     * Injected by the JAX-RS runtime; performExport takes all of its inputs from this object's
     * query parameters rather than from method parameters.
     */
    @Context
    private UriInfo uriInfo;

    private static final IpmLogger logger = IpmLogger.getServiceLogger();

    /**
     * Session-bound services set by initialize and read by getApplication, getSearch and getInput,
     * so initialize must run before any of those helpers is called.
     */
    private ApplicationServiceImpl applicationService;
    private SearchServiceImpl searchService;
    private InputServiceImpl inputService;
    private ImportExportServiceImpl importExportService;

    /**
     * Builds the session data once and hands the same instance to all four services, so lookups,
     * creations and modifications within one request share a session.
     */
    private void initialize() {
        initialize(ImagingRestUtils.buildSessionData());
    }

    private void initialize(SessionData sessionData) {
        applicationService = new ApplicationServiceImpl(sessionData);
        searchService = new SearchServiceImpl(sessionData);
        inputService = new InputServiceImpl(sessionData);
        importExportService = new ImportExportServiceImpl(sessionData);
    }

    /**
     * This method will return an export definition for selected type and list of
     * names provided as query parameters.
     */
    @GET
    @Path("/performexport")
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response performExport() throws ImagingServiceException, NotAuthorizedException, BadRequestException,
            NotFoundException {
        // Each name parameter may repeat, as in appName=A&appName=B; get returns null when the
        // parameter is absent altogether, which the checks below allow for.
        List<String> searchNames = uriInfo.getQueryParameters().get("searchName");
        List<String> appNames = uriInfo.getQueryParameters().get("appName");
        List<String> inputNames = uriInfo.getQueryParameters().get("inputName");
        // Only the first exportComments value is used, and it may be null.
        String exportComments = uriInfo.getQueryParameters().getFirst("exportComments");

        String exMessage;
        // At least one of the three name lists must be non-empty; the check runs before
        // initialize, so a bad request builds no services.
        if ((appNames == null || appNames.isEmpty()) && (searchNames == null || searchNames.isEmpty())
                && (inputNames == null || inputNames.isEmpty())) {
            exMessage = "None of the required parameters provided to proceed.";
            throw new BadRequestException(exMessage);
        }

        initialize();
        // The result is concatenated by hand as
        // {"applications":…,"searches":…,"inputs":…,"dependentApplications":…,"exportComments":…,"exportFileDate":…},
        // with each value produced by ImagingRestUtils.getData.
        StringBuilder exportDefinition = new StringBuilder();
        exportDefinition.append("{");

        try {
            // The admin check comes before any definition is read, so a caller who is not an
            // administrator gets no partial export.
            importExportService.VerifyRestIsAdmin();

            List<Application> applications = new ArrayList<Application>();
            List<Search> searches = new ArrayList<Search>();
            List<Input> inputs = new ArrayList<Input>();

            // Collect the explicitly requested applications.
            if (appNames != null && !appNames.isEmpty()) {
                for (String appName : appNames) {
                    NameId appNameId = new NameId(appName);
                    // With operation "export", a missing application raises NotFoundException
                    // instead of returning null, so the whole export fails on the first unknown
                    // name.
                    Application application = getApplication(appNameId, "export");
                    // if the tenant name matches. remove the tenant name.
                    removeTenantName(application);
                    applications.add(application);
                }
            }
            // The explicit list is complete at this point; from here on it is only read through
            // findApplication to keep dependent applications from repeating it.
            exportDefinition.append("\"applications\":").append(ImagingRestUtils.getData(applications));

            // Holds applications that the selected searches or inputs need but that were not named
            // explicitly; checking both lists keeps each application in the export exactly once.
            List<Application> dependentApplications = new ArrayList<Application>();

            // Create a list of searches with applications.
            if (searchNames != null && !searchNames.isEmpty()) {
                for (String searchName : searchNames) {
                    NameId searchNameId = new NameId(searchName);
                    Search search = getSearch(searchNameId, "export");
                    // remove the tenant name from the search's security entries before creating the definition file
                    removeTenantName(search);
                    searches.add(search);
                    // The persisted form of the search is built only to learn which applications
                    // the search spans.
                    PersistedSearch persistedSearch = searchService.getSearchServiceUtils().createPersistedSearch(
                            search);
                    // Get the applications in this search definition.
                    Collection<NameId> searchApplications = persistedSearch.getRepositoryApplicationMap()
                            .getApplicationsInSearch();
                    // append all application that are not part of explicit application list.
                    for (NameId searchApplication : searchApplications) {
                        // Example: search S spans applications A and B and appName=A was given; A
                        // is found in the explicit list and skipped, while B is fetched and added
                        // once, even if a later search uses it too.
                        Application application = getApplication(searchApplication, "export");
                        // Add the application to the list if the app is not already a part of the export list.
                        if (null == findApplication(applications, application.toNameId())
                                && null == findApplication(dependentApplications, application.toNameId())) {
                            // remove tenant name from all sections of the definition.
                            removeTenantName(application);
                            dependentApplications.add(application);
                        }
                    }
                }
            }
            exportDefinition.append(",\"searches\":").append(ImagingRestUtils.getData(searches));

            // Append all explicitly selected inputs to the list of inputs in the export file.
            if (inputNames != null && inputNames.size() > 0) {
                for (String inputName : inputNames) {
                    NameId inputNameId = new NameId(inputName);
                    Input input = getInput(inputNameId, "export");
                    // if the tenant name matches. remove the tenant name.
                    removeTenantName(input);
                    inputs.add(input);
                }
            }
            exportDefinition.append(",\"inputs\":").append(ImagingRestUtils.getData(inputs));

            // Iterate through all inputs to list to add all associated applications.
            for (Input input : inputs) {
                // An input feeds exactly one application, named by its mappings, which becomes a
                // dependency when it was not exported explicitly.
                Mappings mappings = input.getMappings();
                // if the associated application is not already a part of the definition, append it.
                if ((findApplication(applications, mappings.getApplication())) == null) {
                    Application application = getApplication(mappings.getApplication(), "export");
                    if ((findApplication(dependentApplications, application.toNameId())) == null) {
                        // remove tenant name from all sections of the definition.
                        removeTenantName(application);
                        dependentApplications.add(application);
                    }
                }
            }
            exportDefinition.append(",\"dependentApplications\":").append(ImagingRestUtils.getData(dependentApplications));
            // append comments to the Exported Definition.
            exportDefinition.append(",\"exportComments\":").append(ImagingRestUtils.getData(exportComments));
            // The export date is the current instant rendered by Instant.toString as an ISO-8601
            // UTC timestamp.
            exportDefinition.append(",\"exportFileDate\":").append(ImagingRestUtils.getData(new Date().toInstant().toString()));
            exportDefinition.append("}");
        } catch (BadRequestException bre) {
            exMessage = bre.getLocalizedMessage();
            Throwable cause = bre.getCause();
            throw new BadRequestException(exMessage, cause);
        } catch (NotFoundException nfe) {
            exMessage = nfe.getLocalizedMessage();
            Throwable cause = nfe.getCause();
            throw new NotFoundException(exMessage, cause);
        } catch (ForbiddenException fex) {
            throw fex;
        } catch (ImagingException ex) {
            exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
 
        } catch (Exception ex) {
            exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } finally {
            // Runs on success and failure alike, so the thread-local session context is removed
            // once the request ends.
            SessionContext.getThreadLocal().remove();
        }
        // The anonymous subclass keeps the generic type information for the JAX-RS entity writer.
        GenericEntity<String> entity = new GenericEntity<String>(exportDefinition.toString()) {
        };
        return Response.ok(entity).build();
    }

    /**
     * This API will consume the given export content and will import the definition in the imaging Repository. It
     * will return the list of definition that was imported.
     * 
     * @param requestBody
     * @param sc
     */
    @PUT
    @Path("/performimport")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response performImport(String requestBody, @Context SecurityContext sc) throws ImagingServiceException,
            NotAuthorizedException, BadRequestException, NotFoundException {

        List<ImportSummary> importSummary;

        // The principal's name is passed to every create call as the user creating the new
        // application, search or input.
        Principal userPrincipal = sc.getUserPrincipal();
        String exMessage;
        initialize();

        try {

            importExportService.VerifyRestIsAdmin();

            ExportData exportDefinition;

            //Parse incoming document
            try {
                // Any parse failure, whatever its type, becomes a bad request carrying the
                // localized JSON_PARSING_ERROR text followed by the parser's own message.
                exportDefinition = ImagingRestUtils.parseExportData(requestBody);
            } catch (Exception ex) {
                exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR")
                        + ex.getLocalizedMessage();
                throw new BadRequestException(exMessage);
            }

            //Validate definition
            if (exportDefinition == null) {
                // A document that parses to nothing is rejected before any service call is made.
                exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "TCM-16001");
                throw new BadRequestException(exMessage);
            }
            
            //Map export definition to import definition
            ImportData importData = new ImportData();
            importData.setApplications(exportDefinition.getApplications());
            importData.setInputs(exportDefinition.getInputs());
            importData.setSearches(exportDefinition.getSearches());
        
            importSummary = new ArrayList<ImportSummary>();
            // Replace any null entries with empty list
            if (importData.getApplications() == null) {
                importData.setApplications(new ArrayList<Application>());
            }
            if (importData.getSearches() == null) {
                importData.setSearches((new ArrayList<Search>()));
            }
            if (importData.getInputs() == null) {
                importData.setInputs((new ArrayList<Input>()));
            }

            importSummary = importDefinitions(null, importData, userPrincipal.getName());
        } catch (NotFoundException nfe) {
            exMessage = nfe.getLocalizedMessage();
            Throwable cause = nfe.getCause();
            throw new NotFoundException(exMessage, cause);
        } catch (BadRequestException bre) {
            throw bre;
        } catch (ForbiddenException fex) {
            throw fex;
        } catch (ImagingException ex) {
            exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch (Exception genEx) {
            exMessage = genEx.getLocalizedMessage();
            Throwable cause = genEx.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
        // The summary lists one CREATED or MODIFIED entry per definition, in processing order:
        // applications first, then searches, then inputs.
        GenericEntity<List<ImportSummary>> importSummaryEntity = new GenericEntity<List<ImportSummary>>(importSummary) {
        };
        return Response.ok(importSummaryEntity).build();
        
    }

    /**
     * Imports the definitions as the user named (after validating them), answering what it did with each:
     * the REST call's import (its services already made) and the UI's (ImportExportServiceImpl), in the
     * session given.
     */
    public List<ImportSummary> importDefinitions(SessionData sessionData, ImportData importData, String userName)
            throws ImagingException {
        if (sessionData != null) {
            initialize(sessionData);
        }
        List<ImportSummary> importSummary = new ArrayList<ImportSummary>();
        // Perform validation before starting import operation.
        List<ImportValidation> invalidDefinitions = importExportService.performRestValidation(importData);
        if (invalidDefinitions != null) {
            List<ValidationError> validationErrors = new ArrayList<ValidationError>();
            for (ImportValidation invalidDefinition : invalidDefinitions) {
                validationErrors.addAll(invalidDefinition.getValidationErrors());
            }
            if (!validationErrors.isEmpty()) {
                throw new ValidationException(validationErrors);
            }
        }

        // Now that validation is complete. Start import operation.
        Map<Long, IdMapping> dataMapping = new HashMap<Long, IdMapping>();
        // First import all application definitions. Create a map of application Id's for import to created Id's
        for (Application importApp : importData.getApplications()) {
            // save the import Id as key in the dataMapping
            Long importAppId = importApp.getId();
            // reset the ID so that the app will be created.
            importApp.setId(0L);
            // Now that the import is about to begin, we will add tenant name to the objects.
            addTenantName(importApp);
				// Now that the import is about to begin, reset ids for connection and repositories which
				// are embedded with the application definition
            if (importApp.getProperties() != null && importApp.getProperties().getRepository() != null) {
            	// The embedded repository and workflow connection references get id 0 as well,
            	// so no id from the exporting system is carried into the target.
            	importApp.getProperties().getRepository().setId(0L);
            }
            if (importApp.getWorkflowConfig() != null && importApp.getWorkflowConfig().getConnection() != null) {
            	importApp.getWorkflowConfig().getConnection().setId(0L);
            }
            // Check if an application exists with the same name, if one exists get the application's information.
            Application appFound = getApplication(importApp.toNameId(), null);
            // get the field name to Id mappings for each of the field in the application.
            Map<String, Long> fieldNameIdMap = new HashMap<String, Long>();
            for (FieldDefinition importField : importApp.getFieldDefinitions()) {
                fieldNameIdMap.put(importField.getName(), importField.getId());
            }
            NameId targetAppNameId = null;

            if (appFound == null) {
                // This application does not exist. Create a new one with the import data
                // Check if the repository exists, if not this operation will fail.
                Properties props = importApp.getProperties();
                NameId repoId = props.getRepository();
                // Fetching the repository and its connection details first makes an unknown
                // repository fail the import before any application is created.
                RepositoryManager repository = RepositoryManagerFactory.getInstance(repoId);
                repository.getConnectionDetails();
                // Do not carry forward document security if not available.
                boolean ignoreDocSecurity = false;
                // Document security is skipped at creation only in Fusion Apps mode when the
                // document has none; in every other case ignoreDocSecurity stays false.
                if (ServerInfo.isFusionAppsMode() && importApp.getDocumentSecurity() == null) {
                    ignoreDocSecurity = true;
                }
                logger.fine("Going to create application and ignoreDocSecurity is " + ignoreDocSecurity);
                // Create the new application.
                targetAppNameId = applicationService.createRestApplication(importApp, ignoreDocSecurity,
                        userName);
                importSummary.add(new ImportSummary(ImportDefinitionType.APPLICATION,
                        ImportSummary.DefinitionStatus.CREATED, targetAppNameId));
            } else {
                // This application exists, update its properties. Do not update permissions and history.
                // ignore document security and security if they are not carried over in import definition.
                SectionSet appModifySections = SectionSet
                        .allExcept(new SectionFlag[] { SectionFlag.PERMISSIONS,
                                SectionFlag.DOCUMENTPERMISSIONS, SectionFlag.HISTORY });
                boolean ignoreSecurity = (importApp.getSecurity() == null);
                boolean ignoreDocSecurity = (importApp.getDocumentSecurity() == null);

                if (ignoreSecurity) {
                    appModifySections = removeSecurityFlag(appModifySections);
                }

                if (ignoreDocSecurity) {
                    appModifySections = removeDocSecurityFlag(appModifySections);
                }

                // The target's name and id come from the stored application, so its real id is
                // what the id mapping receives.
                targetAppNameId = appFound.toNameId();
                logger.fine("Going to modify application and ignoreDocSecurity is " + ignoreDocSecurity);

                applicationService.modifyRestApplication(importApp, appModifySections);
                // Add the modification summary to the list of summaries.
                importSummary.add(new ImportSummary(ImportDefinitionType.APPLICATION,
                        ImportSummary.DefinitionStatus.MODIFIED, targetAppNameId));
            }
            // Get the latest Image of the target Application
            Application newApp = getApplication(targetAppNameId, "import");

            // Start building mapping for field definitions.
            Map<Long, Long> fieldIdMap = new HashMap<Long, Long>();
            List<FieldDefinition> newFields = newApp.getFieldDefinitions();
            // Sort this list to facilitate binary search
            Collections.sort(newFields, BaseId.NAME_COMPARATOR);

            for (FieldDefinition importField : importApp.getFieldDefinitions()) {
                // Search for the field name in the created/modified objects list.
                int index = Collections.binarySearch(newFields, importField, NameId.NAME_COMPARATOR);
                // Fields missing from the target get no entry, so references to them stay
                // unmapped. Example: import application 12 with field Amount id 5 becomes
                // target application 40 where Amount has id 77; fieldIdMap is {5=77} and
                // dataMapping gains 12 → (40, {5=77}).
                if (index >= 0) {
                    // fieldNameIdMap was filled from this same import field list, so the name
                    // is found there.
                    long importFieldId = fieldNameIdMap.get(importField.getName()).longValue();
                    long newFieldId = newFields.get(index).getId();
                    fieldIdMap.put(importFieldId, newFieldId);
                }
            }
            IdResolver.IdMapping idMapping = new IdResolver.IdMapping(targetAppNameId.getId(), fieldIdMap);
            dataMapping.put(importAppId, idMapping);
        }

        // create an IdResolver object to be able to map field Id with app Id and field names with actual ID's.
        IdResolver idResolver = new IdResolver(importData, dataMapping);
        idResolver.resolve();

        // Now that all the field Ids are resolved. Import searches if not already existing.
        for (Search importSearch : importData.getSearches()) {
            // reset the ids within the search definition
            searchService.getSearchServiceUtils().resetIds(importSearch);
            importSearch.setId(0L);
            // Now that the import is about to begin, we will add tenant name to the objects.
            addTenantName(importSearch);
            // Check if a search exists with the same name.
            Search searchFound = getSearch(importSearch.toNameId(), "import");
            NameId searchNameId = null;
            if (searchFound == null) {
                boolean ignoreSecurity = false;
                // As for applications, security is dropped at creation only in Fusion Apps
                // mode when the document has none.
                if (ServerInfo.isFusionAppsMode() && importSearch.getSecurity() == null) {
                    ignoreSecurity = true;
                }
                logger.fine("Going to create search and ignoreSecurity is " + ignoreSecurity);

                searchNameId = searchService.createRestSearch(importSearch, ignoreSecurity, userName);
                importSummary.add(new ImportSummary(ImportDefinitionType.SEARCH,
                        ImportSummary.DefinitionStatus.CREATED, searchNameId));
            } else {
                // search exists. modify its properties. ignore security if not available in the import definition
                Search.SectionSet searchModifySectionsSet = Search.SectionSet.allExcept(new Search.SectionFlag[] { Search.SectionFlag.PERMISSIONS,
                                Search.SectionFlag.HISTORY });
                boolean ignoreSecurity = importSearch.getSecurity() == null;
                if (ignoreSecurity) {
                    searchModifySectionsSet = removeSecurityFlag(searchModifySectionsSet);
                }
                searchNameId = searchFound.toNameId();
                logger.fine("Going to modify search and ignoreSecurity is " + ignoreSecurity);

                searchService.modifyRestSearch(importSearch, searchModifySectionsSet);
                importSummary.add(new ImportSummary(ImportDefinitionType.SEARCH,
                        ImportSummary.DefinitionStatus.MODIFIED, searchNameId));
            }
        }

        // create/update all inputs
        for (Input importInput : importData.getInputs()) {
            // reset ID
            importInput.setId(0L);
            // Now that the import is about to begin, we will add tenant name to the objects.
            addTenantName(importInput);
            // Check if an input exists with the same name.
            Input inputFound = getInput(importInput.toNameId(), "import");
            Mappings inputMapping = importInput.getMappings();

            // Reset all IDs so the input creation will be successful.
            inputMapping.getApplication().setId(0L);
            for (FieldMap fieldMap : inputMapping.getPrimaryMappings()) {
                fieldMap.getApplicationField().setId(0L);
            }

            NameId inputNameId = null;
            if (inputFound == null) {
                boolean ignoreSecurity = false;
                // Security is dropped at creation only in Fusion Apps mode when the document
                // has none.
                if (ServerInfo.isFusionAppsMode() && importInput.getSecurity() == null) {
                    ignoreSecurity = true;
                }
                logger.fine("Going to create input and ignoreSecurity is " + ignoreSecurity);

                inputNameId = inputService.createRestInput(importInput, ignoreSecurity, userName);
                importSummary.add(new ImportSummary(ImportDefinitionType.INPUT,
                        ImportSummary.DefinitionStatus.CREATED, inputNameId));

            } else {
                // Definition exists, update it.
                Input.SectionSet inputModifySectionsSet = Input.SectionSet.allExcept(new Input.SectionFlag[] { Input.SectionFlag.PERMISSIONS,
                                Input.SectionFlag.HISTORY });
                boolean ignoreSecurity = importInput.getSecurity() == null;
                if (ignoreSecurity) {
                    inputModifySectionsSet = removeSecurityFlag(inputModifySectionsSet);
                }
                inputNameId = inputFound.toNameId();
                logger.fine("Going to modify input and ignoreSecurity is " + ignoreSecurity);

                inputService.modifyInput(importInput, inputModifySectionsSet);
                importSummary.add(new ImportSummary(ImportDefinitionType.INPUT,
                        ImportSummary.DefinitionStatus.MODIFIED, inputNameId));
            }
        }
        return importSummary;
    }

    @POST
    @Path("/performvalidation")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
    public Response performValidation(String requestBody) throws ImagingServiceException, NotAuthorizedException, BadRequestException {
        
        List<ImportValidation> importValidations = null;
        
        // Only the import/export service is built, as a local, since validation needs none of the
        // lookups that use the instance fields.
        SessionData sessionData = ImagingRestUtils.buildSessionData();
        ImportExportServiceImpl importExportService = new ImportExportServiceImpl(sessionData);
        try {
            // The admin check runs before the body is parsed, so a caller who is not an
            // administrator cannot learn whether a document is valid.
            importExportService.VerifyRestIsAdmin();
            String exMessage;

            ExportData exportData;

            // Parse incoming document
            try {
                exportData = ImagingRestUtils.parseExportData(requestBody);
            } catch (Exception ex) {
                exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "JSON_PARSING_ERROR")
                        + ex.getLocalizedMessage();
                throw new BadRequestException(exMessage);
            }

            // Validate definition
            if (exportData == null) {
                exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "TCM-16001");
                throw new BadRequestException(exMessage);
            }

            ImportData importData = new ImportData();
            importData.setApplications(exportData.getApplications());
            importData.setInputs(exportData.getInputs());
            importData.setSearches(exportData.getSearches());

            // Validation writes nothing; it only reports per-definition errors for the parsed
            // lists.
            importValidations = importExportService
                    .performRestValidation(importData);
            
        } catch (BadRequestException bre) {
            throw bre;
        } catch (ForbiddenException fex) {
            throw fex;
        } catch (ImagingException ex) {
            String exMessage = ex.getLocalizedMessage();
            Throwable cause = ex.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } catch (Exception genEx) {
            String exMessage = genEx.getLocalizedMessage();
            Throwable cause = genEx.getCause();
            throw new ImagingServiceException(exMessage, cause);
        } finally {
            SessionContext.getThreadLocal().remove();
        }
        
        // An empty result yields a plain confirmation string; otherwise the per-definition
        // validation results are returned, both with status 200.
        if(importValidations.size() == 0) {
            return Response.ok("No error found in the import data definition.").build();
        }

        GenericEntity<List<ImportValidation>> importValidationEntity = new GenericEntity<List<ImportValidation>>(
            importValidations) {
        };
        return Response.ok(importValidationEntity).build();
    }

 

    /**
     * This method takes the current section set, removes security from the section set and returns the
     * modified section set.
     */
    private SectionSet removeSecurityFlag(SectionSet start) {
        // Rebuilds a new set from the remaining flags. Example: given allExcept(PERMISSIONS,
        // DOCUMENTPERMISSIONS, HISTORY), the result is every application section except those
        // three and SECURITY.
        EnumSet<SectionFlag> appFlags = start.getEnumSet();
        appFlags.remove(SectionFlag.SECURITY);
        return SectionSet.of(appFlags.toArray(new SectionFlag[0]));
    }

    /**
     * Input counterpart of the application overload; only the SECURITY flag is removed and the
     * remaining flags form the new set.
     */
    private Input.SectionSet removeSecurityFlag(Input.SectionSet start) {
        EnumSet<Input.SectionFlag> inputFlags = start.getEnumSet();
        inputFlags.remove(Input.SectionFlag.SECURITY);
        return Input.SectionSet.of(inputFlags.toArray(new Input.SectionFlag[0]));
    }

    /**
     * Search counterpart of the application overload; only the SECURITY flag is removed and the
     * remaining flags form the new set.
     */
    private Search.SectionSet removeSecurityFlag(Search.SectionSet start) {
        EnumSet<Search.SectionFlag> searchFlags = start.getEnumSet();
        searchFlags.remove(Search.SectionFlag.SECURITY);
        return Search.SectionSet.of(searchFlags.toArray(new Search.SectionFlag[0]));
    }

    /**
     * This method takes the current section set, removes document security from the section set and returns the
     * modified section set.
     */
    private SectionSet removeDocSecurityFlag(SectionSet start) {
        // Used alongside removeSecurityFlag when both kinds of security are absent; each removes
        // only its own flag, so the order of the two calls does not matter.
        EnumSet<SectionFlag> appFlags = start.getEnumSet();
        appFlags.remove(SectionFlag.DOCUMENTSECURITY);
        return SectionSet.of(appFlags.toArray(new SectionFlag[0]));
    }

    /**
     * Method below finds an app in the apps collection using the following logic:
     * 1. If the app ID had not been set in the given "appToFind", search for an app by name.
     * 2. Otherwise search for an app by ID.
     * 
     * @param applications collection of applications
     * @param appToFind application passed as a "key" to be found in the "applications" collection
     * @return matched app
     */
    private Application findApplication(List<Application> applications, NameId appToFind){
        // Returns the first match, or null when nothing matches or the list is empty. Example: a
        // key with id 0 and name "invoices" matches an application named "Invoices", while a key
        // with id 7 matches only an application whose id is 7.
        Application returnApp = null;
        for(Application application:applications){
            if(appToFind.getId() == 0 && (application.getName().compareToIgnoreCase(appToFind.getName()) == 0)){
                returnApp = application;
                break;
            } else if(application.getId() == appToFind.getId()){
                returnApp = application;
                break;
            }
        }
        return returnApp;
    }

    private Application getApplication(NameId application, String operation) throws ImagingException, NotFoundException {
        // Export and the existence check fetch everything except permissions, document permissions
        // and history; the "import" re-read needs only field definitions.
        SectionSet appSectionSet = SectionSet.allExcept(new SectionFlag[] {
                        SectionFlag.PERMISSIONS,
                        SectionFlag.DOCUMENTPERMISSIONS,
                        SectionFlag.HISTORY
                    });
        if (operation != null && !operation.isEmpty() && "import".equals(operation)) {
            appSectionSet = SectionSet.of(new SectionFlag[] { SectionFlag.FIELDDEFINITIONS });
        }
        Application appFound = null;
        
        try {
            appFound = applicationService.getRestApplication(application,appSectionSet);
        } catch(NotFoundException bre) {
            // For export a missing application is an error for the caller; for any other
            // operation, including null and "import", it is logged and null is returned.
            if (operation != null && !operation.isEmpty() && "export".equals(operation)) {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[]{"Application"});
                throw new NotFoundException(exMessage);
            }
            ExceptionHandler.logAndIgnoreException(bre);
        } catch (ImagingException ie) {
            // An ImagingException with any code other than TCM-00026 is rethrown; that code also
            // leads to a null return.
            String expectedExceptionCode = "TCM-00026";
            // the expected "not found" code is silently ignored
            if (expectedExceptionCode.compareToIgnoreCase(ie.getExceptionCode()) != 0) {
                throw ie;
            }
        }
        return appFound;
        
    }

    private Search getSearch(NameId search, String operation) throws ImagingException, NotFoundException {
        // Permissions and history are left out of the fetched search, matching what a modification
        // is allowed to change.
        Search.SectionSet searchSectionSet = Search.SectionSet.allExcept(new Search.SectionFlag[] {
                        Search.SectionFlag.PERMISSIONS,
                        Search.SectionFlag.HISTORY
                    });

        Search searchFound = null;
        
        try {
            searchFound = searchService.getRestSearch(search, searchSectionSet);
        } catch (NotFoundException bre) {
            // Only export treats a missing search as an error; import gets null and creates the
            // search.
            if (operation != null && !operation.isEmpty() && "export".equals(operation)) {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[]{"Search"});
                throw new NotFoundException(exMessage);
            }
            ExceptionHandler.logAndIgnoreException(bre);
        } catch (ImagingException ie) {
            String expectedExceptionCode = "TCM-00026";
            // the expected "not found" code is silently ignored
            if (expectedExceptionCode.compareToIgnoreCase(ie.getExceptionCode()) != 0) {
                throw ie;
            }
        }
        return searchFound;
    }

    private Input getInput(NameId input, String operation) throws ImagingException, NotFoundException {
        // Permissions and history are left out of the fetched input, matching what a modification
        // is allowed to change.
        Input.SectionSet inputSectionSet = Input.SectionSet.allExcept(new Input.SectionFlag[] {
                        Input.SectionFlag.PERMISSIONS,
                        Input.SectionFlag.HISTORY
                    });
        
        Input inputFound = null;

        try {
            inputFound = inputService.getRestInput(input, inputSectionSet);
        } catch(NotFoundException bre) {
            // Only export treats a missing input as an error; import gets null and creates the
            // input.
            if (operation != null && !operation.isEmpty() && "export".equals(operation)) {
                String exMessage = ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND", new Object[]{"Input"});
                throw new NotFoundException(exMessage);
            }
            ExceptionHandler.logAndIgnoreException(bre);
        } catch (ImagingException ie) {
            String expectedExceptionCode = "TCM-00026";
            // the expected "not found" code is silently ignored
            if (expectedExceptionCode.compareToIgnoreCase(ie.getExceptionCode()) != 0) {
                throw ie;
            }
        }
        return inputFound;
    }

    /**
     * Any failure reading the configuration yields an empty name, which makes addTenantName and
     * removeTenantName leave every name unchanged.
     */
    private String getTenantName() {
        String tenantName = "";
        try {
            IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
            tenantName = ipmSystemConfig.getImagingTenantName();
        } catch (Exception e) {
            ExceptionHandler.logAndIgnoreException(e);
            tenantName = "";
        }
        return tenantName;
    }

    /**
     * This method will add the tenant name to different sections of the definition object. It will also add the tenant
     * name to document security if exists.
     */
    private void addTenantName(Definition definition) {
        new IpmSystemConfig();
        String name = null;
        // Example: tenant t1 turns security name Managers into t1.Managers; empty or null names
        // are skipped. The prefix is added on every call, so each definition must pass through
        // here only once.
        String tenantName = getTenantName();

        // add tenant name to each security item
        if (definition.getSecurity() != null) {
            for (Security security : definition.getSecurity()) {
                name = security.getName();
                if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0) {
                    name = tenantName + "." + name;
                    security.setName(name);
                }
            }
        }
		// Document security exists only on applications, so searches and inputs are done after
		// their security list.
		if (Application.class.isInstance(definition)) {
			Application appDefinition = (Application) definition;
			// add tenant name to each document security item
			if (appDefinition.getDocumentSecurity() != null) {
				for (Application.DocumentSecurity docSecurity : appDefinition.getDocumentSecurity()) {
					name = docSecurity.getName();
					if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0) {
						name = tenantName + "." + name;
						docSecurity.setName(name);
					}
				}
			}
		}
    }

    /**
     * This method will remove the tenant name from different sections of the definition object. It will also remove
     * the tenant name from document security if exists.
     */
    private void removeTenantName(Definition definition) {
        new IpmSystemConfig();
        String name = null;
        // Undoes addTenantName for export, so the exported names carry no tenant and can be
        // prefixed again by the importing system.
        String tenantName = getTenantName();

        if (definition.getSecurity() != null) {
            // remove tenant name from each security item
            for (Security security : definition.getSecurity()) {
                name = security.getName();
                if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0) {
                    // remove the tenant name if it was pre-pended to the security name
                    if (name.startsWith(tenantName + ".")) {
                        name = name.substring(tenantName.length() + 1);
                        security.setName(name);
                    }
                }
            }
        }
		// Application document security is stripped by the same rule as ordinary security entries.
		if (Application.class.isInstance(definition)) {
			Application appDefinition = (Application) definition;
			if (appDefinition.getDocumentSecurity() != null) {
	            // remove tenant name from each document security item
				for (Application.DocumentSecurity docSecurity : appDefinition.getDocumentSecurity()) {
					name = docSecurity.getName();
					if (tenantName != null && tenantName.length() > 0 && name != null && name.length() > 0) {
						// remove the tenant name if it was pre-pended to the security name
						if (name.startsWith(tenantName + ".")) {
							name = name.substring(tenantName.length() + 1);
							docSecurity.setName(name);
						}
					}
				}
			}
		}
    }
}
