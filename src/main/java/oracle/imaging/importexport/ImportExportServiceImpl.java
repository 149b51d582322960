/*
 * The import of definitions, for the imaging administrator: which of the applications, searches
 * and inputs of an import cannot be imported as they are, and why.
 */
package oracle.imaging.importexport;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ForbiddenException;

import oracle.imaging.Application;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.ImportData;
import oracle.imaging.ImportDefinitionType;
import oracle.imaging.ImportValidation;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.security.opss.IdentityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.validation.ValidationServiceImpl;

/**
 * Validates the definitions of an import and passes the import itself to the REST import service,
 * both under this service's session. performRestValidation checks applications first and records
 * each one's lowercased name, so that searches and inputs can point at an application that is
 * being imported instead of one already stored. Each definition gets an ImportValidation, which is
 * returned only when it holds errors. Stored definitions are looked up by name through a
 * DefinitionManager with system view.
 */
public class ImportExportServiceImpl extends BaseServiceImpl implements oracle.imaging.ImportExportService
{
  public ImportExportServiceImpl(SessionData sessionData)
  {
    super(sessionData);
  }

  /** Only the imaging administrator imports and exports; another user is refused (403). */
  public void VerifyRestIsAdmin() throws ImagingException, ForbiddenException
  {
    if (!IdentityManager.currentUserIsAdmin())
    {
      throw new ForbiddenException(ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED",
        new Object[] { SessionContext.getUser().getName() }));
    }
  }

  /**
   * The definitions with errors: names, fields and security the validators refuse, repositories
   * that are not here, and applications of searches and inputs that are neither imported nor here.
   */
  public List<ImportValidation> performRestValidation(ImportData importData) throws ImagingException
  {
    // The matching exit is in the finally block, so the timing point closes even when a validator
    // or a lookup throws.
    TimingLogPoint logPoint = enterRestServiceOperation("performRestValidation");
    try
    {
      ValidationServiceImpl validation = new ValidationServiceImpl(getSessionData());
      List<ImportValidation> invalid = new ArrayList<ImportValidation>();
      // Names are lowercased here and in checkApplication, so the match is case-insensitive: an
      // imported "Invoices" satisfies a search that names "INVOICES".
      List<String> imported = new ArrayList<String>();
      for (Application app : list(importData.getApplications()))
      {
        ImportValidation result = new ImportValidation(ImportDefinitionType.APPLICATION, app.getName());
        imported.add(String.valueOf(app.getName()).toLowerCase());
        try
        {
          // A ValidationException from any step ends this try, so a refused name skips the
          // repository, field and security checks of this application.
          validation.validateApplicationName(app.getName());
          NameId repository = (app.getProperties() == null) ? null : app.getProperties().getRepository();
          // Without properties, without a repository, or with a repository name that is not found
          // here, a TCM-00026 error is recorded. The field definitions are then left unchecked,
          // because their validation needs the repository.
          if (repository == null || find(Connection.class, repository) == null)
          {
            result.getValidationErrors().add(notFound("Connection", repository));
          }
          else
          {
            for (Application.FieldDefinition field : app.getFieldDefinitions())
            {
              validation.validateFieldDefinition(field, repository);
            }
          }
          if (app.getSecurity() != null)
          {
            validation.validateSecurity(app.getSecurity());
          }
        }
        catch (ValidationException e)
        {
          // The validator's errors are copied into the result and the loop goes on, so a later
          // application is still checked.
          result.getValidationErrors().addAll(e.getValidationErrors());
        }
        // Only results with errors are kept, so an empty list means every definition can be
        // imported as it is.
        add(invalid, result);
      }
      for (Search search : list(importData.getSearches()))
      {
        ImportValidation result = new ImportValidation(ImportDefinitionType.SEARCH, search.getName());
        for (Search.ApplicationExpression expression : search.getSearchExpressions())
        {
          // Each expression is checked on its own, so one search can collect several not-found
          // errors.
          checkApplication(result, expression.getApplicationId(), imported);
        }
        add(invalid, result);
      }
      for (Input input : list(importData.getInputs()))
      {
        ImportValidation result = new ImportValidation(ImportDefinitionType.INPUT, input.getName());
        try
        {
          validation.validateInputName(input.getName());
        }
        catch (ValidationException e)
        {
          result.getValidationErrors().addAll(e.getValidationErrors());
        }
        // An input without mappings passes a null application, which checkApplication reports as
        // not found.
        checkApplication(result, (input.getMappings() == null) ? null : input.getMappings().getApplication(), imported);
        add(invalid, result);
      }
      return invalid;
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }

  public List<ImportValidation> performValidation(ImportData importData) throws ImagingException
  {
    return performRestValidation(importData);
  }

  /** The REST service's import, in this service's session, as its user. */
  public List<oracle.imaging.ImportSummary> performImport(ImportData importData) throws ImagingException
  {
    return new oracle.imaging.rest.servlet.services.ImportExportRestService().importDefinitions(getSessionData(), importData,
      getSessionData().getUser().getName());
  }

  private static <T> List<T> list(List<T> definitions)
  {
    // A null list becomes a new empty one so the loops need no checks. The empty list is not
    // stored back into the import data.
    return (definitions == null) ? new ArrayList<T>() : definitions;
  }

  private static void add(List<ImportValidation> invalid, ImportValidation result)
  {
    if (!result.getValidationErrors().isEmpty())
    {
      invalid.add(result);
    }
  }

  private static <T extends oracle.imaging.Definition> T find(Class<T> definitionClass, NameId nameId) throws ImagingException
  {
    // The lookup uses the name alone and drops the exported id, since ids differ between systems.
    return new DefinitionManager<T>(definitionClass, DefinitionManager.Ability.SYSTEM_VIEW)
      .findDefinition(new NameId(nameId.getName()));
  }

  /** The application, by name, is one of the import's or one here. */
  private static void checkApplication(ImportValidation result, NameId application, List<String> imported) throws ImagingException
  {
    // The import's own names are checked first, so the store is queried only for a name the import
    // does not hold.
    if (application == null || (!imported.contains(String.valueOf(application.getName()).toLowerCase())
        && find(Application.class, application) == null))
    {
      result.getValidationErrors().add(notFound("Application", application));
    }
  }

  private static ValidationError notFound(String definitionType, NameId nameId)
  {
    // String.valueOf turns a null nameId into text, so a missing application or repository still
    // yields a message.
    return new ValidationError("TCM-00026", SessionContext.getUserLocale(), definitionType, String.valueOf(nameId));
  }
}
