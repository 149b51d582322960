/*
 * Reads the applications the caller may see; the REST calls also create, change and delete them,
 * answering a missing application with NotFoundException and a missing right to create or delete
 * with ForbiddenException. An application of a repository keeps that connection's id in its context
 * data (REPOSITORY_ID), where the document services look its repository up.
 */
package oracle.imaging.application;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SystemSecurity.SystemArea;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.resources.ApiMessages;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

/**
 * Every public operation runs between an enter and an exit timing log point, and the exit sits in
 * a finally block so it runs even when the operation throws. The plain create, modify and delete
 * methods pass straight to their REST versions, so both kinds of caller get the same checks and
 * the same REST exceptions.
 */
public class ApplicationServiceImpl extends BaseServiceImpl implements ApplicationService
{
  /**
   * This one manager serves every operation on applications, and each call here passes null as its
   * first argument.
   */
  private final DefinitionManager<Application> definitionManager = new DefinitionManager<Application>(Application.class);

  public ApplicationServiceImpl(SessionData sessionData)
  {
    super(sessionData);
  }

  /** The application with the sections asked for (its security entries only when asked). */
  @Override
  public Application getApplication(NameId appId, Application.SectionSet sectionSet) throws ImagingException
  {
    TimingLogPoint logPoint = enterServiceOperation("getApplication");
    try
    {
      // Security entries are loaded only when a section set is given and it names SECURITY. With a
      // null section set the definition is returned whole, because the trimming below is skipped.
      Application application = definitionManager.retrieveExistingDefinition(null, appId, sectionSet != null && sectionSet.contains(Application.SectionFlag.SECURITY));
      if (sectionSet != null)
      {
        // Clears each section that was not asked for and fills in document permissions only when
        // they are asked for.
        new ApplicationServiceUtils().copySections(application, sectionSet);
      }
      return application;
    }
    finally
    {
      exitServiceOperation(logPoint);
    }
  }

