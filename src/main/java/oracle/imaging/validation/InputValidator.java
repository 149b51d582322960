/*
 * Checks an input for the sections a call sets: its name; its priority (0 to 9) and input source;
 * its mappings (a target application, at least one mapping, each to a field of the application
 * mapped once, a default only where the field has one, every required field mapped); and its
 * security.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.imaging.Application;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.session.SessionContext;

/**
 * Only the sections named in the context's section set are checked. The shared definition checks
 * run first with the same context and error list, and everything found is thrown together at the
 * end.
 */
public class InputValidator extends Validator.ContextValidator<Input, InputValidator.Context>
{
  /**
   * Turns the input's section set into the enum set the parent context expects. It also carries
   * the application the mappings target, which may be null and is then reported by
   * validateMappings.
   */
  public static class Context extends DefinitionValidator.Context
  {
    final Application application;
    final InputSource source;

    public Context(Input.SectionSet sectionSet, Application application, InputSource source)
    {
      super(sectionSet.getEnumSet());
      this.application = application;
      this.source = source;
    }
  }

  @Override
  public void validate(Input value, Context context) throws ValidationException, ImagingException
  {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    Validator.validate(value, context, errors, DefinitionValidator.class);
    // A priority outside 0..9, such as -1 or 10, fails. The properties and the source properties
    // are checked independently, so both can add an error.
    if (context.hasSection("PROPERTIES"))
    {
      if (value.getProperties() == null)
      {
        errors.add(newValidationError("VM-08001", SessionContext.getUserLocale()));
      }
      else if (value.getProperties().getPriority() < 0 || value.getProperties().getPriority() > 9)
      {
        errors.add(newValidationError("VM-08019", SessionContext.getUserLocale(), String.valueOf(value.getProperties().getPriority())));
      }
      if (value.getSourceProperties() == null)
      {
        errors.add(newValidationError("VM-08010", SessionContext.getUserLocale()));
      }
      else if (value.getSourceProperties().getInputSource() == null || value.getSourceProperties().getInputSource().trim().isEmpty())
      {
        errors.add(newValidationError("VM-08020", SessionContext.getUserLocale()));
      }
    }
    if (context.hasSection("MAPPINGS"))
    {
      validateMappings(value, context.application, errors);
    }
    if (context.hasSection("SECURITY"))
    {
      // The input's security list goes through SecurityValidator, with its errors sharing this
      // call's list.
      Validator.validate(value.getSecurity(), errors, SecurityValidator.class);
    }
    if (!errors.isEmpty())
    {
      throw new ValidationException(errors);
    }
  }

  /**
   * Stops at the first of two problems, no mappings or no application, since every later check
   * needs both. Otherwise each mapping is checked on its own, and then required fields are checked
   * for coverage.
   */
  private static void validateMappings(Input value, Application application, List<ValidationError> errors)
  {
    Input.Mappings mappings = value.getMappings();
    if (mappings == null || mappings.getPrimaryMappings() == null || mappings.getPrimaryMappings().isEmpty())
    {
      errors.add(newValidationError("VM-08003", SessionContext.getUserLocale()));
      return;
    }
    if (application == null)
    {
      // The application named in the mappings is reported with an empty second argument.
      errors.add(newValidationError("VM-08004", SessionContext.getUserLocale(), String.valueOf(mappings.getApplication()), ""));
      return;
    }
    // Ids of fields mapped so far; used to find repeats and, after the loop, unmapped required
    // fields.
    Set<Long> mapped = new HashSet<Long>();
    for (Input.FieldMap map : mappings.getPrimaryMappings())
    {
      // A mapping missing its input section or its application field cannot be matched, so it adds
      // an error and is skipped.
      if (map.getInputSection() == null || map.getApplicationField() == null)
      {
        errors.add(newValidationError("VM-08005", SessionContext.getUserLocale(), String.valueOf(map.getInputSection())));
        continue;
      }
      Application.FieldDefinition field = null;
      // A mapping matches on id, or on name ignoring case when the mapped field's id is 0. The
      // last matching definition wins.
      for (Application.FieldDefinition f : application.getFieldDefinitions())
      {
        if (f.getId() == map.getApplicationField().getId()
            || (map.getApplicationField().getId() == 0 && f.getName().equalsIgnoreCase(map.getApplicationField().getName())))
        {
          field = f;
        }
      }
      if (field == null)
      {
        errors.add(newValidationError("VM-08008", SessionContext.getUserLocale(), map.getApplicationField().getName(),
          String.valueOf(map.getApplicationField().getId())));
        continue;
      }
      // A field mapped twice is reported, but the default check below still runs for it.
      if (!mapped.add(field.getId()))
      {
        errors.add(newValidationError("VM-08022", SessionContext.getUserLocale(), field.getName()));
      }
      // useDefault may be null; null and FALSE both mean no default is wanted. Only an explicit
      // TRUE needs the field to have a default value.
      if (Boolean.TRUE.equals(map.getUseDefault()) && field.getDefaultValue() == null)
      {
        errors.add(newValidationError("VM-08006", SessionContext.getUserLocale(), map.getInputSection(), field.getName(),
          String.valueOf(field.getId())));
      }
    }
    // Mappings skipped above do not count, so a required field mapped only by a mapping with a
    // null input section is reported here.
    for (Application.FieldDefinition f : application.getFieldDefinitions())
    {
      if (f.isRequired() && !mapped.contains(f.getId()))
      {
        errors.add(newValidationError("VM-08017", SessionContext.getUserLocale(), value.getName(), f.getName()));
      }
    }
  }
}
