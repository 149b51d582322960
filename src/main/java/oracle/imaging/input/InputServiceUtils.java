/*
 * Helpers of the input service: section handling as the connection service does it, loading an
 * input's source plug-in, and filling the names and ids of the mapped application fields from the
 * target application.
 */
package oracle.imaging.input;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.Input.SectionFlag;
import oracle.imaging.Input.SectionSet;
import oracle.imaging.InputAgentException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceLoader;
import oracle.imaging.session.SessionContext;

public class InputServiceUtils
{
  private final DefinitionManager<Application> applications;

  public InputServiceUtils(DefinitionManager<Application> applications)
  {
    this.applications = applications;
  }

  /** A call names its sections; a change cannot set the permissions or history, which are only read. */
  public void validateSectionSet(SectionSet sectionSet, boolean forModify) throws ImagingException
  {
    if (sectionSet == null || sectionSet.size() == 0
        || (forModify && (sectionSet.contains(SectionFlag.PERMISSIONS) || sectionSet.contains(SectionFlag.HISTORY))))
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00024", new String[] {String.valueOf(sectionSet)});
    }
  }

  /** The stored input with the sections of the change taken from the changed one. */
  public Input mergeSections(Input changed, Input existing, SectionSet sectionSet)
  {
    if (sectionSet.contains(SectionFlag.NAME))
    {
      existing.setName(changed.getName());
    }
    if (sectionSet.contains(SectionFlag.PROPERTIES))
    {
      existing.setProperties(changed.getProperties());
      existing.setSourceProperties(changed.getSourceProperties());
    }
    if (sectionSet.contains(SectionFlag.DESCRIPTION))
    {
      existing.setDescription(changed.getDescription());
    }
    if (sectionSet.contains(SectionFlag.SOURCE_PROPERTIES))
    {
      existing.setSourceProperties(changed.getSourceProperties());
    }
    if (sectionSet.contains(SectionFlag.MAPPINGS))
    {
      existing.setMappings(changed.getMappings());
    }
    if (sectionSet.contains(SectionFlag.SECURITY))
    {
      existing.setSecurity(changed.getSecurity());
    }
    return existing;
  }

  /** Clears the sections a read did not ask for. */
  public void copySections(Input input, SectionSet sectionSet)
  {
    if (!sectionSet.contains(SectionFlag.PROPERTIES))
    {
      input.setProperties(null);
      input.setSourceProperties(null);
    }
    if (!sectionSet.contains(SectionFlag.MAPPINGS))
    {
      input.setMappings(null);
    }
    if (!sectionSet.contains(SectionFlag.PERMISSIONS))
    {
      input.setPermissions(null);
    }
  }

  public InputSource loadInputSource(String name) throws InputAgentException
  {
    return new InputSourceLoader().loadInputSource(name);
  }

  /** Names the target application and its mapped fields by both id and name, as the application holds them. */
  public void syncInputToApplication(Input input) throws ImagingException
  {
    if (input.getMappings() == null || input.getMappings().getApplication() == null)
    {
      return;
    }
    Application app = applications.retrieveExistingDefinition(null, input.getMappings().getApplication(), false);
    input.getMappings().setApplication(app.toNameId());
    for (Input.FieldMap map : input.getMappings().getPrimaryMappings())
    {
      NameId field = map.getApplicationField();
      for (Application.FieldDefinition f : app.getFieldDefinitions())
      {
        if (field != null && (f.getId() == field.getId() || (field.getId() == 0 && f.getName().equalsIgnoreCase(field.getName()))))
        {
          map.setApplicationField(f.toNameId());
        }
      }
    }
  }
}