  /** A new application, stored when the user may create applications and its name is new. */
  public NameId createRestApplication(Application application, boolean preserveDefId, String userName)
    throws ImagingException, ForbiddenException, InternalServerErrorException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("createRestApplication");
    try
    {
      // The create right is checked on the system's APPLICATIONS area before the name is
      // validated. A caller without the right therefore gets ForbiddenException even when the name
      // is already taken.
      if (!new SystemManager().getPermissions(SystemArea.APPLICATIONS).getCreate())
      {
        throw new ForbiddenException(ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED",
          new Object[] { userName }));
      }
      definitionManager.performUniqueNameValidation(application, null);
      // The repository is resolved before storing, so the stored context already carries
      // REPOSITORY_ID.
      setRepositoryContext(application);
      return definitionManager.storeDefinition(application, null, preserveDefId);
    }
    catch (ValidationException e)
    {
      // A ValidationException becomes a 500 error whose text is the localized failure message
      // followed by the exception's own message.
      throw new InternalServerErrorException(ApiMessages.getMessage(SessionContext.getUserLocale(),
        "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] { "Application" }) + e.getLocalizedMessage());
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }

  /** Replaces the sections of the stored application of the same name or id that the user may modify. */
  public void modifyRestApplication(Application application, Application.SectionSet sectionSet)
    throws ImagingException, NotFoundException, InternalServerErrorException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("modifyRestApplication");
    try
    {
      // An application that is missing and one the user may not view both end here as the same
      // NotFoundException.
      Application existing = findRestApplication(application.toNameId());
      // A missing modify right raises ImagingException TCM-06002, where create and delete raise
      // ForbiddenException.
      if (!existing.getPermissions().getModify())
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002");
      }
      // The stored definition is passed as the second argument here, where creation passes null.
      definitionManager.performUniqueNameValidation(application, existing);
      // Only flagged sections are copied onto the stored definition, and the rest keep their
      // stored values. For example, {NAME, PROPERTIES} replaces just the name and the properties.
      // PERMISSIONS and DOCUMENTPERMISSIONS are never copied.
      if (sectionSet.contains(Application.SectionFlag.NAME))
      {
        existing.setName(application.getName());
      }
      if (sectionSet.contains(Application.SectionFlag.DESCRIPTION))
        existing.setDescription(application.getDescription());
      if (sectionSet.contains(Application.SectionFlag.PROPERTIES))
        existing.setProperties(application.getProperties());
      if (sectionSet.contains(Application.SectionFlag.FIELDDEFINITIONS))
        existing.setFieldDefinitions(application.getFieldDefinitions());
      if (sectionSet.contains(Application.SectionFlag.SECURITY))
        existing.setSecurity(application.getSecurity());
      if (sectionSet.contains(Application.SectionFlag.DOCUMENTSECURITY))
        existing.setDocumentSecurity(application.getDocumentSecurity());
      if (sectionSet.contains(Application.SectionFlag.LIFECYCLEPOLICY))
        existing.setLifecyclePolicy(application.getLifecyclePolicy());
      if (sectionSet.contains(Application.SectionFlag.WORKFLOWCONFIG))
        existing.setWorkflowConfig(application.getWorkflowConfig());
      // This runs on the merged definition. If its properties name no repository, the context data
      // is left as it was.
      setRepositoryContext(existing);
      // The stored object is the one saved, so its identity and every section not asked for come
      // from storage, not from the request.
      definitionManager.modifyDefinition(existing, null);
    }
    catch (ValidationException e)
    {
      throw new InternalServerErrorException(ApiMessages.getMessage(SessionContext.getUserLocale(),
        "DEFINITION_CREATE_FAILURE_MESSAGE", new Object[] { "Application" }) + e.getLocalizedMessage());
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * Throws NotFoundException when the application is missing or not viewable. Throws
   * ForbiddenException when the application's own permissions deny delete; no system-area check is
   * made here.
   */
  public void deleteRestApplication(NameId appNameId, String userName) throws NotFoundException, ForbiddenException, ImagingException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("deleteRestApplication");
    try
    {
      Application application = findRestApplication(appNameId);
      if (!application.getPermissions().getDelete())
      {
        throw new ForbiddenException(ApiMessages.getMessage(SessionContext.getUserLocale(), "ACCOUNT_NOT_AUTHORIZED",
          new Object[] { userName }));
      }
      definitionManager.deleteDefinition(null, application);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }

  public Application getRestApplication(NameId appNameId, Application.SectionSet sectionSet) throws NotFoundException, ImagingException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("getRestApplication");
    try
    {
      // Called first so that a missing or unviewable application gives NotFoundException. Its
      // result is dropped, and the application is read again with the sections asked for.
      findRestApplication(appNameId);
      return getApplication(appNameId, sectionSet);
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }

  /** A new application, under the same rules as the REST service's. */
  public NameId createApplication(Application application) throws ImagingException
  {
    // The session user's name only fills the forbidden message. Definition ids are not preserved.
    return createRestApplication(application, false, getSessionData().getUser().getName());
  }

  public void modifyApplication(Application application, Application.SectionSet sectionSet) throws ImagingException
  {
    modifyRestApplication(application, sectionSet);
  }

  public void deleteApplication(NameId appNameId) throws ImagingException
  {
    deleteRestApplication(appNameId, getSessionData().getUser().getName());
  }

  /** The application's context value of the key (what the repository keeps of it); null for none. */
  public String getApplicationContextString(NameId appNameId, String key) throws ImagingException
  {
    // Reads the stored context directly, without the view check that findRestApplication makes.
    return definitionManager.getApplicationContextData(appNameId).get(key);
  }

  /** The applications the user has the ability on. */
  public List<NameId> listApplications(Application.Ability ability) throws ImagingException
  {
    // The two Ability types are matched by constant name.
    return definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name()));
  }

  /** The applications the user has the ability on, of those named (all of them when none is named), in listing order. */
  public List<Application> getRestApplications(List<NameId> appNameIds, Application.SectionSet sectionSet, Application.Ability ability)
    throws ImagingException, BadRequestException
  {
    TimingLogPoint logPoint = enterRestServiceOperation("getRestApplications");
    try
    {
      try
      {
        // Any invalid entry turns the whole request into a BadRequestException that quotes the
        // list under the attribute "name".
        DefinitionManager.validateNameIds(appNameIds);
      }
      catch (ImagingException ex)
      {
        throw new BadRequestException(ApiMessages.getMessage(SessionContext.getUserLocale(), "INVALID_QUERY_ATTRIBUTE",
          new Object[] { appNameIds, "name" }));
      }
      // Only names are compared, so the ids inside the NameIds play no part in filtering. For
      // example, ["Invoices"] keeps just the listed application named Invoices.
      List<String> names = new ArrayList<String>();
      for (NameId nameId : appNameIds)
      {
        names.add(nameId.getName());
      }
      List<Application> applications = new ArrayList<Application>();
      // The result follows the manager's listing order, not the request's. A name the user lacks
      // the ability on, or that does not exist, is silently left out.
      for (NameId nameId : definitionManager.listDefinitions(DefinitionManager.Ability.valueOf(ability.name())))
      {
        if (names.isEmpty() || names.contains(nameId.getName()))
        {
          // Each application is read separately, so every one is trimmed to the same section set.
          applications.add(getApplication(nameId, sectionSet));
        }
      }
      return applications;
    }
    finally
    {
      exitRestServiceOperation(logPoint);
    }
  }

  /**
   * Validates the NameId before the lookup, and passes false as the lookup's third argument.
   */
  private Application findRestApplication(NameId appNameId) throws ImagingException
  {
    DefinitionManager.validateNameId(appNameId);
    Application application = definitionManager.findDefinition(null, appNameId, false);
    // Missing and not viewable raise the same exception, so a caller cannot tell an existing but
    // hidden application from an absent one.
    if (application == null || !application.getPermissions().getView())
    {
      throw new NotFoundException(ApiMessages.getMessage(SessionContext.getUserLocale(), "DEFINITION_NOT_FOUND",
        new Object[] { "Application" }));
    }
    return application;
  }

  /** The id of the application's repository connection, which must exist, kept as REPOSITORY_ID. */
  private void setRepositoryContext(Application application) throws ImagingException
  {
    // When there are no properties or no repository, the application and its context data stay
    // untouched.
    if (application.getProperties() != null && application.getProperties().getRepository() != null)
    {
      // The connection is read with SYSTEM_VIEW ability through a separate manager typed to
      // Connection, not through the application manager.
      Connection repository = new DefinitionManager<Connection>(Connection.class, DefinitionManager.Ability.SYSTEM_VIEW)
        .retrieveExistingDefinition(null, application.getProperties().getRepository(), false);
      // Whatever reference the caller sent is replaced by the stored connection's own NameId.
      application.getProperties().setRepository(repository.toNameId());
      // Context data is created when absent so the put below has a map to write to.
      if (application.getContextData() == null)
      {
        application.setContextData(new ApplicationContext());
      }
      // The id is kept as a decimal string; for example, id 42 is stored as "42".
      application.getContextData().put(ApplicationContext.REPOSITORY_ID, String.valueOf(repository.getId()));
    }
  }
}
